package com.almezo.parts;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.JobResource;
import com.almezo.helpers.Cursor;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

import java.util.ArrayList;

/**
 * Shows the resources already on the current job and offers adding parts only while the job status
 * still allows edits.
 */
public class PartsLaborItems extends ActionBarActivity {
	static final String tag = "eService Parts Labor Items";
	
	/**
	 * The status check in onResume sets this before the options menu is built.
	 */
	private Boolean readonly;
	private ArrayList<JobResource> resources;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.parts_partslaboritems);
	}	 
	
	@Override
	public void onResume() {
		super.onResume();
		
		SharedInstance.setmContext(this);
		
		// Can't edit job resources if it's past our control wrt status
		switch ( SharedInstance.getCurrentJob().getStatus() ) {
			case PRESIGN:
			case START:
					// Only PRESIGN and START allow edits; every other status makes the screen
					// read-only.
					readonly = false;
					break;
			default:
					readonly = true;
					break;
		}
		// The menu is built again, as the status may have changed while another screen was open.
		invalidateOptionsMenu();
		
		// Reloading on every resume picks up parts added through PartsLaborGroups.
		updateResourceTable();		
		refreshTable();
	}
	
	/* Update the ArrayList of Job Resources */
	private void updateResourceTable() {
		// Variables
		Cursor query;
		
		// Open the DB Connection
		DatabaseAssistant da = new DatabaseAssistant();
		
		// Create the ArrayList
		if (resources == null)
			resources = new ArrayList<JobResource>();
		
		// Clear the list
		resources.clear();
		
		// Create the ArrayList
		resources = new ArrayList<JobResource>();
		
    	// Execute the Query
    	query = da.query("JobResourceTable", "jobID == '" + escapeLiteral(SharedInstance.getCurrentJob().getId()) + "'");
    	
    	// Populate the data from the cursor 
    	if ((query.getCount() > 0) && (query.moveToFirst()))
    		do { resources.add(new JobResource(query)); } while (query.moveToNext()) ;

		// Close the Query 
		query.close();		
	}
	
	/* Double single quotes so a value stays inside its SQL literal */
	private static String escapeLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
    private void refreshTable() {
    	// Clean up the existing Table (need to do this every time we re-populate
		TableLayout table = (TableLayout) findViewById(R.id.PartsLaborItemsTable);
		table.removeAllViews();
    	
		if (resources.size() == 0) {
	    	TableRow row = new TableRow(this);
	    	TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    	rowParams.topMargin = Tools.convertDPToInt(this,2);
	    	rowParams.bottomMargin = rowParams.topMargin;		    	
	    	row.setLayoutParams(rowParams);
	    	row.setBackgroundColor(Color.parseColor("#333300"));
	    	    	
			
			LinearLayout lin = new LinearLayout(this);
			lin.setOrientation(LinearLayout.HORIZONTAL);
			lin.setLayoutParams( new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
			lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
			lin.setPadding(0, 12, 0, 12);
			
			TextView text = new TextView(this);
			TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.weight = 0.95F;
			text.setLayoutParams(textParams);
			text.setText(getApplicationContext().getString(R.string.NoResourcesFound));
			text.setTextSize(SharedInstance.getFontFloat());
			text.setTextColor(Color.parseColor("#000000"));
			lin.addView(text);
			
			row.addView(lin);
			table.addView(row);    		
    	} else {
    		int currentItem = 0;
    		for (JobResource r : resources) {
				// Create the Row
		    	TableRow row = new TableRow(this);
		    	TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		    	rowParams.topMargin = Tools.convertDPToInt(this,2);
		    	rowParams.bottomMargin = rowParams.topMargin;		    	
		    	row.setLayoutParams(rowParams);
		    	row.setBackgroundColor(Color.parseColor("#333300"));
		    	
		    	// Set the Separator if we aren't the last item 
		    	if (currentItem != (resources.size() -1))
		    		row.setPadding(0, 0, 0, 1);
		    	
		    	// Make the Row clickable
		    	row.setClickable(true);
		    	row.setOnClickListener(new OnClickListener() {
		    		public void onClick(View v) { onDetailsSelect(v); }
		    	});
		    	
		    	// Store the params on the row in case of click
		    	row.setTag(r);
		    	
				// Label Layout
				LinearLayout lin = new LinearLayout(this);
				lin.setOrientation(LinearLayout.HORIZONTAL);
				lin.setLayoutParams( new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
				lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
				lin.setPadding(0, 12, 0, 12);
				
				// Label Value Layout
				LinearLayout valueLayout = new LinearLayout(this);
				valueLayout.setOrientation(LinearLayout.VERTICAL);
				TableRow.LayoutParams valueLayoutParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				valueLayoutParams.weight = 0.95F;
				valueLayout.setLayoutParams(valueLayoutParams);
				valueLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
				valueLayout.setPadding(0, 12, 0, 12);								
				
				// The Text String
				String textForCell = r.getResourceID() + ((r.getDescription() == null) ? "" : " " + r.getDescription());
				// Portrait limits the label to 20 characters and any orientation to 40.
				if ( (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && (textForCell.length() > 20))
					textForCell = textForCell.substring(0, 20);
					
				if (textForCell.length() > 40)
					textForCell = textForCell.substring(0, 40);

				// Subtext
				String subtext = String.format("%.02f", r.getQuantity());
				
				// Create the TextViews
		    	TextView text = new TextView(this);
		    	TableRow.LayoutParams textParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    	textParams.weight = 0.95F;
		    	text.setLayoutParams(textParams);
		    	text.setText(textForCell);
		    	text.setTextSize(SharedInstance.getFontFloat());
		    	text.setTextColor(Color.parseColor("#000000"));
		    	
		    	TextView subText = new TextView(this);
		    	TableRow.LayoutParams subParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    	subParams.weight = 0.95F;
		    	subText.setLayoutParams(subParams);
		    	subText.setText((subtext == null) ? "" : "Quantity: " + subtext);
		    	subText.setTextSize(SharedInstance.getFontFloat() - 4);		    	
		    	subText.setTextColor(Color.parseColor("#000000"));
		    	
		    	valueLayout.addView(text);
		    	valueLayout.addView(subText);
		    	
				// Create the Image
				ImageView image = new ImageView(this);
				TableRow.LayoutParams imageParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				imageParams.weight = 0.05F;
				image.setLayoutParams(imageParams);
				image.setImageResource(R.drawable.listarrow);			
				
				lin.addView(valueLayout);
				lin.addView(image);
				
		    	row.addView(lin);
		    	table.addView(row);
		    	
		    	// Increment
		    	currentItem++;
			}    		
    	}
		
		// Set all the columns to stretch
		table.setStretchAllColumns(true);    	
    }    
    
    /* OnClick for details view */
	public void onDetailsSelect(View arg0) {
		// get the JobResource from the row tag
		JobResource selected = (JobResource) arg0.getTag();
		
		// Create the Intent
		Intent i = new Intent(getApplicationContext(), Details.class);
		
		// Load the Intent with the JobResource params
		if (selected.getResourceID() != null)
			i.putExtra("resourceID", selected.getResourceID());
		
		if (selected.getDescription() != null)
			i.putExtra("description", selected.getDescription());
		
		// Load the rest of the params
		i.putExtra("chargeOutRate", selected.getChargeOutRate());
		i.putExtra("quantity", selected.getQuantity());
		i.putExtra("taxRate", selected.getTaxRate());
		
		// Indicate Details in Readonly
		i.putExtra("readonly", true);
		
		// Start the activity
		startActivity(i);
	}	    

	/* Menu Selection Functions */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retVal = false;
		
		// A read-only job returns false, so no options menu is shown.
		if (!readonly) {
			super.onCreateOptionsMenu(menu);
			
			CreateMenu(menu);
			retVal =  true;
		}
		
		return retVal;
	}
	
	/* Create the Menu */
	private void CreateMenu(Menu menu) {
		menu.add(0, 0, 0, "Add Part");
		menu.add(0, 1, 1, "Total Cost");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}
	
	/* Handle the Selected Menu Item */
	private boolean MenuChoice(MenuItem item) {
		boolean retVal = true;
		
	    switch (item.getItemId())
	    {
	    	// Adding a part goes through the group browser; the new row appears when onResume
	    	// reloads.
	    	case 0: startActivity(new Intent(getApplicationContext(), PartsLaborGroups.class)); break;
	    	case 1: startActivity(new Intent(getApplicationContext(), TotalCost.class)); break;
	        default: retVal = false; break;
	    }
	    return retVal;		
	}
}
