/*
 * Builds a help menu screen from a string array resource and sends each tapped entry to its
 * target. onCreate turns each array entry into a clickable table row holding the entry text and an
 * arrow image, and tags the row with "help" plus the entry with its spaces removed. onHelpSelect
 * reads that tag back and either opens the manual URL in an external viewer or starts one of four
 * in-app help activities.
 */
package com.almezo.app;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.almezo.app.help.PrivacyPolicy;
import com.almezo.app.help.StatusIcons;
import com.almezo.app.help.TechSupport;
import com.almezo.app.help.UsingeService;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

public class Help extends ActionBarActivity {

	static final String tag = "eService Help";
	
	/**
	 * Read once, when the activity object is created, and applied to every row's text.
	 */
	float fontSize = SharedInstance.getFontFloat();
	
	String helpTableItems[];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		helpTableItems = getResources().getStringArray(R.array.help_menulist_array);	
		int max = helpTableItems.length;
		int last = 0;
		TableLayout table = (TableLayout) findViewById(R.id.HelpTable);	
 
		for (String s : helpTableItems) {
			TableRow row = new TableRow(this);
			// For example, "Tech Support" becomes "helpTechSupport", which onHelpSelect compares
			// against, so renaming an array entry also means changing the string it is compared
			// with there.
			String tagName = "help" + s.replaceAll(" ", "");			
			TableRow.LayoutParams row_params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
			row_params.topMargin = Tools.convertDPToInt(this, 2);
			row_params.bottomMargin = row_params.topMargin;
			row.setLayoutParams(row_params);
			row.setBackgroundColor(Color.parseColor("#333300"));
 
			// the last row gets no bottom separator
			if (last != max-1) {
				// The one-pixel bottom padding lets the row's dark background show below the white
				// inner layout as a thin line.
				row.setPadding(0, 0, 0, 1);
			}
			
			row.setClickable(true);
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onHelpSelect(v);
				}

			});
			row.setTag(tagName);

			LinearLayout lin = new LinearLayout(this);
			lin.setOrientation(LinearLayout.HORIZONTAL);

			//create a linearlayout for the help item
			lin.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT));
			lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
			// These paddings are raw pixels, unlike the margins, which are converted from dp.
			lin.setPadding(0, 12, 0, 12);

			TextView text = new TextView(this);
			TableRow.LayoutParams params_t = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
			// Together with the image's 0.05, this gives the text most of the row's width and
			// leaves the arrow a narrow strip at the right.
			params_t.weight = (float) 0.95;
			text.setLayoutParams(params_t);
 
			text.setText(s);
			text.setTextSize(fontSize);
			text.setTextColor(Color.parseColor("#000000"));

			// create second ImageView column
			ImageView image = new ImageView(this);
			TableRow.LayoutParams params_i = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.MATCH_PARENT);
			params_i.weight = (float) 0.05;
			image.setLayoutParams(params_i);
			image.setImageResource(R.drawable.listarrow);
			lin.addView(text);
			lin.addView(image);
			row.addView(lin);
			
			table.addView(row);//finally adds each row(text and image in linearlayout) to the table
			last++;
		}

		table.setStretchAllColumns(true);

	}
	
	public void onHelpSelect(View v) {
		String link;
		// This local shadows the static tag field; every row built in onCreate carries a String
		// tag, so the cast holds for them.
		String tag = (String) v.getTag();

		if (tag.equals("helpHelpManual")) {
			link = "https://manual-portal.example/docs/help.jsp";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			startActivity(intent);
		} else {

			if (tag.equals("helpUsingEService")) {

				// A tag that matches none of these branches does nothing.
				startActivity(new Intent(getApplicationContext(), UsingeService.class));

			} else if (tag.equals("helpTechSupport")) {

				startActivity(new Intent(getApplicationContext(),TechSupport.class));

			} else if (tag.equals("helpStatusIcons")) {

				startActivity(new Intent(getApplicationContext(),StatusIcons.class));

			} else if (tag.equals("helpPrivacyPolicy")) {

				startActivity(new Intent(getApplicationContext(),PrivacyPolicy.class));

			}

		}
		
	}

	
}
