/*
 * Watches the phone's call state and, for incoming and outgoing calls, shows a custom call screen
 * (an advert or the schema chosen for the number) over the call, closing it when the call is
 * answered or ends. Loading this class schedules five background timer tasks. InitAll loads
 * settings and device identity. The telephony listener maps Android call states onto the four
 * string states kept in CALLSTATE and dispatches them to processCallRing, processCallIn,
 * processCallOut or processCallEnd. Answering and hanging up try the hidden ITelephony methods
 * first, then the bound helper service, then simulated headset broadcasts.
 */
package com.cc.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.telephony.Ccphone;
import com.android.internal.telephony.ITelephony;
import com.cc.Configs;
import com.cc.model.AdvertItem;
import com.cc.model.CallSchema;
import com.cc.model.CallScreen;
import com.cc.model.CallScreenInfo;
import com.cc.model.Command;
import com.cc.model.ErrorCode;
import com.cc.model.ImpressionDetail;
import com.cc.model.SI;
import com.cc.settings.Common;
import com.cc.settings.Index;
import com.cc.settings.Settings;
import com.cc.settings.UserInfo;
import com.cc.task.GetAdvertItemTask;
import com.cc.task.LoopThread;
import com.cc.task.NoticeTask;
import com.cc.task.NotifyUpdate;
import com.cc.task.TaskManager;
import com.cc.task.TaskUtil;
import com.cc.utility.AdvertUtils;
import com.cc.utility.CommanderUtil;
import com.cc.utility.ContactUtils;
import com.cc.utility.DateUtils;
import com.cc.utility.ExceptionUtil;
import com.cc.utility.HttpUtils;
import com.cc.utility.IOUtils;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.cc.utility.SecurityImpl;
import com.cc.utility.StringUtil;
import com.dalvolia.R;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.DataFormatException;

import org.codehaus.jackson.type.TypeReference;

/**
 * One live service object is kept in the static instance field. CALLSTATE, the call numbers, the
 * command queue and ccPhone are static, so they outlive any single service object.
 */
public class Cc extends Service
{

	private static final String TAG = Cc.class.getName() + "--->";

	/**
	 * FIFO queue of pending commands, guarded by CommandsObject. addCommand drops a command whose
	 * name is already queued, so at most one command per name waits here.
	 */
	private static final List<Command> Commands = new ArrayList<Command>();

	/**
	 * Guards building and closing callScreen. closeCallScreen calls getCallScreen while holding
	 * this lock, which works because Java monitors are reentrant.
	 */
	private static final Object callScreenLock = new Object();

	/**
	 * Serializes writes in setOutCallingNumber; getOutCallingNumber reads without locking.
	 */
	private static final Object outNumberLock = new Object();

	TelephonyManager telephonyManager;

	PhoneStateListener phoneStateListener;

	/**
	 * Hidden telephony binder obtained by reflection in initITelephony. It stays null if that
	 * lookup fails, and the call listener retries the lookup on each event while it is null.
	 */
	private ITelephony iTelephony = null;

	private static Cc instance;

	/**
	 * Set when the helper service connects and cleared when it disconnects; answerCall and hangUp
	 * use it only as a fallback.
	 */
	private static Ccphone ccPhone;

	/**
	 * Layout the current callScreen was built with; 0 means none has been built yet, which makes
	 * getCallScreen build one.
	 */
	private int callScreenLayout = 0;

	/**
	 * Display type from Common that the current callScreen was built for; a different value in
	 * Common makes getCallScreen rebuild the screen.
	 */
	private int displayCallScreenType = 0;

	/**
	 * Impression of the advert shown on the current call. assignImpressionDetail fills it, and
	 * recordCallInfo writes it out and replaces it with a fresh one.
	 */
	static ImpressionDetail ipd = new ImpressionDetail();

	private CallScreen callScreen;

	private static String outCallingNumber = "";

	private static String inCallingNumber = "";

	public final static String CALLRING = "CALLRING";

	public final static String CALLIN = "CALLIN";

	public final static String CALLOUT = "CALLOUT";

	public final static String CALLEND = "CALLEND";

	/**
	 * Starts at CALLEND. This class assigns it only the four constants above, so its == checks
	 * compare against those same instances.
	 */
	public static String CALLSTATE = "CALLEND";

	/**
	 * Each background task has its own Timer, and so its own thread, so a slow task does not delay
	 * the others.
	 */
	private final static Timer loopTimer = new Timer();

	private final static Timer taskTimer = new Timer();

	private final static Timer updateTimer = new Timer();

	private final static Timer advertTimer = new Timer();

	private final static Timer noticeTimer = new Timer();

	/**
	 * Keyed by the task's class string; it stops a task type from being scheduled more than once.
	 * It is filled only in the static initializer.
	 */
	private static final Map<String, TimerTask> timerTaskMap = new HashMap<String, TimerTask>();

	/**
	 * Countdown shared by autoAnswer and getNewTimer; closeCallScreen stops and clears it, which
	 * cancels a pending auto-answer.
	 */
	private static com.cc.utility.Timer timer;

	private static boolean ccPhoneIsAlive = false;

