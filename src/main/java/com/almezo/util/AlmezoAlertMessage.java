/*
 * Carries an alert's title, content and optional id, with value equality over all three fields.
 */
package com.almezo.util;

public class AlmezoAlertMessage {
	public String id = null;
	public String title = null;
	public String content = null;
	
	public AlmezoAlertMessage() {
		id = null;
		title = null;
		content = null;
	}
	
	public AlmezoAlertMessage(String newTitle, String newContent) {
	    this();
	    title = newTitle;
	    content = newContent;
	}
	
	// constructor that also stores the id
	public AlmezoAlertMessage(String newTitle, String newContent, String newId) {
	    this(newTitle,newContent);
	    id = newId;
	}
	
	@Override
	public boolean equals(Object anObject) {
		if (anObject == null) {
            return false;
        }
		// isAssignableFrom lets an instance of any subclass compare equal when its three fields
		// match.
		if (!AlmezoAlertMessage.class.isAssignableFrom(anObject.getClass())) {
            return false;
        }
		final AlmezoAlertMessage other = (AlmezoAlertMessage) anObject;
				
		// Each field is compared null-safely: two nulls match, a null and a non-null do not.
		return (
				(title == null ? other.title == null : title.equals(other.title)) &&
				(content == null ? other.content == null : content.equals(other.content)) &&
				(id == null ? other.id == null : id.equals(other.id))
			);
	}

}
