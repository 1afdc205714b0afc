package com.almezo.app.db;

import com.almezo.app.Almezo;
import com.almezo.util.Log;
import com.almezo.util.SharedInstance;

import java.util.ArrayList;

/**
 * Runs queued SQL statements as one transaction, serialised on the class lock.
 */
public class DatabaseManager{

	public void doneWithTransactions(){
		// This should be called to flush out the transactionQueue and
		// perform all operations in a transaction.

		// Basically, we want to operate on a copy of SharedInstance.transactionQueue
		// while SharedInstance starts with a fresh queue.

		synchronized (DatabaseManager.class) {
			// the method resetTransactionQueue returns the previous queue and
			// also resets SharedInstance and gives it a fresh array.
			ArrayList<String> queueArray = SharedInstance.resetTransactionQueue();
			// The queue is swapped out under the lock, so statements queued meanwhile go to the
			// fresh queue and run on a later call.
			if((queueArray != null) && (queueArray.size() != 0)){
				processTransactions(queueArray);
			}
		}
	}

	public void processTransactions(ArrayList<String> queueArray){
		synchronized (DatabaseManager.class) {
			boolean updateLBSControl = false;
			if (queueArray.size() > 0) {
				try {
					String sql = "BEGIN TRANSACTION";
					Almezo.getDb().execSQL(sql);
					// Statements run in queue order; any exception rolls back the whole batch.
					for (int i = 0; i < queueArray.size(); i++) {
						sql = queueArray.get(i);
						Almezo.getDb().execSQL(sql);
						// The LBS control data is reloaded only after a commit whose batch
						// inserted into LBSControlTable.
						if (sql.contains("INSERT INTO LBSControlTable")) {
							updateLBSControl = true;
						}
					}

					sql = "COMMIT TRANSACTION";
					Almezo.getDb().execSQL(sql);

					if (updateLBSControl) {
						SharedInstance.loadLBSControl();
					}
				} catch (Exception E) {
					Log.v("DatabaseManager", "ERROR: processTransactions. " + E.toString() + " " + queueArray.toString());
					String rollbackSql = "ROLLBACK TRANSACTION";
					Almezo.getDb().execSQL(rollbackSql);
				}
			}
		}
    }

}
