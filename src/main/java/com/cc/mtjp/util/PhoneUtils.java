/*
 * Wraps the telephony, connectivity and vibrator system services, which the constructor looks up
 * once and every later call reuses. It reads device and SIM identifiers, turns telephony and
 * network codes into readable strings, and reports screen size, density and orientation. It can
 * also send SMS, dial a cleaned-up number, and look up an APN's proxy in the carriers table.
 * Several getters replace a null from the telephony service with a fixed default, so callers get a
 * string rather than null.
 */
package com.cc.mtjp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.cc.model.FloatSize;
import com.cc.model.IntSize;
import com.cc.model.NameValue;
import com.cc.mtjp.model.Proxy;

import java.util.ArrayList;
import java.util.List;

public class PhoneUtils {
	/**
	 * Broadcast actions for sendSmsForResult; a receiver registered for these actions gets the
	 * sent and delivered results.
	 */
	public static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	public static final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";

	Context context;
	TelephonyManager telephonyManager;
	ConnectivityManager connectivityManager;
	Vibrator vibrator;
	Build buildInfo = new Build();

	/**
	 * The context is stored before the null check, but the check still throws before any service
	 * is looked up. Missing telephony or connectivity services make construction fail, while a
	 * missing vibrator is allowed and leaves the field null.
	 */
	public PhoneUtils(Context context) {
		this.context = context;
		if (context == null) {
			throw new IllegalArgumentException("Context is null");
		}
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			throw new UnsupportedOperationException("can't get telephoneyManager");
		}
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			throw new UnsupportedOperationException("can't get connectiveManager");
		}
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Does nothing when the device has no vibrator service, and swallows any exception thrown by
	 * the vibrator.
	 */
	public void vibrate(long milliseconds) {
		if (vibrator != null) {
			try {
				vibrator.vibrate(milliseconds);
			} catch (Exception ex) {
			}
		}
	}

	public String getModel() {
		return buildInfo.MODEL;
	}

	/**
	 * In landscape the two metrics are swapped, so the result is always given in portrait terms; a
	 * landscape 800x480 display gives IntSize(480, 800).
	 */
	public IntSize getScreenPixSize() {
		DisplayMetrics dm;
		dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources()
				.getDisplayMetrics();
		int w_screen = 0;
		int h_screen = 0;
		if (isScreenPortraitOrientation()) {
			w_screen = dm.widthPixels;
			h_screen = dm.heightPixels;
		} else {
			w_screen = dm.heightPixels;
			h_screen = dm.widthPixels;
		}
		return new IntSize(w_screen, h_screen);
	}

	/**
	 * Returns the physical pixels per inch along x and y, not a size in dp.
	 */
	public FloatSize getScreenDpiSize() {
		DisplayMetrics dm;
		dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources()
				.getDisplayMetrics();
		float density = dm.density;
		return new FloatSize(dm.xdpi, dm.ydpi);
	}

	public boolean isScreenPortraitOrientation() {
		int ori = context.getResources().getConfiguration().orientation;
		return ori == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * A null device ID is replaced by a fixed placeholder, so this never returns null.
	 */
	public String getIMEI() {
		String ret = telephonyManager.getDeviceId();
		if (ret == null)
			ret = "00000000000000";
		return ret;
	}

	/**
	 * A null number becomes an empty string, as in the SIM serial and subscriber ID getters below.
	 */
	public String getLine1Number() {
		String ret = telephonyManager.getLine1Number();
		if (ret == null) {
			ret = "";
		}
		return ret;
	}

	public String getSimSerialNumber() {
		String ret = telephonyManager.getSimSerialNumber();
		if (ret == null)
			ret = "";
		return ret;
	}

	public String getSubscriberId() {
		String ret = telephonyManager.getSubscriberId();
		if (ret == null)
			ret = "";
		return ret;
	}

	public String getPhoneType() {
		String ret = "";
		int phonetype = telephonyManager.getPhoneType();
		// Unknown codes are reported as "OTHER" followed by the number, so a code of 5 gives
		// "OTHER5".
		ret = phonetype == TelephonyManager.PHONE_TYPE_GSM ? "GSM"
				: (phonetype == TelephonyManager.PHONE_TYPE_CDMA ? "CDMA"
						: (phonetype == TelephonyManager.PHONE_TYPE_NONE ? "NONE"
								: "OTHER" + phonetype));
		return ret;
	}

	public String getDataState() {
		String ret = "";
		int state = telephonyManager.getDataState();
		// Uses the same fallback as getPhoneType: an unlisted state code gives "OTHER" plus the
		// code.
		ret = state == TelephonyManager.DATA_CONNECTED ? "CONNECTED"
				: (state == TelephonyManager.DATA_CONNECTING ? "CONNECTING"
						: (state == TelephonyManager.DATA_DISCONNECTED ? "DISCONNECTED"
								: "OTHER" + state));
		return ret;
	}

	public String getDeviceSoftwareVersion() {
		// Passes the telephony value through unchanged, null included.
		return telephonyManager.getDeviceSoftwareVersion();
	}

	public String getSdkVersion() {
		return android.os.Build.VERSION.SDK;
	}

	public String getReleaseVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public String getNetworkType() {
		String ret = "";
		int nettype = telephonyManager.getNetworkType();

		// Only seven network types have names; any other code, including ones the platform added
		// later, gives "OTHER" plus the code.
		ret = nettype == TelephonyManager.NETWORK_TYPE_GPRS ? "GPRS"
				: (nettype == TelephonyManager.NETWORK_TYPE_EDGE ? "EDGE"
						: (nettype == TelephonyManager.NETWORK_TYPE_CDMA ? "CDMA"
								: (nettype == TelephonyManager.NETWORK_TYPE_EVDO_0 ? "EVDO_0"
										: (nettype == TelephonyManager.NETWORK_TYPE_EVDO_A ? "EVDO_A"
												: (nettype == TelephonyManager.NETWORK_TYPE_1xRTT ? "1xRTT"
														: (nettype == TelephonyManager.NETWORK_TYPE_UMTS ? "UMTS"
																: "OTHER"
																		+ nettype))))));

		return ret;
	}

	/**
	 * Returns the toString text of each connected network, in the order the service lists them,
	 * and prints each one to standard output; a null array gives an empty list.
	 */
	public List<String> getAvailableNetwork() {
		List<String> ret = new ArrayList<String>();
		NetworkInfo[] ninfo = connectivityManager.getAllNetworkInfo();
		if (ninfo == null)
			return ret;
		for (int i = 0; i < ninfo.length; i++) {
			if (ninfo[i].getState() == NetworkInfo.State.CONNECTED) {
				System.out.println(ninfo[i] + " CONNECTED ---------"
						+ ninfo[i].getExtraInfo());
				ret.add(ninfo[i].toString());
			}
		}
		return ret;
	}

	public boolean isNetworkAvailable() {

		// True whenever there is an active network object, whatever its connection state.
		NetworkInfo ninfo = connectivityManager.getActiveNetworkInfo();
		if (ninfo != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the active network's extra info, which on mobile data usually holds the APN name;
	 * null when there is no active network.
	 */
	public String getCurrentAPN() {
		NetworkInfo ninfo = connectivityManager.getActiveNetworkInfo();
		if (ninfo != null) {
			return ninfo.getExtraInfo();
		}
		return null;
	}

	/**
	 * WIFI counts as fast, and so does MOBILE when its subtype name contains HSDPA, EVDO or UMTS,
	 * checked case-insensitively; every other case, including no active network, is "SLOW". For
	 * example, a subtype of "EVDO_A" matches EVDO and gives "FAST".
	 */
	public String getCurrentNetworkSpeed() {
		NetworkInfo ninfo = connectivityManager.getActiveNetworkInfo();
		if (ninfo != null) {
			if (ninfo.getTypeName().equalsIgnoreCase("WIFI")) {
				return "FAST";
			} else if (ninfo.getTypeName().equalsIgnoreCase("MOBILE")) {
				if ((ninfo.getSubtypeName().toUpperCase()).indexOf("HSDPA") >= 0) {
					return "FAST";
				} else if ((ninfo.getSubtypeName().toUpperCase().indexOf("EVDO")) >= 0) {
					return "FAST";
				} else if ((ninfo.getSubtypeName().toUpperCase().indexOf("UMTS")) >= 0) {
					return "FAST";
				} else {
					return "SLOW";
				}
			} else
				return "SLOW";
		}
		return "SLOW";
	}

	public NetworkInfo getCurrentNetworkInfo() {
		return connectivityManager.getActiveNetworkInfo();

	}

	/**
	 * Lists the type name of every known network, connected or not; a null array gives an empty
	 * list.
	 */
	public List<String> getNetworkTypes() {
		List<String> ret = new ArrayList<String>();
		NetworkInfo[] ninfo = connectivityManager.getAllNetworkInfo();
		if (ninfo == null)
			return ret;
		for (int i = 0; i < ninfo.length; i++) {
			ret.add(ninfo[i].getTypeName());
		}
		return ret;
	}

	/**
	 * Pairs each network's type name with the name of its state enum constant, such as CONNECTED.
	 */
	public List<NameValue<String, String>> getNetworkTypesState() {
		List<NameValue<String, String>> ret = new ArrayList<NameValue<String, String>>();
		NetworkInfo[] ninfo = connectivityManager.getAllNetworkInfo();
		if (ninfo == null)
			return ret;
		for (int i = 0; i < ninfo.length; i++) {
			ret.add(new NameValue<String, String>(ninfo[i].getTypeName(),
					ninfo[i].getState().name()));
		}
		return ret;
	}

	/**
	 * The sent broadcast here uses the action "SMS_SENT", not SENT_SMS_ACTION, and no delivery
	 * report is requested. A true result only means the message was handed to the SMS manager; any
	 * exception gives false.
	 */
	public boolean sendSms(String destinationAddress, String smstext) {
		String ls_sent = "SMS_SENT";
		SmsManager smsManager = SmsManager.getDefault();
		if (smsManager == null)
			return false;
		try {
			PendingIntent sent_pi = PendingIntent.getBroadcast(context, 0,
					new Intent(ls_sent), 0);
			smsManager.sendTextMessage(destinationAddress, null, smstext,
					sent_pi, null);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Both pending intents use request code 0 but different actions, so the sent and delivered
	 * broadcasts stay separate. The intents are built before the SMS manager is checked.
	 */
	public boolean sendSmsForResult(String destinationAddress, String smstext,
			Activity activity) {
		Intent sent_intent = new Intent(SENT_SMS_ACTION);
		PendingIntent sent_pi = PendingIntent.getBroadcast(activity, 0,
				sent_intent, 0);
		Intent deliver_intent = new Intent(DELIVERED_SMS_ACTION);
		PendingIntent deliver_pi = PendingIntent.getBroadcast(activity, 0,
				deliver_intent, 0);
		SmsManager smsManager = SmsManager.getDefault();
		if (smsManager == null)
			return false;
		try
		{
		smsManager.sendTextMessage(destinationAddress, null, smstext,
				sent_pi, deliver_pi);
		return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	public void CallNumber(String phonenum) {
		if (phonenum != null) {
			// Every occurrence of each listed token is removed, not just a leading one, and that
			// includes the letters p and w. For example " +86 (138)-1234 5678" becomes
			// "13812345678".
			phonenum = phonenum.trim().replace("-", "").replace("+86", "")
					.replace("+", "").replace("(", "").replace(")", "")
					.replace(" ", "").replace("*", "").replace("#", "")
					.replace(",", "").replace("p", "").replace("w", "");
			// A number that is empty after cleaning ends the call silently, with no activity
			// started.
			if (phonenum.length() == 0)
				return;
			Intent CallIntent = new Intent(Intent.ACTION_CALL, Uri
					.parse("tel:" + phonenum));
			context.startActivity(CallIntent);
		}
	}

	/**
	 * Returns null for a null APN, or for one whose trimmed, lower-cased name contains "net".
	 * Otherwise it reads the proxy host and port from the first carriers row whose apn column
	 * matches exactly.
	 */
	public Proxy getApnProxyFromSetting(String apn) {
		if (apn == null)
			return null;
		if (apn.trim().toLowerCase().indexOf("net") != -1)
			return null;
		Uri PREFERRED_APN_URI = Uri
				.parse("content://telephony/carriers/preferapn");
		Uri APN_LIST_URI = Uri.parse("content://telephony/carriers");
		ContentResolver mContentResolver = context.getContentResolver();
		Cursor c = null;
		try {
			c = mContentResolver.query(APN_LIST_URI, null, " apn = ?",
					new String[] { apn }, null);
			if (c != null && c.moveToFirst()) {
				String host = c
						.getString(c.getColumnIndex("proxy"));
				int port = c.getInt(c.getColumnIndex("port"));
				// The cursor is closed here and the variable cleared, so the finally block does
				// not close it a second time; on every other path the finally block closes it.
				c.close();
				c = null;
				return Proxy.create(host, port);
			} else
				return null;
		} catch (Exception ex) {
			// A failed query or a missing column is printed and gives null, the same as no
			// matching row.
			ex.printStackTrace();
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating; 3 dp at density 1.5 is 4.5 +
	 * 0.5 = 5 px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * The reverse conversion, rounded the same way: 100 px at density 1.5 is 66.67 + 0.5,
	 * truncated to 67 dp.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
