/*
 * Shows and edits the payment recorded for the current job. onCreate fills an amount field and a
 * payment-method spinner, starting from the job's grand total and replacing it with any row
 * already stored in JobPaymentTable for this job. Controls start read-only, and enableEditing
 * unlocks them only while the job's status is outside the listed closed states. Saving parses the
 * amount into grandTotal, updates or inserts the JobPaymentTable row, queues a payment message
 * with the amount in cents and closes the screen. An empty or unparsable amount opens the error
 * dialog instead, and grandTotal is the field that loading, parsing and saving all share.
 */
package com.almezo.app.jobs;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;

import com.almezo.app.Almezo;
import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.Job;
import com.almezo.enumerations.JobStatus;
import com.almezo.helpers.Cursor;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;

public class PaymentDetails extends ActionBarActivity {

	static final String tag = "eService Payment Details";
	String[] paymentMethods;
	/**
	 * Read once, when the activity object is built, and reused for every text size set here.
	 */
	float fontSize = SharedInstance.getFontFloat();
	float grandTotal = 0;
	/**
	 * Static, so the formatted starting amount is shared by every instance of this activity rather
	 * than held per screen.
	 */
	static String payAmount = null;
	/**
	 * Captured at construction, so it keeps the job that was current then even if the shared
	 * current job is later replaced.
	 */
	private Job job = SharedInstance.getCurrentJob();
	private Button saveButton = null;
	private EditText amount = null;
	private Dialog dialog;
	private Button okButton;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.jobdetails_paymentdetails);
        
        TableLayout table = new TableLayout(this);
        table.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		TextView methodText = (TextView)findViewById(R.id.PaymentMethodTitle);
        methodText.setTextSize(SharedInstance.getFontFloat());
        TextView dollarSign = (TextView)findViewById(R.id.DollarSign);
        dollarSign.setTextSize(fontSize);
        saveButton = (Button)findViewById(R.id.SettingsDeviceIDSaveButton);
        saveButton.setTextSize(fontSize);
        
        amount = (EditText)findViewById(R.id.PaymentDollarAmountText);
        // The job's grand total is the starting amount, unless a payment is stored. Line 60
        // rounds it to two decimals for display, so 12.345 shows as "12.35".
        grandTotal = SharedInstance.getCurrentJob().grandTotalForJob();
        payAmount = String.format(Locale.US, "%.2f", grandTotal);
        amount.setText(payAmount);
        
		// Payment options spinner
        paymentMethods = getResources().getStringArray(R.array.paymentmethods_array);
		LinearLayout layout = (LinearLayout)findViewById(R.id.PaymentSpinnerLayout);
		// The spinner is built in code, wrapped in a horizontally centered LinearLayout and placed
		// inside PaymentSpinnerLayout.
		spinner = new Spinner(this);
		TableRow.LayoutParams spinnerLayout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		LinearLayout linLayout = new LinearLayout(this);
		linLayout.setLayoutParams(spinnerLayout);
		linLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		spinnerLayout.gravity = Gravity.CENTER_HORIZONTAL;
		// Copies each payment method name into the array that backs the adapter, one entry per
		// resource item.
		String[] values = new String[paymentMethods.length];
		for (int i = 0; i < paymentMethods.length; i++) {
			values[i] = paymentMethods[i];			
		}
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		linLayout.addView(spinner);
		layout.addView(linLayout);
		
		// The screen starts read-only: the save button is hidden and the amount and spinner are
		// not clickable, and enableEditing reverses each of these.
		saveButton.setClickable(false);
		saveButton.setVisibility(View.GONE);
		amount.setClickable(false);
		
		spinner.setClickable(false);
		spinner.setAdapter(aa);
		spinner.setSelection(0);
        if (job.getStatus() != JobStatus.COMPLETED && job.getStatus() != JobStatus.CANCEL && 
        	job.getStatus() != JobStatus.COMPLETED && job.getStatus() != JobStatus.MISSED && 
        	job.getStatus() != JobStatus.REJECT && job.getStatus() != JobStatus.RECALL) {
        	enableEditing();                        
        }
        DatabaseAssistant da = new DatabaseAssistant();
		// Reads the payment already stored for this job, if any, so a saved amount and method
		// replace the defaults.
		Cursor query = da.query("JobPaymentTable", "jobID == '" + job.getId() + "'");
		
		// A stored payment row shows its amount and chooses the spinner entry whose text equals the
		// stored paymentType. The counter only goes up on a mismatch, so the first match sets the
		// selection. If nothing matches, the default selection 0 stays.
		if(query.getCount() > 0 && query.moveToFirst()) {
			do{
				grandTotal = query.getFloat("paymentAmount");
				amount.setText(String.format(Locale.US, "%.2f", grandTotal));
				String pType = query.getString(query.getColumnIndex("paymentType"));
				int currentItem = 0;
				for(String s : paymentMethods){
					if(pType.equals(s)){
						spinner.setSelection(currentItem);
					} else {
						currentItem++;
					}
				}
			}
			while (query.moveToNext());
		} else {
			// With no stored row, grandTotal is recomputed from the job, giving the same value the
			// field already shows.
			grandTotal = job.grandTotalForJob();
		}
		query.close();
        
	}
	
	/**
	 * Turns on the amount, spinner and save button and hooks the save click to parsing and saving.
	 * It must run after onCreate has assigned amount, spinner and saveButton, because it calls
	 * methods on all three.
	 */
	public void enableEditing() {
		amount.setClickable(true);
		spinner.setClickable(true);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		   	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}
		   	public void onNothingSelected(AdapterView<?> arg0) {}
		  	});	
		saveButton.setClickable(true);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// An empty amount, or text that is not a number, shows the error dialog instead
	        	// of saving.
	        	if (amount.getText().toString() != null && !amount.getText().toString().equals("")) {
	        		try {
	        			// The parsed text replaces grandTotal, so saveAndSend stores and sends
	        			// what was typed; for example "20.5" becomes 20.5f.
	        			grandTotal = Float.parseFloat(amount.getText().toString());
	        		} catch (NumberFormatException e) {
	        			showDialog();
	        			return;
	        		}
	        		saveAndSend();
	        	} else {
	        		showDialog();
	        	}
	        }
	    });	
	}
	
	/**
	 * Writes the typed amount and the selected method text to JobPaymentTable, queues the payment
	 * message and closes the screen.
	 */
	private void saveAndSend(){
		ContentValues cv;
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("JobPaymentTable", "jobID == '" + job.getId() + "'");
		
		// When rows exist, each pass runs the same update against every row with this jobID, so
		// all of them end up with the same amount and type.
		if(query.getCount() > 0 && query.moveToFirst()) {
			do {
				cv = new ContentValues();
				cv.put("paymentAmount", grandTotal);
				cv.put("paymentType", spinner.getSelectedItem().toString());
				da.updateRow("JobPaymentTable", "jobID == '" + job.getId() + "'", cv);
			} while (query.moveToNext());
		} else {
			// With no stored row, a new one is inserted and carries the jobID that later queries
			// match on.
			cv = new ContentValues();
			cv.put("paymentAmount", grandTotal);
			cv.put("paymentType", spinner.getSelectedItem().toString());
			cv.put("jobID", job.getId());
			da.insertNewRow("JobPaymentTable", cv);
		}
		query.close();
		// The amount is sent as an integer number of cents, rounded to the nearest cent. For
		// example, 12.34f times 100 may come out as 1233.9999 and becomes 1234.
		Integer sendAmount = new Integer(Math.round(grandTotal * 100));	
		
		// The queued message carries the job ID, the selected method's text and the amount in
		// cents.
		MessageGenerator.addToMessageQueue(MessageGenerator.generatePayment(job.getId(), spinner.getSelectedItem().toString(), sendAmount));
		
		Almezo.systemActionPerformed("Job-Payment");
		// Finishing only after the write and the queueing returns the user to the previous screen
		// with the payment recorded.
		this.finish();
	}
	
	private void showDialog() {
		// A new dialog is built on each call and kept in the field so the OK button's listener can
		// dismiss it; touching outside or pressing back also closes it.
		dialog = new Dialog(this);		
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		LinearLayout lin = new LinearLayout(this);
	    TableRow.LayoutParams linParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	    lin.setPadding(10, 10, 10, 10);
	    lin.setLayoutParams(linParams);
	    lin.setOrientation(LinearLayout.VERTICAL);	
	    
	    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
	    TextView tView = new TextView(this);
	    String alert = "Invalid Entry, please correct";
		tView.setText(alert);
	    tView.setTextSize(fontSize);
	    tView.setGravity(Gravity.CENTER_HORIZONTAL);
	    
	    TableRow.LayoutParams bparams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);	
	    okButton = new Button(this);	
	    okButton.setText("OK");
	    okButton.setGravity(Gravity.CENTER_HORIZONTAL);
	    okButton.setLayoutParams(bparams);
	    okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	    
	    lin.addView(tView);
	    lin.addView(okButton);
	    
		dialog.addContentView(lin, params);
		dialog.show();		
	}
	
	/**
	 * Assigned in onCreate and read by enableEditing and saveAndSend, so neither may run before
	 * onCreate.
	 */
	private Spinner spinner;
}
