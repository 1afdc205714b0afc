/*
 * Lists the task-info attributes for the current job, each with a required marker, for display in
 * a ListView. getDataForListView builds the list once, in the field initializer, so it runs before
 * the constructor body and needs SharedInstance.getCurrentJob() and the database ready when the
 * adapter is created. The build first makes sure the signature and photo attributes exist, each
 * with a fixed negative order index, a default value row and a per-job value row. It then reads
 * all attributes in order, together with their type's required flag and the job's current value.
 * getView only binds the stored list and never queries the database.
 */
package com.almezo.util;

import android.content.ContentValues;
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
import com.almezo.app.objects.Job;

import java.util.ArrayList;
import java.util.List;

public class TaskInfoAdapter extends BaseAdapter {
    /**
     * The "NADS::Edit=" prefix is removed from every attribute name after
     * SharedInstance.decodeString, so these names are matched in the database with it but shown
     * without it.
     */
    public static final String PhotoName = "NADS::Edit=Photo Capture";
    public static final String SignatureName = "NADS::Edit=Signature Capture";

    /**
     * Filled once at construction, before the constructor body runs.
     */
    List<taskInfoItem> taskInfoList = getDataForListView();
    private LayoutInflater inflater;

    public TaskInfoAdapter(LayoutInflater inflate) {
        inflater = inflate;
        // A null inflater falls back to one obtained from Almezo.currentContext.
        if (inflate == null) {
            inflater = (LayoutInflater) Almezo.currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        return taskInfoList.size();
    }

    @Override
    public taskInfoItem getItem(int position) {
        return taskInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.taskinfo_listitem, parent, false);
        }

        TextView attributeName = (TextView) convertView.findViewById(R.id.taskInfoDesc);
        ImageView requiredIcon = (ImageView) convertView.findViewById(R.id.requiredIcon);

        taskInfoItem taskInfo = taskInfoList.get(position);
        attributeName.setText(taskInfo.attributeName);

