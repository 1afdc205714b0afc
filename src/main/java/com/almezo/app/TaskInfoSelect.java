/*
 * Lists the current job's task attributes and routes a tapped attribute to an edit, signature or
 * photo screen, then validates and stores the edited value when the edit screen returns. An edit
 * result flows from onActivityResult into didGetInfoDetails, which normalises the value, checks
 * it, writes it to JobAttributesTable, may ask the background service for a location fix and
 * queues an outgoing edit message. When the screen was opened for a change-task or clock-out
 * check, the saved value triggers a required-fields check. The activity returns RESULT_OK and
 * closes only when that check leaves no alert text. Alert text is kept in a field and shown on the
 * next resume.
 */
package com.almezo.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.almezo.app.db.DatabaseManager;
import com.almezo.app.objects.Job;
import com.almezo.enumerations.GPSAction;
import com.almezo.enumerations.ThreadIdentifier;
import com.almezo.util.MessageGenerator;
import com.almezo.util.SharedInstance;
import com.almezo.util.TableObjects.LBSControlTableObject;
import com.almezo.util.TaskInfoAdapter;
import com.almezo.services.BackgroundService;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class TaskInfoSelect extends ActionBarActivity{
	/**
	 * String resource passed to the header bar as the page title on every resume.
	 */
	static final int PAGETITLE_RESOURCE = R.string.TASKATTRIB;
	HeaderBarFragment hFrag;	
	ConnectionBarFragment cFrag;	
	/**
	 * Fragment manager shared by onCreate and the two add methods, so all fragment lookups and
	 * transactions go through the same instance.
	 */
	FragmentManager manager = getSupportFragmentManager();
	Intent receivingIntent = null;
	/**
	 * Both flags come from the launching intent's extras and default to false; when either is set,
	 * a successful save runs the required-fields check and may close the screen with a result.
	 */
	boolean sendResult_changeTask = false;
	boolean sendResult_clockOut = false;
	/**
	 * Pending notice text: areRequiredFieldsFilled fills it, onResume shows and clears it, and
	 * onActivityResult keeps the screen open while it is set.
	 */
	String alertMessageString = "";
	/**
	 * Set only after a value is written, so onActivityResult can tell a saved edit from one
	 * rejected by validation.
	 */
	boolean valueSaved = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		String font = SharedInstance.getFont();

    	// The theme is chosen before super.onCreate and setContentView so the large-font style
    	// applies to every inflated view; a null or other font name keeps the default theme.
    	if (font != null) {
    		if (font.equals("Large"))
    		{
    			setTheme(R.style.Theme_Light_BigFont);
    		}
    	}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskinfo_select);
		
		receivingIntent = getIntent();		
		sendResult_changeTask = receivingIntent.getBooleanExtra("changeTaskCheck", false);	
		sendResult_clockOut = receivingIntent.getBooleanExtra("clockOutCheck", false);	
				
		// After recreation the manager restores tagged fragments, so new ones are added only when
		// neither tag is found; this avoids stacking duplicate bars in the container.
		if (manager.findFragmentByTag("headerBar") == null && manager.findFragmentByTag("connectionBar") == null)  {
			
			//create instance of the HeaderBarFragment incase one does not exist yet
			hFrag = new HeaderBarFragment();
			addHeaderBarFrag();
			
			//create instance of the ConnectionBarFragment incase one does not exist yet
			cFrag = new ConnectionBarFragment();
			addConnectionBarFrag();
			
		}else
		{   // get the fragments if they are already there.
			hFrag = (HeaderBarFragment) manager.findFragmentByTag("headerBar");
			cFrag = (ConnectionBarFragment) manager.findFragmentByTag("connectionBar");
		}
		
		final TaskInfoAdapter taskInfoAdapter = new TaskInfoAdapter(getLayoutInflater());
		ListView taskInfoList = (ListView) findViewById(R.id.taskInfoList);
		taskInfoList.setAdapter(taskInfoAdapter);//set the new adapter to the list view.
		taskInfoList.setOnItemClickListener( new AdapterView.OnItemClickListener()// set listener to handle when a user clicks on the item.
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tapped row's attribute type picks the next screen, and its current value is
				// passed along with it.
				TaskInfoAdapter.taskInfoItem taskItem = taskInfoAdapter.getItem(position);
				selectedTaskInfoItem(taskItem.attributeType, taskItem.curValue);
			}
		});
	       
	}

	@Override 
	protected void onResume() {
		Almezo.setCurrentActivity(this);	
		// The page title is set on every resume so it is correct again after returning from an
		// edit or capture screen.
		hFrag.setPageTitle(PAGETITLE_RESOURCE, false);
		super.onResume();
		Almezo.activityResumed();
		// The alert is shown once and then cleared, so it does not appear again on later resumes.
		if(alertMessageString != "")
		{
			Almezo.ShowAlert("Notice", alertMessageString);
			alertMessageString = "";
		}
	}
	
	@Override
	protected void onPause()
	{		
		super.onPause();
		Almezo.activityPaused();
	}
	
	//Add the Header Bar Fragment to the view 
	public void addHeaderBarFrag()
	{
        FragmentTransaction trans = manager.beginTransaction();		
		// add the headerbar fragment that was initialized at the top
        trans.add(R.id.container, hFrag, "headerBar");
		trans.commit();		
	}
	//Add the Connection Bar Fragment to the view 
	public void addConnectionBarFrag()
	{
        FragmentTransaction trans = manager.beginTransaction();		
		// add the connectionbar fragment that was initialized at the top
        trans.add(R.id.container, cFrag, "connectionBar");
		trans.commit();		
	}
		
	/**
	 * Only the attribute type is put on the edit intent; the value argument is not forwarded.
	 * Signature and photo types start their capture screens with request codes 999 and 1000 and
	 * return early. Every other type opens TaskInfoEdit with request code 0.
	 */
	public void selectedTaskInfoItem(String type, String value)
	{
		Intent resultsIntent = new Intent();
		resultsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		resultsIntent.putExtra("attributeType", type);
		
		if ("EService".equals("Lite")) //Lite version always uses the edit screen
		{
			//Do Nothing
		}
		else if(type.equals("signature"))
		{
			Intent resultsIntent2 = new Intent();
			resultsIntent2.setClass(this, SignatureCapture.class);
			startActivityForResult(resultsIntent2, 999);
			return;			
		}
		else if(type.equals("photo"))
		{
			Intent resultsIntent2 = new Intent();
			resultsIntent2.setClass(this, PhotoCapture.class);
			startActivityForResult(resultsIntent2, 1000);
			return;				 
		}
		resultsIntent.setClass(this, TaskInfoEdit.class);
		startActivityForResult(resultsIntent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only edit-screen results (request code 0) are handled; results for codes 999 and 1000
		// fall through with no action here.
		if(resultCode == RESULT_OK && requestCode == 0)
		{
			String attributeId = data.getStringExtra("attributeId");	
			String attributeType =data.getStringExtra("attributeType");
			String newValue = data.getStringExtra("newValue");
			float maxValue;
			float minValue;
			NumberFormat nf = NumberFormat.getInstance();

			// Both bounds start at 0, so if parsing throws they stay equal, or the one not yet
			// parsed stays 0. Equal bounds turn off the range check in didGetInfoDetails.
			minValue = 0; maxValue = 0;
			try {
				minValue = nf.parse(data.getStringExtra("minValue")).floatValue();
				maxValue = nf.parse(data.getStringExtra("maxValue")).floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
			} 

			// Reset before the save so a value rejected in validation leaves it false. Called from
			// the UI thread, the runnable in didGetInfoDetails runs at once, so this flag and the
			// alert text are already final by the check below.
			valueSaved = false;
			didGetInfoDetails(attributeType, newValue,attributeId, minValue, maxValue);
			
			// Reference check against "": a missing-fields message set by areRequiredFieldsFilled
			// keeps the activity open so the user sees the alert; otherwise, once the value is saved
			// and with a change-task or clock-out check pending, the result is returned and the screen closes.
			if(alertMessageString == "" && valueSaved)
			{
				if((!sendResult_clockOut && !sendResult_changeTask))
				{//Do nothing right now					
				}
				else
				{
					Intent resultIntent = new Intent();
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			}
		}
	}
		
	public boolean areRequiredFieldsFilled(boolean saveCheck)
	{
		// Returns true when the user is not clocked in, when no attribute is marked required, or
		// when every required attribute has a row for the current job. Otherwise it returns false
		// and stores the list of missing names in alertMessageString.
		boolean returnValue = false;
		
		if(SharedInstance.isClockedIn())
		{
			final String requiredFieldsQuery = "SELECT AttributeTable.typeID, attributeName FROM AttributeTable LEFT JOIN AttributeTypeTable ON AttributeTable.typeID == AttributeTypeTable.typeID WHERE required == 1";
			Cursor requiredFieldsCursor = Almezo.getDb().rawQuery(requiredFieldsQuery, null);
			int requiredFieldsCount = requiredFieldsCursor.getCount();
			
			if(requiredFieldsCursor.getCount() > 0)
			{
				requiredFieldsCursor.moveToFirst();
				StringBuilder sqlCommand = new StringBuilder();
				ArrayList<String> sqlArgs = new ArrayList<String>();
				// One placeholder is added per required type. For example, required typeIDs 3 and
				// 7 give "(attributeID = ? OR attributeID = ?) AND jobID = ?" with arguments 3, 7
				// and the job's attribute key.
				sqlCommand.append("SELECT * FROM JobAttributesTable WHERE (attributeID = ?");
				while(requiredFieldsCursor.isAfterLast() == false)
				{
					if(requiredFieldsCursor.isFirst() == true)
					{
						sqlArgs.add(requiredFieldsCursor.getString(requiredFieldsCursor.getColumnIndex("typeID")));
					}
					else
					{
						sqlCommand.append(" OR attributeID = ?");
						sqlArgs.add(requiredFieldsCursor.getString(requiredFieldsCursor.getColumnIndex("typeID")));
					}			        	 
					requiredFieldsCursor.moveToNext();
				}
				Job currentJob = SharedInstance.getCurrentJob();
				sqlCommand.append(") AND jobID = ?");
				sqlArgs.add(String.valueOf(currentJob.getAttributeKey()));
				Cursor filledFieldsCursor = Almezo.getDb().rawQuery(sqlCommand.toString(), sqlArgs.toArray(new String[sqlArgs.size()]));
				int filledFieldsCount = filledFieldsCursor.getCount();

				// A count mismatch triggers a second pass that finds which required IDs have no
				// matching saved row and lists only those names.
				if(filledFieldsCount != requiredFieldsCount)
				{
					String mes = "The following fields are required and must be completed before changing tasks:";
					requiredFieldsCursor.moveToFirst();
					while(requiredFieldsCursor.isAfterLast() == false)
					{
						boolean addField = true;
						String checkID = requiredFieldsCursor.getString(requiredFieldsCursor.getColumnIndex("typeID"));
						if(filledFieldsCursor.getCount() > 0)
						{
							filledFieldsCursor.moveToFirst();
							while(filledFieldsCursor.isAfterLast() == false)
							{
								if (checkID.equals(filledFieldsCursor.getString(filledFieldsCursor.getColumnIndex("attributeID"))))
								{
									addField = false;
									break;
								}
								filledFieldsCursor.moveToNext();
							}
						}
						if(addField)
						{
							// Each missing name goes on its own CRLF-separated line, with the
							// "NADS::Edit=" marker stripped from the stored attribute name.
							mes += "\r\n" + requiredFieldsCursor.getString(requiredFieldsCursor.getColumnIndex("attributeName")).replace("NADS::Edit=", "");
						}
						requiredFieldsCursor.moveToNext();
					}
					alertMessageString = mes;
				 }
				else //equals
				{
					returnValue = true;
				}
				filledFieldsCursor.close();
			}
			else //no required fields
			{
				returnValue = true;
			}
			requiredFieldsCursor.close();
		}
		else //not clocked in
		{
			returnValue = true;
		}
		return returnValue;
	}

	protected void didGetInfoDetails(String attrType, String newValue, String attrID, float minVal, float maxVal)
	{
		final String attributeType = attrType;
		final String value;
		final String monetaryPrefix;
		// Booleans are stored as "true" only for "Yes"; any other text becomes "false".
		if(attributeType.toLowerCase().equals("boolean"))
		{
			if(newValue.equals("Yes"))
				value = "true";
			else
				value = "false";
		}
		else if(attributeType.toLowerCase().equals("integer") || attributeType.toLowerCase().equals("float") 
				|| attributeType.toLowerCase().equals("decimal")|| attributeType.toLowerCase().equals("monetary"))
		{
			// A leading dollar sign is stripped from numeric types. For example, a monetary
			// "$12.50" becomes value "12.50" and gets prefix "$", so "$12.50" is what is stored
			// and sent.
			if(newValue.indexOf("$") == 0)
				value = newValue.substring(1);//remove the $
			else 
				value = newValue;
		}
		else
		{
			value = newValue;
		}
		if(attributeType.toLowerCase().equals("monetary"))
		{
			monetaryPrefix = "$";
		}
		else
		{
			monetaryPrefix = "";
		}
		//validate and save the value on the UI thread
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(attributeType.toLowerCase().equals("integer") || attributeType.toLowerCase().equals("float") || attributeType.toLowerCase().equals("decimal")|| attributeType.toLowerCase().equals("monetary"))
				{
					try
					{
						// An empty string also fails this parse, so a blank numeric entry shows
						// the invalid-value toast before the blank check below is reached.
						Float.parseFloat(value);
					}
					catch(NumberFormatException e)
					{
						Toast toast = Toast.makeText(TaskInfoSelect.this, getResources().getString(R.string.INVALIDVALUE), Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					// The range is enforced only when the bounds differ. For example, with min 1
					// and max 10, a value of 12 shows the valid-range toast and nothing is saved.
					if(minVal != maxVal)
					{
						if(Float.parseFloat(value) < minVal || Float.parseFloat(value) > maxVal)
						{
							Toast toast = Toast.makeText(TaskInfoSelect.this, getResources().getString(R.string.VALIDVALUES) +
									minVal + " and " + maxVal, Toast.LENGTH_LONG);
							toast.show();
							return;
						}
					}
					if(newValue.equals(""))
					{
						Toast toast = Toast.makeText(TaskInfoSelect.this, getResources().getString(R.string.BLANKNOTALLOW), Toast.LENGTH_LONG);
						toast.show();
						return;
					}
				}
				else
				{
					if(newValue.equals(""))
					{
						Toast toast = Toast.makeText(TaskInfoSelect.this, getResources().getString(R.string.BLANKNOTALLOW), Toast.LENGTH_LONG);
						toast.show();
						return;
					}
				}
				
				Job currentJob = SharedInstance.getCurrentJob();
				String searchID = currentJob.getAttributeKey();
				
				//check attributeTable to see if jobID and AttributeID are already saved.
				String resultsSql = "SELECT * FROM JobAttributesTable WHERE jobID = ? AND attributeID = ?";
				Cursor resultsSqlCursor = Almezo.getDb().rawQuery(resultsSql, new String[] { String.valueOf(searchID), attrID });
				resultsSqlCursor.moveToFirst();
				ArrayList<String> queryArray = new ArrayList<String>();
				//quote-escape the value and identifiers for the SQL literals
				String sqlValue = (monetaryPrefix + value).replace("'", "''");
				String sqlJobID = String.valueOf(searchID).replace("'", "''");
				String sqlAttrID = String.valueOf(attrID).replace("'", "''");
				
				// The cursor is positioned on the first row, so not being past the end means a row
				// for this job and attribute already exists and is updated; otherwise a new row is
				// inserted.
				if(resultsSqlCursor.isAfterLast() == false)//already exists
				{
					queryArray.add("UPDATE JobAttributesTable SET attributeValue='"+ sqlValue + "' WHERE jobID = '" +
							sqlJobID + "' AND attributeID='" + sqlAttrID + "'");
				}
				else//Doesn't exist
				{
					queryArray.add("INSERT INTO JobAttributesTable (jobID, attributeID, attributeValue) VALUES ('" +
							sqlJobID +"', '" + sqlAttrID+ "', '"+ sqlValue + "')"); 
				}
				DatabaseManager dbm = new DatabaseManager();
				dbm.processTransactions(queryArray);
				// Set before the location request and the message queueing, so onActivityResult
				// treats the value as saved even if those later steps fail.
				valueSaved = true;
				resultsSqlCursor.close();
				
				//request a location update for the attribute change
				LBSControlTableObject lbsControl = SharedInstance.getLBSControl();
				// The location fix is requested only when the LBS control says attribute updates
				// should trigger one; the bundle tags the request as an attribute-update start.
				if(lbsControl.updateAttribute())
				{
					Message msg = Message.obtain();
					msg.what = BackgroundService.MSG_FIRE_THREAD;
					msg.arg1 = ThreadIdentifier.GPSThread.intValue();
					msg.arg2 = GPSAction.REQUEST_LOCATION.intValue();
					
					Bundle b = new Bundle();
					b.putString("UpdateAttribute", "LBSUpdateStart");
					msg.setData(b);
					
					Almezo.serviceConnect.sendMessage(msg);
					
				}
				//Build Response Packet and send
				MessageGenerator.addToMessageQueue(MessageGenerator.generateAttributeEditRequestForID(monetaryPrefix + value, attrID));
				
				Almezo.systemActionPerformed("JobAttributeSave");
				
				// The required-fields check runs only for change-task or clock-out checks, and its
				// result is read through alertMessageString in onActivityResult.
				if(sendResult_clockOut || sendResult_changeTask)
				{
					areRequiredFieldsFilled(false);
				}
			}
		});
	}
}
