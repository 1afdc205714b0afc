/*
 * Shows the history entries of the current job, newest first, each as a row with a status icon,
 * the message text and, when present, the timestamp. Everything is built in onResume, so the table
 * is cleared and rebuilt from the database each time the screen comes to the front. When no
 * entries match, a single "no history" row is shown instead. The activity registers itself as the
 * shared context on each resume.
 */
package com.almezo.app.jobs;

import android.content.Context;
import android.database.DatabaseUtils;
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

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.History;
import com.almezo.app.objects.Job;
import com.almezo.helpers.Cursor;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

public class ViewHistory extends ActionBarActivity {
	final static String tag = "eService View History";

	/**
	 * Holds this activity; it is set in both onCreate and onResume and used as the context for
	 * every view built.
	 */
	private Context mainContext;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdetails_viewhistory);

		mainContext = this;
	}

	@Override
	public void onResume(){
		super.onResume();
		mainContext = this;
		SharedInstance.setmContext(mainContext);

		final TableLayout table = (TableLayout) findViewById(R.id.ViewHistoryTable);		
		// Clearing first keeps a repeated resume from appending the same entries again.
		table.removeAllViews();
		Job currentJob = SharedInstance.getCurrentJob();
		DatabaseAssistant da = new DatabaseAssistant();
		// sqlEscapeString wraps the job ID in single quotes and doubles any quote inside it, and
		// timeStamp DESC puts the newest entry in the first row.
		Cursor query = da.query("history",null,"externalID == " + DatabaseUtils.sqlEscapeString(currentJob.getId()),null,"timeStamp DESC"); 

		// Both an empty result and a failed move to the first row fall through to the placeholder
		// row.
		if(query.getCount() > 0 && query.moveToFirst()){
			do{
				History history = new History(query);

				TableRow row = new TableRow(mainContext);
				TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = Tools.convertDPToInt(mainContext, 2);
				rowParams.bottomMargin = rowParams.topMargin;
				row.setLayoutParams(rowParams);
				// Every row but the last gets a 1-pixel bottom padding as a separator.
				if(!query.isLast()){
					row.setPadding(0, 0, 0, 1);
				}

				LinearLayout lin = new LinearLayout(mainContext);
				lin.setOrientation(LinearLayout.HORIZONTAL);
				lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				ImageView statusImage = new ImageView(mainContext);
				TableRow.LayoutParams statusImageParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				statusImageParams.gravity = Gravity.CENTER_VERTICAL;
				statusImageParams.weight = 0.02f;
				statusImage.setLayoutParams(statusImageParams);
				// Adjusting bounds with a 50-pixel cap on width and height shrinks large icons
				// while keeping their aspect ratio.
				statusImage.setAdjustViewBounds(true);
				statusImage.setMaxWidth(50);
				statusImage.setMaxHeight(50);
				// Types not listed in the switch keep resID 0; REJECT and RECALL share the same
				// icon.
				int resID = 0;
				switch(history.getType()){
				case ACCEPTED: resID = R.drawable.accepted; break;
				case REJECT: resID = R.drawable.rejected; break;
				case ENROUTE: resID = R.drawable.enroute; break;
				case COMPLETED: resID = R.drawable.icon_complete; break;
				case REASSIGN: resID = R.drawable.reassigned; break;
				case CANCEL: resID = R.drawable.closed; break;
				case RECALL: resID = R.drawable.rejected; break;
				case START: resID = R.drawable.started;	break;
				case MISSED: resID = R.drawable.missed; break;
				case PRESIGN: resID = R.drawable.presignoff; break;
				case ONHOLD: resID = R.drawable.onhold; break;
				case PENDING: resID = R.drawable.pending; break;
				}
				statusImage.setImageResource(resID);
				LinearLayout linText = new LinearLayout(mainContext);
				linText.setOrientation(LinearLayout.VERTICAL);
				TableRow.LayoutParams linTextLayout = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Icon weight 0.02 against 0.93 for the text column gives the message and
				// timestamp most of the row width.
				linTextLayout.weight = 0.93f;
				linText.setLayoutParams(linTextLayout);
				linText.setPadding(0, 12, 0, 12);

				TextView text = new TextView(mainContext);
				TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textParams.weight = 0.93f;
				text.setLayoutParams(textParams);
				text.setText(history.getMessage());
				text.setTextSize(SharedInstance.getFontFloat());
				text.setTextColor(Color.parseColor("#000000"));

				// The timestamp view is created only when the entry has a timestamp, so entries
				// without one show just the message.
				TextView timestamp = null;
				if(history.getTimestamp() != null){
					timestamp = new TextView(mainContext);
					TableRow.LayoutParams textParams1 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					textParams1.weight = 0.93f;
					timestamp.setLayoutParams(textParams1);
					// toLocaleString formats the date in the device's default locale.
					timestamp.setText(history.getTimestamp().toLocaleString());
					// Drawn 5 units smaller than the shared font size, so a shared size of 18
					// gives 13 for the timestamp.
					timestamp.setTextSize(SharedInstance.getFontFloat()-5);
					timestamp.setTextColor(Color.parseColor("#000000"));
				}

				linText.addView(text);
				if(timestamp != null){
					linText.addView(timestamp);
				}
				
				lin.addView(statusImage);
				lin.addView(linText);

				row.addView(lin);
				table.addView(row);
			}while(query.moveToNext());
		}else{
			// Placeholder row for a job with no history; it has no click listener.
			TableRow row = new TableRow(mainContext);
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.topMargin = Tools.convertDPToInt(mainContext, 2);
			rowParams.bottomMargin = rowParams.topMargin;
			row.setLayoutParams(rowParams);
			row.setBackgroundColor(Color.parseColor("#333300"));

			LinearLayout lin = new LinearLayout(mainContext);
			lin.setOrientation(LinearLayout.HORIZONTAL);
			lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
			lin.setPadding(0, 12, 0, 12);
			
			TextView text = new TextView(mainContext);
			TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.weight = 0.95f;
			text.setLayoutParams(textParams);
			text.setText(R.string.NoHistoryFound);
			text.setTextSize(SharedInstance.getFontFloat());
			text.setTextColor(Color.parseColor("#000000"));
			
			lin.addView(text);
			row.addView(lin);
			table.addView(row);
		}
		// Closed after either branch, once all rows have been read.
		query.close();
	}
}
