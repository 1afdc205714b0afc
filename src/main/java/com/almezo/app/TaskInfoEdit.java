/*
 * Edits one attribute of the current job with an input widget chosen by the attribute's type, then
 * hands the new value back to the calling activity. onCreate binds every input panel, reuses or
 * adds the header and connection fragments, reads the attribute key from the intent and calls
 * getAttributeInfo, which queries the attribute's name, type, bounds and stored value and reveals
 * the matching panel. When the save menu item is tapped, getNewAttributeValue reads whichever
 * panel the same type selects, and the result Intent carries it along with the key, type and
 * bounds. attributeType, minValue and maxValue are set during loading and read again at save time,
 * so loading must come first.
 */
package com.almezo.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.almezo.app.objects.Job;
import com.almezo.util.SharedInstance;

import java.util.ArrayList;
import java.util.List;

public class TaskInfoEdit extends ActionBarActivity {

	/**
	 * Applied to the header fragment on every resume, not only at creation.
	 */
	final static int PAGETITLE_RESOURCE = R.string.ADDTASKINFO;
	
	FragmentManager manager = getSupportFragmentManager();
	
	HeaderBarFragment hFrag;
	ConnectionBarFragment cFrag;
	
	LinearLayout booleanSelection;
	RadioButton booleanSelectionYes;
	RadioButton booleanSelectionNo;
	
	LinearLayout numberInput;
	TextView textNumberHelp;
	EditText editNumber;
	
	LinearLayout inputTextField;
	EditText editTextField;
	
	LinearLayout inputList;
	TextView textSpinnerHelp;
	Spinner inputListSpinner;
	
	LinearLayout outputError;
	TextView textOutputError;
	
	/**
	 * Filled from the intent extra named attributeType and bound as the typeID in each query
	 * below.
	 */
	String attributeId = "";
	/**
	 * Lowercased typeType column; it stays empty when the query finds no row, and save then
	 * returns an empty value.
	 */
	String attributeType = "";
	// label showing the name of the attribute being edited
	TextView attributeTitle;
	// attribute value associated with attributeId
	String attributeValue = "";
	
	/**
	 * Both hold the bounds formatted to two decimals; they are compared as strings to decide
	 * whether help text is shown.
	 */
	String minValue = "";
	String maxValue = "";
	
	// declare the original intent used to start the activity
	Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme runs before super.onCreate and setContentView so the views inflated below use
		// the large-font theme.
		String font = SharedInstance.getFont();
		if (font != null && font.equals("Large")) {
			setTheme(R.style.Theme_Light_BigFont);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskinfo_edit);
		
		booleanSelection = (LinearLayout) findViewById(R.id.booleanSelection);
		booleanSelectionYes = (RadioButton) findViewById(R.id.booleanTrue);
		booleanSelectionNo = (RadioButton) findViewById(R.id.booleanFalse);
		
		numberInput = (LinearLayout) findViewById(R.id.inputNumber);
		textNumberHelp = (TextView) findViewById(R.id.textNumberHelp);
		editNumber = (EditText) findViewById(R.id.editTextNumber);
		
		inputTextField = (LinearLayout) findViewById(R.id.inputTextField);
		editTextField = (EditText) findViewById(R.id.editTextField);
		
		inputList = (LinearLayout) findViewById(R.id.inputList);
		textSpinnerHelp = (TextView) findViewById(R.id.textSpinnerHelp);
		inputListSpinner = (Spinner) findViewById(R.id.inputListSpinner);
		
		outputError = (LinearLayout) findViewById(R.id.outputError);
		textOutputError = (TextView) findViewById(R.id.textOutputError);
		
		// On a first start neither tagged fragment exists, so both are created and added; after
		// recreation the fragment manager has restored them, and they are looked up by tag so they
		// are not added twice.
		if (manager.findFragmentByTag("headerBar")==null && manager.findFragmentByTag("connectionBar")==null) {
			hFrag = new HeaderBarFragment();
			addHeaderBarFrag();
			cFrag = new ConnectionBarFragment();
			addConnectionBarFrag();
		} else {
			hFrag = (HeaderBarFragment) manager.findFragmentByTag("headerBar");
			cFrag = (ConnectionBarFragment) manager.findFragmentByTag("connectionBar");
		}
		
		// Get Intent of Parent Activity
		intent = getIntent();
		// Set attributeId based on type passed from Parent Activity
		attributeId = intent.getStringExtra("attributeType");
		
