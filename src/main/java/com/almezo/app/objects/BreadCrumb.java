/*
 * Maps one breadCrumbs row, a position fix with speed, direction, uncertainties, distance and a
 * timestamp, to an object and back. Rows are loaded by primary key or from a caller-positioned
 * cursor; createContentValues turns the fields into column values and save writes them over the
 * row keyed by internalID. The timestamp lives in the table as text in the formatter's pattern and
 * is parsed on load and formatted on save, so both directions must keep the same pattern.
 */
package com.almezo.app.objects;

import android.content.ContentValues;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.helpers.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BreadCrumb
{
	private static final String tag = "BreadCrumb Object";
	
	private long internalID;
	private Date timestamp;
	private float latitude;
	private float longitude;
	private float direction;
	private int speed;
	private float horizontalUncertainty;
	private float verticalUncertainty;
	private float distance;
	
	/**
	 * Shared by both constructors and createContentValues, so changing the pattern changes how
	 * existing rows are read as well as how new ones are written; it uses the default time zone,
	 * 24-hour hours and no fractional seconds.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
//  *************************************
//  				Constructors
//  *************************************
	
	public BreadCrumb()
	{
		
	}
	
	/**
	 * Loads the row with this key; if none is found all fields keep their defaults, zero for
	 * numbers and null for timestamp. The cursor is closed either way.
	 */
	public BreadCrumb(long pk)
	{
		DatabaseAssistant da = new DatabaseAssistant();
		Cursor query = da.query("breadCrumbs", pk);
		
		if(query.getCount() > 0 && query.moveToFirst())
		{
			setInternalID(pk);
			setLatitude(query.getFloat("latitude"));
			setLongitude(query.getFloat("longitude"));
			setSpeed(query.getInt("speed"));
			setDirection(query.getFloat("direction"));
			setHorizontalUncertainty(query.getFloat("horizontalUncertainty"));
			setVerticalUncertainty(query.getFloat("verticalUncertainty"));
			String date = query.getString("timestamp");
			
			Calendar cal = Calendar.getInstance();
			
			// A null timestamp column skips parsing and leaves timestamp null.
			if(date != null)
			try
			{	
				// parse reads from the start of the text, so trailing characters after the seconds
				// are ignored; text that does not match throws and is only logged, leaving
				// timestamp null while the remaining columns still load.
				Date d = formatter.parse(date);
				// The Calendar round trip yields the same instant as d.
				cal.setTimeInMillis(d.getTime());
				
				setTimestamp(cal.getTime());
			} 
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		
			setDistance(query.getFloat("distance"));
		}
		query.close();
	}
	

	/**
	 * Same mapping as the key constructor, but reads the cursor's current row and neither moves
	 * nor closes it, so the caller owns and positions the cursor.
	 */
	public BreadCrumb(Cursor query)
	{
		if(query != null && !query.isAfterLast())
		{
			setInternalID(query.getLong("rowid"));
			setLatitude(query.getFloat("latitude"));
			setLongitude(query.getFloat("longitude"));
			setSpeed(query.getInt("speed"));
			setDirection(query.getFloat("direction"));
			setHorizontalUncertainty(query.getFloat("horizontalUncertainty"));
			setVerticalUncertainty(query.getFloat("verticalUncertainty"));
			
			String date = query.getString("timestamp");
			
			Calendar cal = Calendar.getInstance();
			
			if(date != null)
			try
			{	
				Date d = formatter.parse(date);
				cal.setTimeInMillis(d.getTime());
				
				setTimestamp(cal.getTime());
			} 
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		
			
			setDistance(query.getFloat("distance"));
		}
	}


	
//  *************************************
//  				Methods
//  *************************************
	
	public ContentValues createContentValues()
	{
		ContentValues cv = new ContentValues();
		
		// The numeric fields are always written, so an unset value saves as 0 rather than NULL.
		cv.put("latitude", getLatitude());

		cv.put("longitude", getLongitude());
		
		cv.put("speed", getSpeed());
		
		cv.put("direction", getDirection());
		
		cv.put("horizontalUncertainty", getHorizontalUncertainty());
		
		cv.put("verticalUncertainty", getVerticalUncertainty());
		
		// Only the timestamp can be written as NULL.
		if(getTimestamp() == null)
			cv.putNull("timestamp");
		else
			cv.put("timestamp", formatter.format(getTimestamp()));
		
		
		cv.put("distance", getDistance());

		return cv;
	}

	
	public void save()
	{
		DatabaseAssistant da = new DatabaseAssistant();
		da.updateRow("breadCrumbs", getInternalID(), createContentValues());
	}
	
//  *************************************
//  			Getters & Settters
//  *************************************

	/**
	 * @return the internalID
	 */
	public long getInternalID() {
		return internalID;
	}

	/**
	 * @param internalID the internalID to set
	 */
	public void setInternalID(long internalID) {
		this.internalID = internalID;
	}
	
	/**
	 * @return the latitude
	 */
	public float getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the longitude
	 */
	public float getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return the speed
	 */
	public int getSpeed() {
		return speed;
	}

	/**
	 * @param speed the speed to set
	 */
	public void setSpeed(int speed) {
		this.speed = speed;
	}

	/**
	 * @return the direction
	 */
	public float getDirection() {
		return direction;
	}

	/**
	 * @param direction the direction to set
	 */
	public void setDirection(float direction) {
		this.direction = direction;
	}
	
	/**
	 * @return the horizontalUncertainty
	 */
	public float getHorizontalUncertainty() {
		return horizontalUncertainty;
	}

	/**
	 * @param horizontalUncertainty the horizontalUncertainty to set
	 */
	public void setHorizontalUncertainty(float horizontalUncertainty) {
		this.horizontalUncertainty = horizontalUncertainty;
	}
	
	/**
	 * @return the verticalUncertainty
	 */
	public float getVerticalUncertainty() {
		return verticalUncertainty;
	}

	/**
	 * @param verticalUncertainty the verticalUncertainty to set
	 */
	public void setVerticalUncertainty(float verticalUncertainty) {
		this.verticalUncertainty = verticalUncertainty;
	}
	
	
	
	/**
	 * @return the timestamp
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the distance
	 */
	public float getDistance() {
		return distance;
	}

	/**
	 * @param distance the distance to set
	 */
	public void setDistance(float distance) {
		this.distance = distance;
	}

}
