/*
 * Gives the wall-clock time in milliseconds for time stamps.
 */
package com.galriria.billing.utils;

public class Util {

	/**
	 * The current time stamp, in milliseconds since the epoch.
	 * */
	public static long getTs() {
		return System.currentTimeMillis();
	}
}
