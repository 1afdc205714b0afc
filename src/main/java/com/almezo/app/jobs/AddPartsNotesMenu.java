/*
 * Builds a tappable menu from two parallel arrays: row i shows titles[i] and, when tapped, starts
 * screens[i]. Each row carries its target Activity class as its view tag, and onMenuSelect reads
 * that tag back, so the click handler needs no index. The header bar is attached in onCreate, and
 * its title is set again on every resume.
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

import com.almezo.app.HeaderBarFragment;
import com.almezo.app.R;
import com.almezo.notes.TypeNotes;
import com.almezo.notes.VoiceNotes;
import com.almezo.parts.PartsLaborItems;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

/**
 * A fixed menu that opens the current job's parts and labour, typed notes, voice notes and job
 * information. Each screen reads the job from SharedInstance, so no extras are passed.
 */
public class AddPartsNotesMenu extends ActionBarActivity
{
	static final String tag = "eService Add Parts Notes Menu";

	/**
	 * titles and screens must stay the same length and in the same order. The loop below runs over
	 * titles.length and indexes screens with the same i, so a shorter screens array would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] titles = { R.string.PartsLabor, R.string.TypedNotesTitle,
			R.string.VoiceNotesTitle, R.string.MoreJobInformationTitle };
	private static final Class<?>[] screens = { PartsLaborItems.class, TypeNotes.class,
			VoiceNotes.class, MoreJobInformation.class };

	/**
	 * This is assigned in onCreate, which always runs before onResume reads it.
	 */
	HeaderBarFragment hFrag;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdetails_addpartsnotesmenu);
		hFrag = HeaderBarFragment.addBars(this);

		TableLayout table = (TableLayout) findViewById(R.id.AddPartsNotesTable);

		for (int i = 0; i < titles.length; i++) {
			TableRow row = new TableRow(this);
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Each row gets a 2 dp margin above and below, converted to pixels for the screen's
			// density.
			rowParams.topMargin = Tools.convertDPToInt(this, 2);
			rowParams.bottomMargin = rowParams.topMargin;
			row.setLayoutParams(rowParams);
			// The dark row colour shows only through the one-pixel bottom padding below the white
			// inner layout, which draws a divider line. The last row gets no padding, so no line
			// follows it.
			row.setBackgroundColor(Color.parseColor("#333300"));
			if (i != titles.length - 1) {
				row.setPadding(0, 0, 0, 1);
			}
			row.setClickable(true);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onMenuSelect(v);
				}
			});
			// The row is tagged with the screen it opens.
			row.setTag(screens[i]);

			LinearLayout lin = new LinearLayout(this);
			lin.setOrientation(LinearLayout.HORIZONTAL);
			lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
			lin.setPadding(0, 12, 0, 12);

			TextView text = new TextView(this);
			TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Together with the image's 0.05 weight, this gives the title most of the row's width
			// and leaves a narrow strip for the arrow.
			textParams.weight = 0.95f;
			text.setLayoutParams(textParams);
			text.setText(titles[i]);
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
		}
		// Stretching makes the single column fill the table's width, so whole rows are tappable.
		table.setStretchAllColumns(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		hFrag.setPageTitle(R.string.AddPartsNotes, false);
	}

	public void onMenuSelect(View v)
	{
		// The cast relies on every clickable row having been tagged with a Class from screens in
		// onCreate.
		startActivity(new Intent(getApplicationContext(), (Class<?>) v.getTag()));
	}
}
