/*
 * Reads the current job's contact, pairs the three title resources with the home, work and mobile
 * numbers by position, and keeps only the numbers that are neither null nor empty. addRow builds
 * each row. A row becomes clickable only when a number is passed to it, so the "no numbers" row
 * does nothing when tapped. onNumberSelect reads the number back from the row's tag and hands it
 * to ACTION_DIAL.
 */
package com.almezo.app.jobs;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.almezo.app.HeaderBarFragment;
import com.almezo.app.R;
import com.almezo.app.objects.Contact;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

import java.util.ArrayList;

/**
 * Lists the home, work and mobile numbers of the current job's contact; tapping one hands it to the
 * phone's dialler.
 */
public class CallCustomer extends ActionBarActivity
{
	static final String tag = "eService Call Customer";

	HeaderBarFragment hFrag;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdetails_callcustomer);
		hFrag = HeaderBarFragment.addBars(this);

		Contact contact = SharedInstance.getCurrentJob().getContact();
		int[] titles = { R.string.HomeTitle, R.string.WorkTitle, R.string.MobileTitle };
		String[] numbers = { contact.getHomeNumber(), contact.getWorkNumber(), contact.getMobileNumber() };

		// Empty numbers are left out, as MoreJobDetails does.
		ArrayList<String> labels = new ArrayList<String>();
		// labels and dialNumbers always grow together, so index i of one matches index i of the
		// other. For example, with home "", work "555 1234" and mobile null, both lists hold one
		// entry: the WorkTitle string plus " 555 1234", and "555 1234".
		ArrayList<String> dialNumbers = new ArrayList<String>();
		for (int i = 0; i < numbers.length; i++)
		{
			if (numbers[i] != null && !numbers[i].equals(""))
			{
				labels.add(getString(titles[i]) + " " + numbers[i]);
				dialNumbers.add(numbers[i]);
			}
		}

		TableLayout table = (TableLayout) findViewById(R.id.CallCustomerTable);
		// When all three numbers are empty, one message row is added with a null number and marked
		// last, so it has no divider. The loop below then runs zero times.
		if (dialNumbers.size() == 0)
		{
			addRow(table, getString(R.string.CallCustomerNoNumbers), null, true);
		}
		for (int i = 0; i < dialNumbers.size(); i++)
		{
			// Only the final number row is passed last = true, so it alone skips the divider
			// padding.
			addRow(table, labels.get(i), dialNumbers.get(i), i == dialNumbers.size() - 1);
		}
		table.setStretchAllColumns(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		hFrag.setPageTitle(R.string.Call, false);
	}

	/**
	 * Adds one row; a row with a number is tagged with it and dials it when tapped.
	 */
	private void addRow(TableLayout table, String label, String number, boolean last)
	{
		TableRow row = new TableRow(this);
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rowParams.topMargin = Tools.convertDPToInt(this, 2);
		rowParams.bottomMargin = rowParams.topMargin;
		row.setLayoutParams(rowParams);
		row.setBackgroundColor(Color.parseColor("#333300"));
		if (!last)
		{
			// The dark row colour shows through this one-pixel gap below the white layout and
			// forms the divider between rows.
			row.setPadding(0, 0, 0, 1);
		}

		LinearLayout lin = new LinearLayout(this);
		lin.setOrientation(LinearLayout.HORIZONTAL);
		lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
		lin.setPadding(0, 12, 0, 12);

		TextView text = new TextView(this);
		TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.weight = 0.95f;
		text.setLayoutParams(textParams);
		text.setText(label);
		text.setTextSize(SharedInstance.getFontFloat());
		text.setTextColor(Color.parseColor("#000000"));
		lin.addView(text);

		// A row built with a null number gets no tag, no click handler and no arrow image.
		if (number != null)
		{
			// The tag carries the raw number to onNumberSelect.
			row.setTag(number);
			row.setClickable(true);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onNumberSelect(v);
				}
			});

			ImageView image = new ImageView(this);
			TableRow.LayoutParams imageParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			imageParams.weight = 0.05f;
			image.setLayoutParams(imageParams);
			image.setImageResource(R.drawable.listarrow);
			lin.addView(image);
		}

		row.addView(lin);
		table.addView(row);
	}

	/**
	 * The dialler gets the number and the user places the call there, so no call permission is
	 * needed.
	 */
	public void onNumberSelect(View v)
	{
		String number = (String) v.getTag();
		// Uri.fromParts encodes the number as the scheme-specific part of a tel URI, so spaces and
		// similar characters in the stored number are escaped instead of breaking the URI.
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
	}
}
