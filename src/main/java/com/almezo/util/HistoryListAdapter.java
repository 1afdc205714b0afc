/*
 * Shows the 50 newest rows of the history table in a list. The field initializer calls
 * getDataForListView once, while the adapter is being built, and turns each row into a
 * historyListItem holding a drawable id, a reformatted timestamp and a decoded message. getView
 * then inflates or reuses a row view and binds one entry to it. This class never reloads the list,
 * so new history rows appear only in a newly built adapter. An empty table gives one placeholder
 * entry rather than an empty list.
 */
package com.almezo.util;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almezo.app.Almezo;
import com.almezo.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class HistoryListAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
    /**
     * This runs before the constructor body, so the query happens before inflater is set, and
     * Almezo.getDb() must already be usable when the adapter is created.
     */
    List<historyListItem> historyList = getDataForListView();

    public HistoryListAdapter (LayoutInflater inflater) {
        this.inflater = inflater;
        // A null inflater falls back to one taken from Almezo.currentContext, which must then be
        // non-null.
        if (this.inflater == null) {
        	this.inflater = (LayoutInflater) Almezo.currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        return historyList.size();
    }

    @Override
    public historyListItem getItem(int position) {
        return historyList.get(position);
    }

    @Override
  	public long getItemId(final int position) {
        // Row ids are just list positions; entries carry no database key.
        return position;
    }

    @Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
  		
  		View row = convertView;

  		// Check if an existing view is being reused, otherwise inflate the view
  		if (row == null) {
  			// Passing parent with attachToRoot false takes the layout params from the list without
  			// adding the row; the list adds the returned view itself.
  			row = inflater.inflate(R.layout.history_listitem, parent, false);
  		}
  		
  		TextView itemDateTime = (TextView)row.findViewById(R.id.dateTimeText);
  		TextView itemActionDesc = (TextView)row.findViewById(R.id.actionDescText);
  		ImageView itemIcon = (ImageView)row.findViewById(R.id.iconImage);
  		
  		historyListItem history = historyList.get(position);
  		itemDateTime.setText(history.dateTime);
  		itemActionDesc.setText(history.actionDesc);		
  		itemIcon.setImageResource(history.iconResource);
  		
  		return row;
    }
    
    public List<historyListItem> getDataForListView () {
    	// get Data from DB
    	String query = "SELECT * FROM history ORDER BY historyPK DESC LIMIT 50";
    	
    	Cursor cursor = Almezo.getDb().rawQuery(query, null);
    	int Count = cursor.getCount();
    	List<historyListItem> data = new ArrayList<historyListItem>();
    	
    	// With no rows, the placeholder puts the no-history text in the date field and leaves the
    	// description empty.
    	if (Count == 0) {
    		historyListItem entry = new historyListItem();
        	entry.actionDesc = "";
        	entry.dateTime = Almezo.currentActivity.getResources().getString(R.string.NOHISTORY);
        	entry.iconResource = -1;
        	data.add(entry);
    	}
    	else{
	    	cursor.moveToFirst();
	    	while (cursor.isAfterLast() == false) {
	        
	        	historyListItem entry = new historyListItem();
	        	
	        	// Types 0 to 4 each pick an icon; any other value leaves iconResource as
	        	// historyListItem initialises it.
	        	int historyType = cursor.getInt(cursor.getColumnIndex("historyType"));
	        	switch (historyType) {
	        	case 0: entry.iconResource = R.drawable.icon_clockin; break;
	        	case 1: entry.iconResource = R.drawable.icon_clockout; break;
	        	case 2: entry.iconResource = R.drawable.icon_startbreak; break;
	        	case 3: entry.iconResource = R.drawable.icon_endbreak; break;
	        	case 4: entry.iconResource = R.drawable.icon_changetask; break;
	        	default: break;
	        	}
	        	
	        	SimpleDateFormat srcDf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	        	SimpleDateFormat descDf = new SimpleDateFormat("dd MMM HH:mm");
	        	
	        	// If the stored text does not match the source pattern, parse throws, the
	        	// exception is swallowed, and the raw column text is shown unchanged.
	        	entry.dateTime = cursor.getString(cursor.getColumnIndex("timeStamp"));
	        	try {
	        		entry.dateTime = descDf.format(srcDf.parse(entry.dateTime));
	        	} catch (Exception e) {}
	        	
	        	// The stored message is passed through SharedInstance.decodeString before display.
	        	entry.actionDesc = SharedInstance.decodeString(cursor.getString(cursor.getColumnIndex("historyMessage")));
	        	
	        	data.add(entry);
	 
	        	cursor.moveToNext();
	        }
    	}
        cursor.close();
        return data;
    }

}
