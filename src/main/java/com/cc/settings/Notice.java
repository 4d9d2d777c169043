/*
 * Keeps the last activity message date under a private key in the map from Settings.getNotice(),
 * beside a separate dataMap that getDataMap returns live. The date is stored as given and reads
 * back as null if it was never set. saveNotice passes the object to Settings.save and prints any
 * exception.
 */
package com.cc.settings;

import java.util.HashMap;

public class Notice extends Cc<String> {
	private static final long serialVersionUID = 3170474810768303198L;
	private static final String LAST_ACTIVITY_MSG_DATE = "LAST_ACTIVITY_MSG_DATE";
	   private HashMap<String, String> dataMap = new HashMap<String, String>(); 
	   public HashMap<String, String> getDataMap() {
	 		return dataMap;
	 	}
	   public static String getLastActivityMsgDate(){
		   String s = Settings.getNotice().getSettings().get(LAST_ACTIVITY_MSG_DATE);
			return s;
	   }
	   public static void setLastActivitymsgDate(String date){
			Settings.getNotice().getSettings().put(LAST_ACTIVITY_MSG_DATE, date);
       }
		public  static void   saveNotice(){
			try {
				Settings.save( Settings.getNotice());
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
}
