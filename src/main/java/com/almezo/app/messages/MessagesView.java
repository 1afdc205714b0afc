/*
 * Lists every row of the MessageHistory table as tappable rows that show the message text, or
 * shows a single "no messages" row when the table is empty. Tapping a row opens Details for that
 * message by passing its internal ID. The table is rebuilt on every resume, so a message deleted
 * in Details is gone from the list on return.
 */
package com.almezo.app.messages;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.MessageHistory;
import com.almezo.helpers.Cursor;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

import java.util.ArrayList;

public class MessagesView extends ActionBarActivity {
	final static String tag = "eService Messages View";
	/**
	 * Refilled on every refreshTable call; each row references one of these objects through its
	 * tag.
	 */
	ArrayList<MessageHistory> messages;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_view);
	}

	@Override
	public void onResume(){
		super.onResume();
		SharedInstance.setmContext(this);

		// Refreshing on resume picks up deletions made in Details once that screen finishes.
		refreshTable();
	}

	private void refreshTable(){
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("MessageHistory",null);
		messages = new ArrayList<MessageHistory>();
		// An empty table leaves messages empty, which selects the placeholder branch further down.
		if(query.getCount() > 0){
			if(query.moveToFirst()){
				do{
					messages.add(new MessageHistory(query));
				}while(query.moveToNext());
			}
		}
		query.close();
		int maxItems = messages.size();
		int currentItem = 0;
		final TableLayout table = (TableLayout) findViewById(R.id.MessagesViewTable);		
		// Clearing first keeps repeated resumes from duplicating rows.
		table.removeAllViews();
		
	    if(messages.size() > 0){
			for(MessageHistory item: messages){
				TableRow row = new TableRow(this);
				TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = Tools.convertDPToInt(this, 2);
				rowParams.bottomMargin = rowParams.topMargin;
				row.setLayoutParams(rowParams);
				row.setBackgroundColor(Color.parseColor("#333300"));
	
				// The dark row background shows through a 1-pixel bottom padding as a divider
				// under every row except the last; with 2 messages only row 0 gets it.
				if(currentItem != maxItems-1) {
					row.setPadding(0, 0, 0, 1);
				}
				row.setClickable(true);
				row.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						onMessageSelected(v);
					}
				});
				// The tag lets onMessageSelected recover the tapped message from the view.
				row.setTag(item);
	
				LinearLayout lin = new LinearLayout(this);
				lin.setOrientation(LinearLayout.HORIZONTAL);
				lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
				lin.setPadding(0, 12, 0, 12);
				
				TextView text = new TextView(this);
				TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Weights 0.95 and 0.05 split the width between the text and the arrow icon.
				textParams.weight = 0.95f;
				text.setLayoutParams(textParams);
				text.setText(item.getMessage());
				text.setTextSize(SharedInstance.getFontFloat());
				text.setTextColor(Color.parseColor("#000000"));
				
				ImageView image = new ImageView(this);
				TableRow.LayoutParams imageParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				imageParams.weight = 0.05f;
				image.setLayoutParams(imageParams);
				image.setImageResource(R.drawable.listarrow);
	
				lin.addView(text);
				lin.addView(image);
	
				row.addView(lin);
				table.addView(row);
	
				currentItem++;
			}
		}else{
			// Placeholder row for an empty table; it has no click listener or tag.
			TableRow row = new TableRow(this);
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.topMargin = Tools.convertDPToInt(this, 2);
			rowParams.bottomMargin = rowParams.topMargin;
			row.setLayoutParams(rowParams);
			row.setBackgroundColor(Color.parseColor("#333300"));

			LinearLayout lin = new LinearLayout(this);
			lin.setOrientation(LinearLayout.HORIZONTAL);
			lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
			lin.setPadding(0, 12, 0, 12);
			
			TextView text = new TextView(this);
			TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.weight = 0.95f;
			text.setLayoutParams(textParams);
			text.setText(getString(R.string.NoMessagesFound));
			text.setTextSize(SharedInstance.getFontFloat());
			text.setTextColor(Color.parseColor("#000000"));
			
			lin.addView(text);
			row.addView(lin);
			table.addView(row);
		}
		// Lets the single column fill the table's width.
		table.setStretchAllColumns(true);
	}

	public void onMessageSelected(View arg0){
		MessageHistory item = (MessageHistory)arg0.getTag(); 
		Intent i = new Intent(getApplicationContext(), Details.class);
		// The key must match the "InternalID" that Details reads with getLong.
		i.putExtra("InternalID", item.getInternalID());
		startActivity(i);
	}
}
