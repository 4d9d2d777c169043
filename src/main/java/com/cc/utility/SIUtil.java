/*
 * Client side of the app's server interfaces. Most requests are asynchronous: either through
 * HttpUtils.startPost with a listener, or through post, which runs a synchronous request on a new
 * thread and hands the body to a Parser. Results go back through SendDataBack as a Message whose
 * Bundle holds one Serializable under SENDBACKDATA, and null signals failure. Service addresses
 * are looked up by name in Configs, except for the picture calls, which use a fixed host. Several
 * parsers also have side effects, such as saving files, updating Settings or queueing tasks.
 */
package com.cc.utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cc.Configs;
import com.cc.model.ActivityMsg;
import com.cc.model.CalledAnime;
import com.cc.model.Command;
import com.cc.model.Contact;
import com.cc.model.Notify;
import com.cc.model.PagedData;
import com.cc.model.ResItem;
import com.cc.model.RespInfo;
import com.cc.model.ResultData;
import com.cc.model.SI;
import com.cc.model.SearchResCondition;
import com.cc.model.Version;
import com.cc.mtjp.model.PageData;
import com.cc.mtjp.model.SearchParam;
import com.cc.activities.TipsActivity;
import com.cc.task.AddCallSchemaTask;
import com.cc.task.Task;
import com.cc.task.TaskManager;
import com.cc.task.TaskUtil;
import com.cc.settings.Settings;
import com.cc.settings.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;

public class SIUtil {
	/**
	 * What code that processProgressDialog accepts as a state message.
	 */
	public static final int MSG_SendStateBack = 1024 * 1024 + 2;
	/**
	 * Bundle key for the reply payload; GetSentBackData reads it back.
	 */
	public static final String SENDBACKDATA = "SENDBACKDATA";
	private static final String SENDBACKSTATE = "SENDBACKSTATE";

