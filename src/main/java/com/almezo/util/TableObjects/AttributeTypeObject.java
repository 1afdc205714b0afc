/*
 * Represents one attribute type row of AttributeTypeTable, together with its allowed values from
 * AttributeValueTable. It can be built empty, loaded through DatabaseAssistant by its string type
 * ID or by its numeric internal ID, or read from the row a caller's Cursor points at. Each loading
 * path reads the same columns and then runs a second query for the matching AttributeValue rows.
 * createContentValues turns the fields back into a column map, and save writes that map to the row
 * picked by internalID and then saves each value.
 */
package com.almezo.util.TableObjects;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.almezo.app.db.DatabaseAssistant;
import com.almezo.app.objects.AttributeValue;
import com.almezo.helpers.Cursor;

import java.util.ArrayList;

public class AttributeTypeObject implements Parcelable {
    /**
     * Row id of the loaded record, which save uses to choose the row to update; it stays 0 on a
     * default-constructed object.
     */
    private long internalID;

    /**
     * Set by the default constructor and by XML parsing, while the database constructors and
     * createContentValues use the separate id field instead.
     */
    private String typeID;
    private String value;
    private boolean required;
    private String type;
    /**
     * The initializer runs for every constructor, so the list starts empty rather than null when
     * no value rows exist.
     */
    private ArrayList<AttributeValue> values = new ArrayList<>();
    private String id;
    private float minimum;
    private float maximum;

    /**
     * Only the default constructor creates this list; objects loaded from the database leave it
     * null until setFoundValues is called.
     */
    private ArrayList<String> foundValues;

