/*
 * Shows one stored message, found through the "InternalID" long passed in the intent extras, with
 * its timestamp and text. The options menu offers a single Delete item that removes the message
 * from the MessageHistory table and closes the screen.
 */
package com.almezo.app.messages;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.MessageHistory;
import com.almezo.helpers.Cursor;
import com.almezo.util.SharedInstance;

public class Details extends ActionBarActivity {
	final static String tag = "eService Message Details";
	private MessageHistory message = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_detail);

		TextView timestamp = (TextView)findViewById(R.id.MessageDetailTimestampText);
		timestamp.setTextSize(SharedInstance.getFontFloat());
		TextView detail = (TextView)findViewById(R.id.MessageDetailText);
		detail.setTextSize(SharedInstance.getFontFloat());

		Bundle extras = getIntent().getExtras();
		// Extras must be present; a missing key makes getLong return 0.
		message = new MessageHistory(extras.getLong("InternalID"));
		if(message.getTimestamp() != null){
			// Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so the first 16
			// characters keep the day, date, hour and minute and drop the seconds, zone and year.
			timestamp.setText(message.getTimestamp().toString().substring(0,16));
		}
		if(message.getMessage() != null){
			detail.setText(message.getMessage());
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		CreateMenu(menu);
		return(true);
	}

    public void deleteMessage(){
    	DatabaseAssistant da = new DatabaseAssistant();
    	// The internal ID is compared as a quoted string against messagePK.
    	String pred = "messagePK == " + "'" + message.getInternalID() + "'"; 
    	Cursor query = da.query("MessageHistory","" + pred);
    	// deleteRow runs with the same predicate once for each matching row; when nothing matches,
    	// nothing is deleted.
    	if(query.getCount() > 0){
    		if(query.moveToFirst()){
    			do{
    				da.deleteRow("MessageHistory", pred);
    			}while(query.moveToNext());
   			}
    	}
    	query.close();
    }
    
 	private void CreateMenu(Menu menu){
 		// Menu.add with only a title gives the item ID 0 (Menu.NONE), which is the ID MenuChoice
 		// checks for.
 		menu.add("Delete");
 	}

 	@Override
 	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = MenuChoice(item);
		return(result);
	}
	
	private boolean MenuChoice(MenuItem item){
		switch(item.getItemId()){
		case 0:
			deleteMessage();
			finish();
			return(true);
		}
		// Returning false leaves any other item to default handling.
		return(false);
	}
}
