package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the friends and sharing side of the app's server (not the real service): the phone
 * numbers registered by phones that run the app and the text that recommends the app, read from
 * stubs/data/friends/friends.txt (its format is described at its top); the its-call animations
 * set for a friend's number (setCallAnime), kept by that number for the friend's phone to fetch;
 * each user's share grants (queryGrant, cancelGrant, and the auth page the app opens in the
 * browser, which grants when its check code fits: a plain stand-in of the sign-in side) and the
 * resources shared (shareResource).
 */
public class Friends {
	static final File DATA = new File(System.getProperty("stubs.data", "stubs/data"), "friends/friends.txt");
	static final long VALID_DAYS = 30;

	/** An its-call animation set for a friend's number; the fields are CalledAnime's attributes. */
	public static class Anime {
		public String id, number, whoset, type, title, msg, startdate, enddate, resId, pname, bgResId, bgname, uid;
	}

	/** A resource shared by a user. */
	public static class Share {
		public String uid, resId, platforms, msg, rtype;
	}

	/** registered phone number to its uid */
	public final Map<String, String> registered = new ConcurrentHashMap<String, String>();
	/** share platform id to name */
	public final Map<String, String> platforms = new LinkedHashMap<String, String>();
	public String recommendText = "";
	/** friend's number to the animations set for it, oldest first */
	public final Map<String, List<Anime>> animations = new ConcurrentHashMap<String, List<Anime>>();
	/** uid to the platforms it granted */
	public final Map<String, Set<String>> grants = new ConcurrentHashMap<String, Set<String>>();
	public final List<Share> shares = new CopyOnWriteArrayList<Share>();
	private final AtomicInteger nextAnime = new AtomicInteger(1);
	private Catalogue catalogue;

