/*
 * Lets the user type a note for the current job, optionally prefilled with a canned note's text,
 * and saves it from the options menu. onResume inflates the layout again and fills the editor
 * first from the "noteStr" extra when "isCanned" is "yes", then from the static draft
 * editableNoteText, so a draft takes priority. onPause and onSaveInstanceState copy the editor
 * text into that draft, and onDestroy clears it. Saving stores a JobNote row and queues a message
 * built from the same text.
 */
package com.almezo.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.Job;
import com.almezo.app.objects.JobNote;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;

import java.util.Date;

public class AddNote extends ActionBarActivity {

	static final String tag = "eService Add Note";
	float fontSize = SharedInstance.getFontFloat();
	/**
	 * Captured once when the activity object is created, so the note is filed under whichever job
	 * was current at that moment.
	 */
	Job job = SharedInstance.getCurrentJob();
	/**
	 * Static, so one draft is shared by every AddNote instance; onDestroy resets it to null.
	 */
	public static String editableNoteText;

	private Context mainContext;

	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		setContentView(R.layout.notes_addnote);
	}

	public void onResume(){
		super.onResume();
		// This is for properly handling a context
		mainContext = this;
		SharedInstance.setmContext(mainContext);
		// Inflating the layout again on each resume gives a fresh, empty EditText before the text
		// below is applied.
		setContentView(R.layout.notes_addnote);


		TextView instructions = (TextView) findViewById(R.id.AddNoteInstructionsText); 
		instructions.setTextSize(fontSize);

		Intent i = getIntent();

		String isCanned = i.getStringExtra("isCanned");
		String noteDescrip = i.getStringExtra("noteStr");

		EditText e = (EditText) findViewById(R.id.AddNoteEditText);

		if(isCanned.equals("yes")){
			if(!noteDescrip.equals("")){
				e.setText(noteDescrip);
				e.setTextSize(fontSize);
			}
		}
		if(editableNoteText != null){
			if(!editableNoteText.isEmpty() || editableNoteText != ""){
				e.setText(editableNoteText);
			}
		}
	}

	/**
	 * Blank text stores nothing and only closes the screen. Otherwise one JobNote row is inserted
	 * with the job id, the text and the current time, and a matching message is queued before the
	 * screen closes.
	 */
	private void saveNote(){
		
		EditText text = (EditText) findViewById(R.id.AddNoteEditText);

		String saveText = text.getText().toString();

		if(!saveText.equals(null) && !saveText.equals("")){
			DatabaseAssistant da = new DatabaseAssistant();
			JobNote jNote = new JobNote();
			jNote.setJobID(job.getId());
			jNote.setNote(saveText);
			long dtMili = System.currentTimeMillis();
			Date dt = new Date(dtMili);
			jNote.setTimestamp(dt);
			da.insertNewRow("JobNoteTable", jNote.createContentValues());

			// Add the Job Note to the message queue
			MessageGenerator.addToMessageQueue(MessageGenerator.generateJobNote(saveText));
			finish();
		} else{
			//Just finish
			finish();
		}
	}

	protected void onPause(){
		super.onPause();
		EditText e = (EditText) findViewById(R.id.AddNoteEditText);
		editableNoteText = e.getText().toString();
	}

	protected void onDestroy(){
		super.onDestroy();
		EditText e = (EditText) findViewById(R.id.AddNoteEditText);
		e.setText("");
		editableNoteText = null;
	}

	/******************************************************************************************************************************
	 **** Instance State Functions. Used to store the temporary, edited, data
	 ******************************************************************************************************************************/
	public void onSaveInstanceState(Bundle savedInstanceState) {

		EditText e = (EditText) findViewById(R.id.AddNoteEditText);
		editableNoteText = e.getText().toString();

		savedInstanceState.putString("editableNote", editableNoteText.toString());
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Android runs this before onResume, so the draft restored here is the one onResume writes
	 * back into the editor.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		editableNoteText = savedInstanceState.getString("editableNote").toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		CreateMenu(menu);
		return true;
	}

	private void CreateMenu(Menu menu) {

		menu.add(0, 0, 0, "Save");
	}

	/**
	 * Any selected item, whatever its id, saves the note and reports the selection as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return MenuChoice(item);
	}

	private boolean MenuChoice(MenuItem item) {

		saveNote();

		return true;
	}
}
