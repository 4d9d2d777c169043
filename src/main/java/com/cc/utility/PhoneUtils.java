/*
 * Wraps Android system services for one Context to read device, SIM and network facts, vibrate,
 * send text messages, place calls and look up an APN's proxy. The constructor fetches the
 * telephony, connectivity and vibrator services once and keeps them in fields that all the
 * instance methods share, failing at once if the context or either of the first two services is
 * missing. The telephony getters mostly turn a null answer into a fallback string, and the network
 * methods read either the active NetworkInfo or the full list from the connectivity service.
 * Static helpers convert between dip and pixels and dial a number without needing an instance.
 */
package com.cc.utility;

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
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.cc.Configs;
import com.cc.model.FloatSize;
import com.cc.model.IntSize;
import com.cc.model.NameValue;
import com.cc.model.Proxy;

import java.util.ArrayList;
import java.util.List;

public class PhoneUtils {
	Context context = null;
	TelephonyManager telephonyManager = null;
	ConnectivityManager connectivityManager = null;
	/**
	 * Left null when the service is unavailable, which vibrate checks before use.
	 */
	Vibrator vibrator = null;
	android.os.Build buildInfo = new android.os.Build();
	
	/**
	 * Action of the broadcast sendSmsForResult fires when its message is sent, so a receiver
	 * registered for it gets the send result.
	 */
	public static final String SENT_SMS_ACTION = "SENT_SMS_ACTION"; 
	
	/**
	 * 短信送达时广播的 action，用于回调处理
     */ 
    public static final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION"; 

