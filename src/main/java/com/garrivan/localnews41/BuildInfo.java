package com.garrivan.localnews41;

/**
 * A generated class automatically populated by the build process.
 */
public class BuildInfo {
	
	/**
	 * Time stamp.
	 */
	public static final String timeStamp = "March 30 2012";
	
	/**
	 * Revision number.
	 */
	public static final String revisionNumber = "1200";
	
}
