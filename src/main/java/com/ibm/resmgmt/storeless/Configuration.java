/*
 * Static final flags and limits, fixed at compile time and shared without any instance.
 */
package com.ibm.resmgmt.storeless;

/**
 * Global analysis settings.
 */
public class Configuration {
	public static final boolean IGNORE_EXCEPTION_FLOW_TO_EXIT = false;
	public static final boolean UNSOUNDLY_DROP_TCS = true;

	public static final int DEPTH_LIMIT = 3;
	public static final int BREADTH_LIMIT = 5;
}
