/*
 * Defines the key names "title", "msg" and "url", plus shared mutable static strings, initially
 * empty, for their values.
 */
package com.google.gcm;

public class GCMMessage {
	public static final String TITLE = "title";
	public static final String MSG = "msg";
	public static final String URL = "url";
	public static String gcmTitle = "";
	public static String gcmMsg = "";
	public static String gcmUrl = "";
}
