/*
 * Shows the full details of the job held in SharedInstance and offers the actions allowed for that
 * job's status and job type. onCreate reads the job type's permission flags and the reject-reason
 * and team-member counts once, then fills menuItems. CreateMenu turns that list into options-menu
 * entries, using each entry's tag as the item id, and MenuChoice switches on those same ids. Each
 * status change is saved on the job, queued as an outgoing message, recorded as a history row,
 * optionally followed by a GPS location request to the background service, and then the screen
 * finishes with RESULT_OK. onResume makes this activity the shared context and rebuilds the detail
 * tables each time the screen returns to the front.
 */
package com.almezo.app.jobs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.SignatureCapture;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.History;
import com.almezo.app.objects.Job;
import com.almezo.app.objects.JobType;
import com.almezo.app.objects.MenuObject;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.JobStatus;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.helpers.Cursor;
import com.almezo.notes.AddNote;
import com.almezo.parts.PartsLaborItems;
import com.almezo.util.ActivityCode;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;
import com.almezo.services.BackgroundService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This controller will display a detailed view of the current job along with
 * menu options to navigate through that job.
 */
public class MoreJobDetails extends ActionBarActivity
{
	final static String tag = "eService " + "More Job Details";
	static final String SignatureName = "SIGNATURE CAPTURE";

	//Used for self reference for context
	private Context mainContext;
	/**
	 * Menu entries chosen in onCreate for the job's status, in display order. CreateMenu reads
	 * this list every time the options menu is built, so it must be filled before the menu is
	 * first created, and it is not rebuilt when the job's status changes while the screen is open.
	 */
	ArrayList<MenuObject> menuItems;
	