	public Friends() {
		try {
			for (String line : Files.readAllLines(DATA.toPath(), StandardCharsets.UTF_8)) {
				if (line.isBlank() || line.startsWith("#"))
					continue;
				String[] f = line.split("\\|", -1);
				if (f[0].equals("registered"))
					registered.put(f[1], f[2]);
				else if (f[0].equals("recommend"))
					recommendText = f[1];
				else if (f[0].equals("platform"))
					platforms.put(f[1], f[2]);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Registers the services of this stand-in with the server. */
	void register(StandInServer server) {
		catalogue = server.catalogue;
		server.service("setCallAnime", this::setCallAnime);
		server.service("getValidClientFri", this::validClients);
		server.service("getShareToFri", r -> StandInServer.Response.text(recommendText));
		server.service("queryGrant", this::queryGrant);
		server.service("cancelGrant", this::cancelGrant);
		server.service("shareResource", this::shareResource);
	}

	/** The animations set for a number, oldest first. */
	public List<Anime> animationsFor(String number) {
		return animations.getOrDefault(number, List.of());
	}

	/** The animation with this id, or null. */
	public Anime animation(String id) {
		for (List<Anime> list : animations.values())
			for (Anime a : list)
				if (a.id.equals(id))
					return a;
		return null;
	}

	/**
	 * setCallAnime: keeps the animation for the friend's number. Code 0 when that number is
	 * registered, 2 when it is not (only an SMS can tell the friend), 1 with the reason otherwise;
	 * extInfo is "number,animation id" and the message is the text of the SMS to the friend.
	 */
	private StandInServer.Response setCallAnime(StandInServer.Request request) {
		String number = request.params.get("number");
		Catalogue.Res res = catalogue.resources.get(request.params.get("resId"));
		if (number == null || !number.matches("\\d{5,}"))
			return respInfo("1", "好友号码不正确", "");
		if (res == null || catalogue.picture(res.id) == null)
			return respInfo("1", "动画不存在", "");
		Anime a = new Anime();
		a.id = String.valueOf(nextAnime.getAndIncrement());
		a.number = number;
		a.uid = request.header("uid") == null ? "" : request.header("uid");
		a.whoset = "";
		for (Map.Entry<String, String> e : registered.entrySet())
			if (e.getValue().equals(a.uid))
				a.whoset = e.getKey();
		a.type = "1".equals(request.params.get("type")) ? "1" : "0";
		a.title = res.title;
		a.msg = request.params.getOrDefault("msg", "");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		a.startdate = f.format(new Date(now));
		a.enddate = f.format(new Date(now + VALID_DAYS * 24 * 3600 * 1000));
		a.resId = res.id;
		a.pname = res.file;
		a.bgResId = res.bgId == null ? "" : res.bgId;
		a.bgname = res.bgId == null ? "" : catalogue.backgrounds.getOrDefault(res.bgId, "");
		animations.computeIfAbsent(number, k -> new CopyOnWriteArrayList<Anime>()).add(a);
		String text = "你的好友给你设置了传情动画《" + res.title + "》，装上CC来电炫图，来电时就能看到";
		return respInfo(registered.containsKey(number) ? "0" : "2", text, number + "," + a.id);
	}

	private static StandInServer.Response respInfo(String code, String message, String extInfo) {
		return StandInServer.Response.xml("<RespInfos><RespInfo respCode=\"" + code + "\" respMessage=\"" + escape(message)
				+ "\" extInfo=\"" + escape(extInfo) + "\"/></RespInfos>");
	}

	/** getValidClientFri: the registered ones of the asked numbers (comma separated). */
	private StandInServer.Response validClients(StandInServer.Request request) {
		StringBuilder sb = new StringBuilder("<Items>");
		List<String> seen = new ArrayList<String>();
		for (String n : request.params.getOrDefault("numbers", "").split(","))
			if (registered.containsKey(n.trim()) && !seen.contains(n.trim())) {
				seen.add(n.trim());
				sb.append("<Item value=\"").append(escape(n.trim())).append("\"/>");
			}
		return StandInServer.Response.xml(sb.append("</Items>").toString());
	}

	/** queryGrant: "platform=1|0" for each platform, comma separated. */
	private StandInServer.Response queryGrant(StandInServer.Request request) {
		Set<String> granted = grants.getOrDefault(String.valueOf(request.header("uid")), Set.of());
		StringBuilder sb = new StringBuilder();
		for (String p : platforms.keySet())
			sb.append(sb.length() == 0 ? "" : ",").append(p).append('=').append(granted.contains(p) ? "1" : "0");
		return StandInServer.Response.text(sb.toString());
	}

	/** cancelGrant: "1" when the user's grant of the platform is cancelled, else "0". */
	private StandInServer.Response cancelGrant(StandInServer.Request request) {
		Set<String> granted = grants.get(String.valueOf(request.header("uid")));
		return StandInServer.Response.text(granted != null && granted.remove(request.params.get("platform")) ? "1" : "0");
	}

	/** shareResource: shares a resource to the asked platforms the user granted; "1" when shared. */
	private StandInServer.Response shareResource(StandInServer.Request request) {
		Set<String> granted = grants.getOrDefault(String.valueOf(request.header("uid")), Set.of());
		StringBuilder to = new StringBuilder();
		for (String p : request.params.getOrDefault("platforms", "").split(","))
			if (granted.contains(p.trim()))
				to.append(to.length() == 0 ? "" : ",").append(p.trim());
		if (to.length() == 0 || !catalogue.resources.containsKey(request.params.get("resId")))
			return StandInServer.Response.text("0");
		Share s = new Share();
		s.uid = request.header("uid");
		s.resId = request.params.get("resId");
		s.platforms = to.toString();
		s.msg = request.params.get("msg");
		s.rtype = request.params.get("rtype");
		shares.add(s);
		return StandInServer.Response.text("1");
	}

	/**
	 * The auth page the app opens in the browser, /client/auth/platform/uid?c=code: grants the
	 * platform to the uid when the code is characters 6 to 11 of the MD5 (hex) of platform + uid.
	 */
	StandInServer.Response authorize(StandInServer.Request request) throws IOException {
		String[] p = request.path().substring("/client/auth/".length()).split("/");
		if (p.length != 2 || !platforms.containsKey(p[0]) || !md5(p[0] + p[1]).substring(6, 12).equals(request.params.get("c")))
			return new StandInServer.Response(403, "text/plain; charset=UTF-8", "授权失败".getBytes(StandardCharsets.UTF_8));
		grants.computeIfAbsent(p[1], k -> ConcurrentHashMap.newKeySet()).add(p[0]);
		return StandInServer.Response.text("已授权" + platforms.get(p[0]));
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
