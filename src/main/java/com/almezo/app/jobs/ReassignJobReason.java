/*
 * Lists reasons from RejectReasonTable as tappable rows, and a tap completes the reassignment of
 * the shared current job to the member whose device ID came in the memberID extra. Rows are built
 * the same way as on the member list: onResume sets the shared context and rebuilds the table. The
 * click sets the job to REASSIGN and saves it, queues a reassign message, refreshes the main job
 * table when one exists and records a history entry. It then, depending on the location control,
 * may ask the background service for a location fix before returning RESULT_OK.
 */
package com.almezo.app.jobs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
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
import com.almezo.app.objects.RejectReason;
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

public class ReassignJobReason extends ActionBarActivity {
	
	static final String tag = "eService Reassign Job";
	ArrayList<RejectReason> reasons;
    float fontSize = SharedInstance.getFontFloat();
    /**
     * Set in onResume; the empty-list message and the history text both rely on this activity
     * being the shared context by then.
     */
    private Context mainContext;
   
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.jobdetails_reassignjobreason);
	    TextView tView = (TextView)findViewById(R.id.ReassignReasonText);
	    tView.setTextSize(fontSize);
	    
	}
	
	@Override
	public void onResume() {
	    super.onResume();         
	    mainContext = this;
	    SharedInstance.setmContext(mainContext);
	    refreshTableRows();
	}
	
	/**
	 * Reads every row of RejectReasonTable, builds a RejectReason for each and redraws the table
	 * as one message row or one clickable row per reason.
	 */
	private void refreshTableRows(){
    	TableLayout table = (TableLayout)findViewById(R.id.ReassignJobReasonTable);
    	
    	DatabaseAssistant da = new DatabaseAssistant();
    	Cursor reasonQuery = da.query("RejectReasonTable", null);       	
 
    	// Discarding the previous list keeps a repeated resume from adding each reason a second
    	// time.
    	if (reasons != null) {
    		reasons.clear();
    		reasons = null;
    	}
    	
    	reasons = new ArrayList<RejectReason>();
		if(reasonQuery.getCount() > 0) {
			if(reasonQuery.moveToFirst()){
				do {
					RejectReason r = new RejectReason(reasonQuery);
					reasons.add(r);
				} while (reasonQuery.moveToNext());
			}
		}		
		reasonQuery.close();		
		
    	// Clearing the table first means each resume replaces the rows instead of adding to them.
    	table.removeAllViews();
		if (reasons.size() == 0) {
			
				// With no reasons, a single row without a click listener shows the NoReasons text,
				// so nothing can be chosen.
				String noreasons = new String(mainContext.getString(R.string.NoReasons));				
				
				TableRow row = new TableRow(mainContext); 
				TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);				
				rowParams.topMargin = Tools.convertDPToInt(this, 2);
	            rowParams.bottomMargin = rowParams.topMargin;
	            row.setLayoutParams(rowParams);                    
	            row.setBackgroundColor(Color.parseColor("#333300"));
                
	            LinearLayout lin = new LinearLayout(this);
	            lin.setOrientation(LinearLayout.HORIZONTAL);
	            TableRow.LayoutParams lparam = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	            lin.setLayoutParams(lparam);
	            lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
	            
	            lin.setPadding(0, 12, 0, 12);
	            TextView text = new TextView(this);	           
	            TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
	            textParams.weight = 0.95f;
	            text.setLayoutParams(textParams);	            	            
	            text.setText(noreasons);
	            text.setTextSize(fontSize);
	            text.setTextColor(Color.parseColor("#000000"));   

	            lin.addView(text);
	            row.addView(lin);
				table.addView(row);				
		} else if(reasons.size() > 0){
			int currentItem = 0;
			for(final RejectReason reasonObj : reasons){
	            TableRow row = new TableRow(this); 
	            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	            rowParams.topMargin = Tools.convertDPToInt(this, 2);
	            rowParams.bottomMargin = rowParams.topMargin;
	            row.setLayoutParams(rowParams);                    
	            row.setBackgroundColor(Color.parseColor("#333300"));
	            
	            // Every row but the last keeps one pixel of bottom padding, through which the dark
	            // row background shows as a divider.
	            if(currentItem == reasons.size() - 1){
	            	//No bottom padding for last item
	            } else {
	            	row.setPadding(0, 0, 0, 1);
	            }
	            
	            row.setClickable(true);
	            row.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						onTableRowClicked(v);
					}
				});
	            
	            // The reason object rides on the row's tag so the click handler can read its ID.
	            row.setTag(reasonObj);
	            
	            LinearLayout lin = new LinearLayout(this);
	            lin.setOrientation(LinearLayout.HORIZONTAL);
	            TableRow.LayoutParams lparam = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	            lin.setLayoutParams(lparam);
	            lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
	            
	            lin.setPadding(0, 12, 0, 12);	                       
	            
	            LinearLayout valueLayout = new LinearLayout(this);
	            valueLayout.setOrientation(LinearLayout.VERTICAL);
	            TableRow.LayoutParams valueLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
	            valueLayoutParams.weight = 0.95f;
	            valueLayout.setLayoutParams(valueLayoutParams);
	            valueLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
	            valueLayout.setPadding(0, 12, 0, 12);	     
	            
	            TextView text = new TextView(this);	           
	            TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
	            textParams.weight = 0.95f;
	            text.setLayoutParams(textParams);
	            	            	            
	            // Descriptions longer than 20 characters are shown cut to their first 20.
	            String reason = reasonObj.getDescription();
	            if(reason.length() > 20)
	            	reason = reason.substring(0,20);
	            
	            text.setText(reason);
	            text.setTextSize(fontSize);
	            text.setTextColor(Color.parseColor("#000000"));   
	            valueLayout.addView(text);
	            
	            ImageView image = new ImageView(this);
	            TableRow.LayoutParams imageParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
	            // The 0.95 and 0.05 weights keep the text wide and the arrow image at the right
	            // edge.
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
	 * Runs the whole reassignment for the tapped reason, in order: job status, message queue, main
	 * table refresh, history record, optional location request, then the result.
	 */
	public void onTableRowClicked(View v) {    	
    	RejectReason reason = (RejectReason)v.getTag();
    	
    	String selectedID = reason.getReasonID();   
    	// The device ID that ReassignJob put under memberID; it is null if the extra is absent.
    	String selectedMember = getIntent().getStringExtra("memberID");
    	Job currentJob = SharedInstance.getCurrentJob();
    	
    	// The status is set and saved before the message is queued, so the stored job already
    	// reads REASSIGN when the main table is refreshed.
    	currentJob.setStatus(JobStatus.REASSIGN);
    	currentJob.save();
    	MessageGenerator.addToMessageQueue(MessageGenerator.generateJobReassign(currentJob.getId(), selectedID, null, selectedMember));
    	Almezo.systemActionPerformed("Job-Reassign");
        
        // The main job list is refreshed only when a main activity is registered; otherwise this
        // step is skipped.
        if(Almezo.mainActivity != null)
    		Almezo.mainActivity.refreshJobTable();         
        
		DatabaseAssistant da = new DatabaseAssistant();
		// The history entry's internal ID is taken from the value insertNewRow returns, and the
		// entry is then saved once more.
		History history = new History();
		history.setJobID(currentJob.getId());
		history.setType(JobStatus.REASSIGN);
		// The message text comes from the shared context, which onResume set to this activity.
		history.setMessage(SharedInstance.getmContext().getString(R.string.Reassigned));
		history.setTimestamp(new Date());
		history.setInternalID(da.insertNewRow("history", history.createContentValues()));
		history.save();
		
		// A location request is sent only when the location control's updateReject returns true;
		// it asks the GPS thread for REQUEST_LOCATION, tagged with LBSUpdateReject and this job's
		// ID.
		if(SharedInstance.getLBSControl().updateReject()){
        	Message msg = Message.obtain();
			msg.what = BackgroundService.MSG_FIRE_THREAD;
			msg.arg1 = ThreadIdentifier.GPSThread.intValue();
			msg.arg2 = GPSAction.REQUEST_LOCATION.intValue();
			Bundle b = new Bundle();
			b.putString("LBSType", "LBSUpdateReject");
			b.putString("JobID", SharedInstance.getCurrentJob().getId());
			msg.setData(b);
			
			try {
				Almezo.serviceConnect.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    	// RESULT_OK lets ReassignJob finish as well, closing both screens.
    	setResult(RESULT_OK);
    	finish();
    }
}