	/**
	 * Requests one page of picture IDs, with the address built from the type and page index.
	 */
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
								// The body is a comma-separated list; a leading comma is dropped
								// so that ",12,15,20" splits into 12, 15 and 20.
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
								// The page is cached at the path that searchPictureIds reads,
								// before the reply is sent.
								My.SaveByteToFile(IOUtils
										.serialize(pd), My
										.getPicIdListPath(page, sp.getType()));
								SendDataBack(handler, what, pd);
							}
						}
					}, 2);
		}

	}

	/**
	 * The wXh argument is not used in the request. On success the reply carries the saved file's
	 * path rather than the bytes.
	 */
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
					else if (data.getContentBody() == null || data.getContentBody().length == 0)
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

	/**
	 * The file name comes from getScreenJpg. The image is saved to the background path that
	 * My.LoadResPic checks, and the reply carries the bytes.
	 */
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
					else if (data.getContentBody() == null || data.getContentBody().length == 0)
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
		// Synchronous. Each interface is stored under its name, overwriting any earlier entry; if
		// saving fails the error is only printed and the list is still returned.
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
		// The UID is also set on the shared HTTP header, so requests made after this carry it.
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
		// A missing interface address gets an immediate null reply. The body is decoded with the
		// platform default charset, unlike text, which uses UTF-8.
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


	/**
	 * 解析服务器返回的数据
	 */
	interface Parser {
		/**
		 * Runs on post's worker thread; returning null or throwing both make post reply with null.
		 */
		Serializable parse(InputStream is) throws Exception;
	}

	/**
	 * 同步请求服务接口
	 * 
	 * @return 返回的内容，网络错误或非200时为null
	 */
	static byte[] post(String siName, List<NameValuePair> prms) {
		// Synchronous: it blocks the calling thread for the whole request.
		String uri = Configs.getServiceInterfaceUri(siName);
		if (uri == null)
			return null;
		HttpUtils.refreshNetworkSetting();
		HttpUtils.HttpResponseData data = HttpUtils.post(uri, prms, 2);
		if (data == null || data.getCode() != 200 || data.getContentBody() == null)
			return null;
		return data.getContentBody();
	}

	/**
	 * 异步请求服务接口，解析后回复，失败时回复null
	 */
	static void post(final String siName, final List<NameValuePair> prms, final Handler handler, final int what,
			final Parser parser) {
		// Each call starts a new thread named after the service and always replies exactly once,
		// with null on any failure.
		new Thread(siName) {
			public void run() {
				Serializable result = null;
				try {
					byte[] body = post(siName, prms);
					if (body != null)
						result = parser.parse(new ByteArrayInputStream(body));
				} catch (Exception e) {
					e.printStackTrace();
				}
				SendDataBack(handler, what, result);
			}
		}.start();
	}

	/**
	 * Reads the arguments as key/value pairs and skips pairs whose value is null; a trailing key
	 * without a value is ignored. params("a","1","b",null,"c") gives just a=1.
	 */
	static List<NameValuePair> params(String... keyValues) {
		List<NameValuePair> prms = new ArrayList<NameValuePair>();
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			if (keyValues[i + 1] != null)
				prms.add(HttpUtils.createParam(keyValues[i], keyValues[i + 1]));
		return prms;
	}

	static byte[] bytes(InputStream is) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Reads until read returns a non-positive count; the stream is left open for the caller to
		// close.
		while ((n = is.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static String text(InputStream is) throws java.io.IOException {
		return new String(bytes(is), "UTF-8");
	}

	private static final Parser TEXT = new Parser() {
		public Serializable parse(InputStream is) throws Exception {
			return text(is);
		}
	};

	/**
	 * 下载资源（图片、背景、预览、铃声、图标），保存到指定文件后回复数据
	 */
	static void getRes(String siName, String resId, final String savePath, Handler handler, int what) {
		// An empty body gives null and nothing is saved; a null savePath skips saving but still
		// returns the bytes.
		post(siName, params("resId", resId, "wXh", My.getScreenWxH()), handler, what, new Parser() {
			public Serializable parse(InputStream is) throws Exception {
				byte[] d = bytes(is);
				if (d.length == 0)
					return null;
				if (savePath != null)
					IOUtils.saveFile(savePath, d);
				return d;
			}
		});
	}

	/**
	 * 专题图标
	 */
	public static void getSubjectIcon(String icon, String subjectId, Handler handler, int what) {
		// The icon name is sent as the resource ID, and the result is cached under the subject ID.
		getRes("getSubjectIcon", icon, Configs.getPATH_CACHE() + "subject_" + subjectId + ".dat", handler, what);
	}

	/**
	 * 搜索资源，回复的ResultData中为PagedData&lt;ResItem&gt;
	 */
	public static void searchRes(SearchResCondition sc, final ResultData rd, String subjectId, Handler handler, int what) {
		// Null conditions are left out of the request; a subject ID switches to the subject search
		// service. The given ResultData is filled in and returned as the reply.
		List<NameValuePair> prms = params("pageNo", String.valueOf(sc.getPageNo()), "pageSize",
				String.valueOf(sc.getPageSize()), "searchType", sc.getSearchType(), "param", sc.getParam(), "keyWord",
				sc.getKeyWord(), "subjectId", subjectId);
		post(subjectId == null ? "searchRes" : "searchSubjectRes", prms, handler, what, new Parser() {
			public Serializable parse(InputStream is) throws Exception {
				PagedData<ResItem> pd = XmlUtil.getResItemList(is);
				if (pd == null)
					return null;
				rd.setData(pd);
				return rd;
			}
		});
	}

	/**
	 * 资源分类：type 为空时取彩信分类，否则为版本分类（1来电图片，3铃声，4传情）
	 */
	public static void getResCategory(String fid, String type, Handler handler, int what) {
		// A null type is left out of the request and selects the MMS category service.
		post(type == null ? "getResCategory" : "getVersionCategory", params("fid", fid, "type", type), handler, what,
				new Parser() {
					public Serializable parse(InputStream is) throws Exception {
						return (Serializable) XmlUtil.getResCategory(is);
					}
				});
	}

	public static void getSubjectList(Handler handler, int what) {
		post("getSubjectList", params(), handler, what, new Parser() {
			public Serializable parse(InputStream is) throws Exception {
				return (Serializable) XmlUtil.getSubjectList(is);
			}
		});
	}

	/**
	 * 联系人中已注册的号码，回复List&lt;Item&gt;
	 */
	public static void getValidClientFri(List<Contact> contacts, Handler handler, int what) {
		// Joins every phone number of every contact, each followed by a comma, as in "138,139,".
		StringBuilder sb = new StringBuilder();
		for (Contact c : contacts)
			for (String number : c.getPhoneMap().keySet())
				sb.append(number).append(',');
		post("getValidClientFri", params("numbers", sb.toString()), handler, what, new Parser() {
			public Serializable parse(InputStream is) throws Exception {
				return (Serializable) XmlUtil.getItemList(is);
			}
		});
	}

	/**
	 * 推荐给好友的短信内容
	 */
	public static void getShareToFri(String numbers, Handler handler, int what) {
		post("getShareToFri", params("numbers", numbers), handler, what, TEXT);
	}

	/**
	 * 登录，回复{uid, aid, secretKey}，密码错误时为"0"，网络错误为null
	 */
	public static void clientLogin(Handler handler, int what, String account, String pwd) {
		post("clientLogin", params("account", account, "pwd", pwd), handler, what, new Parser() {
			public Serializable parse(InputStream is) throws Exception {
				String r = text(is).trim();
				String[] args = r.split(",");
				// Exactly three comma-separated fields are returned as an array; anything else is
				// returned as the trimmed text.
				return args.length == 3 ? args : r;
			}
		});
	}

	/**
	 * 按用户同步设置，回复"1"成功，"0"密钥错误，"-1"部分成功
	 */
	public static void loadSettingByUser(Handler handler, int what, String aid, String secretKey) {
		post("loadSettingByUser", params("aid", aid, "secretKey", secretKey), handler, what, TEXT);
	}

	/**
	 * 查询分享授权状态（"1"新浪，"2"腾讯），保存到分享设置
	 */
	public static void queryGrant(Handler handler, int what) {
		post("queryGrant", params(), handler, what, new Parser() {
			public Serializable parse(InputStream is) throws Exception {
				String r = text(is).trim();
				// The text holds key=value pairs separated by commas; malformed pairs are skipped.
				// If the save throws, the reply is null.
				for (String pair : r.split(",")) {
					String[] kv = pair.split("=");
					if (kv.length == 2)
						Settings.getShare().getSettings().put(kv[0], kv[1]);
				}
				Settings.save(Settings.getShare());
				return r;
			}
		});
	}

	/**
	 * 取消分享授权，回复"1"成功
	 */
	public static void cancelGrant(Handler handler, int what, String platformId) {
		post("cancelGrant", params("platform", platformId), handler, what, TEXT);
	}

	public static void shareResource(String resId, String platformIds, Handler handler, int what, String msg, byte rtype) {
		post("shareResource", params("resId", resId, "platforms", platformIds, "msg", msg, "rtype", String.valueOf(rtype)),
				handler, what, TEXT);
	}

	public static void addClientMsg(int type, String content, Handler handler, int what) {
		post("addClientMsg", params("type", String.valueOf(type), "content", content), handler, what, TEXT);
	}

	/**
	 * 给好友设置传情动画，回复RespInfo
	 */
	public static void setCallAnime(String number, String cid, String msg, String resId, String type, Handler handler,
			int what) {
		// Only the first RespInfo is returned; an empty list gives null.
		post("setCallAnime", params("number", number, "cid", cid, "msg", msg, "resId", resId, "type", type), handler, what,
				new Parser() {
					public Serializable parse(InputStream is) throws Exception {
						List<RespInfo> list = XmlUtil.getRespInfoList(is);
						return list == null || list.size() == 0 ? null : list.get(0);
					}
				});
	}

	/**
	 * 检查新版本，回复{更新包地址或空串}；有新版本且自动下载时下载后通知安装
	 */
	public static void getVerInfo(final String curVer, final boolean autoDownload, boolean showResult,
			final Handler handler, int what) {
		post("getVerInfo", params("ver", curVer), handler, what, new Parser() {
			public Serializable parse(InputStream is) throws Exception {
				List<Version> list = XmlUtil.getVerInfo(is);
				if (list == null || list.size() == 0)
					return null;
				Version v = list.get(0);
				// Returns {""} when the server version is missing, matches the current one, or has
				// no package URL.
				if (v.getVer() == null || v.getVer().equals(curVer) || v.getsPackageUrl() == null)
					return new String[] { "" };
				if (autoDownload) {
					// The download runs on the same worker thread, so the reply waits until it
					// finishes. The notification with ID 14 carries the Version with its local
					// path filled in.
					HttpUtils.HttpResponseData d = HttpUtils.post(v.getsPackageUrl(), null, 2);
					if (d != null && d.getCode() == 200 && d.getContentBody() != null) {
						String path = Configs.getPATH_TASK() + v.getsPackageName();
						IOUtils.saveFile(path, d.getContentBody());
						v.setLocalPath(path);
						My.sendNotification(14, "发现新版本" + v.getVer(), "下载完成，点击安装", v, Configs.getContext(),
								TipsActivity.class);
					}
				}
				// Returns the URL and version whether or not the automatic download succeeded.
				return new String[] { v.getsPackageUrl(), v.getVer() };
			}
		});
	}

	/**
	 * 取得推送通知，将其中的命令加入命令队列
	 */
	public static void getNotify(Handler handler, int what) {
		post("getNotify", params(), handler, what, new Parser() {
			public Serializable parse(InputStream is) throws Exception {
				List<Notify> list = XmlUtil.getNotify(is);
				if (list == null)
					return null;
				for (Notify n : list) {
					String name = CommanderUtil.getXmlCommand(n.getCmd());
					// Only names other than NOTIFY and NONE are queued as commands, each marked
					// with source "notify" and the notice's extra info as its parameter.
					if (name != null && !CommanderUtil.NOTIFY.equals(name) && !CommanderUtil.NONE.equals(name)) {
						Command cmd = new Command(name, "notify", true);
						cmd.setParam(n.getExtInfo());
						com.cc.services.Cc.addCommand(cmd);
					}
				}
				return (Serializable) list;
			}
		});
	}

	/**
	 * 取得好友给本机设置的所有传情动画并添加为传情方案
	 */
	public static void getBeCalledAnime(Handler handler, int what) {
		post("getBeCalledAnime", params(), handler, what, CALLED_ANIME);
	}

	/**
	 * 取得好友（phone）设置的指定传情动画并添加为传情方案
	 */
	public static void getSingleCalledAnime(Handler handler, String phone, String animeId, int what) {
		post("getSingleCalledAnime", params("phone", phone, "animeId", animeId), handler, what, CALLED_ANIME);
	}

	/**
	 * For each animation it queues a download of the picture and background, then an auto-starting
	 * task that adds it as a type-2 schema.
	 */
	private static final Parser CALLED_ANIME = new Parser() {
		public Serializable parse(InputStream is) throws Exception {
			List<CalledAnime> list = XmlUtil.getBeCalledAnime(is);
			if (list == null)
				return null;
			for (CalledAnime ca : list) {
				TaskUtil.createDownloadPicTask(ca.getResID(), ca.getBgResID());
				Task task = new AddCallSchemaTask(2, ca, null);
				task.setAutoStart(true);
				task.setAutoDelete(true);
				TaskManager.createTask(task);
			}
			return (Serializable) list;
		}
	};

	/**
	 * 没有来电图片时取得默认来电图片，下载后设为所有来电、去电的图片
	 */
	public static void getDefaultCallAnime(Handler handler, int what) {
		post("getDefaultCallAnime", params("wXh", My.getScreenWxH()), handler, what, new Parser() {
			public Serializable parse(InputStream is) throws Exception {
				PagedData<ResItem> pd = XmlUtil.getResItemList(is);
				if (pd == null || pd.getData().size() == 0)
					return null;
				ResItem item = pd.getData().get(0);
				TaskUtil.createDownloadPicTask(item.getResId(), item.getBgResId());
				// Only the first item is used, set for source and destination "*".
				Task task = new AddCallSchemaTask(0, item, "*", "*", null);
				task.setAutoStart(true);
				task.setAutoDelete(true);
				TaskManager.createTask(task);
				return pd;
			}
		});
	}

	/**
	 * 取得广告列表及其图片
	 */
	public static void getAdvertItems(Handler handler, int what) {
		post("getAdvertItems", params(), handler, what, new Parser() {
			public Serializable parse(InputStream is) throws Exception {
				// Parses the body as JSON; a parse failure makes the reply null.
				ArrayList<com.cc.model.AdvertItem> items = AdvertUtils.objectMapper.readValue(is,
						new org.codehaus.jackson.type.TypeReference<ArrayList<com.cc.model.AdvertItem>>() {
						});
				// Each item needs two more synchronous requests; a missing picture or background
				// is skipped, and the whole list is still saved.
				for (com.cc.model.AdvertItem item : items) {
					byte[] pic = post("getAdvertPic", params("id", item.getId()));
					byte[] bg = post("getAdvertBg", params("id", item.getId()));
					if (pic != null)
						IOUtils.saveFile(AdvertUtils.getAdvPicPath(item.getId()), pic);
					if (bg != null)
						IOUtils.saveFile(AdvertUtils.getAdvPicBgPath(item.getId()), bg);
				}
				IOUtils.saveFile(AdvertUtils.getAdvertItemListPath(), IOUtils.serialize(items));
				return items;
			}
		});
	}

	/**
	 * 取得服务器的活动通知
	 * 
	 * @return 通知列表，失败时为null
	 */
	public static List<ActivityMsg> getActivityMsgList() {
		// Synchronous; null when the request fails.
		byte[] body = post("getActivityMsg", params());
		return body == null ? null : XmlUtil.getActivityMsgfo(new ByteArrayInputStream(body));
	}

	/**
	 * 上传广告展示记录
	 */
	public static boolean sendImpressionDetail(String json) {
		// True only when the server answered with status 200 and a body.
		byte[] body = post("sendImpressionDetail", params("detail", json));
		return body != null;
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
		// With a null handler the data is dropped; each call builds a new Message.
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
		// Puts the shorter side first, so a 1184x720 screen becomes 720x1184.
		if (w > h) {
			int t = w;
			w = h;
			h = t;
		}
		// That size is then mapped to 1280 high, so a 1184x720 screen gives "720_1280.jpg", while
		// 480x800 gives "480_800.jpg".
		if (w == 720 && h == 1184)
			h = 1280;
		return w + "_" + h + ".jpg";
	}

	public static String getPreviewJpg() {
		return "preview.jpg";
	}

}
