package com.almezo.util.TableObjects;

/**
 * One attribute of an attribute type download, as stored in AttributeTable.
 */
public class AttributeObject {
    /**
     * Fields start as empty strings and 0, so they hold null only if a setter is passed null.
     */
    String typeID = "";
    String name = "";
    String value = "";
    int orderIndex = 0;

    public void setTypeID(String typeID) {
        this.typeID = typeID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }
}
