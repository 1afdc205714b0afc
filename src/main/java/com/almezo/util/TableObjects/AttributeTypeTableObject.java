/*
 * Parses an XML feed of attribute types and attributes with a pull parser, then replaces the
 * contents of AttributeTable, AttributeTypeTable and AttributeValueTable with what it read. During
 * parsing, typeObject and attributeObject hold the element being built and text holds the last
 * text seen. Once the AttributeTypes section closes, finishedAttributeTypes changes how shared tag
 * names such as TypeID and Value are read. After a successful parse, the deletes, the version
 * update and the inserts are built as SQL strings, queued on SharedInstance and run together
 * through DatabaseManager.
 */
package com.almezo.util.TableObjects;

import com.almezo.app.db.DatabaseManager;
import com.almezo.app.objects.AttributeValue;
import com.almezo.util.SharedInstance;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AttributeTypeTableObject {

    /**
     * Taken from the Version element and written into tableVersions after parsing.
     */
    String version;
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Both lists grow across parseXml calls and are not cleared here, so parsing twice with one
     * instance inserts the earlier items again.
     */
    ArrayList<AttributeTypeObject> attributeTypes = new ArrayList<>();
    ArrayList<AttributeObject> attributes = new ArrayList<>();

    AttributeTypeObject typeObject;
    AttributeObject attributeObject;
    /**
     * Becomes true at the AttributeTypes end tag and is not reset here; from then on, TypeID and
     * Value fill attributeObject instead of typeObject.
     */
    boolean finishedAttributeTypes = false;

    String currentElementValue = "";

    public ArrayList<AttributeTypeObject> getAttributeTypes() {
        return attributeTypes;
    }
    public void setAttributeTypes(ArrayList<AttributeTypeObject> attributeTypes) {
        this.attributeTypes = attributeTypes;
    }
    public ArrayList<AttributeObject> getAttributes() {
        return attributes;
    }
    public void setAttributes(ArrayList<AttributeObject> attributes) {
        this.attributes = attributes;
    }
    public String getCurrentElementValue() {
        return currentElementValue;
    }
    public void setCurrentElementValue(String currentElementValue) {
        this.currentElementValue = currentElementValue;
    }

    public void parseXml(String xml) {
        try {

            String text = "";

            // init xml factory
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            // use Pull Parser
            XmlPullParser xpp = factory.newPullParser();

            // get xml
            StringReader sr = new StringReader(xml);

            // Process xml
            xpp.setInput(sr);
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // start of element
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();

                    // A new object is only created at the start tag and is added to its list at
                    // the matching end tag, after its child tags have filled it.
                    if (tagName.equals("AttributeType")) {
                        typeObject = new AttributeTypeObject();
                    } else if (tagName.equals("Attribute"))    {
                        attributeObject = new AttributeObject();
                    }

                    // text value
                } else if(eventType == (XmlPullParser.TEXT)) {
                    // Holds the latest text event until the next end tag uses it.
                    text = xpp.getText();

                    // end of element
                } else if (eventType == (XmlPullParser.END_TAG)) {
                    String tagName = xpp.getName();

                    if(text.equals(null)) {
                        text = "";
                    }
                    // Each end tag, containers included, works on the text after
                    // SharedInstance.encodeString, so values are compared and stored in that form.
                    text = SharedInstance.encodeString(text);

                    if (tagName.equals("Version")){
                        setVersion(text);
                    } else if (tagName.equals("AttributeType")) {
                        attributeTypes.add(typeObject);
                    } else if (tagName.equals("Attribute")) {
                        attributes.add(attributeObject);
                    } else if (tagName.equals("AttributeTypes")) {
                        finishedAttributeTypes = true;
                    }

                    // Child tags that arrive before any AttributeType start tag meet a null
                    // typeObject, and the generic catch below then ends parsing with nothing
                    // written.
                    if (!finishedAttributeTypes) {
                        if (tagName.equals("TypeID")) {
                            typeObject.setTypeID(text);
                        } else if (tagName.equals("Val")) {
                            // Each Val end tag appends one allowed value, whose typeID is taken
                            // from the parent type when its insert is built.
                            AttributeValue newA = new AttributeValue();
                            newA.setValue(text);

                            typeObject.getValues().add(newA);
                        } else if (tagName.equals("Value")) {
                            typeObject.setValue(text);
                        } else if (tagName.equals("Required")) {
                            // Only the exact text false clears the flag; any other text, including
                            // an empty one, marks the type as required.
                            if (text.equals("false")) {
                                typeObject.setRequired(false);
                            } else {
                                typeObject.setRequired(true);
                            }
                        } else if (tagName.equals("Type")) {
                            typeObject.setType(text);
                        } else if (tagName.equals("Minimum")) {
                            // A non-numeric bound throws NumberFormatException, which the generic
                            // catch turns into a return before any table changes.
                            typeObject.setMinimum(Float.parseFloat(text));
                        } else if (tagName.equals("Maximum")) {
                            typeObject.setMaximum(Float.parseFloat(text));
                        }
                    } else {
                        // process the attributes
                        if (tagName.equals("TypeID")) {
                            attributeObject.setTypeID(text);
                        } else if (tagName.equals("Name")) {
                            attributeObject.setName(text);
                        } else if (tagName.equals("Value")) {
                            attributeObject.setValue(text);
                        } else if (tagName.equals("OrderIndex")) {
                            attributeObject.setOrderIndex(SharedInstance.checkIntValue(text));
                        }
                    }

                    // Cleared after each end tag so that a following container end tag does not
                    // reuse the previous child's value.
                    text = "";
                }

                //go to next available tag
                eventType = xpp.next();
            }
        } catch (XmlPullParserException ppe) {
            // Each parse failure returns here before anything is queued, so the tables keep their
            // current contents.
            ppe.printStackTrace();
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // queue the transactions to update table
        ArrayList<String> toProcess = new ArrayList<>();
        // The three tables are emptied ahead of the inserts in the same queue, so the feed
        // replaces their rows instead of merging with them.
        toProcess.add("DELETE FROM AttributeTable");
        toProcess.add("DELETE FROM AttributeTypeTable");
        toProcess.add("DELETE FROM AttributeValueTable");
        toProcess.add("UPDATE tableVersions SET AttributeTypeTable = '"+version+"'");

        String sql = "";

        for (AttributeTypeObject child : attributeTypes) {
            // Equal bounds store empty strings, as createContentValues does: minimum 0 and maximum
            // 0 give '', '' while 1.5 and 10 give 1.5,10.0 through float string conversion.
            if (child.getMaximum() == child.getMinimum()) {
                sql = "INSERT INTO AttributeTypeTable (typeID, typeValue, required, typeType, minimum, maximum) VALUES ('"+
                        child.getTypeID()+"', '"+
                        child.getValue()+"', "+
                        ((child.isRequired()) ? 1 : 0)+", '"+
                        child.getType()+"', "+
                        "'', ''"+
                        ")";
            } else {
                sql = "INSERT INTO AttributeTypeTable (typeID, typeValue, required, typeType, minimum, maximum) VALUES ('"+
                        child.getTypeID()+"', '"+
                        child.getValue()+"', "+
                        ((child.isRequired()) ? 1 : 0)+", '"+
                        child.getType()+"', "+
                        child.getMinimum()+","+
                        child.getMaximum()+")";
            }
            toProcess.add(sql);

            // now process any possible values
            for (AttributeValue val : child.getValues()) {
                // One row for each allowed value, keyed by the parent type's typeID.
                sql = "INSERT INTO AttributeValueTable (typeID, typeValue) VALUES ('"+
                        child.getTypeID()+"', '"+
                        val.getValue()+"')";
                toProcess.add(sql);
            }
        }

        // now process the attributes
        for (AttributeObject child : attributes) {
            sql = "INSERT INTO AttributeTable (typeID, attributeName, attributeValue, orderIndex) VALUES ('" +
                    child.typeID + "', '" +
                    child.name + "', '" +
                    child.value + "'," +
                    child.orderIndex + ")";
            toProcess.add(sql);
        }

        // The statements are added to the shared queue, which DatabaseManager then runs and
        // SharedInstance clears.
        SharedInstance.queueTransactions(toProcess);

        // process the queued transactions
        DatabaseManager dbm = new DatabaseManager();
        dbm.processTransactions(SharedInstance.getTransactionQueue());
        SharedInstance.resetTransactionQueue();

    }

}
