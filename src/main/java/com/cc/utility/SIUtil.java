package com.cc.utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cc.Configs;
import com.cc.model.SI;
import com.cc.mtjp.model.PageData;
import com.cc.mtjp.model.SearchParam;
import com.cc.settings.Settings;
import com.cc.settings.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;

public class SIUtil {
	public static final int MSG_SendStateBack = 1024 * 1024 + 2;
	public static final String SENDBACKDATA = "SENDBACKDATA";
	private static final String SENDBACKSTATE = "SENDBACKSTATE";

	public static void listRes(final SearchParam sp, final Handler handler,
			final int what) {

		HttpUtils.refreshNetworkSetting();
		final List<NameValuePair> prms = new ArrayList<NameValuePair>();
		String siAddress = "http://pictures.example:32768/Pictures_" + sp.getType()
				+ ".aspx?page=" + sp.getPageIndex();
		if (siAddress == null || siAddress.length() == 0) {
			SendDataBack(handler, what, null);
		} else {
			final int page = sp.getPageIndex();
			HttpUtils.startPost(siAddress, prms,
					new HttpUtils.OnDataReceivedListener<HttpUtils.HttpResponseData>() {
						public void Received(HttpUtils.HttpResponseData data) {
							if (data == null)
								SendDataBack(handler, what, null);
							else if (data.getCode() != 200)
								SendDataBack(handler, what, null);
							else if (data.getContentBody() == null
									|| data.getContentBody().length == 0)
								SendDataBack(handler, -1, null);
							else {// 解析逗号分隔的图片ID列表
								StringBuffer result = new StringBuffer(
										new String(data.getContentBody()));
								if (result.toString().startsWith(","))
									result = result.deleteCharAt(0);
								String[] resultArr = result.toString().split(
										",");
								// 转化为PageData
								PageData pd = new PageData();
								pd.setType(sp.getType());
								if (resultArr != null && resultArr.length > 0) {
									pd.getResultItemList().addAll(
											Arrays.asList(resultArr));
								}
								My.SaveByteToFile(IOUtils
										.serialize(pd), My
										.getPicIdListPath(page, sp.getType()));
								SendDataBack(handler, what, pd);
							}
						}
					}, 2);
		}

	}

	public static void getResIcon(String resId, String wXh, Handler handler,
			int what, String type) {
		HttpUtils.refreshNetworkSetting();
		String siAddress = "http://pictures.example:32768/Picture/" + type + "/"
				+ resId + "/" + getPreviewJpg();
		if (siAddress == null || siAddress.length() == 0) {
			SendDataBack(handler, what, null);
		} else {
			HttpUtils.startPost(siAddress, null, new HttpUtils.OnDataReceivedListener<HttpUtils.HttpResponseData>() {
				public void Received(HttpUtils.HttpResponseData data) {
					if (data == null)
						SendDataBack(handler, what, null);
					else if (data.getCode() != 200)
						SendDataBack(handler, what, null);
					else if (data.getContentBody().length == 0)
						SendDataBack(handler, what, null);
					else {// 接下去保存数据到缓存文件夹
						String p = My.getResIconPath(resId);
						My.SaveByteToFile(data.getContentBody(), p);
						SendDataBack(handler, what, p);
					}
				}
			});
		}

	}

	public static void getResPic(String resId, Handler handler, int what,
			String type) {
		HttpUtils.refreshNetworkSetting();
		String siAddress = "http://pictures.example:32768/Picture/" + type + "/"
				+ resId + "/" + getScreenJpg();
		if (siAddress == null || siAddress.length() == 0) {
			SendDataBack(handler, what, null);
		} else {
			HttpUtils.startPost(siAddress, null, new HttpUtils.OnDataReceivedListener<HttpUtils.HttpResponseData>() {
				public void Received(HttpUtils.HttpResponseData data) {
					if (data == null)
						SendDataBack(handler, what, null);
					else if (data.getCode() != 200)
						SendDataBack(handler, what, null);
					else if (data.getContentBody().length == 0)
						SendDataBack(handler, what, null);
					else {// 接下去保存数据到缓存文件夹
						My.SaveByteToFile(data.getContentBody(), My
								.getResBgPath(resId));
						SendDataBack(handler, what, data.getContentBody());
					}
				}
			});
		}

	}

	/**
	 * 取得服务接口列表，保存到服务接口设置中
	 * 
	 * @return 服务接口列表，网络或数据异常时为null
	 */
	public static List<SI> getSI() {
		HttpUtils.HttpResponseData data = HttpUtils.post(Configs.SI_getSI, null, 2);
		List<SI> list = parseSI(data);
		if (list == null || list.size() == 0)
			return null;
		for (SI si : list)
			Settings.getServiceInterface().getSettings().put(si.getName(), si);
		try {
			Settings.save(Settings.getServiceInterface());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 手机注册并激活，成功时保存服务端分配的UID
	 * 
	 * @return 注册结果，失败时为null
	 */
	public static SI getMobileRegistsSI() {
		String uri = Configs.getServiceInterfaceUri("getMobileRegistsSI");
		List<SI> list = uri == null ? null : parseSI(HttpUtils.post(uri, new ArrayList<NameValuePair>(), 2));
		if (list == null || list.size() == 0)
			return null;
		SI si = list.get(0);
		UserInfo.setUid(si.getUid());
		HttpUtils.getHeader().setUid(si.getUid());
		UserInfo.saveUserInfoSetting();
		return si;
	}

	/**
	 * 查询用户激活状态，回复服务器返回的文本（"1"为已激活），失败时为null
	 */
	public static void getUserRegStatus(Handler handler, int what) {
		postText("getUserRegStatus", new ArrayList<NameValuePair>(), handler, what);
	}

	/**
	 * 异步请求服务接口，以文本回复
	 */
	static void postText(String siName, List<NameValuePair> prms, final Handler handler, final int what) {
		String uri = Configs.getServiceInterfaceUri(siName);
		if (uri == null) {
			SendDataBack(handler, what, null);
			return;
		}
		HttpUtils.startPost(uri, prms, new HttpUtils.OnDataReceivedListener<HttpUtils.HttpResponseData>() {
			public void Received(HttpUtils.HttpResponseData data) {
				if (data == null || data.getCode() != 200 || data.getContentBody() == null)
					SendDataBack(handler, what, null);
				else
					SendDataBack(handler, what, new String(data.getContentBody()));
			}
		});
	}

	private static List<SI> parseSI(HttpUtils.HttpResponseData data) {
		if (data == null || data.getCode() != 200 || data.getContentBody() == null)
			return null;
		return XmlUtil.getSI(new ByteArrayInputStream(data.getContentBody()));
	}

	public static Object GetSentBackData(Message msg) {
		return msg.getData().getSerializable(SENDBACKDATA);
	}

	public static void SendDataBack(Handler handler, int what,
			Serializable srcData) {
		if (handler != null) {// send back mesage.
			Message msg = new Message();
			msg.what = what;
			Bundle bd = new Bundle();
			bd.putSerializable(SENDBACKDATA, srcData);
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	}

	public static Object GetSentBackState(Message msg) {
		return msg.getData().getSerializable(SENDBACKSTATE);
	}

	public static String getScreenJpg() {
		int w = Configs.getScreenWidth();
		int h = Configs.getScreenHeight();
		if (w > h) {
			int t = w;
			w = h;
			h = t;
		}
		if (w == 720 && h == 1184)
			h = 1280;
		return w + "_" + h + ".jpg";
	}

	public static String getPreviewJpg() {
		return "preview.jpg";
	}

}
