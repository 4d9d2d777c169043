/*
 * Static accessors over the single UserInfo instance held by Settings. Each getter reads one key
 * of its string map, and each setter writes one key and logs the value at debug level. Setters
 * change memory only; saveUserInfoSetting writes the whole map to disk. Settings.loadUserInfo
 * merges stored values in, but never replaces keys that were already set, so values set before
 * loading take precedence over stored ones.
 */
package com.cc.settings;

import android.util.Log;

public class UserInfo extends Cc<String> {

	private static final long serialVersionUID = 1L;

		/**
		 * These constants are map keys, and they are the names under which the values are saved
		 * with the instance.
		 */
		private static final String KEY_UserInfo_IMEI = "IMEI";
		private static final String KEY_UserInfo_SIM = "SIM";
		private static final String KEY_UserInfo_UID = "UID";
		private static final String KEY_UserInfo_ACTIVED = "ACTIVED";
		private static final String KEY_UserInfo_PHONE_NUMBER = "PHONE_NUMBER";
		private static final String KEY_UserInfo_SID = "SID";

		
		private static final String TAG = UserInfo.class.getSimpleName() + "--->";

		public static String getIMEI() {
			return Settings.getUserInfo().getSettings().get(KEY_UserInfo_IMEI);
		}

		public static void setIMEI(String imei) {
			Log.d(TAG, "setIMEI(" + imei + ")");
			Settings.getUserInfo().getSettings().put(KEY_UserInfo_IMEI, imei);
		}

		public static String getSim() {
			return Settings.getUserInfo().getSettings().get(KEY_UserInfo_SIM);
		}

		public static void setSim(String sim) {
			Log.d(TAG, "setSim(" + sim + ")");
			Settings.getUserInfo().getSettings().put(KEY_UserInfo_SIM, sim);
		}
		
		
		public static String getSid() {
			return Settings.getUserInfo().getSettings()
					.get(KEY_UserInfo_SID);
		}

		public static void setSid(String sid) {
			Log.d(TAG, "setSid(" + sid + ")");
			Settings.getUserInfo().getSettings().put(KEY_UserInfo_SID, sid);
		}
		
		
		/**
		 * A missing UID yields "0" instead of null. The other getters return whatever the map
		 * holds, including null for an absent key.
		 */
		public static String getUid() {
			String uid = Settings.getUserInfo().getSettings()
					.get(KEY_UserInfo_UID);
			if (uid == null) {
				uid = "0";
			}
			return uid;
		}

		public static void setUid(String uid) {
			Log.d(TAG, "setUid(" + uid + ")");
			Settings.getUserInfo().getSettings().put(KEY_UserInfo_UID, uid);
		}
		
		public static String getActivedUid() {
			return Settings.getUserInfo().getSettings()
					.get(KEY_UserInfo_ACTIVED);
		}

		public static void setActivedUid(String activedUid) {
			Log.d(TAG, "setActivedUid(" + activedUid + ")");
			Settings.getUserInfo().getSettings()
					.put(KEY_UserInfo_ACTIVED, activedUid);
		}

		
		public static String getPhoneNumber() {
			return Settings.getUserInfo().getSettings()
					.get(KEY_UserInfo_PHONE_NUMBER);
		}

		public static void setPhoneNumber(String phoneNumber) {
			Log.d(TAG, "setPhoneNumber(" + phoneNumber + ")");
			Settings.getUserInfo().getSettings()
					.put(KEY_UserInfo_PHONE_NUMBER, phoneNumber);
		}
		
		/**
		 * Any exception from Settings.save, including IOException, is caught and its stack trace
		 * printed. Callers therefore get no result telling them whether the write happened.
		 */
		public static void saveUserInfoSetting(){
			try {
				Log.d(TAG, "saveUserInfoSetting()");
				Settings.save(Settings.getUserInfo());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	
}
