/*
 * Lists the on-hold reasons stored in OnHoldReasonTable and opens HoldJobResumeAt for the reason
 * the user picks. refreshTableRows reloads reasonList and redraws the table on every resume. Each
 * row carries its OnHoldReason as its tag for onTableRowClicked. When HoldJobResumeAt returns
 * RESULT_OK, this activity passes RESULT_OK to its own caller and closes.
 */
package com.almezo.app.jobs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.OnHoldReason;
import com.almezo.helpers.Cursor;
import com.almezo.util.ActivityCode;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

import java.util.ArrayList;

public class HoldJobReason extends ActionBarActivity {
	static final String tag = "eService Hold Job Reason";

	ArrayList<OnHoldReason> reasonList;
	/**
	 * Read once when the activity is constructed, so the prompt and the empty-list text keep that
	 * size. Reason rows read getFontFloat again each time they are built.
	 */
	float fontSize = SharedInstance.getFontFloat();
	private Context mainContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdetails_holdjobreason);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Must be set before refreshTableRows, which uses it for the empty-list string and row.
		mainContext = this;
		SharedInstance.setmContext(mainContext);
		refreshTableRows();
	}
	
	private void refreshTableRows() {
		TextView rText = (TextView) findViewById(R.id.HoldJobSelectReasonText);
		rText.setTextSize(fontSize);
		
		TableLayout table = (TableLayout) findViewById(R.id.HoldJobReasonTable);

		DatabaseAssistant da = new DatabaseAssistant();
		Cursor reasonQuery = da.query("OnHoldReasonTable", null);
		// The list is replaced on each refresh so reasons added or removed in the table show up on
		// resume.
		if (reasonList != null) {
			reasonList.clear();
			reasonList = null;
		}
		reasonList = new ArrayList<OnHoldReason>();
		if (reasonQuery.getCount() > 0) {
			if (reasonQuery.moveToFirst()) {
				do {
					OnHoldReason r = new OnHoldReason(reasonQuery);
					reasonList.add(r);
				} while (reasonQuery.moveToNext());
			}
		}
		reasonQuery.close();
		
		// Old rows are cleared only after the query, just before the new rows are added.
		table.removeAllViews();
		
		// An empty table shows a single non-clickable row holding the localized no-reasons text.
		if (reasonList.size() == 0) {
			String noReasons = new String(mainContext.getString(R.string.NoReasons));
			TableRow row = new TableRow(mainContext);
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
			text.setText(noReasons);
			text.setTextSize(fontSize);
			text.setTextColor(Color.parseColor("#000000"));
			
			lin.addView(text);
			
			row.addView(lin);
			table.addView(row);
			
		} else if (reasonList.size() > 0) {

			int currentItem = 0;
			for (final OnHoldReason reasonObj : reasonList) {

				TableRow row = new TableRow(this);
				TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = Tools.convertDPToInt(this, 2);
				rowParams.bottomMargin = rowParams.topMargin;
				row.setLayoutParams(rowParams);
				row.setBackgroundColor(Color.parseColor("#333300"));
				// All rows but the last get a 1px bottom padding that shows the dark background as
				// a divider.
				if (currentItem != reasonList.size() - 1) {
					row.setPadding(0, 0, 0, 1);
				}
				row.setClickable(true);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onTableRowClicked(v);
					}
				});
				// The tag carries the reason object that onTableRowClicked casts back.
				row.setTag(reasonObj);

				LinearLayout lin = new LinearLayout(this);
				lin.setOrientation(LinearLayout.HORIZONTAL);
				lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
				lin.setPadding(0, 12, 0, 12);

				LinearLayout valueLayout = new LinearLayout(this);
				valueLayout.setOrientation(LinearLayout.VERTICAL);
				TableRow.LayoutParams valueLayoutParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				valueLayoutParams.weight = 0.95f;
				valueLayout.setLayoutParams(valueLayoutParams);
				valueLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
				valueLayout.setPadding(0, 12, 0, 12);

				TextView text = new TextView(this);
				TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textParams.weight = 0.95f;
				text.setLayoutParams(textParams);
				String note = reasonObj.getDescription().toString();

				// Descriptions longer than 20 characters are cut to their first 20, with no
				// ellipsis. A 25-character description therefore shows only its first 20
				// characters.
				if (note.length() > 20) {
					note = note.substring(0, 20);
				}

				text.setText(note);
				text.setTextSize(SharedInstance.getFontFloat());
				text.setTextColor(Color.parseColor("#000000"));

				valueLayout.addView(text);

				ImageView image = new ImageView(this);
				TableRow.LayoutParams imageParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				imageParams.weight = 0.05f;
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

		table.setStretchAllColumns(true);
	}
	
	/**
	 * Passes the chosen reason's ID as a string extra, so an ID of 7 is sent as "7". The screen
	 * opens for a result so that onActivityResult can react to it.
	 */
	public void onTableRowClicked(View v) {
		OnHoldReason reason = (OnHoldReason)v.getTag();
		Intent i = new Intent(getApplicationContext(), HoldJobResumeAt.class);
		i.putExtra("reasonID", ""+reason.getReasonID());
		startActivityForResult(i, ActivityCode.ACTIVITY_HOLDJOBRESUMEAT.getValue());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, and any non-OK result such as a cancel, leaves this list open so
		// another reason can be chosen.
		if (requestCode == ActivityCode.ACTIVITY_HOLDJOBRESUMEAT.getValue() && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
