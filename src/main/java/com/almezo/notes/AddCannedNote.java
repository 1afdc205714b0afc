/*
 * Lists canned notes read from the CannedNotes table as tappable rows, filters them with a search
 * box, and opens AddNote with the chosen note's text. onResume sets the shared context first, then
 * refreshTableRows copies the cursor into noteList and allItems and draws one row per note, or a
 * single non-clickable message row when there are none. Each change to the search text builds
 * tableItems from allItems, and updateTable redraws the table from that list. Each clickable row
 * carries its CannedNote as the view tag, and onTableRowClicked reads it to build the intent.
 */
package com.almezo.notes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.CannedNote;
import com.almezo.helpers.Cursor;
import com.almezo.util.Log;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

import java.util.ArrayList;

public class AddCannedNote extends ActionBarActivity {

	static final String tag = "eService Add Canned Note";
	/**
	 * Read once when the activity object is created; the no-notes message uses this cached size,
	 * while list rows call SharedInstance.getFontFloat() again for each row.
	 */
	float fontSize = SharedInstance.getFontFloat();
	/**
	 * Every note from the last query, in cursor order; refreshTableRows draws its first set of
	 * rows from this list.
	 */
	ArrayList<CannedNote> noteList;
	/**
	 * Subset of allItems whose description starts with the current search text; it is replaced
	 * with a new list on each text change and drawn by updateTable.
	 */
	ArrayList<CannedNote> tableItems;
	/**
	 * Holds the same CannedNote objects as noteList and serves as the unfiltered source that each
	 * search scans.
	 */
	ArrayList<CannedNote> allItems;

