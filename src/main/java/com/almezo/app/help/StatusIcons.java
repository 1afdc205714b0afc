/*
 * Fills a table with one row per job status, showing that status's icon and its localized name.
 * onCreate builds every row from two arrays matched by index. onResume sets the page title on the
 * header bar that onCreate added. Rows are drawn as white strips on a darker background, so a
 * one-pixel gap of that background separates neighbouring rows.
 */
package com.almezo.app.help;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.almezo.app.HeaderBarFragment;
import com.almezo.app.R;
import com.almezo.enumerations.JobStatus;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

/**
 * Lists the job status icons that the job list and the job history show, each with its status
 * name.
 */
public class StatusIcons extends ActionBarActivity {

	// The same icon for each status as MainActivity's job list.
	private static final int[] icons = { R.drawable.pending, R.drawable.accepted, R.drawable.enroute,
			R.drawable.started, R.drawable.onhold, R.drawable.presignoff, R.drawable.icon_complete,
			R.drawable.closed, R.drawable.missed, R.drawable.reassigned, R.drawable.rejected };
	/**
	 * Must stay parallel to icons: the loop runs to icons.length and reads statuses[i], so a
	 * shorter array throws ArrayIndexOutOfBoundsException, and a reordered one puts names under
	 * the wrong icons.
	 */
	private static final JobStatus[] statuses = { JobStatus.PENDING, JobStatus.ACCEPTED, JobStatus.ENROUTE,
			JobStatus.START, JobStatus.ONHOLD, JobStatus.PRESIGN, JobStatus.COMPLETED,
			JobStatus.CANCEL, JobStatus.MISSED, JobStatus.REASSIGN, JobStatus.REJECT };

	HeaderBarFragment hFrag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_statusicons);
		hFrag = HeaderBarFragment.addBars(this);

		TableLayout table = (TableLayout) findViewById(R.id.StatusIconsTable);
		// The icon side is 40 dp converted to pixels for this screen, so icons keep the same
		// physical size on every screen density.
		int iconSize = Tools.convertDPToInt(this, 40);

		for (int i = 0; i < icons.length; i++) {
			String name = getString(statuses[i].resourceStringValue());
			// Rejected and recalled jobs share one icon.
			if (statuses[i] == JobStatus.REJECT) {
				name += " / " + getString(R.string.Recalled);
			}

			TableRow row = new TableRow(this);
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.topMargin = Tools.convertDPToInt(this, 2);
			rowParams.bottomMargin = rowParams.topMargin;
			row.setLayoutParams(rowParams);
			// This dark colour only shows through the row's one-pixel bottom padding, because the
			// white LinearLayout covers the rest of the row.
			row.setBackgroundColor(Color.parseColor("#333300"));
			// The last row gets no bottom padding, so a separator appears between rows but not
			// below the final one.
			if (i != icons.length - 1) {
				row.setPadding(0, 0, 0, 1);
			}

			LinearLayout lin = new LinearLayout(this);
			lin.setOrientation(LinearLayout.HORIZONTAL);
			lin.setGravity(Gravity.CENTER_VERTICAL);
			lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
			// These paddings are raw pixels, unlike the dp-based icon size and margins, so they
			// look smaller on denser screens.
			lin.setPadding(8, 12, 0, 12);

			ImageView image = new ImageView(this);
			image.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
			image.setImageResource(icons[i]);

			TextView text = new TextView(this);
			text.setPadding(12, 0, 0, 0);
			text.setText(name);
			text.setTextSize(SharedInstance.getFontFloat());
			text.setTextColor(Color.parseColor("#000000"));

			lin.addView(image);
			lin.addView(text);
			row.addView(lin);
			table.addView(row);
		}
		// Called after all rows are added, so the single column stretches to the table's full
		// width and each white strip spans the screen.
		table.setStretchAllColumns(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set in onResume, after onCreate has assigned hFrag, so it is set again each
		// time the page comes back to the front.
		hFrag.setPageTitle(R.string.StatusIconsTitle, false);
	}
}
