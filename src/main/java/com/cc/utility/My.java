/*
 * Static helpers shared by the app's screens and services, most of them built on Configs, Settings
 * and SIUtil. init must run first: it sets the storage paths, creates their directories and
 * records the screen size that path and size helpers read later. Resource loaders first try a
 * cached file and otherwise ask SIUtil to download it, with results coming back as Handler
 * messages in both cases. Call-screen schemas are kept in lists held by Settings; the Add methods
 * replace matching entries and save, and the select methods pick the best active match for a call.
 * The rest covers toasts, update download, shortcuts, notifications, ringtones and number-region
 * lookup.
 */
package com.cc.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.EditText;

import com.cc.Configs;
import com.cc.model.Command;
import com.cc.model.Contact;
import com.cc.model.Music;
import com.cc.model.ResItem;
import com.cc.model.ResultData;
import com.cc.model.SearchResCondition;
import com.cc.model.ErrorCode;
import com.cc.settings.Common;
import com.cc.task.AddSuggestTask;
import com.cc.task.TaskManager;
import com.dalvolia.R;
import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.settings.Cc;
import com.cc.settings.Settings;
import com.cc.settings.UserInfo;
import com.cc.model.IntSize;
import com.cc.mtjp.model.PageData;
import com.cc.mtjp.model.SearchParam;

