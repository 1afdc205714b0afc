/*
 * Shows one job note on each resume: it reads the JobNoteTable row whose rowid equals the
 * "InternalID" extra, then fills the timestamp and note text views at the shared font size.
 */
package com.almezo.notes;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.JobNote;
import com.almezo.helpers.Cursor;
import com.almezo.util.SharedInstance;

import java.text.SimpleDateFormat;

public class NoteDetails extends ActionBarActivity
{
	//Tag
	static final String tag="eService Type Note Details";
	
	//Used to change the size of font
	float fontSize = SharedInstance.getFontFloat();
	
	//Context
	private Context mainContext;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.notes_notedetails);
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	//Set Context
    	mainContext = this;
		SharedInstance.setmContext(mainContext);
		
    	//Render layout
    	setContentView(R.layout.notes_notedetails);      
    	
    	//Grabbing note id passed in for select query
    	Bundle bundle=getIntent().getExtras();
    	
    	DatabaseAssistant da = new DatabaseAssistant();
    	// The id is appended straight into the where clause; a missing "InternalID" key makes
    	// getLong return 0, giving "rowid == 0".
    	Cursor noteQuery=da.query("JobNoteTable", "rowid == "+bundle.getLong("InternalID"));
    	
    	// With no matching row, both text views keep whatever the layout sets.
    	if(noteQuery.getCount()>0)
    	{
    		if (noteQuery.moveToFirst()) 
    		{
    			// The note is built from the cursor before it is closed, so the close has to stay
    			// after this line.
    			JobNote note = new JobNote(noteQuery);
				noteQuery.close();
				
				// Insert data into appropriate textviews
				TextView date = (TextView) findViewById(R.id.textNoteTimeStamp);
				date.setTextSize(fontSize);
				// A timestamp of 5 March 14:07 prints as "05-Mar 14:07" in an English locale.
				String timeStamp = new SimpleDateFormat("dd'-'MMM HH:mm").format(note.getTimestamp());
				date.setText(timeStamp);

    			TextView details = (TextView)findViewById(R.id.textNoteDetails);
    			String detailText = note.getNote();
    			details.setTextSize(fontSize);
    			details.setText(detailText);
    		}
    	}
    }
}
