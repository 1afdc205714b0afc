package com.almezo.parts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.Resource;
import com.almezo.app.objects.ResourceGroup;
import com.almezo.helpers.Cursor;
import com.almezo.util.AlmezoXml;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.util.TableObjects.ResourceTableObject;
import com.almezo.util.Tools;

import java.util.ArrayList;

/**
 * Lists parts and labor resources from the local database, filtered by one resource group or by
 * search text, and merges search results that arrive by broadcast.
 */
public class PartsLaborGroups extends ActionBarActivity {
	static final String tag = "eService Parts Labor Groups";
	
	private ArrayList<ResourceGroup> resourceGroups;
	private ArrayList<Resource> resources;
	/**
	 * Spinner position, not a list index: 0 means "All" and position n maps to
	 * resourceGroups.get(n - 1), because the spinner list puts the "All" entry first.
	 */
	private int selectedResourceGroup = 0;
	
	private Spinner groupSpinner;
	private Receiver receiver;
	protected String searchText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.parts_partslaborgroups);
		
		resourceGroups = new ArrayList<ResourceGroup>();		
		
		// Register the Intent Filter
		IntentFilter filter = new IntentFilter("com.almezo.app.SEARCH_RESULT");
		// The receiver is registered on every create and unregistered in onDestroy.
		receiver = new Receiver();
		registerReceiver(receiver,filter);					
	}	 
	
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		SharedInstance.setmContext(this);
		
		if (resources == null)
			resources = new ArrayList<Resource>();		
		
		// Without a search the list is rebuilt from the table every resume; a search's rows,
		// local and from the server, stay for the return from a result's details.
		if (searchText == null) {
			resources.clear();
			resources = new ArrayList<Resource>();
		}
		
		// Refresh the Labor Tables
		refreshLaborTables();
		
		// Populate the Table
		populateTable();
	}
	
	/* Refresh the Labor Tables */
	private void refreshLaborTables() {
		// Open the DB Connection
		DatabaseAssistant da = new DatabaseAssistant();
		// A null predicate queries ResourceTable with no filter, which is the "All" case.
		String predicate = null;
		
		// Construct the predicate
		if (selectedResourceGroup != 0)
			predicate = "groupID == '" + escapeLiteral(resourceGroups.get((selectedResourceGroup -1)).getResourceID()) + "'";
		
		
		// Populate the Resource Groups if we haven't done so already
    	if ( (resourceGroups == null) || ( resourceGroups.size() == 0) ) {
    		resourceGroups = new ArrayList<ResourceGroup>();
    		
    		Cursor query = da.query("ResourceGroupTable", null);
    		
    		// Move over the Cursor and get the Objects
    		if ( (query.getCount() > 0) && (query.moveToFirst()) ) {
    			// Add these resource groups to an ArrayList
    			do { resourceGroups.add(new ResourceGroup(query)); } while (query.moveToNext());
    		}
    		
    		// Close the Query 
    		query.close();  		    		
    	}    	
		
		// Query the ResourceTable using our predicate
		if (searchText == null) {
			// The rowid column is asked for next to "*" because "*" alone does not return SQLite's
			// implicit rowid.
			String[] cols = new String[2];
			cols[0] = "rowid";
			cols[1] = "*";				
			
	    	Cursor query = da.query("ResourceTable", cols, predicate, null, "orderIndex ASC");

	    	//populate the data from the cursor 
	    	if ((query.getCount() > 0) && (query.moveToFirst())) {
	    		// Loop over the cursor and add the data to our ArrayList
	    		do { resources.add(new Resource(query)); } while (query.moveToNext()) ;				
			}
			
			// Close the Cursor
			query.close();
		}
		
	}
    
    /* Populate the Table */
    private void populateTable() {
    	// Clean up the existing Table (need to do this every time we re-populate
		TableLayout table = (TableLayout) findViewById(R.id.PartsLaborGroupsTable);
		// Every call rebuilds all rows, so callers may change resources freely before calling
		// this.
		table.removeAllViews();    	
    	
		// An empty list still shows one row with a message instead of a blank table.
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
	    	for (Resource r : resources) {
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
		    	
		    	// Make the row Clickable
		    	row.setClickable(true);
		    	row.setOnClickListener(new OnClickListener() {
		    		public void onClick(View v) { onDetailsSelect(v); }
		    	});
				// The click handler reads the Resource back from this tag, so the tag must stay a
				// Resource.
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
				// Portrait cuts the label to 20 characters and any orientation cuts it to 40; for
				// example a 30-character label shows 20 in portrait and all 30 in landscape.
				if ( (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && (textForCell.length() > 20))
					textForCell = textForCell.substring(0, 20);
					
				if (textForCell.length() > 40)
					textForCell = textForCell.substring(0, 40);

				// Subtext
				String subtext = null;
				
				// Check to see if this job resource is on the current job
				DatabaseAssistant da = new DatabaseAssistant();
				// This runs one query per row to show how much of this resource the current job
				// already holds.
				Cursor query = da.query("JobResourceTable", "jobID == '" + escapeLiteral(SharedInstance.getCurrentJob().getId()) + "' AND resourceID == '" + escapeLiteral(r.getResourceID()) + "'");
				if ((query.getCount() > 0) && (query.moveToFirst())) {					
					// Only the first matching job row is read; for a quantity of 2.5 the text is
					// "2.50".
					subtext = String.format("%.02f", query.getFloat("quantity"));
				}
				query.close();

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
		    	// The quantity line is drawn 4 units smaller than the main label.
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
		// get the Resource from the row tag
		Resource selected = (Resource) arg0.getTag();
		
		// Create the Intent
		Intent i = new Intent(getApplicationContext(), Details.class);
		
		// Load the Intent with the Resource params
		if (selected.getResourceID() != null)
			i.putExtra("resourceID", selected.getResourceID());
		
		if (selected.getDescription() != null)
			i.putExtra("description", selected.getDescription());
		
		// Load the rest of the params
		i.putExtra("groupID", selected.getGroupID());
		// The stored charge-out rate is divided by 100 before it is passed on; for example 1250
		// becomes 12.5.
		i.putExtra("chargeOutRate", selected.getChargeOutRate() / 100.0f);
		i.putExtra("taxRate", selected.getTaxRate());		
		
		// Start the activity
		startActivity(i);
	}	    

	/* Menu Selection Functions */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		CreateMenu(menu);
		return true;
	}
	
	/* Create the Menu */
	private void CreateMenu(Menu menu) {
		// Item ids 0 and 1 are the cases handled in MenuChoice.
		menu.add(0, 0, 0, R.string.FilterByGroup);
		menu.add(0, 1, 1, R.string.SearchForResource);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}
	
	/* Handle the Selected Menu Item */
	private boolean MenuChoice(MenuItem item) {
		boolean retVal = true;
		
	    switch (item.getItemId()) {
	    	case 0: // Group Filter
	    		// Get the Layout
	    		RelativeLayout rl = (RelativeLayout) findViewById(R.id.PartsLaborGroupsLayout);
	    		
	    		// Create a new Spinner
	    		groupSpinner = new Spinner(this);
	    		// The spinner stays invisible and is only used for its dropdown, which
	    		// performClick opens.
	    		groupSpinner.setVisibility(View.INVISIBLE);
	    		
	    		// Set the adapter and selection
				final ArrayList<String> groups = new ArrayList<String>();
				groups.add(getString(R.string.All));
				for (ResourceGroup g : resourceGroups) {
					groups.add(g.getDescription());
				}
				
				final ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, groups);
				aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				groupSpinner.setAdapter(aa);
				// Reapplying the saved position makes the dropdown open on the current filter.
				groupSpinner.setSelection(selectedResourceGroup);
	    		
	    		// Add the listener
	    		groupSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					// Choosing a group clears any search and reloads from the local database.
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						// Store the Selected Item
						selectedResourceGroup = arg2;
						
						// Set the Filter Text
						TextView text = (TextView) findViewById(R.id.groupFilterText);
						text.setText(aa.getItem(arg2));
						
				    	// Clear the Lists
				    	resources.clear();
						
				    	// Re-Instantiate the Lists
				    	resources = new ArrayList<Resource>();
				    	
				    	// Null the Search Text
				    	searchText = null;
				    	
				    	// Refresh the Labor Tables
				    	refreshLaborTables();
				    	
				    	// Re-populate the Table
				    	populateTable();
					}

					public void onNothingSelected(AdapterView<?> arg0) { }	    			
	    		});
	    		
	    		// Add the Spinner to the UI
	    		rl.addView(groupSpinner);
	    		
	    		// Trigger a Click
	    		groupSpinner.performClick();
	    		break;
	    	case 1: // Search for Resource
	    		// Dialog id 0 is built by onCreateDialog; that method ignores the id and always
	    		// builds the search dialog.
	    		showDialog(0);	    		
	    		break;
	        default:
	        	retVal = false;
	        	break;
	    }
	    
	    return retVal;		
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Inflate the layout
		final LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.dialog_textentry, null);
		((TextView) textEntryView.findViewById(R.id.DialogTextEntryMessage)).setText(R.string.SearchResourceDialogMessage);
		
		return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.app_name)
			.setView(textEntryView)
			.setPositiveButton(R.string.OK, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText dialogEntry = (EditText) textEntryView.findViewById(R.id.dialogTextEntry);
						String st = dialogEntry.getText().toString();
						
						// Empty input works like Cancel: the search is cleared and the unfiltered
						// list comes back.
						if ((st != null) && (!st.equals(""))) {				
							// Load the string
							searchText = st;
							
							// Search for the Resource
							searchForResource();
						} else {
							// Null the search text
							searchText = null;
							
					    	// Refresh the Labor Tables
							refreshLaborTables();
							
							// Re-Populate the Table
							populateTable();							
						}
					}
				}
			)
			.setNegativeButton(R.string.CANCEL, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Null the Search Text
						searchText = null;
						
				    	// Refresh the Labor Tables
						refreshLaborTables();
				    	
				    	// Re-Populate the Table
				    	populateTable();
					}
				}
			).create();
	}
	
	private void searchForResource() {
		if (resources == null)
			resources = new ArrayList<Resource>();
		
    	// Clear the Resources
		resources.clear();	
		
		// Open the DB Connection
		DatabaseAssistant da = new DatabaseAssistant();
		
		// Escape quotes so the search text can't break out of the SQL literal
		String escapedSearch = searchText.replace("'", "''");
		
		// Query the ResourceTable for the search String
		String predicate;
		// Within a group the OR of the two LIKE tests is in parentheses so the group filter covers
		// both; without them a resourceID match could come from any group.
		if (selectedResourceGroup != 0)
			predicate = "groupID == '" + escapeLiteral(resourceGroups.get((selectedResourceGroup -1)).getResourceID()) + "' AND (description LIKE '%" + escapedSearch + "%' OR resourceID LIKE '%" + escapedSearch + "%')";
		else
			predicate = "description LIKE '%" + escapedSearch + "%' OR resourceID LIKE '%" + escapedSearch + "%'";
				
		// Select all columns including rowid			
		String[] cols = new String[2];
		cols[0] = "rowid";
		cols[1] = "*";    	
		
    	Cursor query = da.query("ResourceTable", cols, predicate, null, "orderIndex ASC");

    	//populate the data from the cursor 
    	if ((query.getCount() > 0) && (query.moveToFirst()))
    		do { resources.add(new Resource(query)); } while (query.moveToNext()) ;
		
    	// Search remotely if we're not filtering by group or nothing was found locally
		if ((selectedResourceGroup == 0) || (query.getCount() == 0)) {
			// Flag that we're searching for a Resource
			SharedInstance.setRequestingSearchResource(true);
			
			// Get the Group ID
			String groupID = null;
			
			if (selectedResourceGroup != 0) {
				ResourceGroup rg = resourceGroups.get((selectedResourceGroup -1));
				groupID = rg.getResourceID();
			}
			
			// Do the search
			MessageGenerator.addToMessageQueue( MessageGenerator.generateSearchResourceGroupRequest(groupID, 0, searchText) );
		}
		
		// Close the Query 
		query.close();  		    		
		
		// Re-Populate the Table
		populateTable();
	}	
	
	/* Double single quotes so a value stays inside its SQL literal */
	private static String escapeLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	/* Private Class - Broadcast Receiver for Intent messages */
	private class Receiver extends BroadcastReceiver {
		public void onReceive(Context c, Intent i) {
			String tableData = i.getStringExtra("tableData");
			// An empty NumResults element is taken as a normal result list; any other value shows
			// the too-many-results message.
			if (AlmezoXml.extractElementFromXml("NumResults", tableData).equals("")) {
				// Parse the Response and populate the list of Resources
				ResourceTableObject rto = new ResourceTableObject();
				rto.parseXml(tableData);
				
				// Iterate over the returned Resources
				for (Resource r : rto.getResources())
					resources.add(r);
				
				// Re-Populate the Table
				populateTable();
			} else {
				Toast.makeText(SharedInstance.getmContext(), R.string.SearchTooManyResults, Toast.LENGTH_LONG).show();	
			}
		}
	}	
}