	/**
	 * Runs once when the class loads. Delay and period per task: LoopThread 1 s then every 60 s;
	 * TaskManager 2 s then every 30 s; NotifyUpdate 3 s then every 24 h (86,400,000 ms); the
	 * advert and notice tasks 10 s then every 30 min (1,800,000 ms).
	 */
	static
	{
		try {
			// A failure here is only printed, so the timers below are still scheduled.
			My.changeRandomRingTone();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String strTimer = null;
		LoopThread lt = null;
		TaskManager tm = null;
		NotifyUpdate nu = null;
		GetAdvertItemTask gait = null;
		NoticeTask nt = null;

		lt = LoopThread.getInstance();
		strTimer = lt.getClass().toString();
		// A TimerTask can be scheduled only once (a second schedule throws IllegalStateException),
		// so each task is scheduled only when its key is absent.
		if (!timerTaskMap.containsKey(strTimer))
		{
			timerTaskMap.put(strTimer, lt);
			loopTimer.schedule(LoopThread.getInstance(), 1000, 1000 * 60);

		}

		tm = TaskManager.getInstance();
		strTimer = tm.getClass().toString();
		if (!timerTaskMap.containsKey(strTimer))
		{
			timerTaskMap.put(strTimer, tm);
			taskTimer.schedule(TaskManager.getInstance(), 2000, 1000 * 30);
		}

		nu = NotifyUpdate.getInstance();
		strTimer = nu.getClass().toString();
		if (!timerTaskMap.containsKey(strTimer))
		{
			timerTaskMap.put(strTimer, nu);
			updateTimer.schedule(nu, 3000, 1000 * 60 * 60 * 24);

		}

		gait = GetAdvertItemTask.getInstance();
		strTimer = gait.getClass().toString();
		if (!timerTaskMap.containsKey(strTimer))
		{
			timerTaskMap.put(strTimer, gait);
			advertTimer.schedule(gait, 1000 * 10, 1000 * 30 * 60);
		}

		// NoticeTask is a fresh object rather than a singleton, but the class-name key still
		// allows only one to be scheduled.
		nt = new NoticeTask();
		strTimer = nt.getClass().toString();
		if (!timerTaskMap.containsKey(strTimer))
		{
			timerTaskMap.put(strTimer, nt);
			noticeTimer.schedule(nt, 1000 * 10, 1000 * 30 * 60);
		}
	}

	/**
	 * Becomes true after the first CALL_STATE_IDLE event is handled. Until then, an empty call
	 * number is only logged instead of being toasted and reported, and setOutCallingNumber ignores
	 * empty values.
	 */
	static boolean started = false;

	static boolean initBase = false;

	static boolean initUserInfoSetting = false;

	static boolean initServiceInterfaceSetting = false;

	/**
	 * Starts true and is cleared when the stored user info can't be read, when a stored identity
	 * differs from the device, or when importing an old uid fails. False makes InitAll flag that
	 * registration is needed.
	 */
	static boolean initRegister = true;

	static boolean initServiceInterfaceSettingByNetwork = false;

	static Object CommandsObject = new Object();

	private final String CC_PHONE_ANSWER_ACTION = "com.cc.phone.answercall.action";
	private final String CC_PHONE_PACKAGE = "com.cc.phone";

	ConnectivityManager connectivityManager;

	/**
	 * Loads settings in order: base utilities, then service-interface settings (from storage, or
	 * else from the network), then user identity, then common and index settings. It returns false
	 * only when the service interface is neither stored with entries nor fetched. Flags let a
	 * later call skip finished steps, except user info, which is reloaded on every call.
	 */
	public static boolean InitAll() throws Throwable
	{
		if (!initBase)
		{
			Log.d(TAG, "InitALL : My.init");
			My.init(Configs.getContext());
		}

		if (!initServiceInterfaceSetting)
		{
			Log.d(TAG, "InitALL : initServiceInterfaceSetting");
			try {
				Settings.loadServiceInterface();
				initServiceInterfaceSetting = true;
				initServiceInterfaceSettingByNetwork = true;
				// A stored list with no entries counts as not loaded, so the network fetch below
				// still runs.
				if (Settings.getServiceInterface().getSettings().size() <= 0) {
					initServiceInterfaceSettingByNetwork = false;
				}

				Log.d(TAG, "InitALL : initServiceInterfaceSetting : OK");
			} catch (IOException e) {
				Log.d(TAG, "InitALL : initServiceInterfaceSetting : FAILED ");
				initServiceInterfaceSetting = false;
				initServiceInterfaceSettingByNetwork = false;
			}
		}

		if (!initServiceInterfaceSettingByNetwork)
		{
			Log.d(TAG, "InitALL : initServiceInterfaceSettingByNetwork");
			List<SI> sis = SIUtil.getSI();
			if (sis == null) {
				Log.d(TAG,
						"InitALL : initServiceInterfaceSettingByNetwork : FAILED");
				// Returning here skips loading user identity, common and index settings until a
				// later call succeeds.
				return false;
			} else {
				Log.d(TAG,
						"InitALL : initServiceInterfaceSettingByNetwork : OK");
				initServiceInterfaceSettingByNetwork = true;
			}

		}

		// Reset on every call, so the identity checks below always run against the current device
		// values.
		initUserInfoSetting = false;
		if (!initUserInfoSetting)
		{
			Log.d(TAG, "InitALL : initUserInfoSetting");
			try {
				Settings.loadUserInfo();
			} catch (IOException e) {
				initRegister = false;
			}

			// Each identity (IMEI, SIM serial, subscriber id) is filled from the device when
			// missing, with a null device value stored as an empty string. A stored value that
			// differs from the device is replaced, and registration is forced.
			if (UserInfo.getIMEI() == null) {
				UserInfo.setIMEI(My.getPhoneUtils().getIMEI() == null ? ""
						: My.getPhoneUtils().getIMEI());
			} else {
				String imei = UserInfo.getIMEI();
				if (!imei.equals(My.getPhoneUtils().getIMEI())) {
					Log.d(TAG, "InitALL : initUserInfoSetting : Difference IMEI");
					UserInfo.setIMEI(My.getPhoneUtils().getIMEI());
					initRegister = false;
				}
			}

			if (UserInfo.getSim() == null) {
				UserInfo.setSim(My.getPhoneUtils().getSimSerialNumber() == null ? ""
						: My.getPhoneUtils().getSimSerialNumber());
			} else {
				String sim = UserInfo.getSim();
				if (!sim.equals(My.getPhoneUtils().getSimSerialNumber())) {
					Log.d(TAG, "InitALL : initUserInfoSetting : Difference SIM");
					UserInfo.setSim(My.getPhoneUtils().getSimSerialNumber() == null ? ""
							: My.getPhoneUtils().getSimSerialNumber());
					initRegister = false;
				}
			}

			if (UserInfo.getSid() == null) {
				UserInfo.setSid(My.getPhoneUtils().getSubscriberId() == null ? ""
						: My.getPhoneUtils().getSubscriberId());
			} else {
				String sid = UserInfo.getSid();
				if (!sid.equals(My.getPhoneUtils().getSubscriberId())) {
					Log.d(TAG, "InitALL : initUserInfoSetting : Difference SID");
					UserInfo.setSid(My.getPhoneUtils().getSubscriberId() == null ? ""
							: My.getPhoneUtils().getSubscriberId());
					initRegister = false;
				}
			}

			// A uid of "0" means no account; registration then depends on whether importOldUid
			// succeeds. Otherwise the stored uid goes into the shared HTTP header for later
			// requests.
			if ("0".equals(UserInfo.getUid())) {
				initRegister = false;
				initRegister = My.importOldUid();
			} else {
				HttpUtils.getHeader().setUid(UserInfo.getUid());
			}

			initUserInfoSetting = true;
			Log.d(TAG, "InitALL : initUserInfoSetting : OK");

			if (!initRegister)
			{
				Log.d(TAG, "InitALL : initRegister");
				Configs.setNeedRegist(true);
			}

			// Common and index settings fail independently; each failure is only printed.
			try {
				Settings.loadCommon();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			try {
				Settings.loadIndex();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		return true;
	}

	public Cc()
	{

		// Field initializers run before this body, so `instanceLock` is already non-null here. A
		// previous instance is stopped and replaced, so getInstance returns the newest service.
		synchronized (instanceLock)
		{
			if (instance == null)
			{
				Cc.setInstance(this);
			}
			else
			{
				try{
					getInstance().stopSelf();
				}catch (Exception e) {
					e.printStackTrace();
				}
				Cc.setInstance(this);
			}

		}
	}

	/**
	 * Order of setup: context, listeners and call screen, settings, adverts, contact map in the
	 * background, then binding to the helper service. Each step catches its own failure, so a
	 * later step still runs when an earlier one fails.
	 */
	public void onCreate()
	{
		// InitAll and other helpers read Configs.getContext, so it is set here before they run,
		// unless a context is already set.
		if (Configs.getContext() == null)
		{
			Configs.setContext(getApplicationContext());
		}

		Log.d(TAG, "###CcService  starting###");
		super.onCreate();

		try
		{
			initStateListener();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		try {
			InitAll();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Adverts are loaded only when none are in memory yet.
		if (Settings.getAdvert().getSettings().size() == 0) {
			try {
				Settings.loadAdvert();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.d(TAG, "###begin CcService  loadContactMap###"
				+ System.currentTimeMillis());
		// The contact map loads on its own thread so onCreate is not blocked. The two timestamps
		// logged around it measure only how long starting the thread takes, not the loading
		// itself.
		new Thread() {

			@Override
			public void run() {
				try {
					ContactUtils.loadContactMap();
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.run();
			}

		}.start();
		Log.d(TAG, "###end CcService  loadContactMap###"
				+ System.currentTimeMillis());

		try
		{
			// setPackage makes the intent explicit for the helper package. If binding fails,
			// ccPhone stays null and answerCall and hangUp skip the helper.
			Intent ccPhoneIntent = new Intent(CC_PHONE_ANSWER_ACTION).setPackage(CC_PHONE_PACKAGE);
			bindService(ccPhoneIntent, sc, BIND_AUTO_CREATE);
		}
		catch (Throwable e1)
		{
			e1.printStackTrace();
		}

	}

	/**
	 * Routes one of the four state strings to its handler; any other string is ignored.
	 */
	private void onPhoneStateChanged(String callState, String number)
	{
		pe("--->2", "" + System.currentTimeMillis());
		if (callState.equals(CALLRING))
		{
			processCallRing(number);
		}
		else if (callState.equals(CALLIN))
		{
			processCallIn(number);
		}
		else if (callState.equals(CALLOUT))
		{
			processCallOut(number);
		}
		else if (callState.equals(CALLEND))
		{
			processCallEnd();
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means the service can be started but not bound.
		return null;
	}

	@Override
	public void onDestroy()
	{
		// Releases what onCreate set up, so a stopped service handles no more call events.
		if (telephonyManager != null && phoneStateListener != null)
		{
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			telephonyManager.listen(dataConnectionStateChangedListener, PhoneStateListener.LISTEN_NONE);
		}
		try
		{
			unbindService(sc);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Queues a NOTIFY command each time mobile data connects; addCommand drops it if a NOTIFY is
	 * already queued.
	 */
	private PhoneStateListener dataConnectionStateChangedListener = new PhoneStateListener()
	{
		@Override
		public void onDataConnectionStateChanged(int state)
		{
			Log.d(TAG, "------>state=" + state);
			if (state == TelephonyManager.DATA_CONNECTED)
			{
				Log.d(TAG,
						"onDataConnectionStateChanged :: Data Connection Connected");
				addCommand(new Command(CommanderUtil.NOTIFY, getClass().getName(),
						false));
			}
			super.onDataConnectionStateChanged(state);
		}
	};

	/**
	 * Number whose ring was already handled, so repeated RINGING events for the same number are
	 * ignored. It is cleared on IDLE and OFFHOOK so the same number can ring again on the next
	 * call.
	 */
	String lastIncomingNumber = "";

	/**
	 * Shows the ring screen: an advert when one is due and its pictures exist, otherwise the
	 * schema chosen for the number. Errors become toasts, and any Throwable is caught and printed
	 * so the listener keeps working.
	 */
	private void processCallRing(String number)
	{
		Log.d(TAG, "processCallRing :: " + number);
		try
		{
			Log.d(TAG, "received " + System.currentTimeMillis());
			CallSchema cs = null;
			CallScreenInfo csi = null;
			if (!lastIncomingNumber.equals(number))
			{
				lastIncomingNumber = number;
				// A different number ringing while a call is already in or out is a second call.
				// The screen is closed and CALLSTATE keeps its value.
				if (CALLSTATE == CALLIN || CALLSTATE == CALLOUT)
				{
					Log.d(TAG, "processCallRing :: second ring : " + number);
					closeCallScreen();
					return;
				}
				// Set before the display setting is checked, so that a later OFFHOOK maps to
				// CALLIN even when the screen is turned off.
				CALLSTATE = CALLRING;
				if (!Common.getIsDisplayCallInScreen())
				{
					Log.d(TAG,
							"processCallRing :: User don't display callscreen");
					return;
				}
				// The count is raised before getAdvertItem, which decides from it whether an
				// advert is due.
				AdvertUtils.addCallInCount();
				// The auto-answer countdown starts before the screen is built, so it runs even if
				// getCallScreen fails just below.
				autoAnswer();
				if (getCallScreen() == null)
				{
					Log.e(TAG, "processCallRing :: Can't get callscreen instance");
					return;
				}
				
				Log.d(TAG,
						"selectAdvertItem begin time=" + System.currentTimeMillis());
				AdvertItem adv = getAdvertItem();
				Log.d(TAG,
						"selectAdvertItem end time=" + System.currentTimeMillis());
				if (adv != null)
				{
					// An advert whose pictures are missing is dropped, and the call falls through
					// to the schema path.
					boolean advExists = checkAdvertItemExists(adv);
					if (advExists)
					{
						// Content is set before the state and show calls; the number is shown
						// last.
						getCallScreen().showPushInfo(adv);
						getCallScreen().onCallStateChanged(CALLRING);
						getCallScreen().show();
						getCallScreen().showCallInfo(number);
						// Only the advert path records an impression; the schema path leaves ipd
						// untouched.
						assignImpressionDetail(adv);
						return;
					}
				}
				try
				{
					cs = selectIncomingCallSchema(number);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					String errorCode = My.getErrorCode(e);
					My.Toast(ErrorCode.getMsgByErrCode(errorCode));
					return;
				}
				if (cs == null)
				{
					My.Toast(ErrorCode.getMsgByErrCode("E999999"));
					return;
				}
				Log.d(TAG, "processCallRing :: select a callSchema "
						+ System.currentTimeMillis());
				csi = (CallScreenInfo) cs.getData();
				// Returns "true" or an error code; any error code means no screen for this call.
				String checkCode = checkCallPictureExist(csi);
				if (!"true".equals(checkCode))
				{
					My.Toast(ErrorCode.getMsgByErrCode(checkCode));
					Log.d(TAG, "checkCallPictureExist : false");

					// For non-DIY schemas, the missing pictures are queued for download so a later
					// call can show them.
					if (!My
							.isDiy(csi))
						TaskUtil.createDownloadPicTask(csi.getPicID(),
								csi.getBgID());
					return;
				}
				Log.d(TAG, "processCallRing :: callSchema check ok"
						+ System.currentTimeMillis());
				getCallScreen().showCallScreenInfo(csi);
				getCallScreen().onCallStateChanged(CALLRING);
				getCallScreen().show();
				getCallScreen().showCallInfo(number);

				Log.d(TAG, "processCallRing :: end" + System.currentTimeMillis());
			}
		}
		catch (Throwable e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * The listener has already set CALLSTATE to CALLIN, so all that remains is to take the ring
	 * screen down.
	 */
	private void processCallIn(String number)
	{
		if (getCallScreen() != null)
		{
			closeCallScreen();
		}

	}

	/**
	 * Same flow as the ring path, but with no advert, no auto-answer and error code E999998.
	 * CALLSTATE is set before the display setting is checked, so the state stays correct even when
	 * the screen is off.
	 */
	private void processCallOut(String number)
	{
		CALLSTATE = CALLOUT;

		boolean isShowCallOut = Common.getIsShowDisplayCalloutScreen();
		if (!isShowCallOut)
		{
			return;
		}

		CallSchema cs = null;
		CallScreenInfo csi = null;
		try
		{
			if (getCallScreen() == null)
			{
				Log.e(TAG, "processCallRing :: Can't get callscreen instance");

				return;
			}

			try
			{
				pe("--->3", "" + System.currentTimeMillis());
				cs = selectOutgoingCallSchema(number);
				pe("--->4", "" + System.currentTimeMillis());
			}
			catch (Exception e)
			{
				String errorCode = My.getErrorCode(e);
				My.Toast(ErrorCode.getMsgByErrCode(errorCode));
				return;
			}
			if (cs == null)
			{
				My.Toast(ErrorCode.getMsgByErrCode("E999998"));
				return;
			}
			Log.d(TAG, "processCallOut :: select a callSchema "
					+ System.currentTimeMillis());
			csi = (CallScreenInfo) cs.getData();
			String checkCode = checkCallPictureExist(csi);
			if (!"true".equals(checkCode))
			{
				My.Toast(ErrorCode.getMsgByErrCode(checkCode));
				Log.d(TAG, "checkCallPictureExist : false");

				if (!My.isDiy(csi))
					TaskUtil.createDownloadPicTask(csi.getPicID(),
							csi.getBgID());
				return;
			}
			Log.d(TAG, "processCallOut :: callSchema check ok"
					+ System.currentTimeMillis());

			pe("showCallScreenInfo start", "" + System.currentTimeMillis());
			getCallScreen().showCallScreenInfo(csi);

			pe("showCallScreenInfo end", "" + System.currentTimeMillis());
			getCallScreen().onCallStateChanged(CALLOUT);

			pe("show start", "" + System.currentTimeMillis());
			getCallScreen().show();

			pe("show end", "" + System.currentTimeMillis());
			getCallScreen().showCallInfo(number);

			pe("show showCallInfo end", "" + System.currentTimeMillis());

			Log.d(TAG, "processCallOut :: end " + System.currentTimeMillis());
		}
		catch (Throwable e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * The ringtone change and index save run once per call, only when leaving a state other than
	 * CALLEND. IDLE events that arrive while already in CALLEND, such as the first event after
	 * registering, skip them.
	 */
	private void processCallEnd()
	{
		try
		{
			if (getCallScreen() != null)
			{
				if (started)
					setOutCallingNumber(""); // 清空拨打电话号码，等待下次填充
				closeCallScreen();
			}

			if (!CALLSTATE.equals(CALLEND))
			{
				My.changeRandomRingTone();

				Index.saveIndex();
			}
			CALLSTATE = CALLEND;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Logs at error level with s as the tag; used for timing traces.
	 */
	public static void pe(String s, String e)
	{
		Log.e(s, e);
	}

	/**
	 * Maps Android call states: IDLE to CALLEND, RINGING to CALLRING, and OFFHOOK to CALLIN after
	 * a ring or to CALLOUT when idle before. OFFHOOK in any other state does nothing, and any
	 * other state value is treated as an end.
	 */
	private void initPhoneStateListener()
	{
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
		{
			Log.e(TAG, "Can't get telephonyManager");
		}
		else
		{
			phoneStateListener = new PhoneStateListener()
			{
				public void onCallStateChanged(int state, String incomingNumber)
				{
					pe("+++++++++++++--->1",
							"" + System.currentTimeMillis());
					// Null is turned into an empty string so replaceIP and the logs always get a
					// string.
					if (incomingNumber == null)
					{
						incomingNumber = "";
					}
					Log.e(TAG
							+ "--->initPhoneStateListener", "incomingNumber="
							+ incomingNumber);
					incomingNumber = StringUtil.replaceIP(incomingNumber);

					if (iTelephony == null)
					{
						initITelephony();
					}

					switch (state)
					{
					case TelephonyManager.CALL_STATE_IDLE:
						Log.d(TAG,
								"onCallStateChanged :: CALL_STATE_IDLE : "
										+ incomingNumber);
						lastIncomingNumber = "";
						onPhoneStateChanged(CALLEND, incomingNumber);
						started = true;
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						Log.d(TAG,
								"onCallStateChanged :: CALL_STATE_RINGING : "
										+ incomingNumber);
						incomingNumber = StringUtil.replaceIP(incomingNumber);
						// An empty ringing number after start-up shows a toast, is reported, and
						// gets no screen; before start-up, the ring is still processed with an
						// empty number.
						if (incomingNumber == null
								|| incomingNumber.trim().length() == 0)
						{
							if (started)
							{
								String errCode = "E000032";
								My.Toast(ErrorCode
										.getMsgByErrCode(errCode));
								My.sendErrMsg(errCode,
										ErrorCode.ERROR_CODE_CALL_IN_OUT_NUMBER_IS_NULL);
								return;
							}
							else
							{
								Log.e("cc service2--->",
										"service is not started !");
							}
						}
						onPhoneStateChanged(CALLRING, incomingNumber);
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						Log.d(TAG,
								"onCallStateChanged :: CALL_STATE_OFFHOOK : "
										+ incomingNumber);
						lastIncomingNumber = "";
						if (CALLSTATE == CALLRING)
						{
							CALLSTATE = CALLIN;
							onPhoneStateChanged(CALLIN, incomingNumber);
						}
						else if (CALLSTATE == CALLEND)
						{
							CALLSTATE = CALLOUT;
							// The outgoing number comes from outCallingNumber, which is set
							// through setOutCallingNumber; the listener's argument is not used for
							// outgoing calls.
							String number = getOutCallingNumber();
							if (number == null)
							{
								number = "";
							}
							number = StringUtil.replaceIP(number);

							if (number == null
									|| number.trim().length() == 0)
							{
								if (started)
								{
									String errCode = "E000033";
									My.Toast(ErrorCode
											.getMsgByErrCode(errCode));
									My.sendErrMsg(errCode,
											ErrorCode.ERROR_CODE_CALL_IN_OUT_NUMBER_IS_NULL);
									return;
								}
								else
								{
									Log.e("cc service1--->",
											"service is not started !");
								}
							}
							onPhoneStateChanged(CALLOUT, number);
						}
						break;
					default:
						onPhoneStateChanged(CALLEND, incomingNumber);
					}
					super.onCallStateChanged(state, incomingNumber);
				}

			};

			// Both listeners are registered on the same manager, so onDestroy removes both from
			// it.
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
			telephonyManager
					.listen(dataConnectionStateChangedListener,
							PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}
	}

	/**
	 * Each listener setup fails on its own. initITelephony runs after initPhoneStateListener
	 * because it reflects on telephonyManager, and the call screen is built early so the first
	 * ring doesn't pay for it.
	 */
	private void initStateListener()
	{
		try
		{
			initConnectiveStateListener();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			initPhoneStateListener();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		initITelephony();
		getCallScreen(); // init callscreen
		Log.d(TAG, "initPhoneStateListener :: PhoneStateListener is Listening");
	}

	/**
	 * Lookup order: contact ids for the number, then the per-contact schema, then the sticker
	 * schema, then the call-picture schema with the number as the first argument. Returns null
	 * when none matches, and throws when the match carries no CallScreenInfo. The exception
	 * messages are error codes.
	 */
	private CallSchema selectIncomingCallSchema(String number) throws DataFormatException, IllegalArgumentException {
		if (number == null) {
			throw new IllegalArgumentException("E000025");
		}

		Log.d(TAG, "--begin getCidsByNumber=" + System.currentTimeMillis());
		String cids = ContactUtils.getCidsByNumber(number);
		Log.d(TAG, "--end getCidsByNumber=" + System.currentTimeMillis());
		CallSchema cs = My.selectItsCallSchema(cids, number);
		if (cs == null)
			cs = My.selectStickerSchema(cids, number);
		
		if (cs == null) {
			cs = My.selectCallPicSchema(number, "");
		}
		
		if(cs == null){
			cs = null;
		}else if (cs.getData() == null
				|| !(cs.getData() instanceof CallScreenInfo)) {
			throw new DataFormatException("E000026");
		}

		return cs;
	}

	/**
	 * Like the incoming lookup, but it skips the per-contact schema and passes the number as the
	 * second argument of selectCallPicSchema.
	 */
	private CallSchema selectOutgoingCallSchema(String number)
			throws DataFormatException, IllegalArgumentException {
		if (number == null) {
			throw new IllegalArgumentException("E000025");
		}

		pe("getCidsByNumber start", "" + System.currentTimeMillis());
		String cids = ContactUtils.getCidsByNumber(number);
		pe("getCidsByNumber end", "" + System.currentTimeMillis());
		CallSchema cs = My.selectStickerSchema(cids, number);
		pe("selectStickerSchema end", "" + System.currentTimeMillis());
		if (cs == null) {
			cs = My.selectCallPicSchema("", number);
			pe("selectCallPicSchema end", "" + System.currentTimeMillis());
		}

		if (cs == null) {
			cs = null;
		} else if (cs.getData() == null
				|| !(cs.getData() instanceof CallScreenInfo)) {
			throw new DataFormatException("E000026");
		}

		return cs;
	}

	/**
	 * Counts the set picture ids whose files are missing and fails only when that count reaches 2.
	 * Examples: pic set and missing, background empty gives a count of 1, so "true"; both set and
	 * missing gives E000028, because the background check runs last; both ids empty, or a null
	 * csi, gives E000027.
	 */
	private String checkCallPictureExist(CallScreenInfo csi)
	{
		String code = "E000027";
		if (csi != null)
		{
			Log.d(TAG, "-------checkCallPictureExist csi.picId=" + csi.getPicID()
					+ "\tcsi.bgId=" + csi.getBgID());
			if ((csi.getPicID() == null || csi.getPicID().trim().equals(""))
					&& (csi.getBgID() == null || csi.getBgID().trim().equals("")))
			{
				Log.e(TAG,
						"csi.getPicID() == null  && csi.getBgID() == null");
			}
			else
			{
				int i = 0;

				if (csi.getPicID() != null
						&& !csi.getPicID().equals("")
						&& !My.isResPicExist(csi.getPicID()))
				{
					code = "E000027";
					i++;
				}

				if (csi.getBgID() != null
						&& !csi.getBgID().equals("")
						&& !My.isResBgExist(csi.getBgID()))
				{
					code = "E000028";
					i++;
				}
				// only fails when both pictures are missing
				if (i != 2)
				{
					code = "true";
				}
			}
		}
		return code;
	}

	/**
	 * If the reflective lookup fails, the method stays null, the invoke throws and is caught, and
	 * iTelephony stays null.
	 */
	private void initITelephony()
	{	
		Class<TelephonyManager> c = TelephonyManager.class;
		Method getITelephonyMethod = null;
		try
		{
			getITelephonyMethod = c.getDeclaredMethod("getITelephony");
			getITelephonyMethod.setAccessible(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			iTelephony = (ITelephony) getITelephonyMethod
					.invoke(telephonyManager);
			Log.d(TAG, "initPhoneStateListener :: ITelephony Assigned");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
	}

	/**
	 * Reuses the current screen while a layout has been built, the screen exists and the display
	 * type is unchanged. Otherwise it closes the old screen and builds a new one: type 1 uses the
	 * button layout, 2 the slider layout, and anything else the button layout. Returns null when
	 * CallScreen.getInstance gives null.
	 */
	private CallScreen getCallScreen()
	{
		synchronized (callScreenLock)
		{
			CallScreen callScreen = null;
			Log.d(TAG, "getCallScreen");

			if (callScreenLayout != 0
					&& this.callScreen != null
					&& displayCallScreenType == Common
							.getDisplayCallScreenType())
			{
				callScreen = this.callScreen;
			}
			else
			{
				Log.d(TAG, "getCallScreen :: new");
				if (this.callScreen != null)
				{
					this.callScreen.close();
					this.callScreen = null;
				}
				displayCallScreenType = Common.getDisplayCallScreenType();
				if (displayCallScreenType == 1)
					callScreenLayout = R.layout.callscreen_button;
				else if (displayCallScreenType == 2)
					callScreenLayout = R.layout.callscreen_slider;
				else
					callScreenLayout = R.layout.callscreen_button;

				this.callScreen = CallScreen.getInstance(this,
						callScreenLayout);
				if (this.callScreen != null)
					callScreen = this.callScreen;
			}
			return callScreen;
		}
	}

	/**
	 * Closing the screen also stops the shared countdown, which cancels a pending auto-answer.
	 * Advert data is saved and the impression recorded even when closing throws.
	 */
	public void closeCallScreen()
	{
		synchronized (callScreenLock)
		{
			try
			{
				if (getCallScreen() != null)
					getCallScreen().close();
				if (timer != null)
				{
					timer.Stop();
					timer = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				My.sendErrMsg(ExceptionUtil.getStackTrace(e),ErrorCode.ERROR_CODE_CLOSE_CALLSCREEN);
			}
			AdvertUtils.serializeAdvertData();

			recordCallInfo();
		}
	}

	/**
	 * Adds the current impression in front of those already stored, then saves the list encrypted.
	 * Shown seconds = (now − show time) / 1000, rounded: shown at 10:00:00 and closed 7.6 s later
	 * gives "8". ipd is then replaced, so the same impression is not written twice.
	 */
	public static void recordCallInfo()
	{
		try
		{
			// No category id means no advert impression has been assigned since the last record.
			if (ipd == null || ipd.getCategoryId() == null)
				return;
			
			long end = System.currentTimeMillis();
			long start = DateUtils.Parse(ipd.getShowTime(),
					"yyyy-MM-dd HH:mm:ss").getTime();
			String showTimeLength = Math.round((end - start) / 1000.0f)
					+ "";
			ipd.setShowTimeLength(showTimeLength);
			List<ImpressionDetail> list = new ArrayList<ImpressionDetail>();
			list.add(ipd);
			// 把上次广告数据取出来，
			String path = AdvertUtils.getImpressionDetailPath();
			if (IOUtils.fileExist(path))
			{
				String tempJsonStr = (String) IOUtils.unSerialize(IOUtils
						.getFile(path));
				tempJsonStr = new SecurityImpl().decry(tempJsonStr);
				List<ImpressionDetail> tempList = null;
				if (tempJsonStr != null)
				{
					try
					{
						tempList = AdvertUtils.objectMapper.readValue(
								tempJsonStr,
								new TypeReference<List<ImpressionDetail>>()
								{
								});
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				if (tempList != null && tempList.size() > 0)
					list.addAll(tempList);
			}
			String jsonStr = AdvertUtils.objectMapper.writeValueAsString(list);
			IOUtils.saveFile(path, IOUtils.serialize(new SecurityImpl()
					.encry(jsonStr)));
			ipd = new ImpressionDetail();
		}
		catch (Throwable e1)
		{
			e1.printStackTrace();
			String exception = ExceptionUtil.getStackTrace(e1);
			My.sendErrMsg(exception,ErrorCode.ERROR_CODE_RECORD_ADVERT_INFO);
		}
	      
	}
	
	/**
	 * Stops any previous countdown, so only one shared timer is active.
	 */
	public com.cc.utility.Timer getNewTimer(int interval, Handler handler)
	{
		synchronized (handler)
		{
			if (timer != null)
				timer.Stop();
			timer = new com.cc.utility.Timer(interval, handler);
			return timer;
		}
	}

	/**
	 * Null until the first service object is constructed.
	 */
	public static Cc getInstance()
	{
		return instance;
	}

	private static void setInstance(Cc instance)
	{
		Cc.instance = instance;
	}

	private ITelephony getiTelephony()
	{
		return iTelephony;
	}

	public static String getOutCallingNumber()
	{
		return outCallingNumber;
	}

	/**
	 * A non-empty number is always stored. An empty or null one is stored only after started, so
	 * the value can't be cleared before the first IDLE event.
	 */
	public static void setOutCallingNumber(String outNum)
	{
		synchronized (outNumberLock)
		{
			if (null != outNum && !"".equals(outNum))
			{
				outCallingNumber = outNum;
			}
			else
			{
				Log.e(TAG + ">>>>>>>>>>>>", ">>>>>>>>>>>>>started=" + started);
				if (started)
					outCallingNumber = outNum;
			}
		}
	}

	public static String getInCallingNumber()
	{
		return inCallingNumber;
	}

	public static void setInCallingNumber(String inCallingNumber)
	{
		Cc.inCallingNumber = inCallingNumber;
	}

	/**
	 * Closes the screen, then calls the hidden endCall. Any failure, such as a null instance or
	 * binder or a missing method, falls back to the helper service when it is bound.
	 */
	public static void hangUp()
	{
		try
		{
			getInstance().closeCallScreen();
			ITelephony.class.getMethod("endCall").invoke(getInstance().getiTelephony());
		}
		catch (Exception e)
		{
			Log.e(TAG, "Sending a auto_hangup broderCast");
			e.printStackTrace();
			boolean b = false;
			if (getCcPhone() != null && ccPhoneIsAlive)
			{
				try
				{
					b = getCcPhone().endCall();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
			if (b)
				Log.e(TAG, "CcPhone endCall success ！");
		}
	}

	/**
	 * Acts only while ringing. Fallback order: the hidden answerRingingCall, then the helper
	 * service, then a simulated wired-headset press (plug in, hook down, hook up, plug out, 5 ms
	 * apart).
	 */
	public static void answerCall()
	{
		if (CALLSTATE.equals(CALLRING))
		{
			try
			{
				Log.d(TAG, "AutoAnswer :: Answer");
				getInstance().closeCallScreen();
				ITelephony.class.getMethod("answerRingingCall").invoke(getInstance().getiTelephony());

			}
			catch (Exception e)
			{
				Log.e(TAG, "Sending a auto_answer broderCast");
				e.printStackTrace();
				boolean b = false;
				if (getCcPhone() != null && ccPhoneIsAlive)
				{
					try
					{
						b = getCcPhone().answerRingingCall();
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
				}
				if (b)
					Log.e(TAG, "CcPhone answer success ！");
				else
				{
					sendHeadsetPlugIn();
					SystemClock.sleep(5);
					sendHeadsetHookDown();
					SystemClock.sleep(5);
					sendHeadsetHookUp();
					SystemClock.sleep(5);
					sendHeadsetPlugOut();
					SystemClock.sleep(5);
				}
			}
		}
	}

	/**
	 * Broadcasts through the current service instance, as the other headset helpers do, so
	 * getInstance must be non-null.
	 */
	private static void sendHeadsetPlugOut()
	{
		Intent headsetPlugOut = new Intent(Intent.ACTION_HEADSET_PLUG);

		headsetPlugOut.putExtra("status", 0); // 插入为1，拔除为0。
		headsetPlugOut.putExtra("app", "cc");
		headsetPlugOut.putExtra("TAG", "CcService");
		headsetPlugOut.putExtra("state", 0); // 插入为1，拔除为0。
		headsetPlugOut.putExtra("name", "Headset");
		headsetPlugOut.putExtra("microphone", "1"); // 麦可用为1，不可用为0。
		getInstance().sendOrderedBroadcast(headsetPlugOut, null);
	}

	private static void sendHeadsetHookUp()
	{
		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		// Arguments: down time 0, event time now, ACTION_UP for the headset hook key, then repeat,
		// meta state, device id, scan code and flags, all 0.
		KeyEvent up = new KeyEvent(0, System.currentTimeMillis(),
				KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0, 0, 0, 0,
				0);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, up);
		getInstance().sendOrderedBroadcast(buttonUp, null);
	}

	private static void sendHeadsetHookDown()
	{
		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent down = new KeyEvent(0, System.currentTimeMillis(),
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0, 0, 0,
				0, 0);
		buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, down);
		getInstance().sendOrderedBroadcast(buttonDown, null);
	}

	private static void sendHeadsetPlugIn()
	{
		Intent headsetPlug = new Intent(Intent.ACTION_HEADSET_PLUG);
		headsetPlug.putExtra("state", 1); // 插入为1，拔除为0。
		headsetPlug.putExtra("name", "Headset");
		headsetPlug.putExtra("microphone", "1"); // 麦可用为1，不可用为0。
		getInstance().sendOrderedBroadcast(headsetPlug, null);
	}

	/**
	 * Setting 0 turns auto-answer off; 1 to 4 give 5, 10, 20 and 30 s. For example, setting 2
	 * gives 10000 ms, and the toast shows 10000 / 1000 = 10 seconds. The Timer gets a 1000 ms step
	 * and that delay; its WHAT_END message triggers answerCall.
	 */
	private void autoAnswer()
	{

		Log.d(TAG, "autoAnswer");
		int choice = Common.getChoiceAutoAnswer();

		int time = 0;

		if (choice == 0)
		{
			return;
		}
		if (choice == 1)
		{
			time = 5000;
		}
		else if (choice == 2)
		{
			time = 10000;
		}
		else if (choice == 3)
		{
			time = 20000;
		}
		else if (choice == 4)
		{
			time = 30000;
		}
		final int endtime = time;
		My.Toast("CC提醒:电话将在"
				+ time
				/ 1000 + "秒后自动接听");

		// The Handler is created on the thread running processCallRing, so answerCall runs there.
		// answerCall checks CALLRING again, so a call answered or ended during the countdown is
		// left alone. The Timer is kept in `timer`, so closeCallScreen stops its countdown.
		new Thread(timer = new com.cc.utility.Timer(1000, endtime, new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (msg.what == com.cc.utility.Timer.WHAT_END)
				{
					Log.d(TAG, "autoAnswer :: Answer");
					answerCall();
				}
				super.handleMessage(msg);
			}
		})).start();

	}

	/**
	 * Ignores a null command or one with no name. A command whose name is already queued is
	 * dropped, even if its other fields differ.
	 */
	public static void addCommand(Command command)
	{
		if (command == null || command.getName() == null)
		{
			return;
		}
		boolean isExist = false;
		synchronized (CommandsObject)
		{
			for (Command cmd : Commands)
			{
				if (cmd.getName().equals(command.getName()))
				{
					isExist = true;
				}
			}
			if (isExist)
			{
				return;
			}
			System.out.println("FengYingService Receive a Command");
			Commands.add(command);
		}
	}

	/**
	 * Returns the oldest queued command and removes it, or null when the queue is empty.
	 */
	public static Command getCommand()
	{
		synchronized (CommandsObject)
		{
			Command cmd = null;
			if (Commands != null && Commands.size() != 0)
			{
				cmd = Commands.get(0);
				Commands.remove(0);
				System.out.println("FengYingService Send a Command");
			}
			return cmd;
		}
	}

	public static void SaveCommands()
	{
		// The lock keeps the list from changing while it is written to the file.
		synchronized (CommandsObject)
		{
			My.SaveCommandToFile(Commands);
		}
	}

	public static Ccphone getCcPhone()
	{
		return ccPhone;
	}

	/**
	 * ccPhoneIsAlive is set only when asInterface gives a non-null proxy; disconnecting clears
	 * both fields.
	 */
	ServiceConnection sc = new ServiceConnection() 
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ccPhone = Ccphone.Stub.asInterface(service);
			if (ccPhone!=null){
				ccPhoneIsAlive = true;
			}	
			Log.e(TAG, "cc service is onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			ccPhone = null;
			ccPhoneIsAlive = false;
			Log.e(TAG, "cc service is onServiceDisconnected");
		}
	};

	Object instanceLock = new Object();

	/**
	 * The receiver is registered on the application context, which refreshes network settings on
	 * each connectivity broadcast.
	 */
	private void initConnectiveStateListener()
	{
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			Log.e(TAG, "Can't get ConnectiveManager");
		}
		else
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			getApplicationContext().registerReceiver(
					new BroadcastReceiver()
					{

						@Override
						public void onReceive(Context context, Intent intent)
						{
							// Network settings are refreshed on every connectivity change. NOTIFY
							// is queued whenever wifi or mobile is connected, and the command
							// queue is run at once.
							HttpUtils.refreshNetworkSetting();
							// When Wi-Fi and mobile are both connected, the second NOTIFY is
							// dropped by addCommand.
							NetworkInfo wni = connectivityManager
									.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
							if (wni != null
									&& wni.getState() == NetworkInfo.State.CONNECTED)
							{
								addCommand(new Command(CommanderUtil.NOTIFY,
										getClass().getName(), false));
							}
							NetworkInfo mni = connectivityManager
									.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
							if (mni != null
									&& mni.getState() == NetworkInfo.State.CONNECTED)
							{
								addCommand(new Command(CommanderUtil.NOTIFY,
										getClass().getName(), false));
							}
							new Thread(LoopThread.getInstance()).start();
						}
					}, intentFilter);
			Log.d(TAG, "ConnectivityStateListener registed");
		}
	}

	/**
	 * Derives whether an advert is due from the call count and a show rate in percent (50 when
	 * unset). tmp = (int)(rate / 100 × count), and an advert is picked only when tmp differs from
	 * the last stored value. At 50%, counts 2, 3 and 4 give 1, 1 and 2, so calls 2 and 4 show an
	 * advert and call 3 does not.
	 */
	private AdvertItem getAdvertItem()
	{
		int callInCount = AdvertUtils.getCallInCount();
		String strFre = (String) Settings.getAdvert().getSettings()
				.get("KEY_Advert_ShowRate");
		float fre;
		if (strFre == null)
		{
			fre = 50;
		}
		else
		{
			fre = Float.parseFloat(strFre);
		}
		int tmp = (int) ((fre / 100 * callInCount));
		AdvertItem adv = null;
		// 判断是否在概率内
		if (tmp != AdvertUtils.getLastNum())
		{
			AdvertUtils.setLastNum(tmp);
			adv = AdvertUtils.getAdvertItemByIndex();
		}
		return adv;
	}

	/**
	 * Both the picture and the background must exist; otherwise the advert is removed through
	 * removeInvalidAdvertItem and false is returned.
	 */
	private boolean checkAdvertItemExists(AdvertItem adv)
	{
		boolean bl = false;
		if (adv != null)
		{
			if (!AdvertUtils.isAdvPicExist(adv.getId()))
			{
				AdvertUtils.removeInvalidAdvertItem(adv.getId());
			}
			else if (!AdvertUtils.isAdvPicBgExist(adv.getId()))
			{
				// 广告背景不存在
				AdvertUtils.removeInvalidAdvertItem(adv.getId());
			}
			else
			{
				bl = true;
			}
		}
		return bl;
	}

	private void assignImpressionDetail(AdvertItem adv)
	{
		// recordCallInfo parses this time with the pattern "yyyy-MM-dd HH:mm:ss", so the formatted
		// date must follow that pattern.
		String showTime = DateUtils.formatCurrentDate();
		ipd.setShowTime(showTime);
		ipd.setAdvertId(adv.getId());
		ipd.setCategoryId(adv.getCategoryId());
		// 呼入
		ipd.setCallMethod("1");
		ipd.setGuid(StringUtil.getUUID());
	}

	/**
	 * Shows the system in-call screen with the dialpad, through the hidden ITelephony methods.
	 * When a method is missing, it falls back to TelecomManager.showInCallScreen with the dialpad;
	 * other failures are only printed.
	 */
	public void showCallScreenWithDialpad()
	{
		try
		{
			ITelephony.class.getMethod("showCallScreen").invoke(getInstance().getiTelephony());
			ITelephony.class.getMethod("showCallScreenWithDialpad", boolean.class).invoke(getInstance().getiTelephony(), true);
		}
		catch (NoSuchMethodException e)
		{
			((TelecomManager) getSystemService(TELECOM_SERVICE)).showInCallScreen(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
