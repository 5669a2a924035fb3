/*
 * Builds a three-line text from the framework name, its release date and the TGrid and XAP
 * compatibility strings, and main prints it.
 */
package com.mileren.framework;

public class TFVersion {
	private static final String TF_NAME  	                = "Testing Framework";
	private static final String TF_DATE  	                = "26.11.2009";
	private static final String TGRID_VERSION_COMPATIBILITY	= "v1.6 10.11.2009";
	private static final String XAP_VERSION_COMPATIBILITY	= "7.0 m2 b-3486-31";
	
	public static String version()
	{
		// No newline follows the final XAP line.
		StringBuilder sb = new StringBuilder();
		sb.append(TF_NAME + " ");
		sb.append(TF_DATE);
		sb.append(" compatible with:\n");
		sb.append("TGrid " + TGRID_VERSION_COMPATIBILITY + "\n");
		sb.append("XAP " + XAP_VERSION_COMPATIBILITY);
		
		return sb.toString();
	}

	public static void main(String[] args)
	{
		System.out.println(TFVersion.version());
	}
	
}