		// Set mode name
		attributeTitle = (TextView) findViewById(R.id.attributeName);
		
		// Runs last because it needs attributeId and attributeTitle set and every panel view
		// bound.
		getAttributeInfo();
	}
	
	
	@Override
	protected void onResume() {
		// hFrag is assigned in both branches of onCreate, so it is set by the time the activity
		// resumes.
		hFrag.setPageTitle(PAGETITLE_RESOURCE, false);
	    Almezo.setCurrentActivity(this);
	    super.onResume(); 
	    Almezo.activityResumed();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		Almezo.activityPaused();
	}
	
	
	public void addHeaderBarFrag() {
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(R.id.container, hFrag, "headerBar");
		trans.commit();
	}
	
	
	public void addConnectionBarFrag() {
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(R.id.container, cFrag, "connectionBar");
		trans.commit();
	}
	
	
	/**
	 * The following method inflates the top Action Bar
	 * 
	 */
	@Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	    	((ActionBarActivity) this).getMenuInflater().inflate(R.menu.main_menu, menu);
	        return true;
	    }
	 
	 
	/**
	 * Used to display the menu buttons at the top Action Bar.
	 * 
	 */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_save).setVisible(true).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
        	
            @Override
            public boolean onMenuItemClick(MenuItem item){
				// Create an Intent to store result
				Intent resultIntent = new Intent();
				// The extras added after this call still reach the caller, because setResult keeps
				// this same Intent object and finish delivers it.
				setResult(RESULT_OK, resultIntent);
				// populate an Intent to hold the attributeId and new attribute value. Send new value back to the previous Activity
				resultIntent.putExtra("attributeId", attributeId);
				resultIntent.putExtra("attributeType", attributeType);
				// For a boolean attribute this is Yes or No; for a list it is the chosen item
				// text.
				resultIntent.putExtra("newValue", getNewAttributeValue());
				resultIntent.putExtra("minValue", minValue);
				resultIntent.putExtra("maxValue", maxValue);
				finish();
            	return true;
            }
        });
        return true;
    }
	
	
	// retrieve attributes of selected attribute
	protected void getAttributeInfo() {
		Job currentJob = SharedInstance.getCurrentJob();

		// attributeId is bound twice, once for the subselect that finds this job's stored value
		// and once for the outer WHERE; with key K and attributeId 7 the arguments are K, 7, 7.
		String sql = "SELECT "
				+ "attributeName, typeValue, typeType, minimum, maximum, "
				+ "(SELECT JobAttributesTable.AttributeValue FROM JobAttributesTable LEFT JOIN AttributeTable ON attributeID = typeID WHERE jobID=? AND attributeID = ?) as attributeValue FROM AttributeTable "
				+ "LEFT JOIN AttributeTypeTable ON AttributeTable.typeID = AttributeTypeTable.typeID WHERE AttributeTable.typeID = ?";

		Cursor sqlCursor = Almezo.getDb().rawQuery(sql, new String[] {
				String.valueOf(currentJob.getAttributeKey()), String.valueOf(attributeId), String.valueOf(attributeId) });

		// With no matching row no panel is revealed, no title is set and attributeType stays
		// empty.
		if (sqlCursor.getCount() > 0) {

			sqlCursor.moveToFirst();
			// The stored name is decoded and the NADS::Edit= marker is removed before it is shown.
			String attributeName = SharedInstance.decodeString(sqlCursor.getString(sqlCursor.getColumnIndex("attributeName"))).replace("NADS::Edit=", "");

			// global attributeType variable
			attributeType = sqlCursor.getString(sqlCursor.getColumnIndex("typeType")).toLowerCase();
			String curValue = sqlCursor.getString(sqlCursor.getColumnIndex("attributeValue"));
			String typeValue = sqlCursor.getString(sqlCursor.getColumnIndex("typeValue"));


			// An empty string and the literal (null) are both treated as no stored value, so no
			// widget is prefilled.
			if (curValue == null || curValue.equals("") || curValue.equals("(null)")) {
				curValue = null;
			}

			// Formatted with the default locale, so a minimum of 5 becomes 5.00, or 5,00 where a
			// comma is the decimal separator; a NULL column reads as 0 and gives 0.00.
			this.minValue = String.format("%.2f", sqlCursor.getFloat(sqlCursor.getColumnIndex("minimum")));
			this.maxValue = String.format("%.2f", sqlCursor.getFloat(sqlCursor.getColumnIndex("maximum")));

			attributeTitle.setText(attributeName);

			// Type checking
			if (attributeType.equals("boolean")) {	// Boolean (radio button)
				booleanSelection.setVisibility(View.VISIBLE);
				if (curValue != null && curValue.equals("true")) {
					booleanSelectionYes.setChecked(true);
				} else {
					booleanSelectionNo.setChecked(true);
				}
			}
			else if (attributeType.equals("integer") || attributeType.equals("decimal") || attributeType.equals("float") || attributeType.equals("monetary") || attributeType.equals("currency")) {	// integer/decimal/currency (number input box)
				numberInput.setVisibility(View.VISIBLE);

				// Equal bounds, such as both 0.00, hide the help line; otherwise it reads like the
				// VALIDVALUES text, then 5.00, the AND text and 10.00.
				if (!this.minValue.equals(this.maxValue)) {
					String helptext = getResources().getString(R.string.VALIDVALUES) + " " + this.minValue + Almezo.mainActivity.getResources().getString(R.string.AND) + this.maxValue;
					textNumberHelp.setText(helptext);
				}
				else {
					textNumberHelp.setVisibility(View.GONE);
				}
				if (curValue != null) {
					editNumber.setText(curValue);
				}
			}
			else if (attributeType.equals("text")) {	// Text (text entry)
				inputTextField.setVisibility(View.VISIBLE);

				if (curValue != null) {
					editTextField.setText(curValue);
				}
			}
			else if (attributeType.equals("list")) {		// List (dropdown menu)
				inputList.setVisibility(View.VISIBLE);

				// Populate items
				String attrValues="SELECT * FROM AttributeValueTable WHERE typeID = ?";
				Cursor resultCursor = Almezo.getDb().rawQuery(attrValues, new String[] { String.valueOf(attributeId) });
				List<String> spinnerItems = new ArrayList<String>();
				// Stays 0 when no item equals the stored value, so the first item is selected.
				int curPosition = 0;

				if (resultCursor.getCount() > 0) {

					resultCursor.moveToFirst();
					while (!resultCursor.isAfterLast()) {
						String sValue = resultCursor.getString(sqlCursor.getColumnIndex("typeValue"));
						spinnerItems.add(sValue);

						if (curValue != null && curValue.equals(sValue)) {
							// The index is taken right after adding, so for items A, B, C and a
							// stored B the size is 2 and the position is 1.
							curPosition = spinnerItems.size()-1;
						}

						resultCursor.moveToNext();
					}


					resultCursor.close();
					textSpinnerHelp.setVisibility(View.GONE);
				} else {
					// With no values for this type the help line shows an error and the spinner is
					// left with an empty adapter.
					textSpinnerHelp.setText(getResources().getString(R.string.ERRORATRIB));
				}

				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				inputListSpinner.setAdapter(dataAdapter);
				inputListSpinner.setSelection(curPosition);
			}
			// Default: unsupported attribute type
			else {
				// Any type outside the four handled kinds shows only the error panel, and saving
				// then returns an empty value.
				outputError.setVisibility(View.VISIBLE);
				textOutputError.setText(getResources().getString(R.string.ERRORATRIB));
			}

		}

		sqlCursor.close();
	}
	
	
	// retrieve new attributeValue based on attributeId in current mode
	protected String getNewAttributeValue() {
		// Each branch repeats the type checks used during loading, so it reads the same panel that
		// was revealed; an unmatched type keeps the empty default.
		String returnValue = "";
		if (attributeType.equals("boolean")) {			// Boolean (radio button)
			if (booleanSelectionYes.isChecked()) {
				// Saves Yes or No; the No button is checked whenever the stored value was not
				// exactly true.
				returnValue = "Yes";
			} else {
				returnValue = "No";
			}
		}
		else if (attributeType.equals("integer") || attributeType.equals("decimal") || attributeType.equals("float") || attributeType.equals("monetary") || attributeType.equals("currency")) {	// integer/currency (number input box)
			returnValue = editNumber.getText().toString();
		}
		else if (attributeType.equals("text")) {		// Text (text entry)
			returnValue = editTextField.getText().toString();
		}
		else if (attributeType.equals("list")) {		// List (dropdown menu)
			// getSelectedItem returns null when the list is empty, which leaves an empty string.
			if (inputListSpinner.getSelectedItem() != null) {
				returnValue = inputListSpinner.getSelectedItem().toString();
			}
		}
		
		return returnValue;
	}
}