	private Context mainContext;

	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		setContentView(R.layout.notes_addcannednote);
	}

	/**
	 * mainContext is assigned before refreshTableRows because the no-notes path there reads its
	 * message string through it; the table is rebuilt from the database on every resume.
	 */
	public void onResume(){
		super.onResume();
		// This is for properly handling a context
		mainContext = this;
		SharedInstance.setmContext(mainContext);
		refreshTableRows();

		final EditText searchBar = (EditText) findViewById(R.id.CannedNoteSearchEntry);

		searchBar.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Matching ignores case and only checks the start: with "cu" typed, "Customer
				// absent" matches but "No customer" does not. An empty box matches every
				// description, since any string starts with "".
				String currentSearch = searchBar.getText().toString();
				Log.i(tag, "Search bar contains: "+currentSearch);
				
				if(tableItems != null){
					tableItems.clear();
					tableItems = null;
				}
				
				// A new list is built each time, so rows from an earlier, broader search never
				// remain.
				tableItems = new ArrayList<CannedNote>();
				tableItems.clear();
				
				for(CannedNote item : allItems){
					String descrip = item.getDescription().toString();
					if(descrip.toLowerCase().startsWith(currentSearch.toLowerCase())){
						tableItems.add(item);
					}
				}
				
				updateTable();
			}
	
		});
		
	}
	
	/**
	 * Queries CannedNotes, rebuilds noteList and allItems from the cursor, then clears the table
	 * and adds either one row per note or a single message row.
	 */
	private void refreshTableRows(){

		TableLayout table = (TableLayout) findViewById(R.id.AddCannedNoteTable);

		DatabaseAssistant da = new DatabaseAssistant();
		Cursor noteQuery = da.query("CannedNotes", null);
		
		// With no rows, one message row is shown with no click listener and no tag, so
		// onTableRowClicked can never run for it.
		if(noteQuery.getCount() == 0 || noteQuery == null ){
			//Populate the list, but don't allow items to be clickable
			
			//Get rid of the keyboard in the search bar
			EditText searchBar = (EditText) findViewById(R.id.CannedNoteSearchEntry);
			searchBar.setFocusableInTouchMode(false);
			
			String noNotes = new String(mainContext.getString(R.string.no_notes_found));

			TableRow row = new TableRow(mainContext);
			TableRow.LayoutParams rowParams = 
					new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			// The bottom margin reuses the same converted value, so the space above and below each
			// row is equal.
			rowParams.topMargin = Tools.convertDPToInt(this, 2);
			rowParams.bottomMargin = rowParams.topMargin;
			row.setLayoutParams(rowParams);
			// This dark background sits behind the white inner layout and shows only where the row
			// adds padding.
			row.setBackgroundColor(Color.parseColor("#333300"));

			LinearLayout lin = new LinearLayout(this);
			lin.setOrientation(LinearLayout.HORIZONTAL);
			lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
			lin.setPadding(0,12,0,12);	

			TextView text = new TextView(this);
			TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			textParams.weight = .95f;
			text.setLayoutParams(textParams);
			text.setText(noNotes);
			text.setTextSize(fontSize);
			text.setTextColor(Color.parseColor("#000000"));
			
			lin.addView(text);

			row.addView(lin);

			// This branch clears the table first, so each resume with an empty table shows a
			// single "no notes" row.
			table.removeAllViews();
			table.addView(row);
			
		} else{

			// The lists are rebuilt only when the cursor has rows and can move to the first;
			// otherwise the previous lists stay as they were.
			if(noteQuery.getCount() > 0 && noteQuery.moveToFirst()){
				if(noteList != null){
					noteList.clear();
					noteList = null;
				}
				noteList = new ArrayList<CannedNote>();
				if(allItems != null){
					allItems.clear();
					allItems = null;
				}
				allItems = new ArrayList<CannedNote>();
				
				do{
					// Each CannedNote is built from the cursor's current row, so it has to be
					// created before moveToNext advances.
					CannedNote c = new CannedNote(noteQuery);
					noteList.add(c);
					allItems.add(c);
					
				}while(noteQuery.moveToNext());
			}

			// The cursor is closed only after every row has been copied into CannedNote objects.
			noteQuery.close();
			
			//Clear the table...
			table.removeAllViews();
			
			if(noteList.size() == 0){
				
				//Populate the list, but don't allow items to be clickable
				
				String noNotes = new String(mainContext.getString(R.string.no_notes_found));

				TableRow row = new TableRow(mainContext);
				TableRow.LayoutParams rowParams = 
						new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = Tools.convertDPToInt(this, 2);
				rowParams.bottomMargin = rowParams.topMargin;
				row.setLayoutParams(rowParams);
				row.setBackgroundColor(Color.parseColor("#333300"));

				LinearLayout lin = new LinearLayout(this);
				lin.setOrientation(LinearLayout.HORIZONTAL);
				lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
				lin.setPadding(0,12,0,12);	

				TextView text = new TextView(this);
				TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				textParams.weight = .95f;
				text.setLayoutParams(textParams);
				text.setText(noNotes);
				text.setTextSize(fontSize);
				text.setTextColor(Color.parseColor("#000000"));
				
				lin.addView(text);

				row.addView(lin);

				table.addView(row);
				
			} else if (noteList.size() > 0){
				
				// Counts the rows drawn so far, so the last row can be told apart from the others.
				int currentItem = 0;
				for(CannedNote noteObj : noteList){

					TableRow row = new TableRow(this);
					TableRow.LayoutParams rowParams = 
							new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					rowParams.topMargin = Tools.convertDPToInt(this, 2);
					rowParams.bottomMargin = rowParams.topMargin;
					row.setLayoutParams(rowParams);
					row.setBackgroundColor(Color.parseColor("#333300"));


					// Every row except the last gets 1 pixel of bottom padding, which lets the
					// dark row background show as a thin divider under the white content. With 3
					// notes, rows 0 and 1 get a divider and row 2 does not.
					if(currentItem != noteList.size() - 1){
						row.setPadding(0, 0, 0, 1);
					}

					row.setClickable(true);
					row.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							onTableRowClicked(v);
						}

					});

					// The whole CannedNote is stored as the row's tag, so a click gets the full
					// description even though the label is cut short.
					row.setTag(noteObj);

					LinearLayout lin = new LinearLayout(this);
					lin.setOrientation(LinearLayout.HORIZONTAL);
					lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
					lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
					lin.setPadding(0,12,0,12);

					LinearLayout valueLayout = new LinearLayout(this);
					valueLayout.setOrientation(LinearLayout.VERTICAL);					
					TableRow.LayoutParams valueLayoutParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					valueLayoutParams.weight = .95f;
					valueLayout.setLayoutParams(valueLayoutParams);
					valueLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
					valueLayout.setPadding(0,12,0,12);

					TextView text = new TextView(this);
					TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					textParams.weight = .95f;
					text.setLayoutParams(textParams);
					//20 characters is max
					String note = noteObj.getDescription().toString();
					// A label longer than 20 characters keeps only its first 20: a 25-character
					// description shows characters 0 to 19.
					if(note.length() > 20){
						note = note.substring(0, 20);
					}
					text.setText(note);
					text.setTextSize(SharedInstance.getFontFloat());
					text.setTextColor(Color.parseColor("#000000"));
					valueLayout.addView(text);


					//Add an image
					ImageView image = new ImageView(this);
					// The weights .95 and .05 give the text nearly all the width and push the
					// arrow image to the right edge.
					TableRow.LayoutParams imageParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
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

			// Stretching all columns lets the single column fill the width of the table.
			table.setStretchAllColumns(true);

		}
	}
	
	/**
	 * Works for any view whose tag is a CannedNote; the rows built in this class are the only
	 * views given this click listener.
	 */
	public void onTableRowClicked(View v){

		CannedNote note = (CannedNote) v.getTag();
		Intent i = new Intent(getApplicationContext(), AddNote.class);
		
		i.putExtra("isCanned", "yes");
		// Joining with "" turns the description into a String extra, the type AddNote reads back
		// with getStringExtra.
		i.putExtra("noteStr", note.getDescription() +"");
		
		EditText text = (EditText) findViewById(R.id.CannedNoteSearchEntry);
		// Clearing the search fires onTextChanged with an empty string, which matches every note,
		// so the full list is drawn again before the new screen opens.
		text.setText("");
		
		startActivity(i);

	}
	
	/**
	 * Redraws the table from tableItems using the same row layout as refreshTableRows. An empty
	 * tableItems leaves the table with no rows at all, not the no-notes message.
	 */
	private void updateTable(){
		TableLayout table = (TableLayout) findViewById(R.id.AddCannedNoteTable);
		//Clear the table...
		table.removeAllViews();

		if(tableItems.size() > 0){

			int currentItem = 0;
			for(CannedNote noteObj : tableItems){

				TableRow row = new TableRow(this);
				TableRow.LayoutParams rowParams = 
						new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = Tools.convertDPToInt(this, 2);
				rowParams.bottomMargin = rowParams.topMargin;
				row.setLayoutParams(rowParams);
				row.setBackgroundColor(Color.parseColor("#333300"));


				if(currentItem != tableItems.size() - 1){
					row.setPadding(0, 0, 0, 1);
				}

				row.setClickable(true);
				row.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						onTableRowClicked(v);
					}

				});

				row.setTag(noteObj);

				LinearLayout lin = new LinearLayout(this);
				lin.setOrientation(LinearLayout.HORIZONTAL);
				lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
				lin.setPadding(0,12,0,12);

				LinearLayout valueLayout = new LinearLayout(this);
				valueLayout.setOrientation(LinearLayout.VERTICAL);					
				TableRow.LayoutParams valueLayoutParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				valueLayoutParams.weight = .95f;
				valueLayout.setLayoutParams(valueLayoutParams);
				valueLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
				valueLayout.setPadding(0,12,0,12);

				TextView text = new TextView(this);
				TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				textParams.weight = .95f;
				text.setLayoutParams(textParams);
				//20 characters is max
				String note = noteObj.getDescription().toString();
				if(note.length() > 20){
					note = note.substring(0, 20);
				}
				text.setText(note);
				text.setTextSize(SharedInstance.getFontFloat());
				text.setTextColor(Color.parseColor("#000000"));
				valueLayout.addView(text);


				//Add an image
				ImageView image = new ImageView(this);
				TableRow.LayoutParams imageParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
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

		// Stretching is skipped for an empty table because there is no column to widen.
		if(tableItems.size() > 0){
			table.setStretchAllColumns(true);	
		}

		
	}
}
