/*
 * Plain holder for one on-hold reason, with empty and zero defaults.
 */
package com.almezo.util.TableObjects;

public class OnHoldReasonObject {
	
	public String reasonID = "";
	public String description = "";
	public int orderIndex = 0;
}