import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class My {
	/**
	 * Runs under the class lock so that two threads initialising at once do not race. Every path
	 * is built from the external storage root plus "cc/"; with a root of /storage/x the cache
	 * directory becomes /storage/x/cc/Cache/.
	 */
	public static void init(Context context) throws IOException {
		synchronized (lock) {
			if (context == null)
				throw new IllegalArgumentException("context is null");
			// The context is set first because getPhoneUtils and the other helpers read it back
			// from Configs.
			Configs.setContext(context);
			if (phoneUtils == null)
				phoneUtils = new PhoneUtils(context);
			String app = Environment.getExternalStorageDirectory().getPath() + "/cc/";
			Configs.setPATH_SDCARD(Environment.getExternalStorageDirectory().getPath() + "/");
			Configs.setPATH_APP(app);
			Configs.setPATH_CACHE(app + "Cache/");
			Configs.setPATH_RES(app + "Res/");
			Configs.setPATH_SETTING(app + "Setting/");
			Configs.setPATH_TASK(app + "Task/");
			Configs.setPATH_PUSH(app + "Push/");
			// Must come after the path setters, because initPath reads those values to rebuild
			// cachePath and resPath and to create the directories.
			initPath();
			// The size is stored in portrait terms, because PhoneUtils swaps width and height in
			// landscape.
			IntSize size = phoneUtils.getScreenPixSize();
			Configs.setSCREEN_WIDTH(size.getWidth());
			Configs.setSCREEN_HEIGHT(size.getHeight());
			Configs.setInited(true);
		}
	}

	/**
	 * Builds the shared instance lazily from the context in Configs, outside the lock that init
	 * uses; the PhoneUtils constructor throws if that context is still null.
	 */
	public static PhoneUtils getPhoneUtils() {
		if (phoneUtils == null)
			phoneUtils = new PhoneUtils(Configs.getContext());
		return phoneUtils;
	}

	/**
	 * Builds one map per row, pairing field names with row values by position. With names
	 * {"a","b"} and row {1, 2} the map is {a=1, b=2}. Each row needs at least as many values as
	 * there are names.
	 */
	public static List<Map<String, Object>> createSimpleAdapterData(
			String[] fieldNames, List<Object[]> fieldValues) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < fieldValues.size(); i++) {
			Map<String, Object> m = new HashMap<String, Object>();
			for (int cellindex = 0; cellindex < fieldNames.length; cellindex++)
				m.put(fieldNames[cellindex], fieldValues.get(i)[cellindex]);
			data.add(m);
		}
		return data;
	}

	/**
	 * Appends to the given list in place and returns that same list; if any argument is null,
	 * nothing is added and the result is null.
	 */
	public static List<Map<String, Object>> AppendSimpleAdapterData(
			List<Map<String, Object>> srcListMap, String[] fieldNames,
			List<Object[]> fieldValues) {
		if (srcListMap == null || fieldNames == null || fieldValues == null)
			return null;
		for (int i = 0; i < fieldValues.size(); i++) {
			Map<String, Object> m = new HashMap<String, Object>();
			for (int cellindex = 0; cellindex < fieldNames.length; cellindex++)
				m.put(fieldNames[cellindex], fieldValues.get(i)[cellindex]);
			srcListMap.add(m);
		}
		return srcListMap;
	}

	/**
	 * On a cache hit the reply carries the icon's file path, not its bytes; on a miss
	 * SIUtil.getResIcon downloads the icon, saves it to the same path and replies with that path.
	 */
	public static void LoadResIcon(String resID, Handler handler, int what,
			String type) {
		String savefile_path = getResIconPath(resID);
		byte[] savefile_data = IOUtils.getFile(getResIconPath(resID));
		if (savefile_data != null) {
			SIUtil.SendDataBack(handler, what, savefile_path);
		} else {
			SIUtil.getResIcon(resID, resID, handler, what, type);
		}
	}

	/**
	 * Reads from the background-file path, the same path that SIUtil.getResPic saves into, and
	 * replies with the bytes in both cases.
	 */
	public static void LoadResPic(String resID, Handler handler, int what,
			String type) {
		byte[] savefile_data = IOUtils.getFile(getResBgPath(resID));
		if (savefile_data != null) {
			SIUtil.SendDataBack(handler, what, savefile_data);
		} else
			SIUtil.getResPic(resID, handler, what, type);
	}

	/**
	 * The cached page is read even when it will not be used. A forced call with a network always
	 * downloads. Otherwise the cache is used unless it is missing, empty or older than 2 hours
	 * (7,200,000 ms), and without a network a stale cache still triggers the download attempt.
	 */
	public static void searchPictureIds(SearchParam sp, Handler handler,
			int what, boolean bExec) {
		boolean isNetworkAvailable = getPhoneUtils().isNetworkAvailable();
		String savefile_path = getPicIdListPath(sp.getPageIndex(),
				sp.getType());
		PageData pageData = (PageData) IOUtils.unSerialize(IOUtils
				.getFile(savefile_path));
		if (bExec && isNetworkAvailable) {// 网络版本,强制执行,从网络下载
			SIUtil.listRes(sp, handler, what);
		} else {// 无网络版本 或 非强制执行,直接从文件读写
			// 优先判断本地文件
			if (pageData == null || pageData.getResultItemList() == null
					|| pageData.getResultItemList().size() <= 0
					|| System.currentTimeMillis() - pageData.getDt() > 2 * 60
							* 60 * 1000) {// 缓存超过2小时则重新下载
				SIUtil.listRes(sp, handler, what);
			} else {
				SIUtil.SendDataBack(handler, what, pageData);
			}
		}
	}

	/**
	 * Shared instance, set by init or on first getPhoneUtils call.
	 */
	private static PhoneUtils phoneUtils = null;
	/**
	 * Guards init only.
	 */
	private static final Object lock = new Object();

	/**
	 * True when the directory already exists; otherwise the result of mkdirs, which is false if a
	 * plain file already uses that name.
	 */
	public static boolean createDir(String pathname) {
		File f = new File(pathname);
		if (f.exists() && f.isDirectory())
			return true;
		return f.mkdirs();
	}

	/**
	 * cachePath has no trailing slash, hence the "/"; icon ID "42" maps to cachePath +
	 * "/icon_42.dat".
	 */
	public static String getResIconPath(String icon_ID) {
		return cachePath + "/icon_" + icon_ID + ".dat";
	}

	public static String getResPicPath(String pic_ID) {
		return Configs.getPATH_RES() + "pic_" + pic_ID + ".dat";
	}

	/**
	 * After initPath, resPath and Configs.getPATH_RES() point to the same Res directory, one
	 * without and one with a trailing slash.
	 */
	public static String getResBgPath(String bg_ID) {
		return resPath + "/bg_" + bg_ID + ".dat";
	}

	public static String getResRingPath(String ring_ID) {
		return Configs.getPATH_RES() + "ring_" + ring_ID + ".dat";
	}

	/**
	 * 来电图片与背景合成的动画文件
	 */
	public static String getCcPicPath(String pic_ID, String bg_ID) {
		// Picture "7" on background "9" gives Res/cc_7_9.ccp.
		return Configs.getPATH_RES() + "cc_" + pic_ID + "_" + bg_ID + ".ccp";
	}

	/**
	 * 合成动画的第一帧图片
	 */
	public static String getCcPicPathFirst(String ccPicPath) {
		return ccPicPath + ".first";
	}

	/**
	 * 在后台把方案的GIF动画逐帧合成到背景上，存为合成动画文件及其第一帧，供以后的来电播放
	 */
	public static void createCcPic(CallScreenInfo csi) {
		// Reads the background and the GIF from their resource files and hands them to the decoder
		// with an action that writes the combined file. The DIY flag comes from the schema's
		// CSI_TYPE, and any exception is only printed.
		try {
			GifActionImpl action = new GifActionImpl(IOUtils.getFile(getResBgPath(csi.getBgID())), getCcPicPath(csi.getPicID(), csi.getBgID()));
			action.setDiy(isDiy(csi));
			new GifDecoder(IOUtils.getFile(getResPicPath(csi.getPicID())), action).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isResPicExist(String pic_ID) {
		return IOUtils.fileExist(getResPicPath(pic_ID));
	}

	public static boolean isResBgExist(String bg_ID) {
		return IOUtils.fileExist(getResBgPath(bg_ID));
	}

	/**
	 * Page 2 of type "hot" maps to cachePath + "/picIdList_hot_2.dat"; SIUtil.listRes writes this
	 * file and searchPictureIds reads it.
	 */
	public static String getPicIdListPath(int pageIndex, String type) {
		return cachePath + "/picIdList_" + type + "_" + pageIndex + ".dat";
	}

	/**
	 * Turns any save exception into false after printing it.
	 */
	public static boolean SaveByteToFile(byte[] data, String savefile) {
		try {
			IOUtils.saveFile(savefile, data);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Acts only on state messages, whose payload is an array that starts with a state code; for
	 * the receiving state, elements 1 and 2 are the total and current byte counts.
	 */
	public static void processProgressDialog(ProgressDialog progressDialog,
			Message msg, String msgString) {
		if (progressDialog == null || msg == null
				|| msg.what != SIUtil.MSG_SendStateBack)
			return;
		Object[] sentBackData;
		if ((sentBackData = (Object[]) SIUtil.GetSentBackState(msg)) == null)
			return;
		Integer stateCode = (Integer) sentBackData[0];
		try {
			if (stateCode == HttpUtils.STATE_REQUESTING) {
				Log.d("Utils", "processProgressDialog :: STATE_REQUESTING");
				// A null or non-blank string replaces the dialog's message, while a blank string
				// keeps the message it already has.
				if (msgString == null || msgString.trim().length() > 0)
					progressDialog.setMessage(msgString);
				progressDialog.show();
				progressDialog.setProgress(0);
			} else if (stateCode == HttpUtils.STATE_RESPONDING) {
				Log.d("Utils", "processProgressDialog :: STATE_RESPONDING");
			} else if (stateCode == HttpUtils.STATE_DONE) {
				Log.d("Utils", "processProgressDialog :: STATE_DONE");
				progressDialog.dismiss();
			} else if (stateCode == HttpUtils.STATE_ERROR) {
				Log.d("Utils", "processProgressDialog :: STATE_ERROR");
				progressDialog.dismiss();
			} else if (stateCode == HttpUtils.STATE_RECEIVING) {

				// Bytes are converted to whole KB by truncation. A total of 2,560,000 and current
				// of 1,280,000 give 2500 and 1250 KB, so progress is 50.
				int total = (int) (((Integer) sentBackData[1]).intValue() / 1.0 / 1024);
				int current = (int) (((Integer) sentBackData[2]).intValue() / 1.0 / 1024);
				int progress = 0;
				// Progress stays 0 unless the total is positive, which avoids dividing by zero.
				if (total > 0)
					progress = (int) (current / 1.0 / total * 100);
				Log.d("Utils", "processProgressDialog :: STATE_RECEIVING : "
						+ "Progress=" + progress + "\t" + current + "/" + total);
				// A negative total means the size is unknown, so the dialog switches to a spinner
				// and is re-shown for the style to take effect; otherwise the KB values drive the
				// bar.
				if (progressDialog != null)
					if (total < 0) {
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.dismiss();
						progressDialog.show();
					} else {
						progressDialog.setMax(total);
						progressDialog.setProgress(current);
					}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Defaults until initPath replaces them; neither has a trailing slash, so the path getters add
	 * "/" themselves.
	 */
	public static String cachePath = "/sdcard/cc/Cache";
	public static String resPath = "/sdcard/cc/Res";

	/**
	 * Failures from createDir are ignored, so a directory that could not be made only shows up
	 * when a later file write fails.
	 */
	public static void initPath() {
		cachePath = Configs.getPATH_APP() + "Cache";
		resPath = Configs.getPATH_APP() + "Res";
		for (String p : new String[] { Configs.getPATH_CACHE(), Configs.getPATH_RES(), Configs.getPATH_SETTING(),
				Configs.getPATH_TASK(), Configs.getPATH_PUSH() })
			createDir(p);
	}

	/**
	 * 从异常信息中取得错误码（如"E000010:SI"中的E000010）
	 */
	public static String getErrorCode(Throwable e) {
		// A message that starts with E and six digits yields its first seven characters, so
		// "E000010:SI" gives "E000010". With no such code, an IOException maps to "E000001", and
		// anything else, null included, maps to an empty string.
		String m = e == null ? null : e.getMessage();
		if (m != null && m.matches("^E\\d{6}.*"))
			return m.substring(0, 7);
		return e instanceof IOException ? "E000001" : "";
	}

	/**
	 * 导入旧版本保存的UID
	 * 
	 * @return 导入成功时为true
	 */
	public static boolean importOldUid() {
		// Reads a serialized UserInfo from a fixed file under the storage root; a missing file, a
		// null UID or a UID of "0" all give false and leave the current UID unchanged.
		UserInfo old = (UserInfo) IOUtils.unSerialize(IOUtils.getFile(Configs.getPATH_SDCARD() + "FengYing/UserInfo.cc"));
		String uid = old == null ? null : old.getSettings().get("UID");
		if (uid == null || "0".equals(uid))
			return false;
		UserInfo.setUid(uid);
		return true;
	}

	/**
	 * Any lookup failure is printed and gives null.
	 */
	public static String getAppVersion() {
		try {
			Context c = Configs.getContext();
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void Toast(String msg) {
		Toast(msg, Configs.getContext());
	}

	public static void Toast(int resId) {
		Toast(Configs.getContext().getString(resId));
	}

	/**
	 * 在主线程中显示提示，可在任意线程调用
	 */
	public static void Toast(final String msg, final Context context) {
		if (context == null || msg == null)
			return;
		// The toast is posted to the main looper, which is what lets callers on background threads
		// use it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 提示有新版本，确认后把更新包下载到任务目录，下载完成后安装
	 */
	public static void AlertUpdate(final String url, final Activity activity) {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("提示");
		ad.setMessage("发现新版本，是否更新？");
		// Only the positive button starts the download; cancel just closes the dialog.
		ad.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				downloadUpdate(url, activity);
			}
		});
		ad.setNegativeButton("取消", null);
		ad.show();
	}

	/**
	 * 下载更新包（显示进度），保存为任务目录下与地址同名的文件，完成后调用setup安装
	 */
	private static void downloadUpdate(String url, final Activity activity) {
		// The file takes the URL's last path segment as its name, so a URL ending in app.apk is
		// saved as app.apk in the task directory. The dialog cannot be cancelled, so the only way
		// it closes is through the reply below.
		final String path = Configs.getPATH_TASK() + Uri.parse(url).getLastPathSegment();
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新...");
		pd.setCancelable(false);
		pd.show();
		final Handler handler = new Handler(Looper.getMainLooper());
		HttpUtils.refreshNetworkSetting();
		HttpUtils.startPost(url, null, new HttpUtils.OnDataReceivedListener<HttpUtils.HttpResponseData>() {
			public void Received(HttpUtils.HttpResponseData data) {
				// Counts as saved only with a 200 status, a non-empty body and a successful write;
				// anything else shows the failure toast.
				final boolean saved = data != null && data.getCode() == 200 && data.getContentBody() != null
						&& data.getContentBody().length > 0 && SaveByteToFile(data.getContentBody(), path);
				handler.post(new Runnable() {
					public void run() {
						pd.dismiss();
						if (saved)
							setup(path, activity);
						else
							Toast("下载更新失败，请稍后重试！", activity);
					}
				});
			}
		}, new HttpUtils.OnHttpStatusChangedListener() {
			public void statusChanged(int status, final int total, final int loaded) {
				// Progress is posted only while receiving and only when the total is known, so an
				// unknown length leaves the bar at zero.
				if (status == HttpUtils.STATE_RECEIVING && total > 0)
					handler.post(new Runnable() {
						public void run() {
							pd.setMax(total);
							pd.setProgress(loaded);
						}
					});
			}
		});
	}

	/**
	 * 查询用户激活状态，返回"1"表示已激活
	 */
	public static void getUserRegStatus(Handler handler, int what) {
		SIUtil.getUserRegStatus(handler, what);
	}

	/**
	 * A schema counts as DIY only when its data map has CSI_TYPE equal to "1".
	 */
	public static boolean isDiy(CallScreenInfo csi) {
		return csi != null && csi.getData() != null && "1".equals(csi.getData().get("CSI_TYPE"));
	}

	/**
	 * 重新从文件加载来电图片、彩贴、传情和收藏方案
	 */
	public static void LoadCallSchemas(Handler handler) {
		// The lists are cleared first, so the loads do not add to stale entries. Each load has its
		// own try, so one failing file does not stop the others.
		Settings.getCallPic().getData().clear();
		Settings.getSticker().getData().clear();
		Settings.getItsCall().getData().clear();
		Settings.getCollection().getDataPic().clear();
		Settings.getCollection().getDataRing().clear();
		Settings.getCollection().getDataMms().clear();
		try {
			Settings.loadCallPic();
		} catch (IOException e) {
			Log.d("My", e.getMessage());
		}
		try {
			Settings.loadSticker();
		} catch (IOException e) {
			Log.d("My", e.getMessage());
		}
		try {
			Settings.loadItsCall();
		} catch (IOException e) {
			Log.d("My", e.getMessage());
		}
		try {
			Settings.loadCollection();
		} catch (IOException e) {
			Log.d("My", e.getMessage());
		}
	}

	/**
	 * 设置来电图片方案：替换主叫、被叫相同的旧方案并保存
	 */
	public static boolean AddCallPicCallSchema(CallSchema cs, Handler handler) {
		// If the reload fails it is only logged, and the schema is added to whatever list is
		// already in memory.
		try {
			Settings.loadCallPic();
		} catch (IOException e) {
			Log.d("My", e.getMessage());
		}
		return addSchema(Settings.getCallPic(), Settings.getCallPic().getData(), cs, handler);
	}

	/**
	 * 设置彩贴（指定联系人的来电图片）方案
	 */
	public static boolean AddStickerCallSchema(CallSchema cs, Handler handler) {
		try {
			Settings.loadSticker();
		} catch (IOException e) {
			Log.d("My", e.getMessage());
		}
		return addSchema(Settings.getSticker(), Settings.getSticker().getData(), cs, handler);
	}

	/**
	 * 设置传情方案
	 */
	public static boolean AddItsCallSchema(CallSchema cs, Handler handler) {
		try {
			Settings.loadItsCall();
		} catch (IOException e) {
			Log.d("My", e.getMessage());
		}
		return addSchema(Settings.getItsCall(), Settings.getItsCall().getData(), cs, handler);
	}

	/**
	 * 收藏来电图片，相同ID的只收藏一次
	 */
	public static boolean AddCallPicCollection(CallSchema cs) {
		// Returns true without saving when a schema with the same non-null ID is already there; a
		// schema with a null ID is always added.
		try {
			Settings.loadCollection();
		} catch (IOException e) {
			Log.d("My", e.getMessage());
		}
		ArrayList<CallSchema> list = Settings.getCollection().getDataPic();
		synchronized (list) {
			for (CallSchema c : list)
				if (c.getID() != null && c.getID().equals(cs.getID()))
					return true;
			list.add(cs);
		}
		return save(Settings.getCollection());
	}

	/**
	 * 调用前各Add方法已读入保存的方案（列表为空时），保存时不会丢掉文件中的方案。
	 * 回复KEY_CODE：0 替换了相同ID的方案，1 新增方案
	 */
	private static boolean addSchema(Cc<?> setting, ArrayList<CallSchema> list, CallSchema cs, Handler handler) {
		// Walks the list backwards so that removals do not shift entries still to be visited.
		// Every schema with the same source and destination (nulls equal) is removed, and the code
		// is 0 only if one of them had the same ID. For example, an existing "*"/"*" schema with
		// ID "a" replaced by one with ID "a" gives 0, and by one with ID "b" gives 1.
		int code = 1;
		synchronized (list) {
			for (int i = list.size() - 1; i >= 0; i--) {
				CallSchema c = list.get(i);
				if (eq(c.getSrc(), cs.getSrc()) && eq(c.getDst(), cs.getDst())) {
					if (c.getID() != null && c.getID().equals(cs.getID()))
						code = 0;
					list.remove(i);
				}
			}
			list.add(cs);
		}
		boolean ok = save(setting);
		// The reply with what code 4660 is sent only after the save succeeds.
		if (ok && handler != null) {
			Message msg = handler.obtainMessage(4660);
			Bundle bd = new Bundle();
			bd.putInt("KEY_CODE", code);
			msg.setData(bd);
			handler.sendMessage(msg);
		}
		return ok;
	}

	private static boolean save(Cc<?> setting) {
		try {
			Settings.save(setting);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Null-aware string equality: two nulls are equal.
	 */
	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * 来电图片方案：src为来电号码（去电时为空），dst为去电号码（来电时为空）
	 */
	public static CallSchema selectCallPicSchema(String src, String dst) {
		// An empty src or dst disables that filter. On an incoming call from 138 with a null dst,
		// any schema whose source is "*" or exactly 138 qualifies, whatever its destination.
		CallSchema best = null;
		for (CallSchema cs : Settings.getCallPic().getData())
			if ((isEmpty(src) || matches(cs.getSrc(), src, null)) && (isEmpty(dst) || matches(cs.getDst(), dst, null)))
				best = better(best, cs);
		return best;
	}

	/**
	 * 彩贴方案：联系人ID列表（",id,"）中的联系人或号码本身
	 */
	public static CallSchema selectStickerSchema(String cids, String number) {
		// Wildcard schemas are excluded, so only a listed contact or the exact number can match.
		CallSchema best = null;
		for (CallSchema cs : Settings.getSticker().getData())
			if (matches(cs.getSrc(), number, cids) && !"*".equals(cs.getSrc()))
				best = better(best, cs);
		return best;
	}

	/**
	 * 传情方案：指定联系人或号码的，或对所有来电的
	 */
	public static CallSchema selectItsCallSchema(String cids, String number) {
		CallSchema best = null;
		for (CallSchema cs : Settings.getItsCall().getData())
			if (matches(cs.getSrc(), number, cids))
				best = better(best, cs);
		return best;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * An empty target never matches. The commas around the target keep contact IDs from matching
	 * partly: in ",5,12," the target "12" matches but "1" does not.
	 */
	private static boolean matches(String target, String number, String cids) {
		if (isEmpty(target))
			return false;
		return "*".equals(target) || target.equals(number) || (cids != null && cids.contains("," + target + ","));
	}

	/**
	 * 启用且在有效期内的方案中，优先级高的优先，其次为最新设置的
	 */
	private static CallSchema better(CallSchema best, CallSchema cs) {
		long now = System.currentTimeMillis();
		// A schema must have status 1 and the current time must lie within its start and end
		// times, where a bound of 0 or less means no limit.
		if (cs.getStatus() != 1 || (cs.getDts() > 0 && now < cs.getDts()) || (cs.getDte() > 0 && now > cs.getDte()))
			return best;
		// Higher priority wins; with equal priority the later dt wins, and with equal dt the later
		// schema in the list wins, because of >=.
		if (best == null || cs.getPrio() > best.getPrio() || (cs.getPrio() == best.getPrio() && cs.getDt() >= best.getDt()))
			return cs;
		return best;
	}

	/**
	 * 通知重新加载方案，type 1 为来电图片
	 */
	public static void sendDaBoReload(int type, Context context) {
		if (type == 1) {
			Intent it = new Intent("com.assistant.impl.SET_PIC.Action");
			// Setting the package limits the broadcast to receivers inside this app.
			it.setPackage(context.getPackageName());
			context.sendBroadcast(it);
		}
	}

	/**
	 * 资源加载：本地文件存在时直接回复，否则从服务器下载并保存
	 */
	private static void loadRes(String siName, String resID, String path, Handler handler, int what) {
		// A cache hit replies at once on the calling thread; a miss replies later from SIUtil's
		// worker thread, after the download has been saved to the same path.
		byte[] data = IOUtils.getFile(path);
		if (data != null)
			SIUtil.SendDataBack(handler, what, data);
		else
			SIUtil.getRes(siName, resID, path, handler, what);
	}

	public static void LoadResPic(String resID, Handler handler, int what) {
		loadRes("getResPic", resID, getResPicPath(resID), handler, what);
	}

	public static void LoadResBg(String resID, Handler handler, int what) {
		loadRes("getResBg", resID, getResBgPath(resID), handler, what);
	}

	public static void LoadResPreview(String resID, Handler handler, int what) {
		// Previews, and icons below, are cached in the cache directory, while pictures,
		// backgrounds and rings go to the resource directory.
		loadRes("getResPreview", resID, Configs.getPATH_CACHE() + "preview_" + resID + ".dat", handler, what);
	}

	public static void LoadResRing(String resID, Handler handler, int what) {
		loadRes("getResRing", resID, getResRingPath(resID), handler, what);
	}

	/**
	 * Uses the "resicon_" file name, separate from the "icon_" file used by the four-argument
	 * LoadResIcon.
	 */
	public static void LoadResIcon(String resID, Handler handler, int what) {
		loadRes("getResIcon", resID, Configs.getPATH_CACHE() + "resicon_" + resID + ".dat", handler, what);
	}

	public static void loadSubjectIcon(String icon, String subjectId, Handler handler, int what) {
		// Reads the same file that SIUtil.getSubjectIcon saves to.
		byte[] data = IOUtils.getFile(Configs.getPATH_CACHE() + "subject_" + subjectId + ".dat");
		if (data != null)
			SIUtil.SendDataBack(handler, what, data);
		else
			SIUtil.getSubjectIcon(icon, subjectId, handler, what);
	}

	/**
	 * 搜索资源，回复ResultData，其数据为PagedData&lt;ResItem&gt;
	 */
	public static void LoadSearchResource(SearchResCondition sc, ResultData rd, Handler handler, int what) {
		SIUtil.searchRes(sc, rd, null, handler, what);
	}

	public static void LoadSearchSubjectResource(SearchResCondition sc, ResultData rd, Handler handler, int what,
			String subjectId) {
		SIUtil.searchRes(sc, rd, subjectId, handler, what);
	}

	/**
	 * 彩信分类，回复List&lt;ResCategory&gt;
	 */
	public static void LoadResCategory(String fatherId, boolean reload, Handler handler, int what) {
		// A null type makes SIUtil pick the MMS category service.
		SIUtil.getResCategory(fatherId, null, handler, what);
	}

	/**
	 * 分类：type 1 来电图片，3 铃声，4 传情
	 */
	public static void LoadVersionCategory(String fatherId, int type, boolean reload, Handler handler, int what) {
		// The numeric type is sent as text and selects the version-category service.
		SIUtil.getResCategory(fatherId, String.valueOf(type), handler, what);
	}

	public static void getSubjectList(Handler handler, int what, boolean reload) {
		SIUtil.getSubjectList(handler, what);
	}

	public static void LoadValidClientFri(List<Contact> contacts, boolean reload, Handler handler, int what) {
		SIUtil.getValidClientFri(contacts, handler, what);
	}

	public static void LoadShareToFri(String numbers, Handler handler, int what) {
		SIUtil.getShareToFri(numbers, handler, what);
	}

	/**
	 * 屏幕尺寸，如"320x480"
	 */
	public static String getScreenWxH() {
		// Gives the portrait size recorded by init, such as "480x800".
		return Configs.getScreenWidth() + "x" + Configs.getScreenHeight();
	}

	/**
	 * 自制来电图片的资源ID
	 */
	public static String getDiyRandomId() {
		// Concatenates the current milliseconds and a random 0–999 with no separator; 1000 ms and
		// 42 give "diy100042".
		return "diy" + System.currentTimeMillis() + new Random().nextInt(1000);
	}

	public static void StartActivity(String action, String className, Bundle bundle, Activity activity) {
		// The class name is resolved inside the activity's own package.
		Intent it = new Intent(action);
		it.setClassName(activity, className);
		if (bundle != null)
			it.putExtras(bundle);
		activity.startActivity(it);
	}

	public static void sendBroderCast(Context context, Intent intent) {
		context.sendBroadcast(intent);
	}

	/**
	 * 意见反馈
	 */
	public static void addSuggest(final Activity activity) {
		final View v = activity.getLayoutInflater().inflate(R.layout.alert_suggest_add, null);
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("意见反馈");
		ad.setView(v);
		ad.setPositiveButton("提交", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String content = ((EditText) v.findViewById(R.id.suggest_value_et)).getText().toString().trim();
				// An empty entry only shows a prompt; the dialog still closes, so the user has to
				// reopen it.
				if (content.length() == 0) {
					Toast("请输入您的意见！");
					return;
				}
				com.cc.task.Task task = new AddSuggestTask(content);
				task.setAutoStart(true);
				task.setAutoDelete(true);
				task.setName("意见反馈");
				TaskManager.createTask(task);
				Toast("感谢您的意见！");
			}
		});
		ad.setNegativeButton("取消", null);
		ad.show();
	}

	/**
	 * Reports only the stored flag, not whether the launcher actually has the shortcut.
	 */
	public static boolean isExistsForShortcut(Activity activity) {
		return "true".equals(Settings.getCommon().getSettings().get("KEY_Shortcut"));
	}

	public static void addShortcut(Activity activity) {
		activity.sendBroadcast(shortcut("com.android.launcher.action.INSTALL_SHORTCUT", activity));
		// The flag is set after the broadcast and saved to the common settings right away.
		Settings.getCommon().getSettings().put("KEY_Shortcut", "true");
		Common.saveCommonSettings();
	}

	public static void delShortcut(Activity activity) {
		activity.sendBroadcast(shortcut("com.android.launcher.action.UNINSTALL_SHORTCUT", activity));
		Settings.getCommon().getSettings().remove("KEY_Shortcut");
		Common.saveCommonSettings();
	}

	private static Intent shortcut(String action, Activity activity) {
		// The shortcut opens the Welcome activity as a launcher entry; "duplicate" false asks the
		// launcher not to add a second copy.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClassName(activity, "com.cc.activities.Welcome");
		Intent it = new Intent(action);
		it.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
		it.putExtra("duplicate", false);
		it.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		it.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.drawable.icon));
		return it;
	}

	/**
	 * 发送通知，点击后打开activity，附带标题、内容、通知ID与数据
	 */
	public static void sendNotification(int id, String title, String text, Serializable data, Context context,
			Class<?> activity) {
		// NEW_TASK is set because the context may not be an activity.
		Intent it = new Intent(context, activity);
		it.putExtra("MessageTitle", title);
		it.putExtra("MessageText", text);
		it.putExtra("MessageID", id);
		it.putExtra(KEY_NOTIFICATION_DATA, data);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification ID doubles as the request code, so each ID has its own pending intent,
		// and FLAG_UPDATE_CURRENT replaces the extras when the same ID is sent again.
		PendingIntent pi = PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification.Builder(context).setSmallIcon(R.drawable.icon).setContentTitle(title)
				.setContentText(text).setContentIntent(pi).setAutoCancel(true).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
	}

	public static void cancelNotification(int id) {
		((NotificationManager) Configs.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	/**
	 * Extra key shared by sendNotification and ReceiveActivity.
	 */
	private static final String KEY_NOTIFICATION_DATA = "NotificationData";

	/**
	 * 通知附带的数据
	 */
	public static Object ReceiveActivity(Intent intent) {
		return intent.getSerializableExtra(KEY_NOTIFICATION_DATA);
	}

	/**
	 * 安装下载的程序包
	 */
	public static void setup(String apkPath, Activity activity) {
		// Opens the system package installer for the file, using the APK MIME type.
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		activity.startActivity(it);
	}

	/**
	 * 彩信收藏
	 */
	public static void saveResMmsPictureToFile(ResItem resItem) {
		// An entry whose resource ID equals one already collected is skipped, and the collection
		// is saved only when something is added.
		ArrayList<ResItem> list = Settings.getCollection().getDataMms();
		for (ResItem r : list)
			if (eq(r.getResId(), resItem.getResId()))
				return;
		list.add(resItem);
		save(Settings.getCollection());
	}

	/**
	 * 打开彩信编辑，附带图片文件
	 */
	public static void goMmsEdit(String subject, String path, Activity activity, Contact contact) {
		// The subject fills both the subject and the message body; the recipient is added only
		// when a contact is given.
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra("subject", subject);
		it.putExtra("sms_body", subject);
		if (contact != null)
			it.putExtra("address", contact.getNumber());
		it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		it.setType("image/gif");
		activity.startActivity(it);
	}

	/**
	 * 收藏铃声
	 */
	public static void AddMusicCollection(String id, String title, String path, int type, String onLinePath) {
		// Duplicates are judged by ID together with type, so the same ID can be collected once per
		// type.
		ArrayList<Music> list = Settings.getCollection().getDataRing();
		for (Music m : list)
			if (eq(m.getId(), id) && m.getType() == type)
				return;
		Music m = new Music(id, title, path);
		m.setType(type);
		list.add(m);
		save(Settings.getCollection());
	}

	/**
	 * 设置铃声
	 * 
	 * @param type 1 来电铃声，2 短信铃声
	 */
	public static boolean changeRingTone(String title, String path, int type) {
		// Type 2 sets the notification sound, and any other type sets the ringtone; the file must
		// already exist.
		if (path == null || !new File(path).isFile())
			return false;
		try {
			RingtoneManager.setActualDefaultRingtoneUri(Configs.getContext(),
					type == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE, Uri.fromFile(new File(path)));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 设置为随机铃声时，从已下载的来电铃声中随机选一首
	 */
	public static void changeRandomRingTone() {
		changeRandomRingTone(1);
	}

	public static void changeRandomSMSRingTone() {
		changeRandomRingTone(2);
	}

	private static void changeRandomRingTone(int type) {
		// Does nothing unless the play-ring setting is 1.
		if (Configs.getContext() == null || Common.getPlayRingType() != 1)
			return;
		List<Music> rings = new ArrayList<Music>();
		for (Music m : Settings.getRing().getData())
			if (m.getType() == type)
				rings.add(m);
		if (rings.size() > 0) {
			// Picks uniformly among downloaded rings of the requested type and passes the ring's
			// ID as the title.
			Music m = rings.get(new Random().nextInt(rings.size()));
			changeRingTone(m.getId(), m.getPath(), type);
		}
	}

	/**
	 * 号码段文件
	 */
	private static String getMobileSegPath() {
		return Configs.getPATH_SETTING() + "mobileseg.dat";
	}

	/**
	 * 将号码段文件从程序资源中释放出来
	 */
	public static void initMobileSegFn() {
		// Copies the raw resource into the settings directory; failures are printed, which leaves
		// the file missing.
		try {
			InputStream in = Configs.getContext().getResources().openRawResource(R.raw.mobileseg);
			try {
				IOUtils.saveFile(getMobileSegPath(), SIUtil.bytes(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 号码归属地
	 */
	public static String getMobileSeg(String number) {
		// Extracts the data file on first use, then returns the first element of the region
		// lookup.
		if (!IOUtils.fileExist(getMobileSegPath()))
			initMobileSegFn();
		return MobileSegUtils.getRegion(getMobileSegPath(), number)[0];
	}

	/**
	 * 将前景图片居中合成到缩放为w×h的背景上
	 */
	public static Bitmap mergeBitmap(byte[] bg, Bitmap front, int w, int h) {
		// The background is stretched to w×h, and the front is centred with integer division: 480
		// wide with a 200-wide front gives x = 140. A front larger than w×h gets a negative offset
		// and is cropped.
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		if (bg != null) {
			Bitmap b = BitmapFactory.decodeByteArray(bg, 0, bg.length);
			if (b != null)
				canvas.drawBitmap(Bitmap.createScaledBitmap(b, w, h, true), 0, 0, null);
		}
		if (front != null)
			canvas.drawBitmap(front, (w - front.getWidth()) / 2, (h - front.getHeight()) / 2, null);
		return result;
	}

	/**
	 * 上报错误信息
	 */
	public static void sendErrMsg(String msg, String errorCode) {
		// The error code is prefixed straight onto the message with no separator, and type 4 is
		// used. With a null handler the server's reply is dropped.
		SIUtil.addClientMsg(4, errorCode + msg, null, 0);
	}

	/**
	 * 上报未知归属地的号码
	 */
	public static void sendUnknowAreaMsg(String number, String errorCode) {
		SIUtil.addClientMsg(4, errorCode + number, null, 0);
	}

	/**
	 * 保存待执行的命令
	 */
	public static void SaveCommandToFile(List<Command> commands) {
		try {
			// The commands are copied into an ArrayList so the value passed to serialize is always
			// that concrete list.
			IOUtils.saveFile(Configs.getPATH_SETTING() + "Commands.dat", IOUtils.serialize(new ArrayList<Command>(commands)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared, unsynchronized log that only ever grows; installCcPhoneProcess appends each step to
	 * it.
	 */
	public static final List<String> installCcPhoneLogList = new ArrayList<String>();

	/**
	 * 以root权限安装接听电话组件（R.raw.cc_phone），过程记入installCcPhoneLogList
	 */
	public static void installCcPhoneProcess() {
		String apk = Configs.getPATH_TASK() + "cc_phone.apk";
		try {
			InputStream in = Configs.getContext().getResources().openRawResource(R.raw.cc_phone);
			try {
				IOUtils.saveFile(apk, SIUtil.bytes(in));
			} finally {
				in.close();
			}
			installCcPhoneLogList.add("释放组件到" + apk);
			// Opens a root shell and asks the package manager to install the extracted file,
			// replacing any installed copy.
			Process p = Runtime.getRuntime().exec("su");
			java.io.DataOutputStream os = new java.io.DataOutputStream(p.getOutputStream());
			os.writeBytes("pm install -r " + apk + "\n");
			os.writeBytes("exit\n");
			os.flush();
			// Blocks the calling thread until the shell exits; only exit code 0 is recorded as
			// installed.
			int code = p.waitFor();
			installCcPhoneLogList.add("安装结束，返回码" + code);
			Common.setIsInstallCcPhone(code == 0);
			Common.saveCommonSettings();
		} catch (Exception e) {
			// Any failure, from extraction to the shell, is logged with the root-process error
			// code and leaves the installed flag unchanged.
			installCcPhoneLogList.add(ErrorCode.ERROR_CODE_ROOT_PROCESS + e.getMessage());
		}
	}
}