    //region Properties
    public String getTypeID() {
        return typeID;
    }
    public void setTypeID(String typeID) {
        this.typeID = typeID;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public float getMinimum() {
        return minimum;
    }
    public void setMinimum(float minimum) {
        this.minimum = minimum;
    }
    public float getMaximum() {
        return maximum;
    }
    public void setMaximum(float maximum) {
        this.maximum = maximum;
    }
    public boolean isRequired() {
        return required;
    }
    public void setRequired(boolean required) {
        this.required = required;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public ArrayList<AttributeValue> getValues() {
        return values;
    }
    public void setValues(ArrayList<AttributeValue> values) {
        this.values = values;
    }
    //endregion

    // default constructor
    public AttributeTypeObject() {
        // Empty strings and a zero range, and since minimum equals maximum, createContentValues
        // stores both bounds as empty strings.
        typeID = "";
        value = "";
        type = "";
        minimum = 0;
        maximum = 0;
        required = false;
        values = new ArrayList<AttributeValue>();
        foundValues = new ArrayList<String>();
    }

    public AttributeTypeObject(String id) {
        DatabaseAssistant da = new DatabaseAssistant();

        // sqlEscapeString quotes and escapes the id, and String.valueOf turns a null id into the
        // text null.
        Cursor query = da.query("AttributeTypeTable", "typeID == "+DatabaseUtils.sqlEscapeString(String.valueOf(id)));

        // When no row matches, every field keeps its initial value and only the cursor is closed.
        if (query.getCount() > 0 && query.moveToFirst())
        {
            setId(id);
            setValue(query.getString("typeValue"));
            int required = query.getInt("required");
            // Only a stored 1 counts as required; 0 or any other integer reads as false.
            setRequired((required == 1) ? true : false);
            setType(query.getString("typeType"));
            setMinimum(query.getFloat("minimum"));
            setMaximum(query.getFloat("maximum"));
            // The record's rowid is kept so that save later updates this same row.
            setInternalID(query.getLong("rowid"));

            // check if it has any values assigned
            Cursor av = da.query("AttributeValueTable", "typeID == "+DatabaseUtils.sqlEscapeString(String.valueOf(id)));

            if (av.getCount() > 0 && av.moveToFirst()) {

                // The list is replaced only when value rows exist; otherwise the empty list from
                // the field initializer stays.
                this.values = new ArrayList<>();

                do {
                    // Each AttributeValue is built from the cursor's current row, so the do-while
                    // adds one value per row, starting with the first.
                    values.add(new AttributeValue(av));
                } while (av.moveToNext());

            }
            av.close();
        }

        query.close();
    }

    public AttributeTypeObject(long id) {
        DatabaseAssistant da = new DatabaseAssistant();

        // The numeric argument is also stored as internalID, the key that save uses to pick the
        // row.
        Cursor query = da.query("AttributeTypeTable", id);

        if (query.getCount() > 0 && query.moveToFirst())
        {
            setInternalID(id);
            setId(query.getString("typeID"));
            setValue(query.getString("typeValue"));
            int required = query.getInt("required");
            setRequired((required == 1) ? true : false);
            setType(query.getString("typeType"));
            setMinimum(query.getFloat("minimum"));
            setMaximum(query.getFloat("maximum"));

            // check if it has any values assigned
            Cursor av = da.query("AttributeValueTable", "typeID == "+DatabaseUtils.sqlEscapeString(String.valueOf(getId())));

            // This value lookup uses the typeID just read from the row, not the numeric argument.
            if (av.getCount() > 0 && av.moveToFirst()) {

                this.values = new ArrayList<>();

                do {
                    values.add(new AttributeValue(av));
                } while (av.moveToNext());

            }
            av.close();
        }

        query.close();
    }

    public AttributeTypeObject (Cursor query) {
        // Reads the cursor's current row without moving it, so the caller positions the cursor
        // first and keeps ownership of it; only the value cursor opened here is closed. A null
        // cursor or one past the last row leaves every field at its initial value.
        if (query!=null && !query.isAfterLast()) {
            setInternalID(query.getLong("rowid"));
            setId(query.getString("typeID"));
            setValue(query.getString("typeValue"));
            int required = query.getInt("required");
            setRequired((required == 1) ? true : false);
            setType(query.getString("typeType"));
            setMinimum(query.getFloat("minimum"));
            setMaximum(query.getFloat("maximum"));

            DatabaseAssistant da = new DatabaseAssistant();

            // check if it has any values assigned
            Cursor av = da.query("AttributeValueTable", "typeID == " + DatabaseUtils.sqlEscapeString(String.valueOf(getId())));

            if (av.getCount() > 0 && av.moveToFirst()) {

                this.values = new ArrayList<>();

                do {
                    values.add(new AttributeValue(av));
                } while (av.moveToNext());

            }
            av.close();
        }
    }

    /**
     * Builds the AttributeTypeTable column map from the id field, not typeID. A null id or value
     * becomes SQL NULL, and required becomes 1 or 0.
     */
    public ContentValues createContentValues() {
        ContentValues cv = new ContentValues();

        if (getId() == null) {
            cv.putNull("typeID");
        } else {
            cv.put("typeID", getId());
        }
        if (getValue() == null) {
            cv.putNull("typeValue");
        } else {
            cv.put("typeValue", getValue());
        }
        cv.put("required", (isRequired())?1:0);
        cv.put("typeType", getType());

        // Equal bounds mean no range: minimum 0 and maximum 0 are both stored as empty strings,
        // while 1.5 and 10 are stored as floats.
        if (getMinimum() == getMaximum()) {
            cv.put("minimum", "");
            cv.put("maximum", "");
        } else {
            cv.put("minimum", getMinimum());
            cv.put("maximum", getMaximum());
        }

        return cv;
    }


    /**
     * Updates the row located by internalID with createContentValues, then calls save on each
     * AttributeValue in the list.
     */
    public void save() {
        DatabaseAssistant da = new DatabaseAssistant();

        if (!da.updateRow("AttributeTypeTable", getInternalID(), createContentValues())) {
        }

        for(AttributeValue av : values) {
            av.save();
        }
    }


    //region-----------------------Getters and Setters---------------------------
    public long getInternalID() {
        return internalID;
    }
    public void setInternalID(long internalID) {
        this.internalID = internalID;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public ArrayList<String> getFoundValues() {
        return foundValues;
    }
    public void setFoundValues(ArrayList<String> foundValues) {
        this.foundValues = foundValues;
    }
    //endregion

    // for the Parceble Implementation
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds instances and arrays from a Parcel through CREATOR, which delegates to the
     * private Parcel constructor.
     */
    public static final Creator<AttributeTypeObject> CREATOR = new Creator<AttributeTypeObject>() {
        @Override
        public AttributeTypeObject createFromParcel(Parcel in) {
            return new AttributeTypeObject(in);
        }

        @Override
        public AttributeTypeObject[] newArray(int size) {
            return new AttributeTypeObject[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mData);
    }

    private int mData;

    private AttributeTypeObject(Parcel in) {
        mData = in.readInt();
    }
}
