package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Stand-in for the push side of the app's server and for its ad service (not the real services):
 * the commands a phone is told to run (getNotify: SET_PIC while friends' its-call animations for
 * its number wait), those animations (getBeCalledAnime for this phone, getSingleCalledAnime by id;
 * kept by the friends stand-in), the notices of stubs/data/push/push.txt (getActivityMsg), and a
 * plain ad service: the adverts of that file that a campaign runs (getAdvertItems), their
 * pictures, and the impressions phones upload (sendImpressionDetail). The server knows a phone's
 * number by its uid among the registered numbers.
 */
public class PushServices {
	static final File ROOT = new File(System.getProperty("stubs.data", "stubs/data"), "push");

	/** A notice: the fields are ActivityMsg's attributes. */
	public static class Notice {
		public String id, title, content, param, startTime, endTime, status, createTime, msgType;
	}

	/** An advert of the ad service; startDate and endDate (yyyyMMdd) are set while a campaign runs it. */
	public static class Advert {
		public String id, categoryId, picture, background, startDate, endDate;
		public int maxShow;
	}

	/** An uploaded impression: the phone's uid and the fields of the app's ImpressionDetail. */
	public static class Impression {
		public String uid, categoryId, advertId, showTime, showTimeLength, callMethod, guid;
	}

	public final List<Notice> notices = new CopyOnWriteArrayList<Notice>();
	public final Map<String, Advert> adverts = new LinkedHashMap<String, Advert>();
	/** guid to impression: an impression uploaded again is kept once */
	public final Map<String, Impression> impressions = new ConcurrentHashMap<String, Impression>();
	/** ids of the its-call animations a phone has fetched */
	public final Set<String> delivered = ConcurrentHashMap.newKeySet();
	private final StandInServer server;
	private final ObjectMapper json = new ObjectMapper();