	/**
	 * Initialize the view and build the menu items for the job's status.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Starts as the application context and is replaced by the activity itself in onResume.
		// onResume always runs after onCreate, so the views built in refreshDetailView are created
		// with the activity.
		mainContext = this.getApplicationContext();
		setContentView(R.layout.jobdetails_morejobdetails);

		//Get the job and job type the user has selected
		Job currentJob = SharedInstance.getCurrentJob();
		DatabaseAssistant da = new DatabaseAssistant();
		// The type ID is quoted through sqlLiteral, so it is compared as a string literal in the
		// where clause.
		Cursor jobTypeQuery = da.query("JobTypeTable", "jobTypeID == " + sqlLiteral(currentJob.getTypeID()));
		Cursor rejectQuery = da.query("RejectReasonTable", null);
		// Only the row counts of these two tables are used below, to decide whether Reject and
		// Reassign can be enabled. The cursors are closed as soon as the counts and flags have
		// been read.
		int rejResults = rejectQuery.getCount();
		Cursor memberQuery = da.query("TeamMemberTable", null);
		int memResults = memberQuery.getCount();

		// JobType reads its permission flags from the cursor's current row, so the cursor is
		// positioned on the first row before the object is built and stays open until all seven
		// flags have been copied into locals.
		jobTypeQuery.moveToFirst();
		JobType jt = new JobType(jobTypeQuery);

		boolean allowJobAccept = jt.isAllowJobAccept();
		boolean allowJobComplete = jt.isAllowJobComplete();
		boolean allowJobEnroute = jt.isAllowJobEnroute();
		boolean allowJobOnHold = jt.isAllowJobOnHold();
		boolean allowJobPresignoff = jt.isAllowJobPresignoff();
		boolean allowJobReject = jt.isAllowJobReject();
		boolean allowJobStart = jt.isAllowJobStart();

		jobTypeQuery.close();
		rejectQuery.close();
		memberQuery.close();
		
		//Initialize objects for menu options
		MenuObject menuAccept = new MenuObject(mainContext, R.string.Accept, 0);
		MenuObject menuReject = new MenuObject(mainContext, R.string.Reject, 1);
		// With no stored reject reasons, Reject is still listed when the job type allows it, but
		// it is shown disabled.
		if(rejResults == 0)
		{
			menuReject.setEnabled(false);
		}
		MenuObject menuEnroute = new MenuObject(mainContext, R.string.Enroute, 2);
		MenuObject menuStart = new MenuObject(mainContext, R.string.Start, 3);
		MenuObject menuHold = new MenuObject(mainContext, R.string.Hold, 4);
		MenuObject menuComplete = new MenuObject(mainContext, R.string.Complete, 5);
		MenuObject menuResume = new MenuObject(mainContext, R.string.Resume, 6);
		MenuObject menuPresign = new MenuObject(mainContext, R.string.Presign, 7);
		MenuObject menuCall = new MenuObject(mainContext, R.string.Call, 8);
		MenuObject menuUpdateJobTime = new MenuObject(mainContext, R.string.UpdateJobTime, 9);
		MenuObject menuEditJobInfo = new MenuObject(mainContext, R.string.EditJobInformationListTitle, 10);
		MenuObject menuReassignJob = new MenuObject(mainContext, R.string.ReassignJob, 11);
		// Reassigning needs both tables to have rows. For example, 3 reject reasons and 0 team
		// members leave Reassign disabled.
		if(rejResults == 0 || memResults == 0)
			menuReassignJob.setEnabled(false);
		MenuObject menuAddNote = new MenuObject(mainContext, R.string.AddNote, 12);
		MenuObject menuPartsNotes = new MenuObject(mainContext, R.string.AddPartsNotes, 13);
		MenuObject menuHistory = new MenuObject(mainContext, R.string.History, 14);
		MenuObject menuPartsLabor = new MenuObject(mainContext, R.string.PartsLabor, 15);
		MenuObject menuPayment = new MenuObject(mainContext, R.string.Payment, 16);
		// Directions is built with an extra false argument and is disabled again after the status
		// switch, before it is appended to the list for every status.
		MenuObject menuDirections = new MenuObject(mainContext, R.string.Directions, 17, false);

		// The status-changing actions are disabled when the user is on a break, or when the user
		// is not clocked in and the configuration enforces clocking in. A clocked-out user with
		// the clock-in lock turned off keeps them enabled. Call, notes, parts and payment stay
		// usable in both cases.
		if(((SharedInstance.isClockedIn() == false) && (SharedInstance.getConfig().isClockInLock())) || 
				SharedInstance.isOnBreak())
		{
			//Disable Certain Menu Items here
			menuAccept.setEnabled(false);
			menuComplete.setEnabled(false);
			menuEnroute.setEnabled(false);
			menuHold.setEnabled(false);
			menuPresign.setEnabled(false);
			menuReassignJob.setEnabled(false);
			menuReject.setEnabled(false);
			menuResume.setEnabled(false);
			menuStart.setEnabled(false);
		}
		// This is a break on the job itself, separate from the user's break checked above. It
		// disables a different set of items: history, payment, directions and the job-time update.
		if(currentJob.isOnBreak())
		{
			menuHistory.setEnabled(false);
			menuPayment.setEnabled(false);
			menuDirections.setEnabled(false);
			menuUpdateJobTime.setEnabled(false);
		}
				
		// A fresh list on each onCreate. A recreated activity therefore starts from the job's
		// current status and does not keep entries from an earlier build.
		menuItems = new ArrayList<MenuObject>();

		//Pick the menu items that fit the job's current status
		switch(currentJob.getStatus())
		{
		// A pending job offers Accept and Reject only when the job type permits each one. The
		// remaining entries are offered whatever the type's flags are.
		case PENDING:
				if(allowJobAccept)
				{
					menuItems.add(menuAccept);
				}
				if(allowJobReject)
				{
					menuItems.add(menuReject);
				}
				menuItems.add(menuCall);
				menuItems.add(menuEditJobInfo);
				menuItems.add(menuReassignJob);
				menuItems.add(menuAddNote);

				menuItems.add(menuPartsLabor);
				menuItems.add(menuPayment);
			break;
		case ACCEPTED:
				// Enroute takes precedence over Start. Start is offered here only when the job
				// type does not use the en-route step, and otherwise it appears in the ENROUTE
				// case once the job is under way.
				if(allowJobEnroute)
					menuItems.add(menuEnroute);
				else if(allowJobStart)
					menuItems.add(menuStart);
				
				menuItems.add(menuUpdateJobTime);
				menuItems.add(menuCall);
				menuItems.add(menuEditJobInfo);
				menuItems.add(menuReassignJob);
				menuItems.add(menuAddNote);

				menuItems.add(menuPartsLabor);
				menuItems.add(menuPayment);
			break;
		case ENROUTE:
				// After going en route, the job can only move forward through Start. If the job
				// type forbids starting, no status-changing entry is listed.
				if(allowJobStart)
					menuItems.add(menuStart);
				menuItems.add(menuUpdateJobTime);
				menuItems.add(menuCall);
				menuItems.add(menuEditJobInfo);
				menuItems.add(menuReassignJob);
				menuItems.add(menuAddNote);

				menuItems.add(menuPartsLabor);
				menuItems.add(menuPayment);
			break;
		case ONHOLD:
				// Resume is offered for every job on hold, whatever the job type's flags are.
				// History takes the place of Add Note in this state.
				menuItems.add(menuResume);
				menuItems.add(menuUpdateJobTime);
				menuItems.add(menuCall);
				menuItems.add(menuEditJobInfo);
				menuItems.add(menuReassignJob);
				menuItems.add(menuHistory);

				menuItems.add(menuPartsLabor);
				menuItems.add(menuPayment);
			break;
		case REJECT:
			// This builds the same entries as the pending case, but CreateMenu adds no items for a
			// REJECT job, so this list is not shown.
			if(allowJobAccept)
			{
				menuItems.add(menuAccept);
			}
			if(allowJobReject)
			{
				menuItems.add(menuReject);
			}
				menuItems.add(menuCall);
				menuItems.add(menuEditJobInfo);
				menuItems.add(menuReassignJob);
				menuItems.add(menuAddNote);

				menuItems.add(menuPartsLabor);
				menuItems.add(menuPayment);
			break;
		case START:
			// Pre-sign-off takes precedence over Complete, which is then offered in the PRESIGN
			// case. Hold is decided on its own, so a started job can offer both an end step and
			// Hold.
			if(allowJobPresignoff)
			{
				menuItems.add(menuPresign);
			} 
			else if (allowJobComplete)
			{
				menuItems.add(menuComplete);
			}
			if(allowJobOnHold)
			{
				menuItems.add(menuHold);
			}
			menuItems.add(menuCall);
			menuItems.add(menuEditJobInfo);
			menuItems.add(menuPartsNotes);
			menuItems.add(menuHistory);
			
			menuItems.add(menuPartsLabor);
			menuItems.add(menuPayment);
			break;
		case PRESIGN:
			// After pre-sign-off, the only status change offered is Complete, and only when the
			// job type allows completing.
			if(allowJobComplete)
				menuItems.add(menuComplete);
			menuItems.add(menuCall);
			menuItems.add(menuEditJobInfo);
			menuItems.add(menuPartsNotes);
			menuItems.add(menuHistory);
			
			menuItems.add(menuPartsLabor);
			menuItems.add(menuPayment);
			break;
		}
		
		// Directions is disabled here for every status, overriding any enabled state set above,
		// and it is appended last. Statuses without a case above get only this one entry.
		menuDirections.setEnabled(false);
		menuItems.add(menuDirections);

	}
	
	/**
	 * Cover the current layout view of our job details with a new layout
	 * based on the current data in the current job.
	 */
	private void refreshDetailView()
	{
		//temp object in case it is uninitialized
		Job job = new Job();
		// The detail rows below read from this local Job, which is initialised from the shared
		// current job.
		job.initWithJobObject( SharedInstance.getCurrentJob() );
		
		// Four tables are defined in the layout: job details, customer and contact, phone numbers,
		// and notes. Each one is cleared and refilled on every refresh.
		TableLayout table = (TableLayout) findViewById(R.id.MoreJobDetailsTable);
		TableLayout contactTable = (TableLayout) findViewById(R.id.MoreJobDetailsContactTable);
		TableLayout phoneTable = (TableLayout) findViewById(R.id.MoreJobDetailsPhoneNumberTable);
		TableLayout notesTable = (TableLayout) findViewById(R.id.MoreJobDetailsNotesTable);
		// The shared font size is applied to every TextView built below, so a change to it shows
		// on the next refresh.
		float fontSize = SharedInstance.getFontFloat();
		
		//Remove all previous views - otherwise rows are added again on each refresh
		table.removeAllViews();
		contactTable.removeAllViews();
		phoneTable.removeAllViews();
		notesTable.removeAllViews();
		
		//Set up cell objects to display the information from the job in a 
		//2 column table
		TableRow.LayoutParams wrapLayout = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A weight of 0.85 lets the value cell take the width the bold header does not use, and
		// right gravity pushes the value to the row's right edge.
		TableRow.LayoutParams valueLayout = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		valueLayout.weight = (float).85;
		
		// Each row's inner white layout uses this weight of 1 and fill-parent width so it spans
		// the whole row.
		TableRow.LayoutParams fillWidth = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		fillWidth.weight = 1;
		
		//Add job number
		TableRow row = new TableRow(mainContext);
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The 2 dp margin is converted to pixels for the device's density, so the gap between rows
		// stays the same physical size on every screen.
		rowParams.topMargin = Tools.convertDPToInt(this, 2);
		rowParams.bottomMargin = rowParams.topMargin;
		row.setLayoutParams(rowParams);
		// The dark row background shows only where the white inner layout does not cover it. The
		// inner layout fills the row, so normally none of it is visible.
		row.setBackgroundColor(Color.parseColor("#333300"));
		LinearLayout rowLayout = new LinearLayout(mainContext);
		rowLayout.setLayoutParams(fillWidth);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF")); //White
		// setPadding takes raw pixels, so this 12 is not scaled by density, unlike the 2 dp
		// margins.
		rowLayout.setPadding(0, 12, 0, 12);
		TextView rowHeader = new TextView(mainContext);
		rowHeader.setLayoutParams(wrapLayout);
		rowHeader.setTextColor(Color.parseColor("#000000")); //Black
		rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
		rowHeader.setText(mainContext.getString(R.string.JobNumber));
		rowHeader.setTextSize(fontSize);
		TextView rowValue = new TextView(mainContext);
		rowValue.setLayoutParams(valueLayout);
		rowValue.setGravity(Gravity.RIGHT);
		rowValue.setTextColor(Color.parseColor("#000000"));
		rowValue.setText(job.getId());
		rowValue.setTextSize(fontSize);
		rowLayout.addView(rowHeader);
		rowLayout.addView(rowValue);
		row.addView(rowLayout);
		table.addView(row);
		
		//Add status information
		row = new TableRow(mainContext);
		rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rowParams.topMargin = Tools.convertDPToInt(this, 2);
		rowParams.bottomMargin = rowParams.topMargin;
		row.setLayoutParams(rowParams);
		row.setBackgroundColor(Color.parseColor("#333300"));
		rowLayout = new LinearLayout(mainContext);
		rowLayout.setLayoutParams(fillWidth);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		rowLayout.setPadding(0, 12, 0, 12);
		rowHeader = new TextView(mainContext);
		rowHeader.setLayoutParams(wrapLayout);
		rowHeader.setTextColor(Color.parseColor("#000000")); //Black
		rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
		rowHeader.setText(mainContext.getString(R.string.JobStatus));
		rowHeader.setTextSize(fontSize);
		rowValue = new TextView(mainContext);
		rowValue.setLayoutParams(valueLayout);
		rowValue.setGravity(Gravity.RIGHT);
		rowValue.setTextColor(Color.parseColor("#000000"));
		// The status enum supplies a string resource id, so the status label follows the app's
		// localisation.
		rowValue.setText(getString(job.getStatus().resourceStringValue()));
		rowValue.setTextSize(fontSize);
		rowLayout.addView(rowHeader);
		rowLayout.addView(rowValue);
		row.addView(rowLayout);
		table.addView(row);

		//Add start time information
		row = new TableRow(mainContext);
		rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rowParams.topMargin = Tools.convertDPToInt(this, 2);
		rowParams.bottomMargin = rowParams.topMargin;
		row.setLayoutParams(rowParams);
		row.setBackgroundColor(Color.parseColor("#333300"));
		rowLayout = new LinearLayout(mainContext);
		rowLayout.setLayoutParams(fillWidth);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		rowLayout.setPadding(0, 12, 0, 12);
		rowHeader = new TextView(mainContext);
		rowHeader.setLayoutParams(wrapLayout);
		rowHeader.setTextColor(Color.parseColor("#000000")); //Black
		rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
		rowHeader.setText(mainContext.getString(R.string.JobStartTime));
		rowHeader.setTextSize(fontSize);
		rowValue = new TextView(mainContext);
		rowValue.setLayoutParams(valueLayout);
		rowValue.setGravity(Gravity.RIGHT);
		rowValue.setTextColor(Color.parseColor("#000000"));
		// With no commitment start the row is still added, with an empty value. The pattern gives
		// a two-digit day, abbreviated month name, comma, four-digit year and 24-hour time.
		// SimpleDateFormat built from a pattern alone uses the default locale and time zone.
		if(job.getCommitmentStart() != null)
		{
			rowValue.setText( (new SimpleDateFormat("dd MMM',' yyyy HH:mm")).format(job.getCommitmentStart()) );
		}
		rowValue.setTextSize(fontSize);
		rowLayout.addView(rowHeader);
		rowLayout.addView(rowValue);
		row.addView(rowLayout);
		table.addView(row);
		
		//Add end time information
		row = new TableRow(mainContext);
		rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rowParams.topMargin = Tools.convertDPToInt(this, 2);
		rowParams.bottomMargin = rowParams.topMargin;
		row.setLayoutParams(rowParams);
		row.setBackgroundColor(Color.parseColor("#333300"));
		rowLayout = new LinearLayout(mainContext);
		rowLayout.setLayoutParams(fillWidth);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		rowLayout.setPadding(0, 12, 0, 12);
		rowHeader = new TextView(mainContext);
		rowHeader.setLayoutParams(wrapLayout);
		rowHeader.setTextColor(Color.parseColor("#000000")); //Black
		rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
		rowHeader.setText(mainContext.getString(R.string.JobEndTime));
		rowHeader.setTextSize(fontSize);
		rowValue = new TextView(mainContext);
		rowValue.setLayoutParams(valueLayout);
		rowValue.setGravity(Gravity.RIGHT);
		rowValue.setTextColor(Color.parseColor("#000000"));
		// The same format and the same empty-value rule as the start time, applied to the
		// commitment end.
		if(job.getCommitmentEnd() != null)
		{
			rowValue.setText( (new SimpleDateFormat("dd MMM',' yyyy HH:mm")).format(job.getCommitmentEnd()) );
		}
		rowValue.setTextSize(fontSize);
		rowLayout.addView(rowHeader);
		rowLayout.addView(rowValue);
		row.addView(rowLayout);
		table.addView(row);
		
		// This row is kept in its own variable because its padding may be changed after the
		// optional rows below are added.
		TableRow jobTypeRow = new TableRow(mainContext);
		rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rowParams.topMargin = Tools.convertDPToInt(this, 2);
		rowParams.bottomMargin = rowParams.topMargin;
		jobTypeRow.setLayoutParams(rowParams);
		jobTypeRow.setBackgroundColor(Color.parseColor("#333300"));
		rowLayout = new LinearLayout(mainContext);
		rowLayout.setLayoutParams(fillWidth);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		rowLayout.setPadding(0, 12, 0, 12);
		rowHeader = new TextView(mainContext);
		rowHeader.setLayoutParams(wrapLayout);
		rowHeader.setTextColor(Color.parseColor("#000000")); //Black
		rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
		rowHeader.setText(mainContext.getString(R.string.JobType));
		rowHeader.setTextSize(fontSize);
		// Here the type is built from its ID, not from a cursor as in onCreate.
		JobType type = new JobType(job.getTypeID());
		String tmpValue = type.getDescription();
		rowValue = new TextView(mainContext);
		rowValue.setLayoutParams(valueLayout);
		rowValue.setGravity(Gravity.RIGHT);
		rowValue.setTextColor(Color.parseColor("#000000"));
		rowValue.setText(tmpValue);
		rowValue.setTextSize(fontSize);
		rowLayout.addView(rowHeader);
		rowLayout.addView(rowValue);
		jobTypeRow.addView(rowLayout);
		table.addView(jobTypeRow);

		// Records whether any optional row follows the job type row. It is set by the external ID,
		// cost and resource blocks.
		boolean jobExtrasAdded = false;
		// Both a null and an empty external ID skip the row.
		if (job.getExternalID() != null && !job.getExternalID().equals(""))
		{
			jobExtrasAdded = true;
			row = new TableRow(mainContext);
			rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			rowParams.topMargin = Tools.convertDPToInt(this, 2);
			rowParams.bottomMargin = rowParams.topMargin;
			row.setLayoutParams(rowParams);
			row.setBackgroundColor(Color.parseColor("#333300"));
			rowLayout = new LinearLayout(mainContext);
			rowLayout.setLayoutParams(fillWidth);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
			rowLayout.setPadding(0, 12, 0, 12);
			rowHeader = new TextView(mainContext);
			rowHeader.setLayoutParams(wrapLayout);
			rowHeader.setTextColor(Color.parseColor("#000000")); // Black
			rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
			rowHeader.setText(mainContext.getString(R.string.JobExternalID));
			rowHeader.setTextSize(fontSize);
			rowValue = new TextView(mainContext);
			rowValue.setLayoutParams(valueLayout);
			rowValue.setGravity(Gravity.RIGHT);
			rowValue.setTextColor(Color.parseColor("#000000"));
			rowValue.setText(job.getExternalID());
			rowValue.setTextSize(fontSize);
			rowLayout.addView(rowHeader);
			rowLayout.addView(rowValue);
			row.addView(rowLayout);
			table.addView(row);
		}
		// The cost row is skipped when the cost is exactly zero. The value is shown with a dollar
		// sign and two decimals, so 12.5 becomes "$12.50". String.format uses the default locale,
		// so the decimal separator can be a comma.
		if (job.getCost() != 0)
		{
			jobExtrasAdded = true;
			row = new TableRow(mainContext);
			rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			rowParams.topMargin = Tools.convertDPToInt(this, 2);
			rowParams.bottomMargin = rowParams.topMargin;
			row.setLayoutParams(rowParams);
			row.setBackgroundColor(Color.parseColor("#333300"));
			rowLayout = new LinearLayout(mainContext);
			rowLayout.setLayoutParams(fillWidth);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
			rowLayout.setPadding(0, 12, 0, 12);
			rowHeader = new TextView(mainContext);
			rowHeader.setLayoutParams(wrapLayout);
			rowHeader.setTextColor(Color.parseColor("#000000")); // Black
			rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
			rowHeader.setText(mainContext.getString(R.string.JobCost));
			rowHeader.setTextSize(fontSize);
			rowValue = new TextView(mainContext);
			rowValue.setLayoutParams(valueLayout);
			rowValue.setGravity(Gravity.RIGHT);
			rowValue.setTextColor(Color.parseColor("#000000"));
			rowValue.setText(String.format("$%.2f", job.getCost()));
			rowValue.setTextSize(fontSize);
			rowLayout.addView(rowHeader);
			rowLayout.addView(rowValue);
			row.addView(rowLayout);
			
			table.addView(row);
		}
		// Both a null and an empty resource skip the row.
		if (job.getResource() !=null && !job.getResource().equals(""))
		{
			jobExtrasAdded = true;
			row = new TableRow(mainContext);
			rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			rowParams.topMargin = Tools.convertDPToInt(this, 2);
			rowParams.bottomMargin = rowParams.topMargin;
			row.setLayoutParams(rowParams);
			row.setBackgroundColor(Color.parseColor("#333300"));
			rowLayout = new LinearLayout(mainContext);
			rowLayout.setLayoutParams(fillWidth);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
			rowLayout.setPadding(0, 12, 0, 12);
			rowHeader = new TextView(mainContext);
			rowHeader.setLayoutParams(wrapLayout);
			rowHeader.setTextColor(Color.parseColor("#000000")); // Black
			rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
			rowHeader.setText(mainContext.getString(R.string.JobResource));
			rowHeader.setTextSize(fontSize);
			rowValue = new TextView(mainContext);
			rowValue.setLayoutParams(valueLayout);
			rowValue.setGravity(Gravity.RIGHT);
			rowValue.setTextColor(Color.parseColor("#000000"));
			rowValue.setText(job.getResource());
			rowValue.setTextSize(fontSize);
			rowLayout.addView(rowHeader);
			rowLayout.addView(rowValue);
			row.addView(rowLayout);
			
			table.addView(row);
		}
		
		if (jobExtrasAdded == true)
		{
			// A bottom padding of 1 lets the dark row background show as a one-pixel line under
			// the job type row when extra rows follow it.
			jobTypeRow.setPadding(0, 0, 0, 1);
		}

		//Add customer information
		row = new TableRow(mainContext);
		rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rowParams.topMargin = Tools.convertDPToInt(this, 2);
		rowParams.bottomMargin = rowParams.topMargin;
		row.setLayoutParams(rowParams);
		row.setBackgroundColor(Color.parseColor("#333300"));
		rowLayout = new LinearLayout(mainContext);
		rowLayout.setLayoutParams(fillWidth);
		// The customer block stacks its lines vertically in one row: title, name, address lines,
		// coordinate, then the contact name.
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		rowLayout.setPadding(0, 12, 0, 12);
		rowHeader = new TextView(mainContext);
		String custName = job.getCustomer().getName();
		String address1 = job.getLocation().getAddress1();
		String address2 = job.getLocation().getAddress2();
		String address3 = job.getLocation().getAddress3();
		String address4 = job.getLocation().getAddress4();
		String coordinate = job.getLocation().getCoordinate();
		if(address3 == null && address4 == null)
		{
			address3 = null;
		}
		else if(address3 == null)
		{
			address3 = address4;
		}
		else
		{
			address3 += (address4 == null ? "" : ", " + address4);
		}
		
		// The bold title is added only if at least one customer field exists. After the merge
		// above, a non-null address4 already means address3 is non-null.
		if(custName != null || address1 != null || address2 != null || address3 != null || address4 != null || coordinate != null) {
			rowHeader.setLayoutParams(wrapLayout);
			rowHeader.setTextColor(Color.parseColor("#000000")); //Black
			rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
			rowHeader.setText(mainContext.getString(R.string.CustomerNameAddressTitle));
			rowHeader.setTextSize(fontSize);
			rowLayout.addView(rowHeader);
			
			// A new TextView is needed so the name does not overwrite the title. When no title was
			// added, the unused view from above is used for the name instead.
			rowHeader = new TextView(mainContext);
		}
		// Unlike the address lines, the name does not create its own TextView. It fills whichever
		// view rowHeader holds at this point.
		if(custName!=null)
		{
			rowHeader.setLayoutParams(wrapLayout);
			rowHeader.setTextColor(Color.parseColor("#000000"));
			// Free-text customer and contact fields pass through decodeString before display. IDs,
			// the cost and the phone numbers are shown as stored.
			rowHeader.setText(SharedInstance.decodeString(custName));
			rowHeader.setTextSize(fontSize);
			rowLayout.addView(rowHeader);
		}
		if(address1!=null)
		{
			rowHeader = new TextView(mainContext);
			rowHeader.setLayoutParams(wrapLayout);
			rowHeader.setTextColor(Color.parseColor("#000000"));
			rowHeader.setText(SharedInstance.decodeString(address1));
			rowHeader.setTextSize(fontSize);
			rowLayout.addView(rowHeader);
		}
		if(address2!=null)
		{
			rowHeader = new TextView(mainContext);
			rowHeader.setLayoutParams(wrapLayout);
			rowHeader.setTextColor(Color.parseColor("#000000"));
			rowHeader.setText(SharedInstance.decodeString(address2));
			rowHeader.setTextSize(fontSize);
			rowLayout.addView(rowHeader);
		}
		if(address3!=null)
		{
			rowHeader = new TextView(mainContext);
			rowHeader.setLayoutParams(wrapLayout);
			rowHeader.setTextColor(Color.parseColor("#000000"));
			rowHeader.setText(SharedInstance.decodeString(address3));
			rowHeader.setTextSize(fontSize);
			rowLayout.addView(rowHeader);
		}
		if(coordinate!=null)
		{
			rowHeader = new TextView(mainContext);
			rowHeader.setLayoutParams(wrapLayout);
			rowHeader.setTextColor(Color.parseColor("#000000"));
			rowHeader.setText(SharedInstance.decodeString(coordinate));
			rowHeader.setTextSize(fontSize);
			rowLayout.addView(rowHeader);
		}
		
		//Name of the job's contact
		String localName = job.getContact().getName();
		if (localName!=null){

			LinearLayout ll = new LinearLayout(mainContext);
			TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			lp.topMargin  = Tools.convertDPToInt(this, 8);
			lp.bottomMargin = rowParams.topMargin;
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(lp);
			
			rowHeader = new TextView(mainContext);
			rowHeader.setLayoutParams(wrapLayout);
			rowHeader.setTextColor(Color.parseColor("#000000"));
			rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
			rowHeader.setText(mainContext.getString(R.string.ContactLabelTitle));
			rowHeader.setTextSize(fontSize);
			ll.addView(rowHeader);
			
			rowHeader = new TextView(mainContext);
			rowHeader.setLayoutParams(valueLayout);
			rowHeader.setTextColor(Color.parseColor("#000000"));
			rowHeader.setText(SharedInstance.decodeString(localName));
			rowHeader.setGravity(Gravity.RIGHT);
			rowHeader.setTextSize(fontSize);
			ll.addView(rowHeader);
			
			rowLayout.addView(ll);
		}
		
		// The row is attached only when something was added to it. Otherwise the whole contact
		// table is set to GONE so no empty white box is shown.
		if (rowLayout.getChildCount() > 0)
		{
			row.addView(rowLayout);
			contactTable.addView(row);
		}
		else
		{
			// Make the contacts table disappear, because it doesn't have any
			// content
			contactTable.setVisibility(View.GONE);
		}
		
		String hNum = job.getContact().getHomeNumber();
		String wNum = job.getContact().getWorkNumber();
		String mNum = job.getContact().getMobileNumber();

		// Empty strings are treated as null, so a blank number neither adds a row nor causes the
		// phone header to be shown.
		if (hNum != null && hNum.equals(""))
			hNum = null;
		if (wNum != null && wNum.equals(""))
			wNum = null;
		if (mNum != null && mNum.equals(""))
			mNum = null;

		// Phone numbers appear as a bold header row followed by one row each for home, work and
		// mobile, in that order, skipping any that are missing.
		if (hNum != null || wNum != null || mNum != null)
		{	// Phone numbers header
			
			row = new TableRow(mainContext);
			rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.topMargin = Tools.convertDPToInt(this, 2);
			rowParams.bottomMargin = rowParams.topMargin;		
			row.setLayoutParams(rowParams);
			row.setBackgroundColor(Color.parseColor("#333300"));
			rowLayout = new LinearLayout(mainContext);
			rowLayout.setLayoutParams(fillWidth);
			rowLayout.setOrientation(LinearLayout.VERTICAL);
			rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
			rowLayout.setPadding(0, 12, 0, 12);
			rowHeader = new TextView(mainContext);
			rowHeader.setLayoutParams(wrapLayout);
			rowHeader.setTextColor(Color.parseColor("#000000")); //Black
			rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
			rowHeader.setText(mainContext.getString(R.string.ContactPhoneNumbersTitle));
			rowHeader.setTextSize(fontSize);
			rowLayout.addView(rowHeader);
			row.addView(rowLayout);
			phoneTable.addView(row);
			
			if (hNum != null) 
			{
				row = new TableRow(mainContext);
				rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = Tools.convertDPToInt(this, 2);
				rowParams.bottomMargin = rowParams.topMargin;
				row.setLayoutParams(rowParams);
				row.setBackgroundColor(Color.parseColor("#333300"));
				rowLayout = new LinearLayout(mainContext);
				rowLayout.setLayoutParams(fillWidth);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
				rowLayout.setPadding(0, 12, 0, 12);
				rowHeader = new TextView(mainContext);
				rowHeader.setLayoutParams(wrapLayout);
				rowHeader.setTextColor(Color.parseColor("#000000")); //Black
				rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
				rowHeader.setText(mainContext.getString(R.string.HomeTitle));
				rowHeader.setTextSize(fontSize);
				rowValue = new TextView(mainContext);
				rowValue.setLayoutParams(valueLayout);
				rowValue.setGravity(Gravity.RIGHT);
				rowValue.setTextColor(Color.parseColor("#000000"));
				rowValue.setText( hNum );
				rowValue.setTextSize(fontSize);
				rowLayout.addView(rowHeader);
				rowLayout.addView(rowValue);
				row.addView(rowLayout);
				phoneTable.addView(row);
			}
			
			if (wNum!= null)
			{
				row = new TableRow(mainContext);
				rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = Tools.convertDPToInt(this, 2);
				rowParams.bottomMargin = rowParams.topMargin;
				row.setLayoutParams(rowParams);
				row.setBackgroundColor(Color.parseColor("#333300"));
				rowLayout = new LinearLayout(mainContext);
				rowLayout.setLayoutParams(fillWidth);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
				rowLayout.setPadding(0, 12, 0, 12);
				rowHeader = new TextView(mainContext);
				rowHeader.setLayoutParams(wrapLayout);
				rowHeader.setTextColor(Color.parseColor("#000000")); //Black
				rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
				rowHeader.setText(mainContext.getString(R.string.WorkTitle));
				rowHeader.setTextSize(fontSize);
				rowValue = new TextView(mainContext);
				rowValue.setLayoutParams(valueLayout);
				rowValue.setGravity(Gravity.RIGHT);
				rowValue.setTextColor(Color.parseColor("#000000"));
				rowValue.setText( wNum );
				rowValue.setTextSize(fontSize);
				rowLayout.addView(rowHeader);
				rowLayout.addView(rowValue);
				row.addView(rowLayout);
				phoneTable.addView(row);
			}
			
			if (mNum!= null)
			{
				row = new TableRow(mainContext);
				rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = Tools.convertDPToInt(this, 2);
				rowParams.bottomMargin = rowParams.topMargin;
				row.setLayoutParams(rowParams);
				row.setBackgroundColor(Color.parseColor("#333300"));
				rowLayout = new LinearLayout(mainContext);
				rowLayout.setLayoutParams(fillWidth);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
				rowLayout.setPadding(0, 12, 0, 12);
				rowHeader = new TextView(mainContext);
				rowHeader.setLayoutParams(wrapLayout);
				rowHeader.setTextColor(Color.parseColor("#000000")); //Black
				rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
				rowHeader.setText(mainContext.getString(R.string.MobileTitle));
				rowHeader.setTextSize(fontSize);
				rowValue = new TextView(mainContext);
				rowValue.setLayoutParams(valueLayout);
				rowValue.setGravity(Gravity.RIGHT);
				rowValue.setTextColor(Color.parseColor("#000000"));
				rowValue.setText( mNum );
				rowValue.setTextSize(fontSize);
				rowLayout.addView(rowHeader);
				rowLayout.addView(rowValue);
				row.addView(rowLayout);
				phoneTable.addView(row);
			}
		}		
		else
		{
			// With no numbers at all, the phone table is hidden.
			phoneTable.setVisibility(View.GONE);
		}
		
		String notes = job.getNotes();	
		// The notes row is always added, using a placeholder text when the job has no notes, so
		// the notes table is never hidden.
		if(notes == null || notes.equals(""))
		{
			notes = mainContext.getString(R.string.NoNotesForJob);
		}
		else
		{
			notes = SharedInstance.decodeString(notes);
		}

		row = new TableRow(mainContext);
		rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		rowParams.topMargin = Tools.convertDPToInt(this, 2);
		rowParams.bottomMargin = rowParams.topMargin;		
		row.setLayoutParams(rowParams);
		row.setBackgroundColor(Color.parseColor("#333300"));
		rowLayout = new LinearLayout(mainContext);
		rowLayout.setLayoutParams(fillWidth);
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		rowLayout.setPadding(0, 12, 0, 12);
		rowHeader = new TextView(mainContext);
		rowHeader.setLayoutParams(wrapLayout);
		rowHeader.setTextColor(Color.parseColor("#000000")); //Black
		rowHeader.setTypeface(Typeface.DEFAULT_BOLD);
		rowHeader.setText(mainContext.getString(R.string.PublicNotesTitle));
		rowHeader.setTextSize(fontSize);
		rowLayout.addView(rowHeader);
		rowHeader = new TextView(mainContext);
		// The notes text spans the full width with 10 pixel side padding, so long notes wrap
		// within the row.
		rowHeader.setLayoutParams(fillWidth);
		rowHeader.setPadding(10, 2, 10, 2);
		rowHeader.setTextColor(Color.parseColor("#000000"));
		rowHeader.setText(notes);
		rowHeader.setTextSize(fontSize);
		rowLayout.addView(rowHeader);
		row.addView(rowLayout);
		notesTable.addView(row);
	}
	
