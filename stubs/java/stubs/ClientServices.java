/*
 * Reads accounts and the newest version from text files when constructed, then registers five
 * services on the given server. Signing in with a known account and its password stores a fresh
 * random key for its aid, and a settings load counts only with that latest key. Client messages
 * are kept with the sender's uid header. The default call picture is the first type 3 resource in
 * recommendation order.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's client services (not the real service): sign-in with the accounts in
 * stubs/data/client/accounts.txt and the settings sync of a signed-in account, the version info
 * of the newest app (stubs/data/client/version.txt) with its update package under /package/,
 * the client messages (suggestions, error reports) it stores, and the default call picture: the
 * catalogue's most recommended call picture.
 */
public class ClientServices {
	static final File ROOT = new File(System.getProperty("stubs.data", "stubs/data"), "client");

	/** One account: its password, user id and account id. */
	public static class Account {
		public String account, password, uid, aid;
	}

	/** One client message as stored: type, content and the uid of the phone that sent it. */
	public static class ClientMessage {
		public final String type, content, uid;

		ClientMessage(String type, String content, String uid) {
			this.type = type;
			this.content = content;
			this.uid = uid;
		}
	}

	public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	/** aid to the secret key of its last sign-in */
	public final Map<String, String> secretKeys = new ConcurrentHashMap<String, String>();
	/** aids whose settings were synced, in order */
	public final List<String> syncs = new CopyOnWriteArrayList<String>();
	public final List<ClientMessage> messages = new CopyOnWriteArrayList<ClientMessage>();
	/** The newest version: ver, nec and package file name. */
	public String ver, nec, packageName;
	private final StandInServer server;

	ClientServices(StandInServer server) {
		this.server = server;
		try {
			for (String line : lines("accounts.txt")) {
				String[] f = line.split("\\|", -1);
				Account a = new Account();
				a.account = f[0];
				a.password = f[1];
				a.uid = f[2];
				a.aid = f[3];
				accounts.put(a.account, a);
			}
			String[] v = lines("version.txt").get(0).split("\\|", -1);
			ver = v[0];
			nec = v[1];
			packageName = v[2];
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.service("clientLogin", this::clientLogin);
		server.service("loadSettingByUser", this::loadSettingByUser);
		server.service("getVerInfo", r -> versionInfo());
		server.service("addClientMsg", this::addClientMsg);
		server.service("getDefaultCallAnime", r -> defaultCallAnime());
	}

	private static List<String> lines(String name) throws IOException {
		List<String> lines = Files.readAllLines(new File(ROOT, name).toPath(), StandardCharsets.UTF_8);
		lines.removeIf(l -> l.isBlank() || l.startsWith("#"));
		return lines;
	}

	/** clientLogin: "uid,aid,secretKey" for a known account and its password, else "0". */
	private StandInServer.Response clientLogin(StandInServer.Request request) {
		Account a = accounts.get(String.valueOf(request.params.get("account")));
		if (a == null || !a.password.equals(request.params.get("pwd")))
			return StandInServer.Response.text("0");
		String key = UUID.randomUUID().toString().replace("-", "");
		secretKeys.put(a.aid, key);
		return StandInServer.Response.text(a.uid + "," + a.aid + "," + key);
	}

	/** loadSettingByUser: "1" when the secret key is the one of the account's last sign-in, else "0". */
	private StandInServer.Response loadSettingByUser(StandInServer.Request request) {
		String aid = request.params.get("aid");
		if (aid == null || !request.params.getOrDefault("secretKey", "").equals(secretKeys.get(aid)))
			return StandInServer.Response.text("0");
		syncs.add(aid);
		return StandInServer.Response.text("1");
	}

	/** getVerInfo: the newest version and where its package is. */
	private StandInServer.Response versionInfo() {
		String url = StandInServer.SI_HOST + "/package/" + packageName;
		return StandInServer.Response.xml("<Versions><Version nec=\"" + nec + "\" ver=\"" + ver + "\" sPackageUrl=\"" + url
				+ "\" sPackageName=\"" + packageName + "\" uPackageUrl=\"" + url + "\" uPackageName=\"" + packageName
				+ "\"/></Versions>");
	}

	/** /package/<name>: the update package. */
	StandInServer.Response pack(StandInServer.Request request) throws IOException {
		File f = new File(new File(ROOT, "packages"), request.path().substring("/package/".length()));
		return f.isFile() ? new StandInServer.Response(200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()))
				: null;
	}

	private StandInServer.Response addClientMsg(StandInServer.Request request) {
		messages.add(new ClientMessage(request.params.get("type"), request.params.get("content"), request.header("uid")));
		return StandInServer.Response.text("1");
	}

	/** getDefaultCallAnime: the most recommended call picture, as a one-item list. */
	private StandInServer.Response defaultCallAnime() {
		List<Catalogue.Res> found = server.catalogue.search("3", "0", Catalogue.SORT_RECOMMEND, "");
		StringBuilder sb = new StringBuilder("<ResItems><PageInfo pno=\"1\" psize=\"1\" pages=\"1\" rows=\"1\"/>");
		for (Catalogue.Res r : found.subList(0, Math.min(1, found.size())))
			sb.append("<ResItem resId=\"").append(r.id).append(r.bgId == null ? "" : "\" bgResId=\"" + r.bgId)
					.append("\" title=\"").append(r.title.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"))
					.append("\" download=\"").append(r.downloads).append("\"/>");
		return StandInServer.Response.xml(sb.append("</ResItems>").toString());
	}
}