	PushServices(StandInServer server) {
		this.server = server;
		try {
			for (String line : Files.readAllLines(new File(ROOT, "push.txt").toPath(), StandardCharsets.UTF_8)) {
				if (line.isBlank() || line.startsWith("#"))
					continue;
				String[] f = line.split("\\|", -1);
				if (f[0].equals("notice")) {
					Notice n = new Notice();
					n.id = f[1];
					n.title = f[2];
					n.content = f[3];
					n.param = f[4];
					n.startTime = f[5];
					n.endTime = f[6];
					n.status = f[7];
					n.createTime = f[8];
					n.msgType = f[9];
					notices.add(n);
				} else if (f[0].equals("advert")) {
					Advert a = new Advert();
					a.id = f[1];
					a.categoryId = f[2];
					a.maxShow = Integer.parseInt(f[3]);
					a.picture = f[4];
					a.background = f[5];
					adverts.put(a.id, a);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.service("getNotify", this::notify);
		server.service("getBeCalledAnime", this::beCalledAnime);
		server.service("getSingleCalledAnime", this::singleCalledAnime);
		server.service("getActivityMsg", r -> activityMsg());
		server.service("getAdvertItems", r -> advertItems());
		server.service("getAdvertPic", r -> advertFile(r, true));
		server.service("getAdvertBg", r -> advertFile(r, false));
		server.service("sendImpressionDetail", this::impressionDetail);
	}

	/** A campaign runs the advert from today for the given days. */
	public void run(String advertId, int days) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		Calendar c = Calendar.getInstance();
		Advert a = adverts.get(advertId);
		a.startDate = f.format(c.getTime());
		c.add(Calendar.DATE, days - 1);
		a.endDate = f.format(c.getTime());
	}

	/** The registered number of the phone with this uid, or null. */
	private String number(StandInServer.Request request) {
		String uid = request.header("uid");
		for (Map.Entry<String, String> e : server.friends.registered.entrySet())
			if (e.getValue().equals(uid))
				return e.getKey();
		return null;
	}

	/** getNotify: SET_PIC (12) while animations set for this phone's number are not fetched yet. */
	private StandInServer.Response notify(StandInServer.Request request) {
		String number = number(request);
		boolean waiting = false;
		if (number != null)
			for (Friends.Anime a : server.friends.animationsFor(number))
				waiting |= !delivered.contains(a.id);
		return StandInServer.Response.xml("<Notifys>" + (waiting ? "<Notify cmd=\"12\" extInfo=\"\"/>" : "") + "</Notifys>");
	}

	/** getBeCalledAnime: every animation set for this phone's number. */
	private StandInServer.Response beCalledAnime(StandInServer.Request request) {
		String number = number(request);
		StringBuilder sb = new StringBuilder("<CalledAnimes>");
		if (number != null)
			for (Friends.Anime a : server.friends.animationsFor(number))
				sb.append(calledAnime(a, a.whoset));
		return StandInServer.Response.xml(sb.append("</CalledAnimes>").toString());
	}

	/** getSingleCalledAnime: the animation with this id; the SMS came from its setter, phone. */
	private StandInServer.Response singleCalledAnime(StandInServer.Request request) {
		Friends.Anime a = server.friends.animation(String.valueOf(request.params.get("animeId")));
		String phone = request.params.getOrDefault("phone", "");
		return StandInServer.Response.xml("<CalledAnimes>" + (a == null ? "" : calledAnime(a, a.whoset.isEmpty() ? phone : a.whoset))
				+ "</CalledAnimes>");
	}

	private String calledAnime(Friends.Anime a, String whoset) {
		delivered.add(a.id);
		return "<CalledAnime whoset=\"" + escape(whoset) + "\" type=\"" + a.type + "\" title=\"" + escape(a.title) + "\" msg=\""
				+ escape(a.msg) + "\" startdate=\"" + a.startdate + "\" enddate=\"" + a.enddate + "\" resId=\"" + a.resId
				+ "\" pname=\"" + escape(a.pname) + "\" bgResId=\"" + a.bgResId + "\" bgname=\"" + escape(a.bgname) + "\" uid=\""
				+ escape(a.uid) + "\"/>";
	}

	/** getActivityMsg: the published notices whose time has come and not passed. */
	private StandInServer.Response activityMsg() {
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		StringBuilder sb = new StringBuilder("<ActivityMsgs>");
		for (Notice n : notices)
			if ("1".equals(n.status) && n.startTime.compareTo(now) <= 0 && now.compareTo(n.endTime) <= 0)
				sb.append("<ActivityMsg id=\"").append(n.id).append("\" title=\"").append(escape(n.title)).append("\" content=\"")
						.append(escape(n.content)).append("\" param=\"").append(escape(n.param)).append("\" startTime=\"")
						.append(n.startTime).append("\" endTime=\"").append(n.endTime).append("\" status=\"").append(n.status)
						.append("\" createTime=\"").append(n.createTime).append("\" msgType=\"").append(n.msgType).append("\"/>");
		return StandInServer.Response.xml(sb.append("</ActivityMsgs>").toString());
	}

	/** getAdvertItems: the adverts a campaign runs until today or later, as JSON. */
	private StandInServer.Response advertItems() throws IOException {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Advert a : adverts.values())
			if (a.endDate != null && today.compareTo(a.endDate) <= 0) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("id", a.id);
				m.put("categoryId", a.categoryId);
				m.put("startDate", a.startDate);
				m.put("endDate", a.endDate);
				m.put("maxShow", a.maxShow);
				list.add(m);
			}
		return new StandInServer.Response(200, "application/json; charset=UTF-8", json.writeValueAsBytes(list));
	}

	/** getAdvertPic / getAdvertBg: an advert's picture or background by id. */
	private StandInServer.Response advertFile(StandInServer.Request request, boolean picture) throws IOException {
		Advert a = adverts.get(String.valueOf(request.params.get("id")));
		if (a == null)
			return null;
		return new StandInServer.Response(200, "image/*", Files.readAllBytes(new File(new File(ROOT, "adverts"),
				picture ? a.picture : a.background).toPath()));
	}

	/** sendImpressionDetail: keeps the uploaded impressions (detail: their JSON list); "1" when kept. */
	private StandInServer.Response impressionDetail(StandInServer.Request request) throws IOException {
		List<Impression> list;
		try {
			list = json.readValue(request.params.getOrDefault("detail", ""), new TypeReference<List<Impression>>() {
			});
		} catch (IOException e) {
			return new StandInServer.Response(400, "text/plain", new byte[0]);
		}
		for (Impression i : list) {
			if (i.guid == null || !adverts.containsKey(i.advertId))
				return new StandInServer.Response(400, "text/plain", new byte[0]);
		}
		for (Impression i : list) {
			i.uid = request.header("uid");
			impressions.put(i.guid, i);
		}
		return StandInServer.Response.text("1");
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