	/**
	 * Set a new current mContext.  Recreate our current
	 * view.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// The activity replaces the application context here and is published through
		// SharedInstance. An AlertDialog needs an activity context to show, and
		// displayMultipleJobsMessageToUser builds its dialog from this shared context.
		mainContext = this;
		
		SharedInstance.setmContext(mainContext);
		
		// onResume already runs on the UI thread, and runOnUiThread then runs the action at once,
		// so the break banner is updated before the tables are rebuilt.
		this.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout onBreakLayout = (LinearLayout)findViewById(R.id.BreakNotifier);
				// The banner follows the job's own break flag, not the user's break.
				if(SharedInstance.getCurrentJob().isOnBreak())
				{
					onBreakLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					onBreakLayout.setVisibility(View.GONE);
				}
			}
		});

		// The tables are rebuilt on every resume, so changes made in a screen opened from the
		// menu, such as edited job times or information, show on return.
		refreshDetailView();
	}
	
	/**
	 * Pass off the creation of the menu to our helper function.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// The menu is built each time onCreateOptionsMenu is called.
		CreateMenu(menu);
		
		return true;
	}
	
	/**
	 * Generate the contents of the menu from the items prepared in onCreate.
	 */
	private void CreateMenu(Menu menu)
	{
		/*
		 * Completed, cancelled, missed, rejected and recalled jobs get no menu items.
		 */
		
		Job job = SharedInstance.getCurrentJob();
		
		// Jobs in any of these end or closed states get an empty menu. This includes REJECT, even
		// though onCreate prepared entries for it.
		if(job.getStatus() != JobStatus.COMPLETED && job.getStatus() != JobStatus.CANCEL && 
				job.getStatus() != JobStatus.COMPLETED && 
				job.getStatus() != JobStatus.MISSED && job.getStatus() != JobStatus.REJECT &&
				job.getStatus() != JobStatus.RECALL){
			for(int i = 0; i < menuItems.size(); i++)
			{
				MenuObject mo = menuItems.get(i);
				// The tag becomes the item id that MenuChoice switches on, and the list index
				// becomes the order, so items appear exactly in list order. Disabled items are
				// still added and are shown greyed out.
				MenuItem item = menu.add(0, mo.getTag(), i, mo.getTitle());
				item.setEnabled(mo.isEnabled());
			}
		}
		
	}
	
