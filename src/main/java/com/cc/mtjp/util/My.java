package com.cc.mtjp.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cc.Configs;
import com.cc.mtjp.model.IntSize;
import com.cc.mtjp.model.PageData;
import com.cc.mtjp.model.SearchParam;

import java.io.File;
import java.io.IOException;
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
		byte[] savefile_data = IOUtils.getFile(getResPicPath(resID));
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
		return resPath + "/bg_" + pic_ID + ".dat";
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

	public static final String cachePath = "/sdcard/cc/Cache";
	public static final String resPath = "/sdcard/cc/Res";

	public static void initPath() {
		createDir(cachePath);
		createDir(resPath);
	}
}
