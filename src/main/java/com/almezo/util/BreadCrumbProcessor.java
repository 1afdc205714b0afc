/*
 * Drains the BreadCrumbs table into position-list messages on the outgoing queue, then deletes the
 * rows sent. A static lock serialises runs across instances. A run makes up to four attempts,
 * stopping at the first attempt whose messages were all generated, or when the table is empty.
 */
package com.almezo.util;

import com.almezo.app.Almezo;
import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

public class BreadCrumbProcessor implements Runnable {

    private static Object CrumbLock = new Object();

    public void run() {
    	
    	int numTries = 0;
    	Boolean okToDelete = true;
    	synchronized (CrumbLock) {
    		while (numTries < 4) {
		    	Log.v("BreadCrumbProcessor","Try #"+numTries);
		    	okToDelete = true;
		        DatabaseAssistant da = new DatabaseAssistant();
		        Cursor query = da.query("BreadCrumbs", null);
		        Log.v("BreadCrumbProcessor","Crumbs to send: " + query.getCount());
		        if ((query.getCount() > 0) && query.moveToFirst()) {
		            if (query.getCount() > 50) {
		                // Send in chunks of 50, including a final partial chunk
		                int totalLoops = (query.getCount() + 49) / 50;
		                for (int i = 0; i < totalLoops; i++) {
		                	int location = i * 50;
		                	int length = 50;
		                	if (location + length > query.getCount()) {
		                		length = query.getCount() - location;
		                	}

		                    String api = MessageGenerator.generatePositionList(length, location);
		                    if ((api != null) && !api.equals("")) {
		                        MessageGenerator.addToMessageQueue(api);
		                    }
		                    else {
		                    	// An empty or null message for any chunk blocks deletion, so the
		                    	// table is queried again on the next attempt.
		                    	okToDelete = false;
		                    }
		                }
		                
		            } else {
		                	String api = MessageGenerator.generatePositionList(query.getCount(), 0);
		                    if ((api != null) && !api.equals("")) {
		                        MessageGenerator.addToMessageQueue(api);                        
		                    }
		                    else {
		                    	okToDelete = false;
		                    }
		            }
		            query.moveToLast();
		            // The cursor's last row gives the upper crumbPK bound for deletion.
		            long lastCrumb = query.getLong("crumbPK");
		            query.close();
		            
		            if (okToDelete) {
		            	Log.v("BreadCrumbProcessor","Deleting crumbs");
		            	// Only the crumbs read above are deleted; any added since wait for the next run.
		            	Almezo.getDb().delete("BreadCrumbs", "crumbPK <= ?", new String[] {String.valueOf(lastCrumb)});
		            	break;
		            }
		        }
		        else {
		        	query.close();
		        	break;
		        }
		        // After four attempts without deletion the crumbs stay in the table for a later
		        // run.
		        numTries++;
    		}
    	}
        
    }

    
}
