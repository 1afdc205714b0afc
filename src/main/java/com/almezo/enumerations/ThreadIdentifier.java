/*
 * Converts thread identifiers to and from the integer codes 0 to 4. The codes do not follow
 * declaration order: GPSThread is 3 and BusinessThread is 4, although BusinessThread is declared
 * first.
 */
package com.almezo.enumerations;

public enum ThreadIdentifier {
	ConsumerThread, ProducerThread, AcknowledgerThread, BusinessThread, GPSThread;

	public static ThreadIdentifier threadForInt(int threadInt) {
		// Any code outside 0 to 4 maps to ConsumerThread, the same as code 0, so the result cannot
		// tell an invalid code from a valid one.
		ThreadIdentifier threadIdentifier = ConsumerThread;
		switch (threadInt) {
			case 0:
				threadIdentifier = ConsumerThread;
				break;
			case 1:
				threadIdentifier = ProducerThread;
				break;
			case 2:
				threadIdentifier = AcknowledgerThread;
				break;
			case 3:
				threadIdentifier = GPSThread;
				break;
			case 4:
				threadIdentifier = BusinessThread;
				break;
			default:
				threadIdentifier = ConsumerThread;
				break;
		}
		return threadIdentifier;
	}

	public int intValue(ThreadIdentifier threadIdentifier) {
		int returnInt = -1;
		switch (threadIdentifier) {
			case ConsumerThread:
				returnInt = 0;
				break;
			case ProducerThread:
				returnInt = 1;
				break;
			case AcknowledgerThread:
				returnInt = 2;
				break;
			case GPSThread:
				returnInt = 3;
				break;
			case BusinessThread:
				returnInt = 4;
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