	/**
	 * When the user selects a menu choice, hand it to the menu helper,
	 * which updates the current job's status or opens the matching screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		// The result of MenuChoice is returned directly, so any id it does not handle is reported
		// as not handled.
		return MenuChoice(item);
	}
	
	/**
	 * Depending on the item selected, change the job's status.
	 * 
	 * @param item	{@link MenuItem} selected
	 * @return		true if the choice was handled, false otherwise
	 */
	private boolean MenuChoice(MenuItem item)
	{
		// One assistant and one History object are shared by all cases. Each case that changes
		// status fills the History object once before saving it.
		DatabaseAssistant da = new DatabaseAssistant();
		History h = new History();
		
		Job currentJob = SharedInstance.getCurrentJob();
		// The ids are the MenuObject tags assigned in onCreate.
		switch(item.getItemId())
		{
		case 0://Accept
			// Every direct status change follows the same order: set and save the status, queue
			// the outgoing message, fire the named system action, write the history row, then
			// optionally request a location.
			currentJob.setStatus(JobStatus.ACCEPTED);
			currentJob.save();
			
			MessageGenerator.addToMessageQueue(MessageGenerator.generateJobAccept(currentJob.getId()));
			
			//Fire system action
			Almezo.systemActionPerformed("Job-Accept");
			
			//Set up a history item and save it.
			h.setJobID(currentJob.getId());
			h.setType(JobStatus.ACCEPTED);
			h.setMessage(SharedInstance.getmContext().getString(R.string.Accepted));
			h.setTimestamp(new Date());
			// insertNewRow returns the new row's key, and it is stored on the History object
			// before save is called, so save runs with the row's key already set.
			long accept_history_PK = da.insertNewRow("history",  h.createContentValues());
			h.setInternalID(accept_history_PK);
			h.save();
			
			/**
			 * Ask the GPS thread for a location if LBS tracking wants one
			 */
			if ( SharedInstance.getLBSControl().updateAccept() ) {
				// The message asks the background service to fire its GPS thread with a location
				// request. The bundle names the LBS update type and the job, so the resulting
				// location can be tagged.
				Message msg = Message.obtain();
				msg.what = BackgroundService.MSG_FIRE_THREAD;
				msg.arg1 = ThreadIdentifier.GPSThread.intValue();
				msg.arg2 = GPSAction.REQUEST_LOCATION.intValue(); 
				Bundle b = new Bundle();
				b.putString("LBSType", "LBSUpdateAccept");
				b.putString("JobID", currentJob.getId());
				msg.setData(b); 
				// Any exception thrown while sending is printed and swallowed. The status change,
				// the queued message and the history row already stand, just without a location.
				try {
					Almezo.serviceConnect.sendMessage(msg);	
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			// The caller receives RESULT_OK and this screen closes, so the list behind it can show
			// the new status.
			setResult(RESULT_OK);
			finish();
			return true;
		case 1://Reject
			// Rejection is completed in RejectReason, started for a result. onActivityResult
			// closes this screen only when that screen reports RESULT_OK.
			Intent i = new Intent(getApplicationContext(), RejectReason.class);
			startActivityForResult(i, ActivityCode.ACTIVITY_REJECTREASON.getValue());
			return true;
		case 2://Enroute
			
			/**
			 * Checks if prevent multiple start/enroute jobs is enabled and user has other start
			 * /presign/enroute jobs already
			 */
			if (SharedInstance.getConfig().isPreventMultipleStartedJobs()
					&& isWorkingOnAnotherJob()) 
			{
				/**
				 * Displays error to user
				 */
				displayMultipleJobsMessageToUser();
				// When blocked, a warning dialog is shown, nothing is saved, and false is
				// returned.
				return false;
			}
			
			// Same sequence as Accept, with the ENROUTE status, message, history text and LBS
			// type.
			currentJob.setStatus(JobStatus.ENROUTE);
			currentJob.save();

			MessageGenerator.addToMessageQueue(MessageGenerator.generateJobEnroute(currentJob.getId()));
			
			//Fire system action
			Almezo.systemActionPerformed("Job-Enroute");
			
			h.setJobID(currentJob.getId());
			h.setType(JobStatus.ENROUTE);
			h.setMessage(SharedInstance.getmContext().getString(R.string.Enroute));
			h.setTimestamp(new Date());
			long enroute_history_PK = da.insertNewRow("history", h.createContentValues());
			h.setInternalID(enroute_history_PK);
			h.save();
			
			/**
			 * Ask the GPS thread for a location if LBS tracking wants one
			 */
			if ( SharedInstance.getLBSControl().updateEnroute() ) {
				Message msg = Message.obtain();
				msg.what = BackgroundService.MSG_FIRE_THREAD;
				msg.arg1 = ThreadIdentifier.GPSThread.intValue();
				msg.arg2 = GPSAction.REQUEST_LOCATION.intValue(); 
				Bundle b = new Bundle();
				b.putString("LBSType", "LBSUpdateEnroute");
				b.putString("JobID", currentJob.getId());
				msg.setData(b); 
				try {
					Almezo.serviceConnect.sendMessage(msg);	
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			setResult(RESULT_OK);
			finish();
			return true;
		case 3://Start
			
			/**
			 * Checks if prevent multiple start/enroute jobs is enabled and user has other start
			 * /presign/enroute jobs already
			 */
			if (SharedInstance.getConfig().isPreventMultipleStartedJobs()
					&& isWorkingOnAnotherJob()) 
			{
				/**
				 * Displays error to user
				 */
				displayMultipleJobsMessageToUser();
				return false;
			}
			
			// Same sequence again, for START. The location bundle reads the job ID from
			// SharedInstance rather than the local variable, and both refer to the same current
			// job.
			currentJob.setStatus(JobStatus.START);
			currentJob.save();
			
			MessageGenerator.addToMessageQueue(MessageGenerator.generateJobStart(currentJob.getId()));
			
			//Fire system action
			Almezo.systemActionPerformed("Job-Start");
			
			h.setJobID(currentJob.getId());
			h.setType(JobStatus.START);
			h.setMessage(SharedInstance.getmContext().getString(R.string.Started));
			h.setTimestamp(new Date());			
			long start_history_PK = da.insertNewRow("history", h.createContentValues());
			h.setInternalID(start_history_PK);
			h.save();
			
			/**
			 * Ask the GPS thread for a location if LBS tracking wants one
			 */
			if ( SharedInstance.getLBSControl().updateStart() ) {
				Message msg = Message.obtain();
				msg.what = BackgroundService.MSG_FIRE_THREAD;
				msg.arg1 = ThreadIdentifier.GPSThread.intValue();
				msg.arg2 = GPSAction.REQUEST_LOCATION.intValue(); 
				Bundle b = new Bundle();
				b.putString("LBSType", "LBSUpdateStart");
				b.putString("JobID", SharedInstance.getCurrentJob().getId());
				msg.setData(b); 
				try {
					Almezo.serviceConnect.sendMessage(msg);	
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			setResult(RESULT_OK);
			finish();
			return true;
		case 4://Hold
			
			/**
			 * Checks if prevent multiple start/enroute jobs is enabled and user has other start
			 * /presign/enroute jobs already
			 */
			if (SharedInstance.getConfig().isPreventMultipleStartedJobs()
					&& isWorkingOnAnotherJob()) 
			{
				/**
				 * Displays error to user
				 */
				displayMultipleJobsMessageToUser();
				return false;
			}
			
			// Hold is completed in HoldJobReason, started for a result, after the same check for
			// other active jobs. The status is not changed here.
			i = new Intent(getApplicationContext(), HoldJobReason.class);
			startActivityForResult(i, ActivityCode.ACTIVITY_HOLDJOBREASON.getValue());

			return true;
		case 5://Complete
			
			/**
			 * Checks if prevent multiple start/enroute jobs is enabled and user has other start
			 * /presign/enroute jobs already
			 */
			if (SharedInstance.getConfig().isPreventMultipleStartedJobs()
					&& isWorkingOnAnotherJob()) 
			{
				/**
				 * Displays error to user
				 */
				displayMultipleJobsMessageToUser();
				return false;
			}
			
			// A Complete request is allowed only if no required attribute is missing a value.
			// Every missing name is gathered before anything is decided.
			Boolean allowedToContinue = true;
			String requiredFields = "";
			
			// First pass: for each attribute type marked required, this job's attribute rows of
			// that type are looked up. Only the first matching row is checked for a stored value.
			Cursor typeQuery = da.query("AttributeTypeTable", "required == 1");
			if(typeQuery.getCount() > 0)
			{
				if(typeQuery.moveToFirst())
				{
					do
					{
						DatabaseAssistant da2 = new DatabaseAssistant();
						// The type ID and job ID are quoted through sqlLiteral. A new assistant is
						// used for each nested query.
						Cursor jobQuery = da2.query("JobAttributeTable", "typeID == " + sqlLiteral(typeQuery.getString("typeID")) + " AND jobID == " + sqlLiteral(currentJob.getId()));
						if(jobQuery.getCount() > 0)
						{
							if(jobQuery.moveToFirst())
							{
								DatabaseAssistant da3 = new DatabaseAssistant();
								Cursor valueQuery = da3.query("JobAttributeValues", "jobID == " + sqlLiteral(currentJob.getId()) + " AND attributeName == " + sqlLiteral(jobQuery.getString("attributeName")));
								// No value row for the job and attribute name means the attribute
								// is unfilled.
								if(valueQuery.getCount() == 0)
								{
									String attrib = jobQuery.getString("attributeName");
									// The fixed prefix is removed so only the readable attribute
									// name is listed. Each name ends with a newline, so two
									// missing names A and B give "A\nB\n".
									attrib = attrib.replace("NADS::Edit=", "");
									requiredFields += attrib+"\n";
									
									allowedToContinue = false;
								}
								valueQuery.close();
							}
						}
						jobQuery.close();
					} while(typeQuery.moveToNext());
				}
			}
			typeQuery.close();
			// Second pass: the job's own attribute rows marked required. An attribute found
			// missing by both passes is listed twice.
			typeQuery = da.query("JobAttributeTable", "required == 1 AND jobID == " + sqlLiteral(currentJob.getId()));
			if(typeQuery.getCount() > 0)
			{
				if(typeQuery.moveToFirst())
				{
					do
					{
						DatabaseAssistant da2 = new DatabaseAssistant();
						Cursor valueQuery = da2.query("JobAttributeValues", "jobID == " + sqlLiteral(currentJob.getId()) + " AND attributeName == " + sqlLiteral(typeQuery.getString("attributeName")));
						if(valueQuery.getCount() == 0)
						{
							String attrib = typeQuery.getString("attributeName");
							attrib = attrib.replace("NADS::Edit=", "");
							requiredFields += attrib+"\n";
							allowedToContinue = false;
						}
						valueQuery.close();
					} while(typeQuery.moveToNext());
				}
			}
			typeQuery.close();
			// Completion proceeds only when no required value is missing. Otherwise the job's
			// status is left unchanged and this screen stays open.
			if(allowedToContinue)
			{
				currentJob.setStatus(JobStatus.COMPLETED);
				currentJob.save();

				// The end request is queued with its second and third arguments set to null.
				MessageGenerator.addToMessageQueue(MessageGenerator.generateJobEndRequest(currentJob.getId(), null, null));
				
				//Fire system action
				Almezo.systemActionPerformed("Job-End");
				
				h.setJobID(currentJob.getId());
				h.setType(JobStatus.COMPLETED);
				h.setMessage(SharedInstance.getmContext().getString(R.string.Completed));
				h.setTimestamp(new Date());
				long complete_history_PK = da.insertNewRow("history", h.createContentValues());
				h.setInternalID(complete_history_PK);
				h.save();
				/**
				 * Ask the GPS thread for a location if LBS tracking wants one
				 */		
				
				if ( SharedInstance.getLBSControl().updateComplete() ) {
					Message msg = Message.obtain();
					msg.what = BackgroundService.MSG_FIRE_THREAD;
					msg.arg1 = ThreadIdentifier.GPSThread.intValue();
					msg.arg2 = GPSAction.REQUEST_LOCATION.intValue(); 
					Bundle b = new Bundle();
					b.putString("LBSType", "LBSUpdateComplete");
					b.putString("JobID", currentJob.getId());
					msg.setData(b); 
					try {
						Almezo.serviceConnect.sendMessage(msg);	
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				//Force the breadcrumb collection to happen
				SharedInstance.forceBreadCrumbCollection();
				
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				// The user is sent to edit the job information with the newline-separated list of
				// missing fields.
				Intent eJIL = new Intent(getApplicationContext(), EditJobInformationList.class);
				eJIL.putExtra("requiredFields", requiredFields);
				startActivity(eJIL);

				//Puts up the signature capture window automatically if this is required
				if(currentJob.getSignatureRequired() == true) {
					Intent sign = new Intent(getApplicationContext(), SignatureCapture.class);
				    //Bundle to tell the signature capture that this is coming from the job page
				    Bundle signbndle = new Bundle();
					signbndle.putString("from", "job");
					signbndle.putBoolean("forceReadOnly", false);
					sign.putExtras(signbndle);
					startActivity(sign);
		
					Toast.makeText(this, R.string.signature_required_complete, Toast.LENGTH_LONG).show();
				}
			}
			return true;
			
		case 6: //Resume
		
			/**
			 * Checks if prevent multiple start/enroute jobs is enabled and user has other start
			 * /presign/enroute jobs already
			 */
			if (SharedInstance.getConfig().isPreventMultipleStartedJobs()
					&& isWorkingOnAnotherJob()) 
			{
				/**
				 * Displays error to user
				 */
				displayMultipleJobsMessageToUser();
				return false;
			}
			
			// Resume returns the job to START and records history with the same type and "Started"
			// text as Start, so the history does not tell the two apart.
			currentJob.setStatus(JobStatus.START);
			currentJob.save();
			
			// The resume message carries the job's break ID, so the break ID must still be set at
			// this point.
			MessageGenerator.addToMessageQueue(MessageGenerator.generateJobResume(currentJob.getId(), null, currentJob.getBreakID()));
			
			//Fire system action
			Almezo.systemActionPerformed("Job-Resume");
			
			// START HISTORY TRACKING
			h.setJobID(currentJob.getId());
			h.setType(JobStatus.START);
			h.setMessage(SharedInstance.getmContext().getString(R.string.Started));
			h.setTimestamp(new Date());
			long resume_history_PK = da.insertNewRow("history", h.createContentValues());
			h.setInternalID(resume_history_PK);
			h.save();
		
			
			/**
			 * Ask the GPS thread for a location if LBS tracking wants one
			 */	
			if ( SharedInstance.getLBSControl().updateResume() ) {
				Message msg = Message.obtain();
				msg.what = BackgroundService.MSG_FIRE_THREAD;
				msg.arg1 = ThreadIdentifier.GPSThread.intValue();
				msg.arg2 = GPSAction.REQUEST_LOCATION.intValue(); 
				Bundle b = new Bundle();
				b.putString("LBSType", "LBSUpdateResume");
				b.putString("JobID", currentJob.getId());
				// The trigger ID joins the job ID and the break ID with a comma.
				b.putString("TriggerID", currentJob.getId() + "," + currentJob.getBreakID());
				msg.setData(b); 
				try {

						Almezo.serviceConnect.sendMessage(msg);
					} 
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			
			// The break ID is cleared only after the message and the location bundle have read it.
			// Moving this earlier would send a null break ID.
			currentJob.setBreakID(null);
			setResult(RESULT_OK);
			finish();
			return true;
		case 7: //Presignoff
			
			/**
			 * Checks if prevent multiple start/enroute jobs is enabled and user has other start
			 * /presign/enroute jobs already
			 */
			if (SharedInstance.getConfig().isPreventMultipleStartedJobs()
					&& isWorkingOnAnotherJob()) 
			{
				/**
				 * Displays error to user
				 */
				displayMultipleJobsMessageToUser();
				return false;
			}
			
			DatabaseAssistant sig_da = new DatabaseAssistant();
			// Looks up the job's stored signature attribute, with the job ID quoted through
			// sqlLiteral.
			Cursor sigQuery = sig_da.query("JobAttributeValues", "jobID == " + sqlLiteral(currentJob.getId()) + " AND attributeName == 'signature'");
			//Determine if the user needs a signature, if yes then make them sign else they're good to go
			if((currentJob.getSignatureRequired() == true) && (!sigQuery.moveToFirst() || !sigQuery.getString("attributeValue").equalsIgnoreCase("Complete"))) {
			
				Intent sign = new Intent(getApplicationContext(), SignatureCapture.class);
			    //Bundle to tell the signature capture that this is coming from the job page
			    Bundle signbndle = new Bundle();
				signbndle.putString("from", "job");
				signbndle.putBoolean("forceReadOnly", false);
				sign.putExtras(signbndle);
				startActivity(sign);
	
				Toast.makeText(this, R.string.signature_required_presignoff, Toast.LENGTH_LONG).show();

				// The job keeps its status. The user must pick Pre-sign-off again after signing.
				return false;
			}
			
			sigQuery.close();
			
			// Same sequence as the other direct status changes, for PRESIGN.
			currentJob.setStatus(JobStatus.PRESIGN);
			currentJob.save();

			MessageGenerator.addToMessageQueue(MessageGenerator.generateJobPresignoff(currentJob.getId()));
			
			//Fire system action
			Almezo.systemActionPerformed("Job-Presignoff");
			
			h.setJobID(currentJob.getId());
			h.setType(JobStatus.PRESIGN);
			h.setMessage(SharedInstance.getmContext().getString(R.string.Presign));
			h.setTimestamp(new Date());
			long presignoff_history_PK = da.insertNewRow("history", h.createContentValues());
			h.setInternalID(presignoff_history_PK);
			h.save();
			
			/**
			 * Ask the GPS thread for a location if LBS tracking wants one
			 */
			if ( SharedInstance.getLBSControl().updatePresignoff() ) {
				Message msg = Message.obtain();
				msg.what = BackgroundService.MSG_FIRE_THREAD;
				msg.arg1 = ThreadIdentifier.GPSThread.intValue();
				msg.arg2 = GPSAction.REQUEST_LOCATION.intValue(); 
				Bundle b = new Bundle();
				b.putString("LBSType", "LBSUpdatePresignoff");
				b.putString("JobID", currentJob.getId());
				msg.setData(b); 
				try {
					Almezo.serviceConnect.sendMessage(msg);	
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			
			setResult(RESULT_OK);
			finish();
			return true;
		case 8: //Call
			// Cases 8 to 16 only open another screen and leave the status unchanged. Only Reject,
			// Hold and Reassign are started for a result.
			Intent callIntent = new Intent(getApplicationContext(), CallCustomer.class);
			startActivity(callIntent);
			return true;
		case 9: //Update Job Times
			Intent updateTimesIntent = new Intent(getApplicationContext(), EditStartTimes.class);
			startActivity(updateTimesIntent);
			return true;
		case 10: //Edit Job Information
			Intent editInfoIntent = new Intent(getApplicationContext(), EditJobInformationList.class);
			startActivity(editInfoIntent);
			return true;
		case 11: //Reassign Job
			i = new Intent(getApplicationContext(), ReassignJob.class);
			startActivityForResult(i, ActivityCode.ACTIVITY_REASSIGN.getValue());
			return true;
		case 12: //Add Note
			i = new Intent(getApplicationContext(), AddNote.class);
			// The extra is passed as the string "no", not as a boolean.
			i.putExtra("isCanned", "no");
			startActivity(i);
			return true;
		case 13: //Add Parts Note
			i = new Intent(getApplicationContext(), AddPartsNotesMenu.class);
			startActivity(i);
			return true;
		case 14://View History
			i = new Intent(getApplicationContext(), ViewHistory.class);
			startActivity(i);
			return true;
		case 15://Parts Labor
			i = new Intent(getApplicationContext(), PartsLaborItems.class);
			startActivity(i);
			return true;
		case 16://Payment
			i = new Intent(getApplicationContext(), PaymentDetails.class);
			startActivity(i);
			return true;
		case 17: //Directions
			// Directions is always disabled in the menu, and choosing it performs no action here.
			return true;
		}
		
		// Any id not listed above, such as a system item, returns false as not handled.
		return false;
	}
	
	/**
	 * Close this screen with an OK result when the reject, hold or reassign
	 * screen it opened reports success.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the reject, hold or reassign screens closes this screen. A
        // cancelled result leaves it open with the same menu.
        if(requestCode == ActivityCode.ACTIVITY_REJECTREASON.getValue() && resultCode == RESULT_OK)
        {
        	setResult(RESULT_OK);
        	finish();
        }
        if(requestCode == ActivityCode.ACTIVITY_HOLDJOBREASON.getValue() && resultCode == RESULT_OK)
        {
        	setResult(RESULT_OK);
        	finish();
        }
        if(requestCode == ActivityCode.ACTIVITY_REASSIGN.getValue() && resultCode == RESULT_OK)
        {
        	setResult(RESULT_OK);
        	finish();
        }
	}

	
	/**
	 * Quotes a value as an SQL string literal for use in a where clause.
	 */
	private static String sqlLiteral(Object value)
	{
		// String.valueOf turns a null value into the text "null", so a null is compared as the
		// string 'null' rather than as SQL NULL. sqlEscapeString wraps the value in single quotes
		// and doubles any embedded quote, so it's becomes 'it''s'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Checks if user working on any other start/enroute job
	 * 
	 * @return true if working on any other job otherwise false
	 */
	public boolean 			        isWorkingOnAnotherJob()
	{
		DatabaseAssistant da = new DatabaseAssistant();

		// Every stored job is read and tested in memory. No status filter is applied in the query.
		Cursor jobCursor = da.query("JobTable", null);

		Job currentJob = SharedInstance.getCurrentJob();
		
		if (jobCursor.getCount() > 0 && jobCursor.moveToFirst())
		{
			// With exactly one stored job the loop is skipped and the result is false.
			if (jobCursor.getCount() > 1)
			{
				do
				{
					Job job = new Job(jobCursor);

					// The current job is excluded by its internal ID. Any other job in START,
					// PRESIGN or ENROUTE counts as active work.
					if (job.getInternalID() != currentJob.getInternalID())
					{
						if (job.getStatus() == JobStatus.START
								|| job.getStatus() == JobStatus.PRESIGN
								|| job.getStatus() == JobStatus.ENROUTE)
						{
							// The cursor is closed before the early return, because the close
							// after the loop is not reached on this path.
							jobCursor.close();
							return true;
						}
					}

				} while (jobCursor.moveToNext());
			}

			jobCursor.close();
		}

		return false;
	}
	
	/*
	 * Displays message to user that user cannot participate 
	 * in multiple start/enroute jobs at the same time.
	 * 
	 * Checks if other start/enroute jobs exist and adds customers
	 * name to error message.
	 */
	public void 			displayMultipleJobsMessageToUser()
	{
		DatabaseAssistant da = new DatabaseAssistant();

		// Matching uses three status codes as stored in the job table. This query does not exclude
		// the current job.
		String pred = "jobStatus='6' OR jobStatus='7' OR jobStatus='11'";
		Cursor jobCursor = da.query("JobTable", pred);

		String customerName = "";
		
		// Only the first matching job's customer is used for the message.
		if (jobCursor.getCount() > 0 && jobCursor.moveToFirst())
		{
			if (jobCursor.getString("customerPK") != null
					&& !jobCursor.getString("customerPK").equals(""))
			{
				String custPK = jobCursor.getString("customerPK");
				// The same variable now holds the customer cursor, and the close below acts on it.
				jobCursor = da.query("CustomerTable", "pk=" + sqlLiteral(custPK));
				// The name is used only when exactly one customer row matches. In every other case
				// the message is formatted with an empty name.
				if (jobCursor.getCount() == 1 && jobCursor.moveToFirst())
				{
					// Found Customer
					customerName = jobCursor.getString("customerName");
				}
			}
		}

		jobCursor.close();

		AlertDialog alertDialog = new AlertDialog.Builder(
				SharedInstance.getmContext()).create();
		// The warning string resource is a format string that receives the customer name.
		String dispMessage = "" + String.format(SharedInstance.getmContext()
				.getString(R.string.PreventMultipleJobStartWarning), customerName);
		alertDialog.setMessage(dispMessage);
		// The dialog cannot be cancelled with back or an outside tap. The OK listener is empty, so
		// the button only dismisses the dialog.
		alertDialog.setCancelable(false);
		// Setting OK Button
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, SharedInstance
				.getmContext().getResources().getString(R.string.OK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// The dialog must be shown first, because its message and button views exist only after
		// show. The following calls enlarge both texts to 25 sp.
		alertDialog.show();

		alertDialog.getWindow().getAttributes();
		((TextView) alertDialog.findViewById(android.R.id.message))
				.setTextSize(25);
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(25);	
	}
}