	public PhoneUtils(Context context) {
		this.context = context;
		// Checked before any getSystemService call, so a null context gives a clear exception
		// instead of a NullPointerException.
		if (this.context == null) {
			throw new IllegalArgumentException("Context is null");
		}
		telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			throw new UnsupportedOperationException("can't get telephoneyManager");
		}
		connectivityManager = (ConnectivityManager) this.context.getSystemService((Context.CONNECTIVITY_SERVICE));
		if (connectivityManager == null) {
			throw new UnsupportedOperationException("can't get connectiveManager");
		}
		// Not checked here, unlike the two services above, so an instance can exist without a
		// vibrator.
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * 振动指定的毫秒数
	 * 
	 * @param ms
	 * 
	 */
	public void vibrate(long ms) {
		if (vibrator != null) {
			// Any exception from the vibrator is swallowed, so a failed vibration is silent.
			try {
				vibrator.vibrate(ms);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 获得手机型号
	 * 
	 * @return
	 */
	public String getModel() {
		return android.os.Build.MODEL;

	}

	/**
	 * 屏幕像素
	 * 
	 * @return
	 */
	public IntSize getScreenPixSize() {
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();

		int screenWidth = 240;
		int screenHeight = 320;
		// Always reports the portrait-oriented size: in landscape the metrics are swapped, so a
		// 1280x720 reading becomes width 720, height 1280.
		if (isScreenPortraitOrientation()) {
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		} else {
			screenWidth = dm.heightPixels;
			screenHeight = dm.widthPixels;
		}

		return new IntSize(screenWidth, screenHeight);
	}

	/**
	 * 屏幕分辨率大小
	 * 
	 * @return
	 */
	public FloatSize getScreenDpiSize() {
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();

		float density = dm.density;
		// Physical pixels per inch along x and y, not the logical density.
		return new FloatSize(dm.xdpi, dm.ydpi);

	}

	/**
	 * 是否为 纵向屏幕
	 * 
	 * @return
	 */
	public boolean isScreenPortraitOrientation() {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * 获得IMEI
	 * 
	 * @return
	 */
	public String getIMEI() {
		String imei = telephonyManager.getDeviceId();
		// Replaced by a fixed fallback string so callers never get null.
		if (imei == null) {
			imei = "00000000000000";
		}
		return imei;
	}

	/**
	 * 获得本机号码（Line 1），无法获取时返回空字符串
	 * 
	 * @return
	 */
	public String getLine1Number() {
		String Line1Number = telephonyManager.getLine1Number();
		// Null becomes the empty string, so callers can test length instead of null; the next two
		// getters do the same.
		if (Line1Number == null) {
			Line1Number = "";
		}
		return Line1Number;

	}

	/**
	 * 返回当前的Sim卡序列号
	 * 
	 * @return
	 */
	public String getSimSerialNumber() {
		String simsrl = telephonyManager.getSimSerialNumber();
		if (simsrl == null) {
			simsrl = "";
		}
		return simsrl;
	}

	/**
	 * 获得用户唯一标识（如 GSM 手机的 IMSI），无法获取时返回空字符串
	 * 
	 * @return
	 */
	public String getSubscriberId() {
		String subuser = telephonyManager.getSubscriberId();
		if (subuser == null) {
			subuser = "";
		}
		return subuser;

	}

	/**
	 * 获得手机类型
	 * 
	 * @return
	 */
	public String getPhoneType() {
		int t = telephonyManager.getPhoneType();

		// Only the three named codes map to words; any other code gives "OTHER" plus the number,
		// so code 3 yields "OTHER3".
		String str = t == TelephonyManager.PHONE_TYPE_GSM ? "GSM" : t == TelephonyManager.PHONE_TYPE_CDMA ? "CDMA" : t == TelephonyManager.PHONE_TYPE_NONE ? "NONE"
				: "OTHER" + t;
		return str;
	}

	/**
	 * 获得数据连接状态
	 * 
	 * @return
	 */
	public String getDataState() {
		int s = telephonyManager.getDataState();

		// Same scheme as getPhoneType: an unlisted state s yields "OTHER" followed by s.
		String state = s == TelephonyManager.DATA_CONNECTED ? "CONNECTED" : s == TelephonyManager.DATA_CONNECTING ? "CONNECTING" : s == TelephonyManager.DATA_DISCONNECTED ? "DISCONNECTED"
				: "OTHER" + s;
		return state;
	}

	/**
	 * 获得终端软件版本
	 * 
	 * @return
	 */
	public String getDeviceSoftwareVersion() {
		return telephonyManager.getDeviceSoftwareVersion();
	}

	/**
	 * 获得当前 SDK 版本
	 * 
	 * @return
	 */
	public String getSdkVersion() {
		return android.os.Build.VERSION.SDK;
	}

	/**
	 * 获得当前 Android 系统 版本
	 * 
	 * @return
	 */
	public String getReleaseVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * 获得当前网络
	 * @return
	 */
	public String getNetworkType()
	{
		int t = telephonyManager.getNetworkType();
		// Seven network codes have names; every other code, including later technologies, comes
		// back as "OTHER" plus the code.
		String str = (t == TelephonyManager.NETWORK_TYPE_GPRS) ? "GPRS" : ((t == TelephonyManager.NETWORK_TYPE_EDGE) ? "EDGE" : ((t == TelephonyManager.NETWORK_TYPE_CDMA) ? "CDMA" : ((t == TelephonyManager.NETWORK_TYPE_EVDO_0) ? "EVDO_0"
				: ((t == TelephonyManager.NETWORK_TYPE_EVDO_A) ? "EVDO_A" : ((t == TelephonyManager.NETWORK_TYPE_1xRTT) ? "1xRTT" : ((t == TelephonyManager.NETWORK_TYPE_UMTS) ? "UMTS" : "OTHER" + t))))));
		return str;

	}
	
	/**
	 * 获得可用网络列表（已连接的）
	 * 
	 * @return
	 */
	public List<String> getAvailableNetwork()
	{
		List<String> list = new ArrayList<String>();
		NetworkInfo[] info = this.connectivityManager.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				// Only connected entries are kept, each logged to standard output and added as its
				// full toString text.
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					System.out.println(info[i] + " CONNECTED ---------" + info[i].getExtraInfo());
					list.add(info[i].toString());
				}
			}
		}
		return list;

	}
	
	/**
	 * 当前 网络是否可用
	 * 
	 * @return
	 */
	public boolean isNetworkAvailable() {
		NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();
		// True whenever the system reports an active network; the NetworkInfo's own state is not
		// inspected.
		return info != null;

	}

	/**
	 * 获得当前接入点
	 * 
	 * @return
	 */
	public String getCurrentAPN() {

		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Extra info of the active network, or null when there is none.
		return (info != null) ? info.getExtraInfo() : null;
	}

	public String getCurrentNetworkSpeed() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// WIFI is always FAST; MOBILE is FAST only when its subtype name contains HSDPA, EVDO or
		// UMTS, so a MOBILE subtype "EDGE" gives SLOW; no active network or any other type gives
		// SLOW.
		return info != null ? (info.getTypeName().equalsIgnoreCase("WIFI") ? "FAST" : (info.getTypeName().equalsIgnoreCase("MOBILE") ? info.getSubtypeName().toUpperCase().indexOf("HSDPA") >= 0 ? "FAST"
				: info.getSubtypeName().toUpperCase().indexOf("EVDO") >= 0 ? "FAST" : info.getSubtypeName().toUpperCase().indexOf("UMTS") >= 0 ? "FAST" : "SLOW" : "SLOW")
				) : "SLOW";
	}

