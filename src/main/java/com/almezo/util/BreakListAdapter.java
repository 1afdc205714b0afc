/*
 * Supplies list rows for on-hold reasons read from OnHoldReasonTable in orderIndex order. The list
 * is loaded once, when the adapter is built, so getDb must return a usable database then, and
 * later table changes are not seen by this instance. Each row shows a description; the row whose
 * reason id is breakCustomReason also shows a text field for a custom reason.
 */
package com.almezo.util;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.almezo.app.Almezo;
import com.almezo.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for managing on hold reason list items.
 */
public class BreakListAdapter extends BaseAdapter {
    // Members.
    private LayoutInflater inflater;

    // Objects.
    List<breakListItem> breakList = getDataForListView();    

    // breakListItem class.
    public class breakListItem {
        public String breakDesc;
        public String breakID;    
        public String breakReason;
    }



    // Object constructor.
    public BreakListAdapter(LayoutInflater inflater) {
        // With a null inflater the adapter falls back to the system inflater of
        // Almezo.currentContext, which must then be set.
        this.inflater = inflater;
        if (inflater == null) {
        	this.inflater = (LayoutInflater) Almezo.currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    public int getCount() {
        // Counts the list loaded at construction, not the current table.
        return breakList.size();
    }

    public breakListItem getItem(int i) {
        return breakList.get(i);
    }

    /**
     * The row position doubles as its id.
     */
    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View view, ViewGroup parent) {
        View breakitemlayout = view;

        // Reuse the layout view for rendering the list item.
        if (view == null) {
            // A recycled view is reused as is; only a null view causes a new inflation.
            breakitemlayout = inflater.inflate(R.layout.break_listitem, parent, false);
        }

        // Retrieve the UI widgets.
        TextView breakItemDesc  = (TextView) breakitemlayout.findViewById(R.id.breakItemDesc);  
        EditText breakItemCustom  = (EditText) breakitemlayout.findViewById(R.id.breakItemCustom);
         

        // Retrieve the current list item object.
        breakListItem item = breakList.get(position);

        // Render the current list item.
        breakItemDesc.setText(item.breakDesc);
        
        // If its the free text  reason
        if ("breakCustomReason".equals(item.breakID)) {
        	// Both branches set the field visibility and the drawables, since a recycled view may
        	// carry the other row type's state.
        	breakItemCustom.setVisibility(View.VISIBLE);
        	breakItemDesc.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, null, null);
        }
        else {
        	breakItemCustom.setVisibility(View.GONE);
        	// Places the listarrow drawable on the right edge of the description.
        	breakItemDesc.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.listarrow, 0);
        }

        return breakitemlayout;
    }


    /**
     * Retrieve break list item data.
     *
     * @return the break list
     */
    public List<breakListItem> getDataForListView() {
    	String query = "SELECT * FROM OnHoldReasonTable ORDER BY orderIndex ASC";
        Cursor cursor = Almezo.getDb().rawQuery(query, null);                
        
        List<historyListItem> historyList = new ArrayList<historyListItem>();
        if (cursor.getCount() == 0) {
        	historyListItem historyEntry = new historyListItem();
            historyEntry.actionDesc = "";
            historyEntry.dateTime = Almezo.currentActivity.getResources().getString(R.string.NOHISTORY);
            historyEntry.iconResource = -1;
            historyList.add(historyEntry);        	
        }

        // Process the rows.
        cursor.moveToFirst();

        // Each row becomes one item holding its description and reasonID; with no rows the
        // returned list is empty.
        List<breakListItem> breakList = new ArrayList<breakListItem>();
        if (cursor.getCount() > 0) {
	        // The moveToFirst call above is required before this loop; isAfterLast ends it after
	        // the final row.
	        while (!cursor.isAfterLast()) {
	        	breakListItem breakListEntry = new breakListItem();
	        	breakListEntry.breakDesc = cursor.getString(cursor.getColumnIndex("description"));
	        	breakListEntry.breakID = cursor.getString(cursor.getColumnIndex("reasonID"));

	        	breakList.add(breakListEntry);
	            cursor.moveToNext();
	        }
        }
        cursor.close();
        return breakList;
    }
}
