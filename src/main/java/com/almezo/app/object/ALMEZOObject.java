package com.almezo.app.object;

/***
 * Summary: This class represents an ALMEZO Object
 * Description: This class will be where all generic methods and functions are available to all of its subclasses
 */

public class ALMEZOObject {

	public static String messageType;
	
	private int currentState = -1; //This is the object's current state.
	
	public ALMEZOObject(){
		messageType = null;
	}

	/**
	 * Every new instance resets the static messageType to null, and that value is shared by all
	 * instances.
	 */
	public void setCurrentState(int newState){
		currentState = newState;
	}
	
	public int getCurrentState(){
		return currentState;
	}
	
}
