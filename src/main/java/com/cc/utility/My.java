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

import com.cc.Configs;
import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.settings.Cc;
import com.cc.settings.Settings;
import com.cc.settings.UserInfo;
import com.cc.model.IntSize;
import com.cc.mtjp.model.PageData;
import com.cc.mtjp.model.SearchParam;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class My {
	public static void init(Context context) throws IOException {
		synchronized (lock) {
			if (context == null)
				throw new IllegalArgumentException("context is null");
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
			initPath();
			IntSize size = phoneUtils.getScreenPixSize();
			Configs.setSCREEN_WIDTH(size.getWidth());
			Configs.setSCREEN_HEIGHT(size.getHeight());
			Configs.setInited(true);
		}
	}

	public static PhoneUtils getPhoneUtils() {
		if (phoneUtils == null)
			phoneUtils = new PhoneUtils(Configs.getContext());
		return phoneUtils;
	}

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

	public static void LoadResIcon(String resID, Handler rH, int _MSG_Id,
			String type) {
		String savefile_path = getResIconPath(resID);
		byte[] savefile_data = IOUtils.getFile(getResIconPath(resID));
		if (savefile_data != null) {
			SIUtil.SendDataBack(rH, _MSG_Id, savefile_path);
		} else {
			SIUtil.getResIcon(resID, resID, rH, _MSG_Id, type);
		}
	}

	public static void LoadResPic(String resID, Handler rH, int _MSG_Id,
			String type) {
		byte[] savefile_data = IOUtils.getFile(getResBgPath(resID));
		if (savefile_data != null) {
			SIUtil.SendDataBack(rH, _MSG_Id, savefile_data);
		} else
			SIUtil.getResPic(resID, rH, _MSG_Id, type);
	}

	public static void searchPictureIds(SearchParam sp, Handler rH,
			int _MSG_Id, boolean bExec) {
		boolean isNetworkAvailable = getPhoneUtils().isNetworkAvailable();
		String savefile_path = getPicIdListPath(sp.getPageIndex(),
				sp.getType());
		PageData pageData = (PageData) IOUtils.unSerialize(IOUtils
				.getFile(savefile_path));
		if (bExec && isNetworkAvailable) {// 网络版本,强制执行,从网络下载
			SIUtil.listRes(sp, rH, _MSG_Id);
		} else {// 无网络版本 或 非强制执行,直接从文件读写
			// 优先判断本地文件
			if (pageData == null || pageData.getResultItemList() == null
					|| pageData.getResultItemList().size() <= 0
					|| System.currentTimeMillis() - pageData.getDt() > 2 * 60
							* 60 * 1000) {// 缓存超过2小时则重新下载
				SIUtil.listRes(sp, rH, _MSG_Id);
			} else {
				SIUtil.SendDataBack(rH, _MSG_Id, pageData);
			}
		}
	}

	private static PhoneUtils phoneUtils = null;
	private static final Object lock = new Object();

	public static boolean createDir(String pathname) {
		File f = new File(pathname);
		if (f.exists() && f.isDirectory())
			return true;
		return f.mkdirs();
	}

	public static String getResIconPath(String icon_ID) {
		return cachePath + "/icon_" + icon_ID + ".dat";
	}

	public static String getResPicPath(String pic_ID) {
		return Configs.getPATH_RES() + "pic_" + pic_ID + ".dat";
	}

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
		return Configs.getPATH_RES() + "cc_" + pic_ID + "_" + bg_ID + ".ccp";
	}

	/**
	 * 合成动画的第一帧图片
	 */
	public static String getCcPicPathFirst(String ccPicPath) {
		return ccPicPath + ".first";
	}

	public static boolean isResPicExist(String pic_ID) {
		return IOUtils.fileExist(getResPicPath(pic_ID));
	}

	public static boolean isResBgExist(String bg_ID) {
		return IOUtils.fileExist(getResBgPath(bg_ID));
	}

	public static String getPicIdListPath(int pageIndex, String type) {
		return cachePath + "/picIdList_" + type + "_" + pageIndex + ".dat";
	}

	public static boolean SaveByteToFile(byte[] data, String savefile) {
		try {
			IOUtils.saveFile(savefile, data);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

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
			if (stateCode == 1) {
				Log.d("Utils", "processProgressDialog :: STATE_REQUESTING");
				if (msgString == null || msgString.trim().length() > 0)
					progressDialog.setMessage(msgString);
				progressDialog.show();
				progressDialog.setProgress(0);
			} else if (stateCode == 2) {
				Log.d("Utils", "processProgressDialog :: STATE_RESPONDING");
			} else if (stateCode == 4) {
				Log.d("Utils", "processProgressDialog :: STATE_DONE");
				progressDialog.dismiss();
			} else if (stateCode == 4) {
				Log.d("Utils", "processProgressDialog :: STATE_ERROR");
				progressDialog.dismiss();
			} else if (stateCode == 3) {

				int total = (int) (((Integer) sentBackData[1]).intValue() / 1.0 / 1024);
				int current = (int) (((Integer) sentBackData[2]).intValue() / 1.0 / 1024);
				int progress = 0;
				if (total > 0)
					progress = (int) (current / 1.0 / total * 100);
				Log.d("Utils", "processProgressDialog :: STATE_RECEIVING : "
						+ "Progress=" + progress + "\t" + current + "/" + total);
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

	public static String cachePath = "/sdcard/cc/Cache";
	public static String resPath = "/sdcard/cc/Res";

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
		UserInfo old = (UserInfo) IOUtils.unSerialize(IOUtils.getFile(Configs.getPATH_SDCARD() + "FengYing/UserInfo.cc"));
		String uid = old == null ? null : old.getSettings().get("UID");
		if (uid == null || "0".equals(uid))
			return false;
		UserInfo.setUid(uid);
		return true;
	}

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
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 提示有新版本，确认后打开更新包地址下载
	 */
	public static void AlertUpdate(final String url, final Activity activity) {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("提示");
		ad.setMessage("发现新版本，是否更新？");
		ad.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		ad.setNegativeButton("取消", null);
		ad.show();
	}

	/**
	 * 查询用户激活状态，返回"1"表示已激活
	 */
	public static void getUserRegStatus(Handler handler, int what) {
		SIUtil.getUserRegStatus(handler, what);
	}

	public static boolean isDiy(CallScreenInfo csi) {
		return csi != null && csi.getData() != null && "1".equals(csi.getData().get("CSI_TYPE"));
	}

	/**
	 * 重新从文件加载来电图片、彩贴、传情和收藏方案
	 */
	public static void LoadCallSchemas(Handler handler) {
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
		return addSchema(Settings.getCallPic(), Settings.getCallPic().getData(), cs, handler);
	}

	/**
	 * 设置彩贴（指定联系人的来电图片）方案
	 */
	public static boolean AddStickerCallSchema(CallSchema cs, Handler handler) {
		return addSchema(Settings.getSticker(), Settings.getSticker().getData(), cs, handler);
	}

	/**
	 * 设置传情方案
	 */
	public static boolean AddItsCallSchema(CallSchema cs, Handler handler) {
		return addSchema(Settings.getItsCall(), Settings.getItsCall().getData(), cs, handler);
	}

	/**
	 * 收藏来电图片，相同ID的只收藏一次
	 */
	public static boolean AddCallPicCollection(CallSchema cs) {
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
	 * 回复KEY_CODE：0 替换了相同ID的方案，1 新增方案
	 */
	private static boolean addSchema(Cc<?> setting, ArrayList<CallSchema> list, CallSchema cs, Handler handler) {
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

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * 来电图片方案：src为来电号码（去电时为空），dst为去电号码（来电时为空）
	 */
	public static CallSchema selectCallPicSchema(String src, String dst) {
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
		if (cs.getStatus() != 1 || (cs.getDts() > 0 && now < cs.getDts()) || (cs.getDte() > 0 && now > cs.getDte()))
			return best;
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
			it.setPackage(context.getPackageName());
			context.sendBroadcast(it);
		}
	}
}
