/*
 * Shows a read-only screen listing the current job's attributes and its customer's attributes,
 * loaded from the local database. onCreate first calls populateArrays to fill the two lists from
 * the job held in SharedInstance, and only then builds one table section for each non-empty list,
 * or a single placeholder row when both lists are empty. Each attribute row keeps its attribute
 * object as the view tag. The click handlers read that tag back to either show a toast for the
 * signature or open EditJobInformationDetails in read-only mode.
 */
package com.almezo.app.jobs;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.CustomerAttribute;
import com.almezo.app.objects.Job;
import com.almezo.app.objects.JobAttribute;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

import java.util.ArrayList;

/**
 * Holds no job state of its own; the job comes from SharedInstance.getCurrentJob(), so a current
 * job must be set before this activity is created.
 */
public class MoreJobInformation extends ActionBarActivity 
{
	/*
	 * Private Properties
	 */
	
	// Logging tag
	final static String tag = "eService More Job Information";
	
	// Content
	public static final String SignatureName = "SIGNATURE CAPTURE";
	/**
	 * Display labels that replace the raw attribute names "photo" and "signature" in the job
	 * attribute rows.
	 */
	public static final String PhotoName = "PHOTO CAPTURE";
	/**
	 * Filled by populateArrays in a fixed order: the signature row first, then the photo row, then
	 * every other job attribute in query order, so those two always head the job section when they
	 * exist.
	 */
	private ArrayList<JobAttribute> jobAttributes;
	private ArrayList<CustomerAttribute> customerAttributes;
	
	/*
	 * Overrides
	 */
	
	@Override
	public void onResume()
	{
		// Registering this activity as the shared context on each resume means code that reads
		// SharedInstance.getmContext() uses this screen once the user returns from the details
		// screen.
		super.onResume();
		
		SharedInstance.setmContext(this);
	}
	
