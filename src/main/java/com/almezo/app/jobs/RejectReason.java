/*
 * Lists the reject reasons stored in the local database as tappable rows and, when one is tapped,
 * records that the job held in SharedInstance was rejected for that reason. onResume rebuilds the
 * table each time the screen comes to the front. Each row carries its reason object as its view
 * tag, and onReasonSelect reads it back from there. Selecting a reason queues a reject message,
 * saves the job as REJECT, writes a history entry, may ask the background service for a location
 * update, and then closes the screen with RESULT_OK.
 */
package com.almezo.app.jobs;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.History;
import com.almezo.app.objects.Job;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.JobStatus;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.helpers.Cursor;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;
import com.almezo.services.BackgroundService;

import java.util.ArrayList;
import java.util.Date;

public class RejectReason extends ActionBarActivity {
	final static String tag = "eService Reject Reason";
	/**
	 * Refilled from the database on every refreshReasonTable call; each built row references one
	 * of these objects through its tag.
	 */
	ArrayList<com.almezo.app.objects.RejectReason> reasons;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdetails_rejectreason);

		TextView reasonText = (TextView) findViewById(R.id.RejectReasonSelectReasonText);	
		reasonText.setTextSize(SharedInstance.getFontFloat());
	}

	@Override
	public void onResume(){
		super.onResume();
		// onReasonSelect reads a string resource through SharedInstance.getmContext(), so it
		// relies on this activity having been registered here.
		SharedInstance.setmContext(this);
		
		// Run on resume rather than create so the list reflects the table contents each time the
		// screen is shown again.
		refreshReasonTable();
	}

	public void refreshReasonTable(){
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("RejectReasonTable", null);
		reasons = new ArrayList<com.almezo.app.objects.RejectReason>();
		// An empty table leaves reasons empty, so the loop below builds no rows and the table is
		// simply cleared.
		if(query.getCount() > 0){
			if(query.moveToFirst()){
				do{
					reasons.add(new com.almezo.app.objects.RejectReason(query));
				}while(query.moveToNext());
			}
		}
		// The cursor can be closed here because every reason has already been copied into the
		// list.
		query.close();
		int maxItems = reasons.size();
		int currentItem = 0;
		final TableLayout table = (TableLayout) findViewById(R.id.RejectReasonTable);		
		// Clearing first keeps repeated resumes from appending a second copy of every row.
		table.removeAllViews();
		for(com.almezo.app.objects.RejectReason item: reasons){
			TableRow row = new TableRow(this);
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.topMargin = Tools.convertDPToInt(this, 2);
			rowParams.bottomMargin = rowParams.topMargin;
			row.setLayoutParams(rowParams);
			row.setBackgroundColor(Color.parseColor("#333300"));

			// The dark row background shows through a 1-pixel bottom padding under the white inner
			// layout as a divider; with 3 reasons rows 0 and 1 get it, while row 2 (currentItem 2
			// == maxItems-1) does not.
			if(currentItem != maxItems-1){
				row.setPadding(0, 0, 0, 1);
			}
			row.setClickable(true);
			row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					onReasonSelect(v);
				}
			});
			// The tag is how onReasonSelect recovers which reason was tapped from the clicked
			// view.
			row.setTag(item);

			LinearLayout lin = new LinearLayout(this);
			lin.setOrientation(LinearLayout.HORIZONTAL);
			lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
			lin.setPadding(0, 12, 0, 12);
			
			TextView text = new TextView(this);
			TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Weights 0.95 and 0.05 give the description nearly all the width and leave a narrow
			// slot for the arrow icon.
			textParams.weight = 0.95f;
			text.setLayoutParams(textParams);
			text.setText(item.getDescription());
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
	 * Expects SharedInstance to hold a current job; the reason comes from the tag set in
	 * refreshReasonTable.
	 */
	public void onReasonSelect(View arg0){
		com.almezo.app.objects.RejectReason selected = (com.almezo.app.objects.RejectReason)arg0.getTag(); 
		Job currentJob = SharedInstance.getCurrentJob();
		//form message string
		MessageGenerator.addToMessageQueue(MessageGenerator.generateJobReject(currentJob.getId(),selected.getReasonID(),null));

		// The job is marked REJECT and saved only after the reject message has been queued.
		currentJob.setStatus(JobStatus.REJECT);		
		currentJob.save();

		Almezo.systemActionPerformed("Job-Reject");

		DatabaseAssistant da = new DatabaseAssistant();

		History history = new History();
		history.setJobID(currentJob.getId());
		history.setType(JobStatus.REJECT);
		history.setMessage(SharedInstance.getmContext().getString(R.string.Rejected));
		history.setTimestamp(new Date());
		// The row ID returned by the insert becomes the history object's internal ID before save()
		// is called.
		history.setInternalID(da.insertNewRow("history", history.createContentValues()));
		history.save();

		// A location request is sent only when the LBS control reports that rejects need an
		// update; the message targets the GPS thread and the bundle names the update type and the
		// job.
		if(SharedInstance.getLBSControl().updateReject()){
			Message msg = Message.obtain();
			msg.what = BackgroundService.MSG_FIRE_THREAD;
			msg.arg1 = ThreadIdentifier.GPSThread.intValue();
			msg.arg2 = GPSAction.REQUEST_LOCATION.intValue();
			Bundle b = new Bundle();
			b.putString("LBSType", "LBSUpdateReject");
			b.putString("JobID", currentJob.getId());
			msg.setData(b);
			// A failed send is only logged; the rejection is already stored locally, so the screen
			// still finishes.
			try{
				Almezo.serviceConnect.sendMessage(msg);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		setResult(RESULT_OK);
		finish();
	}
}
