/*
 * Builds a fixed menu of time-editing options from the edittimes_menulist_array string resource
 * and opens the screen for the chosen option. Each row is tagged "editTimes_" plus its label with
 * spaces removed. onDetailsSelect matches that tag to launch ChangeStartTime or ChangeDuration.
 */
package com.almezo.app.jobs;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

public class EditStartTimes extends ActionBarActivity {
	static final String tag = "eService Edit Start Times";

	/**
	 * Labels loaded once in onCreate, with one row per label in resource order.
	 */
	String[] tableItems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdetails_editstarttimes);
		
		tableItems = getResources().getStringArray(R.array.edittimes_menulist_array);
		int currentItem = 0;
		int maxItems = tableItems.length;
		
		TableLayout table = (TableLayout) findViewById(R.id.JobDetailsTable);
		
		for(String item: tableItems) {
			TableRow row = new TableRow(this);
			// A label "Start Time" becomes "editTimes_StartTime", which is the exact tag
			// onDetailsSelect checks. This local variable hides the class field of the same name.
			String tag = "editTimes_" + item.replaceAll(" ", "");
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.topMargin = Tools.convertDPToInt(this, 2);
			rowParams.bottomMargin = rowParams.topMargin;
			row.setLayoutParams(rowParams);
			row.setBackgroundColor(Color.parseColor("#333300"));
			// Every row except the last gets 1px of bottom padding, and the dark row background
			// shows through it as a divider.
			if (currentItem != maxItems-1) {
				row.setPadding(0, 0, 0, 1);
			}
			row.setClickable(true);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDetailsSelect(v);
				}
			});
			row.setTag(tag);
			
			LinearLayout lin = new LinearLayout(this);
			lin.setOrientation(LinearLayout.HORIZONTAL);
			lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
			lin.setPadding(0, 12, 0, 12);
			
			TextView text = new TextView(this);
			TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.weight = 0.95f;
			text.setLayoutParams(textParams);
			text.setText(item);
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
		table.setStretchAllColumns(true);
	}

	/**
	 * Only the two known tags start an activity, and a row with any other tag does nothing when
	 * tapped.
	 */
	public void onDetailsSelect(View arg0) {
		String selected = (String) arg0.getTag();
		if (selected.equals("editTimes_StartTime")) {
			startActivity(new Intent(getApplicationContext(), ChangeStartTime.class));
		}
		else if (selected.equals("editTimes_Duration")) {
			startActivity(new Intent(getApplicationContext(), ChangeDuration.class));
		}
	}
}
