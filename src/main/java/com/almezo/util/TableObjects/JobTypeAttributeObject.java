/*
 * Plain field holder for one attribute of a job type, with empty and zero defaults.
 */
package com.almezo.util.TableObjects;

public class JobTypeAttributeObject {
	public String jobID = "";
	
	public String typeID = "";
	
	public String name = "";
	
	public String value = "";
	
	public boolean required = false;
	
	public float minimum = 0;
	
	public float maximum = 0;
	
}