        // Both branches set the icon's visibility because rows are recycled. INVISIBLE rather than
        // GONE keeps the icon's space, so the names stay aligned.
        if (taskInfo.isRequired) {
            requiredIcon.setImageResource(R.drawable.required);
            requiredIcon.setVisibility(View.VISIBLE);
        } else {
            requiredIcon.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public List<taskInfoItem> getDataForListView() {
        Job currentJob = SharedInstance.getCurrentJob();
        // The job's attribute key, as text, is the jobID used in every JobAttributesTable query
        // and insert below.
        String jobKey = String.valueOf(currentJob.getAttributeKey());
        List<taskInfoItem> taskInfoItems = new ArrayList<TaskInfoAdapter.taskInfoItem>();

        String sqlTemp;

        if ("EService" != "Lite") {
            // Pins signature to order index -2 and photo to -1, so the ascending sort below puts
            // signature first, then photo, ahead of any attribute with a non-negative index. The
            // != test skips rows that are already pinned.
            sqlTemp = "UPDATE AttributeTable" +
                    " SET OrderIndex = -2" +
                    " WHERE attributeName == '" +
                    SignatureName + "'" +
                    " AND OrderIndex != -2";
            Almezo.getDb().execSQL(sqlTemp);

            sqlTemp = "UPDATE AttributeTable" +
                    " SET OrderIndex = -1" +
                    " WHERE attributeName == '" +
                    PhotoName + "'" +
                    " AND OrderIndex != -1";
            Almezo.getDb().execSQL(sqlTemp);

            sqlTemp = "SELECT * FROM AttributeTable" +
                    " WHERE attributeName == '" +
                    SignatureName + "'";
            // Each missing attribute row is inserted with value "0" and the same pinned index.
            // SQLite matches column names regardless of case, so orderIndex here is the OrderIndex
            // column updated above.
            Cursor sc = Almezo.getDb().rawQuery(sqlTemp, null);
            if (sc.getCount() < 1) {
                ContentValues cv = new ContentValues();
                cv.put("typeID", "signature");
                cv.put("attributeName", SignatureName);
                cv.put("attributeValue", "0");
                cv.put("orderIndex", -2);
                Almezo.getDb().insert("AttributeTable", null, cv);
            }

            sqlTemp = "SELECT * FROM AttributeTable" +
                    " WHERE attributeName == '" +
                    PhotoName + "'";
            sc = Almezo.getDb().rawQuery(sqlTemp, null);
            if (sc.getCount() < 1) {
                ContentValues cv = new ContentValues();
                cv.put("typeID", "photo");
                cv.put("attributeName", PhotoName);
                cv.put("attributeValue", "0");
                cv.put("orderIndex", -1);
                Almezo.getDb().insert("AttributeTable", null, cv);
            }

            // A default value row of "0" is added per type only when no row for that type exists,
            // so repeated calls add nothing.
            sqlTemp = "SELECT * FROM AttributeValueTable WHERE typeID == 'signature'";
            sc = Almezo.getDb().rawQuery(sqlTemp, null);
            if (sc.getCount() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("typeID", "signature");
                cv.put("typeValue", "0");
                Almezo.getDb().insert("AttributeValueTable", null, cv);
            }

            sqlTemp = "SELECT * FROM AttributeValueTable WHERE typeID == 'photo'";
            sc = Almezo.getDb().rawQuery(sqlTemp, null);
            if (sc.getCount() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("typeID", "photo");
                cv.put("typeValue", "0");
                Almezo.getDb().insert("AttributeValueTable", null, cv);
            }

            // The check matches a signature row for the current job only.
            sqlTemp = "SELECT * FROM JobAttributesTable" +
                    " WHERE attributeID == 'signature' AND jobID == ?";
            sc = Almezo.getDb().rawQuery(sqlTemp, new String[]{jobKey});
            // Binding jobKey as a parameter gives each job its own signature and photo rows,
            // created with value "0" the first time the list is built for that job.
            if (sc.getCount() == 0) {
                ContentValues cv = new ContentValues();
                // Falls back to the internal id when there is no external id. The value lookup
                // below binds the same id.
                cv.put("jobID", jobKey);
                cv.put("attributeID", "signature");
                cv.put("attributeValue", "0");
                Almezo.getDb().insert("JobAttributesTable", null, cv);
            }

            sqlTemp = "SELECT * FROM JobAttributesTable" +
                    " WHERE attributeID == 'photo' AND jobID == ?";
            sc = Almezo.getDb().rawQuery(sqlTemp, new String[]{jobKey});
            if (sc.getCount() == 0) {
                ContentValues cv = new ContentValues();
                cv.put("jobID", jobKey);
                cv.put("attributeID", "photo");
                cv.put("attributeValue", "0");
                Almezo.getDb().insert("JobAttributesTable", null, cv);
            }

            sc.close();
        }

        // The LEFT JOIN keeps attributes that have no AttributeTypeTable row; the required column
        // comes from that type table.
        String sql = "SELECT AttributeTable.typeID, attributeName, attributeValue, required, OrderIndex " +
                "FROM AttributeTable " +
                "LEFT JOIN AttributeTypeTable " +
                "ON AttributeTable.typeID = AttributeTypeTable.typeID " +
                "ORDER BY OrderIndex ASC";
        Cursor cursor = Almezo.getDb().rawQuery(sql, null);

        // With no attributes at all, a single placeholder item carrying the NOATTRIBUTES string is
        // shown, so getCount is 1, not 0.
        if (cursor.getCount() == 0) {
            taskInfoItem taskInfoAttribute = new taskInfoItem();
            taskInfoAttribute.attributeName = Almezo.currentActivity.getResources().getString(R.string.NOATTRIBUTES);
            taskInfoAttribute.attributeType = "";
            taskInfoAttribute.isRequired = false;
            taskInfoItems.add(taskInfoAttribute);
        } else {
            //iterate through each attribute and insert into
            // taskInfoItems List
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                taskInfoItem taskInfoAttribute = new taskInfoItem();

                taskInfoAttribute.attributeName = SharedInstance.decodeString(cursor.getString(cursor.getColumnIndex("attributeName"))).replace("NADS::Edit=", "");
                taskInfoAttribute.attributeType = cursor.getString(cursor.getColumnIndex("typeID"));

                // Looks up the job's value by matching attributeID against this attribute's
                // typeID; only the first matching row is read.
                sqlTemp = "SELECT JobAttributesTable.attributeValue FROM JobAttributesTable " +
                        "LEFT JOIN AttributeTable ON attributeID = typeID " +
                        "WHERE jobID=? AND attributeID = ?";

                // Binds the external id, or the internal id when there is no external id.
                Cursor avCursor = Almezo.getDb().rawQuery(sqlTemp, new String[]{
                        jobKey,
                        String.valueOf(taskInfoAttribute.attributeType)});
                if (avCursor.getCount() > 0) {
                    avCursor.moveToFirst();
                    taskInfoAttribute.curValue = avCursor.getString(avCursor.getColumnIndex("attributeValue"));
                    // Empty text and the literal "(null)" become null, and curValue also stays
                    // null when no row exists. Example: "12" stays "12", while "" and "(null)"
                    // become null.
                    taskInfoAttribute.curValue = ((taskInfoAttribute.curValue != null && !taskInfoAttribute.curValue.equals("")
                            && !taskInfoAttribute.curValue.equals("(null)")) ? taskInfoAttribute.curValue : null);
                }

                // Only a required value of exactly 1 marks the attribute as required; any other
                // value leaves isRequired false.
                if (cursor.getInt(cursor.getColumnIndex("required")) == 1) {
                    taskInfoAttribute.isRequired = true;
                }

                avCursor.close();

                taskInfoItems.add(taskInfoAttribute);
            }
        }

        cursor.close();

        return taskInfoItems;
    }

    /**
     * One row of the list: attributeType holds the typeID, attributeName the display name,
     * curValue the job's value or null, and isRequired the flag for the icon. As a non-static
     * inner class, each item keeps a reference to its adapter.
     */
    public class taskInfoItem {
        public String attributeType;
        public String attributeName;
        public String curValue;
        public boolean isRequired;
    }
}
