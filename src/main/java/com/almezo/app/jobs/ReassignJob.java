/*
 * Lists team members from TeamMemberTable as tappable rows so the current job can be handed to one
 * of them. Each onResume records this activity as the shared context and rebuilds the table from
 * the database. Tapping a row starts ReassignJobReason with that member's internal ID and device
 * ID. When that screen returns RESULT_OK, this one also returns RESULT_OK and finishes, passing
 * the success on to its own caller.
 */
package com.almezo.app.jobs;

import android.content.Context;
import android.content.Intent;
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

import com.almezo.app.R;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.TeamMember;
import com.almezo.helpers.Cursor;
import com.almezo.util.ActivityCode;
import com.almezo.util.SharedInstance;
import com.almezo.util.Tools;

import java.util.ArrayList;

public class ReassignJob extends ActionBarActivity {
	
	static final String tag = "eService Reassign Job";
	ArrayList<TeamMember> members;
    float fontSize = SharedInstance.getFontFloat();
    /**
     * Set in onResume before the table is rebuilt, since the empty-list text is looked up through
     * it.
     */
    private Context mainContext;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jobdetails_reassignjob);
        TextView tView = (TextView)findViewById(R.id.ReassignJobAssignToText);
        tView.setTextSize(fontSize);
        
    }
    
    @Override
    public void onResume() {
        super.onResume();         
        mainContext = this;
        // Makes this activity the context that SharedInstance hands to other code while the screen
        // is in front.
        SharedInstance.setmContext(mainContext);
        refreshTableRows();
    }
    
    /**
     * Loads every row of TeamMemberTable (no selection), turns each into a TeamMember and redraws
     * the table as either one message row or one clickable row per member.
     */
    private void refreshTableRows(){
    	TableLayout table = (TableLayout)findViewById(R.id.ReassignJobTable);
    	
    	DatabaseAssistant da = new DatabaseAssistant();
    	Cursor memberQuery = da.query("TeamMemberTable", null);
    	
    	// Dropping the old list means a second resume starts from the database again instead of
    	// appending duplicate members.
    	if (members != null) {
    		members.clear();
    		members = null;
    	}
    	
    	members = new ArrayList<TeamMember>();
		if(memberQuery.getCount() > 0) {
			if(memberQuery.moveToFirst()){
				do {
					TeamMember j = new TeamMember(memberQuery);
					members.add(j);
				} while (memberQuery.moveToNext());
			}
		}
		
		memberQuery.close();
		
    	// Old rows are removed so that each resume replaces the table contents rather than
    	// stacking new rows under the old ones.
    	table.removeAllViews();
		if (members.size() == 0) {
			
				// With no members, a single row without a click listener shows the NoMembers text.
				String noMembers = new String(mainContext.getString(R.string.NoMembers));				
				
				TableRow row = new TableRow(mainContext); 
				TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);				
				rowParams.topMargin = Tools.convertDPToInt(this, 2);
	            rowParams.bottomMargin = rowParams.topMargin;
	            row.setLayoutParams(rowParams);                    
	            row.setBackgroundColor(Color.parseColor("#333300"));
                
	            LinearLayout lin = new LinearLayout(this);
	            lin.setOrientation(LinearLayout.HORIZONTAL);
	            TableRow.LayoutParams lparam = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	            lin.setLayoutParams(lparam);
	            lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
	            
	            lin.setPadding(0, 12, 0, 12);
	            TextView text = new TextView(this);	           
	            TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
	            textParams.weight = 0.95f;
	            text.setLayoutParams(textParams);	            	            
	            text.setText(noMembers);
	            text.setTextSize(fontSize);
	            text.setTextColor(Color.parseColor("#000000"));   

	            lin.addView(text);
	            row.addView(lin);
				table.addView(row);				
		} else if(members.size() > 0){
			int currentItem = 0;
			for(final TeamMember memberObj : members){
	            TableRow row = new TableRow(this); 
	            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	            rowParams.topMargin = Tools.convertDPToInt(this, 2);
	            rowParams.bottomMargin = rowParams.topMargin;
	            row.setLayoutParams(rowParams);                    
	            row.setBackgroundColor(Color.parseColor("#333300"));
	            
	            // The last row gets no padding; with three members, rows 0 and 1 get the one-pixel
	            // bottom padding and row 2 does not.
	            if(currentItem == members.size() - 1){
	            	//No bottom padding for last item
	            } else {
	            	// The dark row background shows through this one-pixel bottom padding under
	            	// the white inner layout, drawing a divider line between rows.
	            	row.setPadding(0, 0, 0, 1);
	            }
	            
	            row.setClickable(true);
	            row.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						onTableRowClicked(v);
					}
				});
	            
	            // The tag carries the member object, so the click handler gets it back from the
	            // view without looking up an index.
	            row.setTag(memberObj);
	            
	            LinearLayout lin = new LinearLayout(this);
	            lin.setOrientation(LinearLayout.HORIZONTAL);
	            TableRow.LayoutParams lparam = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	            lin.setLayoutParams(lparam);
	            lin.setBackgroundColor(Color.parseColor("#FFFFFF"));
	            
	            lin.setPadding(0, 12, 0, 12);	                       
	            
	            LinearLayout valueLayout = new LinearLayout(this);
	            valueLayout.setOrientation(LinearLayout.VERTICAL);
	            TableRow.LayoutParams valueLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
	            valueLayoutParams.weight = 0.95f;
	            valueLayout.setLayoutParams(valueLayoutParams);
	            valueLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
	            valueLayout.setPadding(0, 12, 0, 12);	     
	            
	            TextView text = new TextView(this);	           
	            TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
	            textParams.weight = 0.95f;
	            text.setLayoutParams(textParams);
	            	            	            
	            // Names longer than 20 characters are cut to their first 20; a 25-character name
	            // shows only its first 20.
	            String member = memberObj.getName().toString();
	            if(member.length() > 20)
	            	member = member.substring(0,20);
	            
	            text.setText(member);
	            text.setTextSize(SharedInstance.getFontFloat());
	            text.setTextColor(Color.parseColor("#000000"));   
	            valueLayout.addView(text);
	            
	            ImageView image = new ImageView(this);
	            TableRow.LayoutParams imageParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
	            // Weights of 0.95 and 0.05 give the name almost all of the row width and push the
	            // arrow image to the right.
	            imageParams.weight = 0.05f;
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
		// Stretching all columns lets the single column fill the table's width.
		table.setStretchAllColumns(true);
    }
    
    /**
     * Recovers the member from the clicked row's tag and passes its internal ID and its device ID,
     * under the key memberID, to the reason screen. The request code lets onActivityResult
     * recognise the reply.
     */
    public void onTableRowClicked(View v) {
    	
    	TeamMember member = (TeamMember)v.getTag();
    	String memberID = member.getDeviceID().toString();
        Intent i = new Intent(getApplicationContext(), ReassignJobReason.class);
        i.putExtra("InternalID", member.getInternalID());
        i.putExtra("memberID", memberID);
        startActivityForResult(i, ActivityCode.ACTIVITY_REASSIGNREASON.getValue());
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Any other request code, or a result that is not RESULT_OK, leaves this screen open so
		// another member can be chosen.
		if(requestCode == ActivityCode.ACTIVITY_REASSIGNREASON.getValue()){
			if(resultCode == RESULT_OK){
		    	setResult(RESULT_OK);
		    	finish();
		    }
		}
	}
}
