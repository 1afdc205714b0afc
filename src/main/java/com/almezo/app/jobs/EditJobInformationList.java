/*
 * Shows the current job's attributes as a tappable list and sends each tap to the matching capture
 * or edit screen. On every resume, refreshTable rebuilds jobAttributes from JobAttributeTable and
 * then redraws the table from that list. Before reading, it inserts signature and photo rows for
 * the job if they are absent, so those two lead the list ahead of the other attributes. Each row
 * carries its JobAttribute as its view tag, which onJobAttributeSelect reads to pick
 * SignatureCapture, PhotoCapture or EditJobInformationDetails. onResume also shows a one-time
 * alert listing required fields when the launching intent carries them, trying the local handler
 * first and then the background service.
 */
package com.almezo.app.jobs;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.almezo.app.Almezo;
import com.almezo.app.PhotoCapture;
import com.almezo.app.R;
import com.almezo.app.SignatureCapture;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.Job;
import com.almezo.app.objects.JobAttribute;
import com.almezo.enumerations.HandlerAction;
import com.almezo.helpers.Cursor;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;
import com.almezo.services.BackgroundService;

import java.util.ArrayList;

public class EditJobInformationList extends ActionBarActivity {
	static final String tag = "eService Edit Job Information";
	/**
	 * The launching intent, kept so onResume can read its requiredFields extra and then blank it.
	 */
	private Intent receivingIntent = null;
	/**
	 * Rebuilt from scratch by each refreshTable call, and its order is the on-screen row order:
	 * signature, then photo, then the remaining attributes.
	 */
	private ArrayList<JobAttribute> jobAttributes;
	/**
	 * Display labels shown in place of the stored attribute names "photo" and "signature".
	 */
	public static final String PhotoName = "PHOTO CAPTURE";
	public static final String SignatureName = "SIGNATURE CAPTURE";
	public static final int SIGNATURE_ACTIVITY = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdetails_editjobinformationlist);
		
		receivingIntent = getIntent();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SharedInstance.setmContext(this);
		Almezo.setCurrentActivity(this);
		
		// Rebuilding on every resume makes values changed in the capture or detail screens appear
		// when the user comes back to this list.
		refreshTable();
		
		if (receivingIntent != null) {
			String requiredFields = receivingIntent.getStringExtra("requiredFields");
			// Blanking the extra on the stored intent limits the alert to the first resume,
			// because later resumes read "" and skip it.
			receivingIntent.putExtra("requiredFields", "");
			
			if (requiredFields != null && !requiredFields.equals("")) {
				//Display Alert
					String notice = SharedInstance.getmContext().getString(R.string.NOTICE);
					String message = SharedInstance.getmContext().getString(R.string.FollowingFieldsRequired);
					// The field list goes on a new line after the localized notice text.
					message += "\n"+requiredFields;
					
					Message msg = Message.obtain();
					msg.what = HandlerAction.SHOW_ALERT.intForHandlerAction();
					Bundle b = new Bundle();
					b.putString("title", notice);
					b.putString("message", message);
					msg.setData(b);
					
					// If the current activity's handler takes the SHOW_ALERT message, nothing more
					// is sent. Otherwise a separate message with the same title and text goes to
					// the background service as a notification.
					boolean handled = Almezo.handleServiceConnectorMessage(msg);
					if (!handled) {
						//not handled locally, pass the alert on to the service connector
						msg = Message.obtain();
						msg.what = BackgroundService.MSG_SHOW_NOTIFICATION;
						b = new Bundle();
						b.putString("title", notice);
						b.putString("message", message);
						msg.setData(b);
						
						try {
							Almezo.serviceConnect.sendMessage(msg);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
			}
		}
	}
	
	private void refreshTable() {
		TableLayout table = (TableLayout) findViewById(R.id.EditableJobInformationTable);
		// Old rows are removed first so that repeated refreshes do not stack duplicate rows.
		table.removeAllViews();
		
		DatabaseAssistant da = new DatabaseAssistant();
		
		if (jobAttributes != null) { jobAttributes.clear(); jobAttributes = null; }
		jobAttributes = new ArrayList<JobAttribute>();
		
		// The current job is dereferenced for every query below, so it must already be set in
		// SharedInstance.
		Job currentJob = SharedInstance.getCurrentJob(); 
		
		//ensure that the Signature attribute exists in case it is set to required
		Cursor sc = da.query("JobAttributeTable", "jobID == '"+currentJob.getId()+"' AND attributeName == 'signature'");
		// The new signature row copies the job's signature-required flag. The query then runs
		// again so the cursor holds the inserted row.
		if (sc.getCount() < 1) {
			ContentValues cv = new ContentValues();
			cv.put("jobID", currentJob.getId());
			cv.put("attributeName", "signature");
			cv.put("required", currentJob.getSignatureRequired());
			da.insertNewRow("JobAttributeTable", cv);
			sc = da.query("JobAttributeTable", "jobID == '"+currentJob.getId()+"' AND attributeName == 'signature'");
		}
		
		// Only the first matching row is used, even when the job has more than one signature row.
		if (sc.moveToFirst()) {
			JobAttribute ja = new JobAttribute(sc);
			//get the latest attribute values
			ja.getLatestValues();
			ja.getIsTypeRequired();
			jobAttributes.add(ja);
		}
		sc.close();
		
		//ensure that the Photo attribute exists to provide link to the photo taking screen
		sc = da.query("JobAttributeTable", "jobID == '"+currentJob.getId()+"' AND attributeName == 'photo'");
		if (sc.getCount() < 1) {
			ContentValues cv = new ContentValues();
			cv.put("jobID", currentJob.getId());
			cv.put("attributeName", "photo");
			// The photo row starts with attributeValue "0". Its value is never shown, because the
			// list blanks the sub-text for photo.
			cv.put("attributeValue", "0");
			da.insertNewRow("JobAttributeTable", cv);
			sc = da.query("JobAttributeTable", "jobID == '"+currentJob.getId()+"' AND attributeName == 'photo'");
		}
		
		if (sc.moveToFirst()) {
			JobAttribute ja = new JobAttribute(sc);
			//get the latest attribute values
			ja.getLatestValues();
			ja.getIsTypeRequired();
			jobAttributes.add(ja);
		}
		sc.close();
		
		//other job attributes not photo or signature
		Cursor jq = da.query("JobAttributeTable", "jobID == '"+currentJob.getId()+"' AND attributeName != 'signature' AND attributeName != 'photo'");
		if (jq.getCount() > 0) {
			if (jq.moveToFirst()) {
				do {
					JobAttribute ja = new JobAttribute(jq);
					//get the latest attribute values
					ja.getLatestValues();
					ja.getIsTypeRequired();
					
					jobAttributes.add(ja);
				} while(jq.moveToNext());
			}
		}
		jq.close();

		// With signature and photo rows inserted on demand, this branch runs only when neither
		// lookup yields a row after its insert.
		if (jobAttributes.size() == 0) {	
			//No Attributes Found
				TableRow row = new TableRow(this);
				TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = Tools.convertDPToInt(this, 2);
				rowParams.bottomMargin = rowParams.topMargin;
				row.setLayoutParams(rowParams);
				row.setBackgroundColor(Color.parseColor("#333300"));
					
				LinearLayout lin = new LinearLayout(this);
				lin.setOrientation(LinearLayout.HORIZONTAL);
				lin.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
				// These paddings are raw pixels, unlike the 2dp row margins, which are converted
				// through Tools.
				lin.setPadding(0, 12, 0, 12);
					
				TextView text = new TextView(this);
				TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textParams.weight = 0.95f;
				text.setLayoutParams(textParams);
				text.setText(this.getApplicationContext().getString(R.string.NoAttributesFound));
				text.setTextSize(SharedInstance.getFontFloat());
				text.setTextColor(Color.parseColor("#000000"));
					
				lin.addView(text);
				
				row.addView(lin);
				table.addView(row);
		}
		
		else {
			//TABLE HEADERS
				TableRow headerRow = new TableRow(this);
				TableRow.LayoutParams headerRowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				headerRowParams.topMargin = Tools.convertDPToInt(this, 2);
				headerRowParams.bottomMargin = headerRowParams.topMargin;
				headerRow.setLayoutParams(headerRowParams);
				// The header background is the gradient drawable.
				headerRow.setBackgroundResource(R.drawable.gradient);
					
				TextView headerText = new TextView(this);
				TableRow.LayoutParams headerTextParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	
				// A gravity value of 1 is Gravity.CENTER_HORIZONTAL, which centres the header
				// title.
				headerTextParams.gravity = 1;
				headerText.setLayoutParams(headerTextParams);
				headerText.setText(R.string.JobAttributes);
				headerText.setTextSize(SharedInstance.getFontFloat());
				headerText.setTextColor(Color.parseColor("#FFFFFF"));
				headerText.setShadowLayer(1f, 1f, 1f, Color.parseColor("#000000"));
				
				headerRow.addView(headerText);
				table.addView(headerRow);
				
			// Counts rows so the loop can tell which row is the last one.
			int currentItem = 0;
			for(final JobAttribute obj: jobAttributes) {
				TableRow row = new TableRow(this);
				TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.topMargin = Tools.convertDPToInt(this, 2);
				rowParams.bottomMargin = rowParams.topMargin;
				row.setLayoutParams(rowParams);
				row.setBackgroundColor(Color.parseColor("#333300"));
				// With 3 attributes, rows 0 and 1 get 1px of bottom padding, and the dark row
				// background shows beneath the white inner layout as a divider. Row 2 gets no
				// padding.
				if (currentItem != jobAttributes.size()-1) {
					row.setPadding(0, 0, 0, 1);
				}
				row.setClickable(true);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onJobAttributeSelect(v);
					}
				});
				// The tag links the row to its attribute, and onJobAttributeSelect casts it back.
				row.setTag(obj);
				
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
				
				ImageView required = null;

				// The required icon is added before the text, so it sits to the left, and only for
				// attributes flagged as required.
				if (obj.isRequired()) {
					required = new ImageView(this);
					TableRow.LayoutParams priParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					priParams.weight = 0.01f;
					priParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
					required.setLayoutParams(priParams);
					required.setImageResource(R.drawable.missed);
					lin.addView(required);
				}
				
				TextView text = new TextView(this);
				TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textParams.weight = 0.95f;
				text.setLayoutParams(textParams);
				
				String cell = obj.getName();
				// The prefix is removed for display only. obj.getName() keeps the raw name, and
				// click routing uses that raw name.
				if (cell.contains("NADS::Edit=")) {
					cell = cell.replace("NADS::Edit=", "");
				}
				
				// For example, the stored name "signature" is shown as "SIGNATURE CAPTURE".
				if (cell.equals("photo")) { cell = PhotoName; }
				else if (cell.equals("signature")) { cell = SignatureName; }
				
				text.setText(cell);
				text.setTextSize(SharedInstance.getFontFloat());
				
				
				text.setTextColor(Color.parseColor("#000000"));
				
				TextView subText = new TextView(this);
				TableRow.LayoutParams subParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				subParams.weight = 0.95f;
				subText.setLayoutParams(subParams);
				
				// The photo row shows an empty value line, while other rows show the stored value
				// 4 points smaller than the title.
				if (!obj.getName().equals("photo")) { subText.setText(obj.getValue()); }
				else { subText.setText(""); }
				subText.setTextSize(SharedInstance.getFontFloat() - 4f);
				
				
				subText.setTextColor(Color.parseColor("#000000"));
				
				valueLayout.addView(text);
				valueLayout.addView(subText);
				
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
	 * Routes a tapped row by its attribute's raw name. Signature goes to SignatureCapture, photo
	 * goes to PhotoCapture, and any other name goes to EditJobInformationDetails.
	 */
	public void onJobAttributeSelect(View arg0) {
		JobAttribute selected = (JobAttribute) arg0.getTag();
		Intent i;
				
		if (selected.getName().equals("signature")) {
			// A signature whose value is "Complete", in any case, only shows a toast and opens
			// nothing. A null value still opens the capture screen.
			if (selected.getValue() != null && selected.getValue().equalsIgnoreCase("Complete")) {
				Toast.makeText(this, R.string.signature_complete, Toast.LENGTH_LONG).show();
				return;
			}
			
			i = new Intent(getApplicationContext(), SignatureCapture.class);
		}
		else if (selected.getName().equals("photo")) {
			i = new Intent(getApplicationContext(), PhotoCapture.class);
		}
		else {
			i = new Intent(getApplicationContext(), EditJobInformationDetails.class);
		}
		
		// All three targets receive the same extras: the attribute's InternalID, "from" set to
		// "job", and forceReadOnly set to false.
		Bundle b = new Bundle();
		b.putLong("InternalID", selected.getInternalID());
		b.putString("from", "job");
		b.putBoolean("forceReadOnly", false);
		i.putExtras(b);
		
		startActivity(i);
	}
}
