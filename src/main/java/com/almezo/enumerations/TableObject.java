/*
 * Maps the single table type CONFIG to code 0 and back. Any other code yields null rather than a
 * constant.
 */
package com.almezo.enumerations;

public enum TableObject {
	CONFIG;
	public static TableObject actionForInt(int action) {
		TableObject value = null;
		switch (action) {
			case 0:
				value = CONFIG;
				break;
			default:
				value = null;
				break;		
		}
		return value;
	}
	public int intValue(TableObject action) {
		int returnInt = -1;
		switch (action) {
			case CONFIG:
				returnInt = 0;
				break;
			default:
				break;
		}
		return returnInt;
	}
	
	public int intValue() {
		return intValue(this);
	}
}
