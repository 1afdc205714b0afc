/*
 * Holds one geofence row (its id, geometry type and radius) together with runtime state such as
 * the fired and inside flags, fire and state-change times, a check point, and lists of points and
 * rules. Constructors fill it from a cursor row or by looking up GeofenceTable by oID, and
 * createContentValues plus save write only oID, geoType and radiusMetres back to the row keyed by
 * internalID.
 */
package com.almezo.util.TableObjects;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.gps.PositionData;
import com.almezo.helpers.Cursor;
import com.almezo.util.RuleContextObject;

import java.util.ArrayList;
import java.util.Date;

public class GeofenceObject {
    /**
     * Rowid of the backing GeofenceTable row; save uses it as the update key, so it must come from
     * one of the loading constructors first, otherwise it stays 0.
     */
    protected long internalID;

    protected String oID;
    protected String type;
    protected float radiusMetres;

    protected ArrayList<Object> points;
    protected ArrayList<Object> rules;

    protected String fromTable;

    protected Boolean fired;

    protected boolean hasFired;
    protected Boolean insideFence;
    protected Date fireTime;
    protected PositionData checkPoint;
    protected Date timeStateChanged;

    public GeofenceObject() {
        this.oID = "";
        this.type = "";
        this.radiusMetres = 0;
        this.fromTable = null;
        this.hasFired = false;

        this.insideFence = false;
        this.fireTime = null;
        this.checkPoint = null;
        this.timeStateChanged = null;

        fired = false;
        insideFence = false;
        points = new ArrayList<>();
        rules = new ArrayList<>();
    }

    /**
     * Reads the cursor's current row without moving or closing it, so the caller owns positioning
     * and closing; a null or exhausted cursor leaves every default from the no-argument
     * constructor.
     */
    public GeofenceObject(Cursor query) {
        this();
        if (query!=null && !query.isAfterLast()) {
            this.setInternalID(query.getLong("rowid"));

            this.setoID(query.getString("oID"));
            this.setType(query.getString("geoType"));
            this.setRadiusMetres(query.getFloat("radiusMetres"));

            fired = false;
            insideFence = false;
            points = new ArrayList<Object>();
            rules = new ArrayList<Object>();
        }
    }

    /**
     * String.valueOf turns a null id into the text "null", and sqlEscapeString quotes it, so the
     * id is always compared as a quoted string literal.
     */
    public GeofenceObject(String id) {
        this();
        DatabaseAssistant da = new DatabaseAssistant();
        Cursor query = da.query("GeofenceTable", "oID == " + DatabaseUtils.sqlEscapeString(String.valueOf(id)));

        // If no row matches, oID keeps its empty default rather than taking id; the cursor is
        // closed either way.
        if (query.getCount() > 0 && query.moveToFirst()) {
            this.setInternalID(query.getLong("rowid"));

            this.setoID(id);
            this.setType(query.getString("geoType"));
            this.setRadiusMetres(query.getFloat("radiusMetres"));

            fired = false;
            insideFence = false;
            points = new ArrayList<Object>();
            rules = new ArrayList<Object>();
        }
        query.close();
    }

    /**
     * A null oID or type is written as an explicit SQL NULL, and runtime state such as fired or
     * insideFence is never included.
     */
    public ContentValues createContentValues() {
        ContentValues cv = new ContentValues();

        if (getoID() == null) {
            cv.putNull("oID");
        } else {
            cv.put("oID", getoID());
        }
        if (getType() == null) {
            cv.putNull("geoType");
        } else {
            cv.put("geoType", getType());
        }
        cv.put("radiusMetres", getRadiusMetres());

        return cv;
    }

    public void save() {
        DatabaseAssistant da = new DatabaseAssistant();

        // Only updates an existing row; a false result from updateRow leads to no action, so
        // nothing here inserts a missing row.
        if (!da.updateRow("GeofenceTable", getInternalID(), createContentValues())) {
        }
    }

    //region-----------------------Getters and Setters---------------------------
    public long getInternalID() {
        return internalID;
    }
    public void setInternalID(long internalID) {
        this.internalID = internalID;
    }
    public String getoID() {
        return oID;
    }
    public void setoID(String oID) {
        this.oID = oID;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public float getRadiusMetres() {
        return radiusMetres;
    }
    public void setRadiusMetres(float radiusMetres) {
        this.radiusMetres = radiusMetres;
    }
    public void setPoints(ArrayList<Object> points) {
        this.points = points;
    }
    public ArrayList<Object> getPoints() {
        return points;
    }
    public void setRules(ArrayList<Object> rules) {
        this.rules = rules;
    }
    public ArrayList<Object> getRules() {
        return rules;
    }
    public Boolean hasFired() {
        return fired;
    }
    public void setFired(Boolean fired) {
        this.fired = fired;
    }
    public Boolean isInsideFence() {
        return insideFence;
    }
    public void setInsideFence(Boolean insideFence) {
        this.insideFence = insideFence;
    }
    public Date getFireTime() {
        return fireTime;
    }
    public void setFireTime(Date fireTime) {
        this.fireTime = fireTime;
    }
    public Date getTimeStateChanged() {
        return timeStateChanged;
    }
    public void setTimeStateChanged(Date stateChanged) {
        this.timeStateChanged = stateChanged;
    }
    public PositionData getCheckPoint() {
        return checkPoint;
    }
    public void setCheckPoint(PositionData checkPoint) {
        this.checkPoint = checkPoint;
    }
    public String getFromTable() {
        return fromTable;
    }
    public void setFromTable(String fromTable) {
        this.fromTable = fromTable;
    }

    /**
     * Replaces every RuleContextObject in rules with the given list while keeping other rule
     * entries in place. Matches are collected first and removed afterwards, because removing
     * inside the for-each would throw ConcurrentModificationException. For example, rules [A, C1]
     * with C1 a context and input [C2] gives [A, C2].
     */
    public void setRuleContexts(ArrayList<Object> ruleContexts) {
        ArrayList<RuleContextObject> arrayToRemove = new ArrayList<>();

        if (rules.size() > 0) {
            for (Object rule : rules) {
                if (rule instanceof RuleContextObject) {
                    arrayToRemove.add((RuleContextObject) rule);
                }
            }

            for(Object o : arrayToRemove) {
                rules.remove(o);
            }
        }

        rules.addAll(ruleContexts);
    }
    //endregion

}