	public NetworkInfo getCurrentNetworkInfo() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info;
	}

	/**
	 * 获得 网络类型列表
	 * 
	 * @return
	 */
	public List<String> getNetworkTypes() {
		List<String> types = new ArrayList<String>();
		NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				// One entry per network known to the system, whatever its state, so the list can
				// hold the same type name more than once.
				types.add(info[i].getTypeName());
			}
		}
		return types;
	}

	/**
	 * 获得 网络类型，状态列表
	 * 
	 * @return
	 */
	public List<NameValue<String, String>> getNetworkTypesState() {
		List<NameValue<String, String>> types = new ArrayList<NameValue<String, String>>();
		NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				types.add(new NameValue<String, String>(info[i].getTypeName(), info[i].getState().name()));
			}
		}
		return types;
	}

	/**
	 * 发送短信
	 * 
	 * @param destAddress
	 * @param message
	 * @return 是否已交给系统发送
	 */
	public boolean sendSms(String destAddress, String message) {
		boolean success = false;
		String SENT = "SMS_SENT";
		SmsManager smsManager = null;
		smsManager = SmsManager.getDefault();
		if (smsManager == null) {
			return false;
		}
		try {

			// The send result is broadcast with action "SMS_SENT", not SENT_SMS_ACTION, and no
			// delivery report is asked for.
			PendingIntent sendPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);
			// 不需要送达回执
			PendingIntent recvPI = null;
			smsManager.sendTextMessage(destAddress, null, message, sendPI, recvPI);
			// True means sendTextMessage returned without an exception, not that the message was
			// sent or delivered.
			success = true;
		} catch (Exception ex) {
		}
		return success;

	}
	
	/**发送短信（发送和送达结果通过广播返回，需要在Activity中注册相应的广播接收器）
	 * @param destAddress 接收号码
	 * @param message 短息内容
	 * @param act 上下文
	 * @return boolean 返回状态
	 */
	public boolean sendSmsForResult(String destAddress, String message,Activity act) {
		// *--发送结果--*
		Intent sentIntent = new Intent(SENT_SMS_ACTION); 
		// PendingIntent 对象是一种用于激活其他程序组件intent的包装类。
		PendingIntent sentPI = PendingIntent.getBroadcast(act, 0,sentIntent, 0);
		// *--送达结果--*
		Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION); 
		// Both pending intents use request code 0 and flags 0; they differ only by action, which
		// keeps them apart.
		PendingIntent deliverPI = PendingIntent.getBroadcast(act, 0,deliverIntent, 0);
		
		
		SmsManager smsManager = null;
		boolean success = false;
		smsManager = SmsManager.getDefault();
		if (smsManager == null) {
			return false;
		}
		try { 
		    smsManager.sendTextMessage(destAddress, null, message, sentPI,deliverPI); 
		    success = true;
		} 
		catch (Exception ex) {
		}
		
		return success;
	}
	

	/**
	 * 直接拨打电话
	 * 
	 * @param number
	 */
	public void CallNumber(String number) {

		if (number != null) {

			// Strips punctuation, the +86 prefix and the letters p and w, so "+86 (010) 1234-5678"
			// becomes "01012345678"; "-" goes first, so "+86" is matched after the dashes are
			// removed.
			String num = number.trim().replace("-", "").replace("+86", "").replace("+", "").replace("(", "").replace(")", "")
					.replace(" ", "").replace("*", "").replace("#", "").replace(",", "").replace("p", "").replace("w", "");
			// An input made only of stripped characters dials nothing.
			if (num.length() > 0) {
				// ACTION_CALL dials at once, which needs the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num));

				context.startActivity(intent);
			}

		}

	}

	/**
	 * 按接入点名称查询其代理设置
	 * 
	 * @return Proxy
	 */
	public Proxy getApnProxyFromSetting(String apnname) {
		Proxy apn = null;
		if (apnname == null) {
			return apn;
		}
		// Any name containing "net", in any case, returns null without querying.
		if (apnname.trim().toLowerCase().indexOf("net") != -1) {
			return apn;
		}
		Uri preferredApnUri = Uri.parse("content://telephony/carriers/preferapn");
		final Uri APN_LIST_URI = Uri.parse("content://telephony/carriers");
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;

		try {
			// Looks up carriers whose apn column equals the given name.
			cursor = contentResolver.query(APN_LIST_URI, null, " apn = ?", new String[] { apnname }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Only the first matching row is used, reading its proxy host and port.
					String host = cursor.getString(cursor.getColumnIndex("proxy"));
					int port = cursor.getInt(cursor.getColumnIndex("port"));
					apn = Proxy.create(host, port);
				}
				cursor.close();
				// Nulled after closing so the finally block does not close it a second time.
				cursor = null;
			}

		} catch (Exception e) {
			// Any failure, including a missing column or denied access, yields null.
			apn = null;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return apn;

	}

	public static int dip2px(Context context, float dipValue)
	{
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for positive values: 10 dip at
		// density 1.5 gives (int) 15.5 = 15.
		return (int) (dipValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue)
	{
		float scale = context.getResources().getDisplayMetrics().density;
	    // Inverse of dip2px with the same rounding: 15 px at density 1.5 gives (int) 10.5 = 10.
	    return (int) (pxValue / scale + 0.5f);
	}

	
	public static void callNumber(String number,Activity act)
	{
		if(number != null)
		{

			// Unlike CallNumber, the number is passed on unchanged, with no stripping.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
			if(act!=null){
				act.startActivity(intent);
			}
			else
			{
				// With no activity given, falls back to the shared context from Configs, and does
				// nothing when that is null too.
				if (Configs.getContext() != null)
				{
					Configs.getContext().startActivity(intent);
				}
			}
		}

	}
}