	/**
	 * Rebuilds both lists from scratch, so calling it again replaces earlier results instead of
	 * appending to them.
	 */
	private void populateArrays()
	{
		// Query all the tables related to this job
		DatabaseAssistant da = new DatabaseAssistant();
		jobAttributes = new ArrayList<JobAttribute>();
		customerAttributes = new ArrayList<CustomerAttribute>();
			
		Job currentJob = SharedInstance.getCurrentJob();
		// The job ID is quoted and escaped once and reused as a SQL literal in the job queries below.
		String jobIdLiteral = DatabaseUtils.sqlEscapeString(currentJob.getId());
		com.almezo.helpers.Cursor sc = da.query("JobAttributeTable", "jobID == " + jobIdLiteral + " AND attributeName == 'signature'");
		if(sc.moveToFirst())
		{
			// Only the first matching signature row is used; if the table held duplicates for this
			// job, the rest are ignored.
			JobAttribute ja = new JobAttribute(sc);
			ja.getLatestValues();
			ja.getIsTypeRequired();
			jobAttributes.add(ja);
		}
		sc.close();
		
		// Runs the same single-row lookup as the signature query, here for the photo attribute.
		com.almezo.helpers.Cursor pc = da.query("JobAttributeTable", "jobID == " + jobIdLiteral + " AND attributeName == 'photo'");
		if(pc.moveToFirst())
		{
			JobAttribute ja = new JobAttribute(pc);
			ja.getLatestValues();
			ja.getIsTypeRequired();
			jobAttributes.add(ja);
		}
		pc.close();
		
		// Excludes the two names already loaded above so they are not listed twice.
		com.almezo.helpers.Cursor jq = da.query("JobAttributeTable", "jobID == " + jobIdLiteral + " AND attributeName != 'signature' AND attributeName != 'photo'");
		if(jq.getCount() > 0)
		{
			if(jq.moveToFirst())
			{
				do
				{
					JobAttribute ja = new JobAttribute(jq);
					// A separate assistant and cursor are opened for each attribute, so the outer
					// cursor jq stays positioned while the values are read.
					DatabaseAssistant da2 = new DatabaseAssistant();
					// The attribute name is escaped on its own because it comes from the database
					// row and is spliced into the SQL text just like the job ID.
					com.almezo.helpers.Cursor jat = da2.query("JobAttributeValues", "jobID == " + jobIdLiteral + " AND attributeName == " + DatabaseUtils.sqlEscapeString(ja.getName().toString()));
					if(jat.getCount() > 0)
					{
						if(jat.moveToFirst())
						{
							do
							{
								// setValue is called once for each matching value row, in cursor
								// order, so an attribute with three stored values receives three
								// calls and keeps whatever the last call leaves.
								ja.setValue(jat.getString("attributeValue"));
							} while(jat.moveToNext());
						}
					}
					jat.close();				

					jobAttributes.add(ja);
				} while(jq.moveToNext());
			}
		}
		
		// Customer attributes are keyed by the job's customer primary key rather than by the job
		// ID.
		com.almezo.helpers.Cursor cq = da.query("CustomerAttributeTable", "customerID = " + DatabaseUtils.sqlEscapeString(currentJob.getCustomerPK()));
		if(cq.getCount() > 0)
		{
			if(cq.moveToFirst())
			{
				do
				{
					CustomerAttribute ca = new CustomerAttribute(cq);
					customerAttributes.add(ca);
				} while(cq.moveToNext());
			}
		}
		// jq stays open until after the customer query; both cursors are closed here whether or
		// not they returned rows.
		jq.close();
		cq.close();
	}

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobdetails_morejobinformation);
		
		// Must run before the size checks below, because both lists are null until it fills them.
		populateArrays();
		
		TableLayout table = (TableLayout)this.findViewById(R.id.MoreJobInformationTable);
		// With both lists empty, the screen shows one non-clickable message row instead of any
		// headers.
		if(jobAttributes.size() == 0 && customerAttributes.size() == 0)
		{
			TableRow row = new TableRow(this);  
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			rowParams.topMargin = Tools.convertDPToInt(this, 2);
			rowParams.bottomMargin = rowParams.topMargin;
			row.setLayoutParams(rowParams);
			// This dark background shows only through the row's own padding and margins; the white
			// inner layout covers the rest of the row.
			row.setBackgroundColor(Color.parseColor("#333300"));
			
			LinearLayout lin = new LinearLayout(this);

			lin.setOrientation(LinearLayout.HORIZONTAL);
			lin.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
			lin.setPadding(0, 12, 0, 12);

			TextView text = new TextView(this);
			TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			textParams.weight = .95f;						
			text.setLayoutParams(textParams);
			text.setText(getApplicationContext().getString(R.string.NoAttributesFound));
			text.setTextSize(SharedInstance.getFontFloat());
			text.setTextColor(Color.parseColor("#000000"));
			lin.addView(text);
			
			row.addView(lin); 
			table.addView(row);
		}
		else
		{
			// Each section gets its own gradient header row, so a job with only customer
			// attributes shows only the customer header.
			if(jobAttributes.size() > 0)
			{
				TableRow headerRow = new TableRow(this);  
				TableRow.LayoutParams headerRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				headerRowParams.topMargin = Tools.convertDPToInt(this, 2);
				headerRowParams.bottomMargin = headerRowParams.topMargin;
				headerRow.setLayoutParams(headerRowParams);
				headerRow.setBackgroundResource(R.drawable.gradient);
				
				TextView headerText = new TextView(this);
				TableRow.LayoutParams headerTextParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				headerTextParams.gravity = Gravity.CENTER_HORIZONTAL;						
				headerText.setLayoutParams(headerTextParams);
				headerText.setText(R.string.JobAttributes);
				headerText.setTextSize(SharedInstance.getFontFloat());
				headerText.setTextColor(Color.parseColor("#FFFFFF"));
				headerText.setShadowLayer(1, 1, 1, Color.parseColor("#000000"));
				headerRow.addView(headerText);
				table.addView(headerRow);
				
				// Counts rows so the last row can be told apart from the rest.
				int currentItem = 0;
				for(final JobAttribute obj : jobAttributes)
				{ 
					TableRow row = new TableRow(this);  
					TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
					rowParams.topMargin = Tools.convertDPToInt(this, 2);
					rowParams.bottomMargin = rowParams.topMargin;
					row.setLayoutParams(rowParams);
					row.setBackgroundColor(Color.parseColor("#333300"));
					
					// Every row except the last gets one pixel of bottom padding, letting the dark
					// row background show as a divider line. For three attributes, rows 0 and 1
					// get the padding and row 2 does not.
					if(currentItem != jobAttributes.size()-1)
						row.setPadding(0, 0, 0, 1);
					row.setClickable(true);
					row.setOnClickListener(new View.OnClickListener() {						
						public void onClick(View v) {
							onJobAttributeSelect(v);
						}
					});
					// The click listener does not capture obj; the handler recovers the attribute
					// from this tag, so each row must carry its own attribute.
					row.setTag(obj);
					
					LinearLayout lin = new LinearLayout(this);
					
					lin.setOrientation(LinearLayout.HORIZONTAL);
					lin.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
					lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
					lin.setPadding(0, 12, 0, 12);

					LinearLayout valueLayout = new LinearLayout(this);
					valueLayout.setOrientation(LinearLayout.VERTICAL);
					TableRow.LayoutParams valueLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					// Together with the arrow image's 0.05 weight, this gives the text column
					// about 95 percent of the spare row width.
					valueLayoutParams.weight = .95f;						
					valueLayout.setLayoutParams(valueLayoutParams);
					valueLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
					valueLayout.setPadding(0, 12, 0, 12);

					TextView text = new TextView(this);
					TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					textParams.weight = .95f;						
					text.setLayoutParams(textParams);
					// An attribute name such as "NADS::Edit=Colour" is shown as "Colour"; the
					// replace removes that text from any position in the name, not just the front.
					String cell = obj.getName();
					
					// Remove the NADS tag
					if(cell.contains("NADS::Edit="))
						cell = cell.replace("NADS::Edit=", "");
					
					// The comparison runs after the prefix is stripped, so a name that becomes
					// "photo" once stripped is also relabelled.
					if(cell.equals("photo"))
						cell = PhotoName;
					else if(cell.equals("signature"))
						cell = SignatureName;
					text.setText(cell);
					text.setTextSize(SharedInstance.getFontFloat());
					text.setTextColor(Color.parseColor("#000000"));
					
					TextView subText = new TextView(this);
					TableRow.LayoutParams subParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					subParams.weight = .95f;
					subText.setLayoutParams(subParams);
					subText.setText(obj.getValue());
					// The value line is drawn four units smaller than the shared font size,
					// placing it beneath the name as a subtitle.
					subText.setTextSize(SharedInstance.getFontFloat()-4);
					subText.setTextColor(Color.parseColor("#000000"));
					
					valueLayout.addView(text);
					valueLayout.addView(subText);
					
					ImageView image = new ImageView(this);
	        		TableRow.LayoutParams imageParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
	        		imageParams.weight = .05f;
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
			
			if(customerAttributes.size() > 0)
			{
				TableRow headerRow = new TableRow(this);  
				TableRow.LayoutParams headerRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				headerRowParams.topMargin = Tools.convertDPToInt(this, 2);
				headerRowParams.bottomMargin = headerRowParams.topMargin;
				headerRow.setLayoutParams(headerRowParams);
				headerRow.setBackgroundResource(R.drawable.gradient);
				
				TextView headerText = new TextView(this);
				TableRow.LayoutParams headerTextParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				headerTextParams.gravity = Gravity.CENTER_HORIZONTAL;						
				headerText.setLayoutParams(headerTextParams);
				headerText.setText(R.string.CustomerAttributes);
				headerText.setTextSize(SharedInstance.getFontFloat());
				headerText.setTextColor(Color.parseColor("#FFFFFF"));
				headerText.setShadowLayer(1, 1, 1, Color.parseColor("#000000"));
				headerRow.addView(headerText);
				table.addView(headerRow);
				
				int currentItem = 0;
				// Builds the customer section with the same row layout and divider rule as the job
				// section, but without the photo and signature relabelling.
				for(final CustomerAttribute obj : customerAttributes)
				{ 
					TableRow row = new TableRow(this);  
					TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
					rowParams.topMargin = Tools.convertDPToInt(this, 2);
					rowParams.bottomMargin = rowParams.topMargin;
					row.setLayoutParams(rowParams);
					row.setBackgroundColor(Color.parseColor("#333300"));
					
					if(currentItem != customerAttributes.size()-1)
						row.setPadding(0, 0, 0, 1);
					row.setClickable(true);
					row.setOnClickListener(new View.OnClickListener() {						
						public void onClick(View v) {
							onCustomerAttributeSelect(v);
						}
					});
					row.setTag(obj);
					
					LinearLayout lin = new LinearLayout(this);
					
					lin.setOrientation(LinearLayout.HORIZONTAL);
					lin.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
					lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
					lin.setPadding(0, 12, 0, 12);

					LinearLayout valueLayout = new LinearLayout(this);
					valueLayout.setOrientation(LinearLayout.VERTICAL);
					TableRow.LayoutParams valueLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					valueLayoutParams.weight = .95f;						
					valueLayout.setLayoutParams(valueLayoutParams);
					valueLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
					valueLayout.setPadding(0, 12, 0, 12);

					TextView text = new TextView(this);
					TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					textParams.weight = .95f;						
					text.setLayoutParams(textParams);
					String cell = obj.getName();
					
					// Remove the NADS tag
					if(cell.contains("NADS::Edit="))
						cell = cell.replace("NADS::Edit=", "");
					
					text.setText(cell);
					text.setTextSize(SharedInstance.getFontFloat());
					text.setTextColor(Color.parseColor("#000000"));
					
					TextView subText = new TextView(this);
					TableRow.LayoutParams subParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					subParams.weight = .95f;
					subText.setLayoutParams(subParams);
					subText.setText(obj.getValue());
					subText.setTextSize(SharedInstance.getFontFloat()-4);
					subText.setTextColor(Color.parseColor("#000000"));
					
					valueLayout.addView(text);
					valueLayout.addView(subText);
					
					ImageView image = new ImageView(this);
	        		TableRow.LayoutParams imageParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
	        		imageParams.weight = .05f;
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
		}
		
		// Dynamically fill all the columns in the table
		table.setStretchAllColumns(true);
	}

	// When a job attribute is selected, we display the details
	public void onJobAttributeSelect(View arg0) 
	{
		// The tag is set to the row's JobAttribute when the table is built, so this cast relies on
		// the handler being attached only to job attribute rows.
		JobAttribute selected = (JobAttribute)arg0.getTag();
		
		// Signatures only show their capture state; other attributes
		// open the read-only details screen
		if(!selected.getName().equals("signature"))
		{
			// Every job attribute apart from the signature, the photo included, opens the details
			// screen; forceReadOnly stops edits, and "from" tells that screen which table the
			// InternalID refers to.
			Intent i = new Intent(getApplicationContext(), EditJobInformationDetails.class);
			Bundle b = new Bundle();
			b.putLong("InternalID", selected.getInternalID());
		    b.putString("from", "job");
			b.putBoolean("forceReadOnly", true);				
			i.putExtras(b);	
			startActivity(i);
		}
		else
		{
			// A null value, or any value other than "Complete" in any letter case, is reported as
			// not captured.
			if(selected.getValue() != null && selected.getValue().equalsIgnoreCase("Complete"))
				Toast.makeText(this, R.string.signature_complete, Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, R.string.signature_notcaptured, Toast.LENGTH_LONG).show();
		}
	}

	// When a customer attribute is selected, we display the details
	public void onCustomerAttributeSelect(View arg0) 
	{
		// The customer handler has no signature case and always opens the details screen, marked
		// with "from" set to "customer" so the InternalID is looked up as a customer attribute.
		CustomerAttribute selected = (CustomerAttribute)arg0.getTag();
		Intent i = new Intent(getApplicationContext(), EditJobInformationDetails.class);
		Bundle b = new Bundle();
		b.putLong("InternalID", selected.getInternalID());
	    b.putString("from", "customer");
		b.putBoolean("forceReadOnly", true);				
		i.putExtras(b);	
		startActivity(i);
	}
}
