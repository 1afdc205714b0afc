/*
 * Lists the notes stored for the current job as tappable table rows and sends options-menu choices
 * to the note-adding screens. On each resume, refreshTableRows queries the database for notes
 * whose jobID matches the job held by SharedInstance, copies each row into a JobNote and rebuilds
 * the TableLayout from scratch; a single message row appears when there are none. Each note row
 * carries its JobNote as its tag, so a tap passes that note's internal ID to NoteDetails. The menu
 * is built from a string array whose positions become item IDs, and its choices are acted on only
 * while the job's status allows edits.
 */
package com.almezo.notes;

import android.content.Context;
import android.content.Intent;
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
import com.almezo.app.objects.JobNote;
import com.almezo.enumerations.JobStatus;
import com.almezo.helpers.Cursor;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

import java.util.ArrayList;

public class TypeNotes 
extends ActionBarActivity
{
	static final String tag = "eService Type Notes";
	
	private Context mainContext;
	String[] tableItems;
	ArrayList<JobNote> typeNotes;
	float fontSize = SharedInstance.getFontFloat();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notes_typenotes);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		mainContext = this;
		SharedInstance.setmContext(mainContext);
		
		// Rebuilding on every resume makes notes added in screens opened from here show up on
		// return.
		refreshTableRows();
	}
	
	
	
	
	private void refreshTableRows()
	{
		// The job comes from shared state, so one must be set before this screen resumes; its ID
		// goes into the query's where clause.
		Job j = SharedInstance.getCurrentJob();
		
		/*
		 * Display all the notes saved to this job in the TableLayout.
		 * Each note is attached as a JobNote object to its <TableRow> object.
		 */
		
		TableLayout table = (TableLayout)findViewById(R.id.TypeNotesTable);
		
		DatabaseAssistant da = new DatabaseAssistant();
		
		// Get all the JobNote rows from the DB that are associated with this job.
		Cursor noteQuery = da.query("JobNoteTable", "jobID == '" + j.getId() + "'");
		
		// The list is replaced rather than appended to, so repeated resumes never duplicate notes.
		if (typeNotes != null)
		{
			typeNotes.clear();
			typeNotes = null;
		}
		typeNotes = new ArrayList<JobNote>();
		
		// An empty cursor skips the loop entirely and leaves the list empty, which leads to the
		// message row below.
		if (noteQuery.getCount() > 0)
		{
			if (noteQuery.moveToFirst())
			{
				do
				{
					JobNote j2 = new JobNote(noteQuery);
					typeNotes.add(j2);
				} while (noteQuery.moveToNext());
			}
		}
		
		// The cursor is closed once every row has been copied into a JobNote, so nothing below
		// reads from it.
		noteQuery.close();

		
		
		// Clear existing rows
		table.removeAllViews();
		
		if (typeNotes.size() == 0)
		{
			// No notes found at all, so display the no notes message.
			String noNotes = new String(mainContext.getString(R.string.no_notes_found));
			TableRow row = new TableRow(mainContext);
			
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
			// Top and bottom margins are both 2dp converted to pixels for the current screen
			// density.
			rowParams.topMargin = Tools.convertDPToInt(TypeNotes.this, 2);
			rowParams.bottomMargin = rowParams.topMargin;
			row.setLayoutParams(rowParams);
			
			// The dark row colour shows only where the white inner layout does not cover it.
			row.setBackgroundColor(Color.parseColor("#333300"));
			
			LinearLayout lin = new LinearLayout(TypeNotes.this);
			lin.setOrientation(LinearLayout.HORIZONTAL);
			
			lin.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT));
			lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
			lin.setPadding(0, 12, 0, 12);
			
			/*
			 * No notes message TextView
			 */
			TextView text = new TextView(TypeNotes.this);
			TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
			textParams.weight = 0.95f;
			
			text.setLayoutParams(textParams);
			text.setText(noNotes);
			text.setTextSize(fontSize);
			text.setTextColor(Color.parseColor("#000000"));
			
			lin.addView(text);
			row.addView(lin);
			table.addView(row);
		}
		else if (typeNotes.size() > 0)
		{
			int currentItem = 0;
			for (JobNote noteObj : typeNotes)
			{
				TableRow row = new TableRow(TypeNotes.this);
				TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = Tools.convertDPToInt(TypeNotes.this, 2);
				rowParams.bottomMargin = rowParams.topMargin;
				
				row.setLayoutParams(rowParams);
				row.setBackgroundColor(Color.parseColor("#333300"));
				// Every row but the last gets one pixel of bottom padding, so the dark row
				// background shows as a divider line; with three notes, rows 0 and 1 get it and
				// row 2 does not.
				if (currentItem != typeNotes.size() - 1)
				{
					row.setPadding(0, 0, 0, 1);
				}
				// Tapping a row calls onTableRowClicked, which reads the note back from the tag
				// set just below.
				row.setClickable(true);
				row.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onTableRowClicked(v);
					}
				});
				// onTableRowClicked casts this tag to JobNote, so every clickable row must carry
				// one.
				row.setTag(noteObj);
				
				
				LinearLayout lin = new LinearLayout(TypeNotes.this);
				lin.setOrientation(LinearLayout.HORIZONTAL);
				
				lin.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT));
				lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
				lin.setPadding(0, 12, 0, 12);
				
				LinearLayout valueLayout = new LinearLayout(TypeNotes.this);
				valueLayout.setOrientation(LinearLayout.VERTICAL);
				
				TableRow.LayoutParams valueLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
				// The 0.95 weight here against 0.05 on the arrow image gives the text almost all
				// of the row's width.
				valueLayoutParams.weight = 0.95f;
				valueLayout.setLayoutParams(valueLayoutParams);
				valueLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
				valueLayout.setPadding(0, 12, 0, 12);
				
				/*
				 * Note text TextView, shortened to 20 characters
				 */
				TextView text = new TextView(TypeNotes.this);
				TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
				textParams.weight = 0.95f;
				
				text.setLayoutParams(textParams);
				String note = noteObj.getNote().toString();
				// Long notes are cut, not ellipsized: a 25-character note shows its first 20
				// characters.
				if (note.length() > 20)
				{
					note = note.substring(0, 20);
				}
				text.setText(note);
				// This reads the font size again rather than using the fontSize field, which is
				// read once when the activity is constructed.
				text.setTextSize(SharedInstance.getFontFloat());
				text.setTextColor(Color.parseColor("#000000"));
				
				valueLayout.addView(text);
				
				/*
				 * Displays the right hand side arrow image
				 */
				ImageView image = new ImageView(TypeNotes.this);
				TableRow.LayoutParams imageParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.FILL_PARENT);
				imageParams.weight = 0.05f;
				imageParams.gravity = Gravity.RIGHT;
				
				image.setLayoutParams(imageParams);
				image.setImageResource(R.drawable.listarrow);
				
				lin.addView(valueLayout);
				lin.addView(image);
				row.addView(lin);
				table.addView(row);
				currentItem ++;
			}
		}
		// Stretching lets each row's single column fill the table width.
		table.setStretchAllColumns(true);
	}
	
	public void onDetailsSelect(View view)
	{
		// The view's tag must be a String; tags other than the two checked below do nothing.
		String selected = (String)view.getTag();
		
		if (selected.equals("typeNotesMenu_"))
		{
			Intent intent = new Intent("com.almezo.app.jobs.MOREJOBDETAILS");
			startActivity(intent);
		}
		else if (selected.equals("jobDetails_UsingeService"))
		{
			Intent intent = new Intent("com.almezo.app.help.USINGESERVICE");
			startActivity(intent);
		}
	}
	
	public void onTableRowClicked(View v)
	{
		JobNote note = (JobNote)v.getTag();
		Intent i = new Intent(getApplicationContext(), NoteDetails.class);
		// NoteDetails receives only the internal ID and has to look the note up itself.
		i.putExtra("InternalID", note.getInternalID());
		startActivity(i);
	}
	
	/* Build the options menu from the typenotes menu string array */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		CreateMenu(menu);
		return true;
	}

	private void CreateMenu(Menu menu)
	{
		// Array order sets both the menu order and the item IDs, and MenuChoice treats ID 0 and ID
		// 1 as the two add actions.
		tableItems = getResources().getStringArray(R.array.typenotes_menulist_array);

		int currentItem = 0;
		for (String item : tableItems)
		{
			menu.add(0, currentItem, currentItem, item);
			currentItem++;
		}
	}

	/* On user option item selected, direct to the appropriate action */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// If the user has clicked an item from the Menu, handle them
		// appropriately
		Job j = SharedInstance.getCurrentJob();
		JobStatus state = j.getStatus();
		
		boolean canEdit = true;
		// Any of these six statuses blocks the menu, and returning false leaves the selection
		// unhandled.
		if (state == JobStatus.COMPLETED || state == JobStatus.REJECT || state == JobStatus.CANCEL
				|| state == JobStatus.ONHOLD || state == JobStatus.REASSIGN || state == JobStatus.RECALL)
		{
			canEdit = false;
		}
		
		if (canEdit)
		{
			// Job must be in a state that allows changes.
			return MenuChoice(item);
		}
		else
		{
			return false;
		}
	}

	private boolean MenuChoice(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case 0:
				// The "no" extra tells AddNote this is a free-typed note rather than a canned one.
				Intent i = new Intent(getApplicationContext(), AddNote.class);
				i.putExtra("isCanned", "no");
				startActivity(i);
				break;
			case 1:
				Intent intent = new Intent(getApplicationContext(), AddCannedNote.class);
				startActivity(intent);
				break;
			// IDs beyond 1, from extra array entries, are reported as unhandled.
			default:
				result = false;
		}
		
		return result;
	}
}
