package com.almezo.parts;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.Resource;
import com.almezo.helpers.Cursor;
import com.almezo.util.SharedInstance;

/**
 * Form: parts_partdetails
 */
public class Details extends ActionBarActivity {
	
	//set our tag
	static final String tag = "eService Part Details";
	
	//set the resource items property
	private Resource resource;
	/**
	 * The quantity is a float so it can hold fractional amounts; the UI shows it with two
	 * decimals.
	 */
	private float quantity;
	//Is this a read-only form?
	private Boolean readonly = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.parts_partdetails);
		
		//invoke our resource class so we may set/get the selected resource properly
		resource = new Resource();
		
		Intent i = getIntent();
		//Set the resource item properties
		resource.setChargeOutRate(i.getFloatExtra("chargeOutRate", 0f));
		resource.setDescription(i.getStringExtra("description"));
		resource.setGroupID(i.getStringExtra("groupID"));
		resource.setResourceID(i.getStringExtra("resourceID"));
		resource.setTaxRate(i.getFloatExtra("taxRate", 0f));
		//Also get the readonly property from the previous intent
		readonly = i.getBooleanExtra("readonly", false);
		
		//Now we need to how many of the resource have we used for this job
		quantity = 0f;
		DatabaseAssistant da = new DatabaseAssistant();
		// The stored quantity for this job and resource is read from the first matching row, if
		// there is one; when no row exists it stays 0.
		Cursor query = da.query("JobResourceTable", resourceWhereClause());
		if (query.getCount() > 0) {
			if (query.moveToFirst()) {
				quantity = query.getFloat("quantity");
			}
		}
		
		//Set the title of the page
		if (resource.getDescription() == null || resource.getDescription().equals("")) {
			getSupportActionBar().setTitle(resource.getResourceID());
		}
		else {
			getSupportActionBar().setTitle(resource.getDescription());
		}
		
		//first set the fonts of all elements to the default font
		TextView IDTitle = (TextView)findViewById(R.id.PartDetaiIDTitle);
		IDTitle.setTextSize(SharedInstance.getFontFloat());
		
		TextView quantityTitle = (TextView)findViewById(R.id.PartDetailQuantityTitle);
		quantityTitle.setTextSize(SharedInstance.getFontFloat());
		
		TextView costPerTitle = (TextView)findViewById(R.id.PartDetailCostPerTitle);
		costPerTitle.setTextSize(SharedInstance.getFontFloat());
		
		TextView taxRateTitle = (TextView)findViewById(R.id.PartDetailTaxRateTitle);
		taxRateTitle.setTextSize(SharedInstance.getFontFloat());
		
		TextView taxTitle = (TextView)findViewById(R.id.PartDetailTaxTotalTitle);
		taxTitle.setTextSize(SharedInstance.getFontFloat());
		
		TextView totalTitle = (TextView)findViewById(R.id.PartDetailTotalAmountTitle);
		totalTitle.setTextSize(SharedInstance.getFontFloat());
		
		final EditText quantityEdit = (EditText)findViewById(R.id.PartDetailQuantityEditText);
		quantityEdit.setTextSize(SharedInstance.getFontFloat());
		
		String testString = new String();
		// A quantity of zero (a part that has not been saved yet) is shown as 1.00. Any comma from
		// the locale's decimal separator is swapped for a dot so Float.parseFloat can read the
		// text back later.
		testString = (String.format("%.02f", (quantity == 0 ? 1 : quantity)));
		testString = testString.replace(",", ".");
		quantityEdit.setText(testString);
		quantityEdit.setEnabled(!readonly);//set or unset based on readonly
		quantityEdit.setFocusable(!readonly);//set or unset based on readonly
		if (quantityEdit.isEnabled()) {
			quantityEdit.setSelection(quantityEdit.getText().length());
		}
		
		//Handle events when the text is changed by the user
		quantityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				updateTotalsFromQuantity();
				return false;
			}
		});
		
		//Handle events when the text is changed by the user
		quantityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateTotalsFromQuantity();
			}
		});

		//Handle events when the text is changed by the user
		quantityEdit.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				updateTotalsFromQuantity();
				return false;
			}
		});
		
		//Handle events when the text is changed by the user
		quantityEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateTotalsFromQuantity();
			}
		});
		
		
		TextView costPer = (TextView)findViewById(R.id.PartCostPerText);
		costPer.setTextSize(SharedInstance.getFontFloat());
		costPer.setText(String.format("%.02f", resource.getChargeOutRate()));
		
		TextView idText = (TextView)findViewById(R.id.PartDetailIDText);
		idText.setTextSize(SharedInstance.getFontFloat());
		idText.setText(resource.getResourceID());
		
		ImageButton addButton = (ImageButton)findViewById(R.id.PartDetailButtonAddQuantity);
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// A dot replaces any comma before parsing; text that cannot be parsed counts
					// as 0, so pressing the button then shows 1.00.
					quantity = Float.parseFloat(quantityEdit.getText().toString().replace(",", "."));
				}catch (Exception e){
					quantity = 0f;
				}
				//increment the quantity
				quantity++;
				//Now display the new value
				quantityEdit.setText(String.format("%.02f", quantity).replace(",", "."));
				//move cursor to end of text
				quantityEdit.setSelection(quantityEdit.getText().length());
				//Update the tax totals
				updateTotalsFromQuantity();
			}
		});
		
		TextView taxRateView = (TextView)findViewById(R.id.PartDetailTaxRate);
		taxRateView.setTextSize(SharedInstance.getFontFloat());
		// The tax rate is shown divided by 100; for example, a stored rate of 1500 shows as 15.00.
		taxRateView.setText(String.format("%.02f", resource.getTaxRate()/100));
		
		quantityEdit.setEnabled(!readonly);
		addButton.setEnabled(!readonly);
		updateTotalsFromQuantity();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SharedInstance.setmContext(this);
	}
	
	/**
	 * This runs on every key, editor action, focus change and text change, and it also overwrites
	 * the quantity field that saveItem stores.
	 */
	private void updateTotalsFromQuantity() {
		TextView taxView = (TextView)findViewById(R.id.PartDetailTaxTotal);
		TextView totalView = (TextView)findViewById(R.id.PartDetailTotalAmount);
		taxView.setTextSize(SharedInstance.getFontFloat());
		totalView.setTextSize(SharedInstance.getFontFloat());
		
		EditText quantityEdit = (EditText)findViewById(R.id.PartDetailQuantityEditText);
		try {
			// As with the add button, a dot replaces any comma before parsing, so "1,5" reads as 1.5.
			quantity = Float.parseFloat(quantityEdit.getText().toString().replace(",", "."));
		} catch (Exception e) {
			//not a valid number, leave as zero
			quantity = 0f;
		}
		
		
		//calculate the tax total
		float totalTax = quantity * resource.getChargeOutRate() * (resource.getTaxRate()/10000);
		taxView.setText(String.format("%.02f", totalTax));
		
		//now calculate the overall total
		float total = quantity * resource.getChargeOutRate();
		total += totalTax;
		totalView.setText(String.format("%.02f", total));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		// A read-only form shows no menu, so neither Save nor Delete can be reached.
		if(!readonly) {
			super.onCreateOptionsMenu(menu);
	        CreateMenu(menu);
		}
		else {
			result = false;
		}
		return result;
	}
	
	private void CreateMenu(Menu menu)
    {
        // The ids 0 and 1 given here must match the cases in MenuChoice.
        menu.add(0, 0, 0, "Save");
        menu.add(0, 1, 1, "Delete");
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}
	
	private boolean MenuChoice(MenuItem item)
    {
        boolean result = true;
        
        switch (item.getItemId()) {
        case 0:
        	saveItem();
            break;
        case 1:
        	deleteItem();
        	break;
        default: 
        	result = false;
        	break;
        }
        return result;
    }
	
	/**
	 * Matches on both job and resource, and both values are quoted with sqlEscapeString; saveItem
	 * and deleteItem use the same clause.
	 */
	private String resourceWhereClause() {
		return "jobID == " + DatabaseUtils.sqlEscapeString(String.valueOf(SharedInstance.getCurrentJob().getId()))
				+ " AND resourceID == " + DatabaseUtils.sqlEscapeString(String.valueOf(resource.getResourceID()));
	}
	
	private void saveItem() {
		//Look up the part for this job
	    DatabaseAssistant da = new DatabaseAssistant();
	    Cursor query = da.query("JobResourceTable", resourceWhereClause());
	    // If a row already exists, only its quantity is updated; otherwise a full row is inserted,
	    // and the description is left out when it is null.
	    if(query.getCount() > 0 && query.moveToFirst()) {
	    	//we have a part in the db, just update the quantity amount
	    	ContentValues cv = new ContentValues();
			cv.put("quantity", quantity);
	    	da.updateRow("JobResourceTable", resourceWhereClause(), cv);
	    }
	    else {
	    	//we don't have a part in the db, add the part
	    	ContentValues cv = new ContentValues();
	    	cv.put("jobID", SharedInstance.getCurrentJob().getId());
	    	cv.put("resourceID", resource.getResourceID());
	    	if (resource.getDescription() != null) {
	    		cv.put("description", resource.getDescription());
	    	}
	    	cv.put("chargeOutRate", resource.getChargeOutRate());
	    	cv.put("taxRate", resource.getTaxRate());
	    	cv.put("quantity", quantity);
	    	da.insertNewRow("JobResourceTable", cv);
	    }
	    query.close();
	    finish();
	}
	
	private void deleteItem() {
		//Look up the part for this job
	    DatabaseAssistant da = new DatabaseAssistant();
	    Cursor query = da.query("JobResourceTable", resourceWhereClause());
	    if(query.getCount() > 0 && query.moveToFirst()) {
	    	//We should, theoretically, only ever have one item returned. 
	    	//Firstly get the row id
	    	long rowID = query.getLong("rowid");
	    	//Now delete the row
	    	da.deleteRow("JobResourceTable", rowID);
	    }
	    query.close();
	    finish();
	}
}
