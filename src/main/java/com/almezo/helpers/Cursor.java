/*
 * Wraps an Android database cursor, forwards each call to it, and adds lookups by column name.
 * When a column is missing, the name-based getters return a sentinel instead of passing -1 to the
 * wrapped cursor: -1 for numbers and null for strings and blobs. getBoolean reads an integer
 * column and returns true only when it equals 1. Only the one-argument constructor sets the
 * wrapped cursor, and every method dereferences it, so an instance built with the no-argument
 * constructor throws NullPointerException on any call.
 */
package com.almezo.helpers;

import android.os.Bundle;

/* Provides a wrapper for Android's Cursor class to allow 
 * custom actions to be added.
 */
public class Cursor{
    private android.database.Cursor myCursor;

    public Cursor(){}

    public Cursor(android.database.Cursor cur){
        // Stores the given cursor as is, so closing either object closes the same underlying
        // cursor.
        myCursor = cur;
    }

    public void close() {
		myCursor.close();
	}

	public boolean getBoolean(String columnName) {
		// Unlike the other name-based getters, this passes the column index on without checking
		// it. Any stored value other than 1, such as 0 or 2, reads as false.
		return myCursor.getInt(this.getColumnIndex(columnName))==1;
	}

	public byte[] getBlob(int column) {
    	return myCursor.getBlob(column); 
	}

	public byte[] getBlob(String column) {
        byte[] returnValue = null;
        if(this.getColumnIndex(column)!=-1){
            returnValue = myCursor.getBlob(this.getColumnIndex(column));
        }
        return returnValue;
	}

	public int getColumnCount() {
		return myCursor.getColumnCount();
	}

	public int getColumnIndex(String columnName) {
        return myCursor.getColumnIndex(columnName);
	}

	public String getColumnName(int column) {
		return myCursor.getColumnName(column);
	}

	public String[] getColumnNames() {
		return myCursor.getColumnNames();
	}

	public int getCount() {
		return myCursor.getCount();
	}

	public double getDouble(int column) {
    	return myCursor.getDouble(column);
	}

	public double getDouble(String columnName) {
        // A column can legitimately hold -1, so a returned -1 alone does not prove the column is
        // missing. The same holds for the float, int, long and short getters below.
        double returnValue = -1;
        if(this.getColumnIndex(columnName) != -1){
            returnValue = myCursor.getDouble(this.getColumnIndex(columnName));
        }
        return returnValue;
    }

	public Bundle getExtras() {
		return myCursor.getExtras();
	}

	public float getFloat(int column) {
        return myCursor.getFloat(column);
	}

	public float getFloat(String columnName) {
        float returnValue = -1;
        if(this.getColumnIndex(columnName)!=-1){
            returnValue = myCursor.getFloat(this.getColumnIndex(columnName));
        }
        return returnValue;
    }

	public int getInt(int column) {
        return myCursor.getInt(column);
	}

	public int getInt(String columnName) {
        int returnValue = -1;
        if(this.getColumnIndex(columnName)!=-1){
            returnValue = myCursor.getInt(this.getColumnIndex(columnName));
        }
        return returnValue;
    }
	public long getLong(int column) {
		return myCursor.getLong(column);
	}

	public long getLong(String columnName) {
        long returnValue = -1;
        if(this.getColumnIndex(columnName)!=-1){
            returnValue = myCursor.getLong(this.getColumnIndex(columnName));
        }
        return returnValue;
    }

	public int getPosition() {
		return myCursor.getPosition();
	}

	public short getShort(int column) {
		return myCursor.getShort(column);
	}

	public short getShort(String columnName) {
        // The -1 constant narrows to short by assignment conversion, so no cast is needed.
        short returnValue = -1;
        if(this.getColumnIndex(columnName)!=-1){
            returnValue = myCursor.getShort(this.getColumnIndex(columnName));
        }
        return returnValue;
	}

	public String getString(int column) {
    	return myCursor.getString(column);
	}

	public String getString(String columnName) {
        // Returns null for a missing column without touching the wrapped cursor.
        String returnValue = null;
        if(this.getColumnIndex(columnName)!=-1){
            returnValue = myCursor.getString(this.getColumnIndex(columnName));
        }
        return returnValue;
    }
	public boolean isAfterLast() {
		return myCursor.isAfterLast();
	}

	public boolean isBeforeFirst() {
		return myCursor.isBeforeFirst();
	}

	public boolean isClosed() {
		return myCursor.isClosed();
	}

	public boolean isFirst() {
		return myCursor.isFirst();
	}

	public boolean isLast() {
		return myCursor.isLast();
	}

	public boolean isNull(int column) {
        return myCursor.isNull(column);
	}

	public boolean isNull(String columnName) {
        // Unlike the getters, this passes a missing name on as index -1 without checking it.
        return myCursor.isNull(this.getColumnIndex(columnName));
	}

	public boolean move(int offset) {
		return myCursor.move(offset);
	}

	public boolean moveToFirst() {
		return myCursor.moveToFirst();
	}

	public boolean moveToLast() {
		return myCursor.moveToLast();
	}

	public boolean moveToNext() {
		return myCursor.moveToNext();
	}

	public boolean moveToPosition(int position) {
		return myCursor.moveToPosition(position);
	}

	public boolean moveToPrevious() {
		return myCursor.moveToPrevious();
	}

	public boolean requery() {
		return myCursor.requery();
	}

	public Bundle respond(Bundle extras) {
		return myCursor.respond(extras);
	}
}
