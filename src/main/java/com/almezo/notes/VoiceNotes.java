/*
 * Lists the voice notes stored for the current job as tappable table rows, and opens the playback
 * or recording screens from there. On each resume the activity registers itself as the shared
 * context and rebuilds the table from a VoiceNoteLookup query filtered by the current job's id.
 * Each row carries its VoiceNote as the view tag, and the click handler reads that tag back to
 * start PlaybackVoiceNote with the note's name and timestamp. The options menu offers adding a
 * note only while the job is outside six closed statuses, and choosing that item starts
 * AddVoiceNote.
 */
package com.almezo.notes;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.Job;
import com.almezo.app.objects.VoiceNote;
import com.almezo.enumerations.JobStatus;
import com.almezo.helpers.Cursor;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

import java.util.ArrayList;

public class VoiceNotes extends ActionBarActivity {
	
	//set our tag
	static final String tag = "eService Voice Notes";
	/**
	 * Read once when the activity object is constructed and used only for the empty-list message;
	 * note rows read the font size again at build time instead.
	 */
	float fontSize = SharedInstance.getFontFloat();
	private Context mainContext;
	/**
	 * Replaced by a fresh list on every refresh and filled in the order the query cursor returns
	 * rows.
	 */
	ArrayList<VoiceNote> voiceNotes;
	String[] tableItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notes_voicenotes);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Set here rather than in onCreate, so refreshTableRows, which uses it for the empty-list
		// row, must run after this assignment.
		mainContext = this;
		SharedInstance.setmContext(mainContext);
		
		// Rebuilding on every resume makes a note recorded in AddVoiceNote appear when the user
		// comes back to this screen.
		refreshTableRows();
	}
	
	
	/** 
	 * This method is called to construct the tablerows that will be displayed on the form
	 */
	private void refreshTableRows()
    {
		Job job = SharedInstance.getCurrentJob();
		//Get the table
		TableLayout table = (TableLayout) findViewById(R.id.VoiceNotesTable);
		// Clearing first keeps repeated resumes from stacking duplicate rows.
		table.removeAllViews();
		
		DatabaseAssistant da = new DatabaseAssistant();
		// The job id is turned into a string and quoted by sqlEscapeString, so an id of 42
		// produces the filter jobID == '42'.
		Cursor noteQuery = da.query("VoiceNoteLookup", "jobID == " + DatabaseUtils.sqlEscapeString(String.valueOf(job.getId())));
		if (voiceNotes != null) {
			voiceNotes.clear();
			voiceNotes = null;
		}
		voiceNotes = new ArrayList<VoiceNote>();
		// The do/while loop runs only after moveToFirst succeeds, and each cursor position becomes
		// exactly one VoiceNote built from the cursor at that position.
		if (noteQuery.getCount() > 0) {
			if (noteQuery.moveToFirst()) {
				do {
					VoiceNote v = new VoiceNote(noteQuery);
					voiceNotes.add(v);
				} while (noteQuery.moveToNext());
			}
		}
		// Closed only after the loop, because every VoiceNote constructor reads from the open
		// cursor.
		noteQuery.close();
		// With no notes, a single row shows the no-notes string; it has no tag or click listener,
		// so it never reaches onTableRowClicked.
		if (voiceNotes.size() == 0){
			
			String noNotes = new String(mainContext.getString(R.string.no_voicenotes_found));
			
			TableRow row = new TableRow(mainContext);
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
			        TableRow.LayoutParams.MATCH_PARENT,
			        TableRow.LayoutParams.WRAP_CONTENT);
			rowParams.topMargin = Tools.convertDPToInt(this, 2);
			rowParams.bottomMargin = rowParams.topMargin;
			row.setLayoutParams(rowParams);
			// The dark row colour is visible only where the white inner layout does not cover it,
			// so it acts as a separator.
			row.setBackgroundColor(Color.parseColor("#333300"));
			
			//Create the base linear layout
			LinearLayout lin = new LinearLayout(this);
			lin.setOrientation(LinearLayout.HORIZONTAL);
			lin.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT));
			lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
			lin.setPadding(0, 12, 0, 12);
			
			//create the description text
			TextView text = new TextView(this);
			
			//set the text view layout parameters
			TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT);
			textParams.weight = .95f;
			text.setLayoutParams(textParams);
			
			text.setText(noNotes);
			text.setTextSize(fontSize);
			text.setTextColor(Color.parseColor("#000000"));
			lin.addView(text);
			row.addView(lin);
			table.addView(row);
		}
		else if (voiceNotes.size() > 0)
		{
			int currentItem = 0;
			for (VoiceNote noteObj : voiceNotes) {
				TableRow row = new TableRow(this);
				TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
				        TableRow.LayoutParams.MATCH_PARENT,
				        TableRow.LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = Tools.convertDPToInt(this, 2);
				rowParams.bottomMargin = rowParams.topMargin;
				row.setLayoutParams(rowParams);
				row.setBackgroundColor(Color.parseColor("#333300"));
				// Every row except the last gets 1 pixel of bottom padding, which shows the dark
				// row background as a divider line. With three notes, rows 0 and 1 get a divider
				// and row 2 does not.
				if (currentItem != voiceNotes.size() - 1) {
					row.setPadding(0, 0, 0, 1);
				}
				//Set up the on-click behaviour
				row.setClickable(true);
				row.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onTableRowClicked(v);
					}
				});
				// onTableRowClicked casts this tag back to VoiceNote, so the tag must stay a
				// VoiceNote.
				row.setTag(noteObj);
				//Create the base linear layout
				LinearLayout lin = new LinearLayout(this);
				lin.setOrientation(LinearLayout.HORIZONTAL);
				lin.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT));
				lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
				lin.setPadding(0, 12, 0, 12);
							
				//create the item value
				LinearLayout valueLayout = new LinearLayout(this);
				valueLayout.setOrientation(LinearLayout.VERTICAL);
				
				//set the layout parameters
				TableRow.LayoutParams valueLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				// The weights .95 here and .05 on the arrow image split the row width roughly 95
				// to 5 between the text and the arrow.
				valueLayoutParams.weight = .95f;
				valueLayout.setLayoutParams(valueLayoutParams);
				valueLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
				valueLayout.setPadding(0, 12, 0, 12);
				
				TextView text = new TextView(this);
				
				//set the text view layout parameters
				TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.WRAP_CONTENT);
				textParams.weight = .95f;
				text.setLayoutParams(textParams);
				
				String note = noteObj.getName().toString();
				// ".3gp" is removed wherever it appears, and the result is then cut to 20
				// characters. For example, "site_inspection_north_wall.3gp" becomes
				// "site_inspection_north_wall" and then "site_inspection_nort".
				note = note.replace(".3gp", "");
				if (note.length() > 20) {
					note = note.substring(0, 20);
				}
				text.setText(note);
				text.setTextSize(SharedInstance.getFontFloat());
				text.setTextColor(Color.parseColor("#000000"));
				valueLayout.addView(text);
				
				ImageView image = new ImageView(this);
				
				//set the image view layout parameters
				TableRow.LayoutParams imageParams = new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
						TableLayout.LayoutParams.MATCH_PARENT);
				imageParams.weight = .05f;
				imageParams.gravity = Gravity.RIGHT;
				image.setLayoutParams(imageParams);
				
				image.setImageResource(R.drawable.listarrow);
				
				
				lin.addView(valueLayout);
				lin.addView(image);
				row.addView(lin);
				table.addView(row);
				
				currentItem++;
			}
		}
		// Stretching the columns lets each single-cell row fill the full table width.
		table.setStretchAllColumns(true);
    }
	
	public void onTableRowClicked(View v) {
		// The full note name from the tag is passed on, not the shortened text shown in the row.
		VoiceNote note = (VoiceNote)v.getTag();
		Intent i = new Intent(getApplicationContext(), PlaybackVoiceNote.class);
		i.putExtra("noteName", note.getName());
		i.putExtra("timestamp", note.getTimestamp().toString());
		startActivity(i);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		
		Job job = SharedInstance.getCurrentJob();
		// The menu is built only when the status is none of COMPLETED, REJECT, CANCEL, ONHOLD,
		// REASSIGN or RECALL; returning false keeps the menu hidden for those jobs.
		JobStatus state = job.getStatus();
		
		//check if we are a viewer
        if ((state != JobStatus.COMPLETED && state != JobStatus.REJECT && state != JobStatus.CANCEL
        		&& state != JobStatus.ONHOLD && state != JobStatus.REASSIGN && state != JobStatus.RECALL)) {
        	super.onCreateOptionsMenu(menu);
            CreateMenu(menu);
        }
        else {
        	result = false;
        }
		return result;
	}
	
	private void CreateMenu(Menu menu)
    {
        // Adding by title alone gives the item id 0, which is the id MenuChoice matches to start
        // AddVoiceNote.
        menu.add("Add Voice Note");
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}
	
	private boolean MenuChoice(MenuItem item)
    {
        Intent i = null;
        boolean result = false;

        // Any id other than 0 returns false.
        switch (item.getItemId())
        {
            case 0:
                i = new Intent(getApplicationContext(), AddVoiceNote.class);
                startActivity(i);
                result = true;
                break;
        }
        return result;
    }


}
