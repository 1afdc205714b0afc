package com.almezo.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.almezo.app.Almezo;

/**
 * Thin wrapper that runs inserts, updates, deletes and queries against the shared database from
 * Almezo.getDb().
 */
public class DatabaseAssistant {

	private SQLiteDatabase database;

	/**
	 * The database handle is fetched lazily on first use and then reused.
	 */
	private SQLiteDatabase getDatabase(){
		if(database == null){
			database = Almezo.getDb();
		}

		return this.database;
	}

	private void setDatabase(SQLiteDatabase database){
		this.database = database;
	}

	public DatabaseAssistant(){
		setDatabase(getDatabase());
	}

	/**
	 * Returns the new row id, or -1 when the insert fails or the table has no columns.
	 */
	public long insertNewRow(String tableName, ContentValues cv){
		long insertID;

		// If values were supplied, insert them directly.
		if(cv != null){
			// Do the insert and return the ID.
            insertID = getDatabase().insert(tableName, null, cv);
            return insertID;
		}

		// If cv == null then this call is not intended to set a value.
		// Simply return the new row ID.
		// So, we perform a query who's sole purpose is to get the columnName for the 0th column.
		Cursor temp = getDatabase().query(tableName, null, null, null, null, null, null);

		// With no values supplied, a row is created by inserting an empty string into the first
		// column, so the insert is never empty and a row id is still returned.
		if(temp.getColumnNames().length > 0){
			// We only want to have the zeroth column, as we are simply inserting
			// a new row to get the ID.
			
			// Using temp.getColumnName I can get the 0th columnName.
			String firstColumnName = temp.getColumnName(0);
	          
			// Instantiate a contentValues object
			ContentValues supplier = new ContentValues();
			// Prepare our value to insert
			supplier.put(firstColumnName,"");
			// Insert the value and return the Row ID
			 insertID = getDatabase().insert(tableName, null, supplier);
			return insertID;
		}
		// If we're here then we don't have any columns in the table.
		// Just return -1
		return -1;
	}

	/**
	 * Matches on SQLite's rowid; true only when at least one row changed.
	 */
	public Boolean updateRow(String tableName, long rowId, ContentValues updateList){
		int affectedRows;

		// ROWID is SQLite's auto-assigned row ID.
		affectedRows = getDatabase().update(tableName, updateList, "rowid=?", new String[]{String.valueOf(rowId)});

		return affectedRows > 0;
	}

    public Boolean updateRow(String tableName, String whereClause, ContentValues updateList){
        int affectedRows;

        // The where clause is used without arguments, so any values must already be written into
        // it.
        affectedRows = getDatabase().update(tableName, updateList, whereClause, null);

        if (affectedRows > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    public Boolean deleteRow(String tableName, long rowId){
        // This deletes the given row.
        int affectedRows = getDatabase().delete(tableName, "rowid=?", new String[]{String.valueOf(rowId)});
        return affectedRows > 0;
	}

    public Boolean deleteRow(String tableName, String whereClause){
        // Setting whereClause to null will delete all rows.
        int affectedRows = getDatabase().delete(tableName, whereClause, null);
        if (affectedRows > 0) {
            return true;
        }
        else {
            return false;
        }
    }

	public com.almezo.helpers.Cursor query(String tableName, long rowId){
		// This method simply returns 1 row

		// Instantiate a cursor to operate on.
		Cursor query = getDatabase().query(tableName,
                null,"rowid=?",
                new String[] {String.valueOf(rowId)},
                null,
                null,
                null);

		com.almezo.helpers.Cursor result = new com.almezo.helpers.Cursor(query);
		return result;
	}

    public com.almezo.helpers.Cursor query(String tableName, String whereClause){
        // This is a basic query to return rows based on the whereClause.
        // The first column in the results will be the ROWID of the item,
        // and the rest of the columns are determined by the table.

        // Instantiate a custom cursor.
        Cursor query;

        // Append ROWID as the first column.
        String[] columns = new String[] { "rowid", "*" };
        // Selecting rowid before * makes column 0 the row id, so table columns start at index 1.
        query = getDatabase().query(tableName,columns,whereClause,null,null,null,null);

        com.almezo.helpers.Cursor result = new com.almezo.helpers.Cursor(query);

        return result;
    }

	public com.almezo.helpers.Cursor query(String table, String[] columns, String selection, String groupBy, String order) {
	    // This is more rarely used so the first column is not appended to the results.
	    Cursor c = getDatabase().query(table, columns, selection, null, groupBy, null, order);
	    com.almezo.helpers.Cursor result = new com.almezo.helpers.Cursor(c);

	    return result;
	}

	public com.almezo.helpers.Cursor query(String table, String[] columns, String selection, String groupBy, String order, String limit) {
	    // This is more rarely used so the first column is not appended to the results.
	    Cursor c = getDatabase().query(table, columns, selection, null, groupBy, null, order, limit);
	    com.almezo.helpers.Cursor result = new com.almezo.helpers.Cursor(c);

	    return result;
	}

	public com.almezo.helpers.Cursor rawQuery(String sql, String[] selectionArgs){
		// This method allows arbitrary queries to be executed.
		Cursor query = getDatabase().rawQuery(sql, selectionArgs);

		com.almezo.helpers.Cursor result = new com.almezo.helpers.Cursor(query);
		return result;
	}
}
