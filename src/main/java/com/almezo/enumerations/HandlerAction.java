/*
 * Maps handler actions to the integer codes 0 to 3 and back, so an action can be passed around as
 * a number. Codes that match no case become UNKNOWN, and UNKNOWN becomes -1.
 */
package com.almezo.enumerations;

public enum HandlerAction {
	UNKNOWN, SHOW_ALERT, SHOW_MESSAGE, PERFORM_ACTION, RESET;
	/**
	 * Example: handlerActionForInt(2) returns PERFORM_ACTION, and
	 * PERFORM_ACTION.intForHandlerAction() returns 2.
	 */
	public static HandlerAction handlerActionForInt(int action) {
		HandlerAction handlerAction = UNKNOWN;
		switch (action) {
			case 0:
				handlerAction = SHOW_ALERT;
				break;
			case 1:
				handlerAction = SHOW_MESSAGE;
				break;
			case 2:
				handlerAction = PERFORM_ACTION;
				break;
			case 3:
				handlerAction = RESET;
				break;
			default:
				handlerAction = UNKNOWN;
				break;
		}
		return handlerAction;
	}
	
	public int intForHandlerAction(HandlerAction action) {
		int intAction = -1;
		switch (action) {
			case SHOW_ALERT:
				intAction = 0;
				break;
			case SHOW_MESSAGE:
				intAction = 1;
				break;
			case PERFORM_ACTION:
				intAction = 2;
				break;
			case RESET:
				intAction = 3;
				break;
			default:
				break;
		}
		return intAction;
	}
	
	/**
	 * Same result as the one-argument form applied to this constant.
	 */
	public int intForHandlerAction() {
		return intForHandlerAction(this);
	}
}
