/*
 * Sync settings group: a string map whose keys are these constants, replaced wholesale from disk
 * by Settings.loadSyncCallPic.
 */
package com.cc.settings;

public class SyncCallPic extends Cc<String> {

	private static final long serialVersionUID = 1L;
	public static final String AID = "AID";
	public static final String UID = "UID";
	public static final String EMAIL = "EMAIL";
	public static final String PWD = "PWD";
	public static final String SYNC_DATE = "SYNC_DATE";
	public static final String SECRETKEY = "SECRETKEY";
}
