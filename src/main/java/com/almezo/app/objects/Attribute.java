/*
 * Holds five values through plain getters and setters, with no checks. The edit screen reads name,
 * typeID and value through this type whatever the subclass, and typeID is the key it uses to look
 * up the attribute type.
 */
package com.almezo.app.objects;

/**
 * Fields shared by job and customer attributes; the subclasses map them to their own tables.
 */
public class Attribute
{
	private String name;
	private String typeID;
	private String value;
	private int orderIndex;
	private boolean required;
	
	public Attribute(){}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
}
