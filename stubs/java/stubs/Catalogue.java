/*
 * Loads one pipe-separated catalogue file into ordered maps of categories, backgrounds, resources
 * and subjects. It then registers handlers that filter, sort and page those resources into XML,
 * list categories by kind and parent, and send pictures, rings and icons from folders beside the
 * file. Previews and icons are drawn onto the resource's background with ImageIO. Searches filter
 * by type, by category up the parent chain, and by keyword in title or author; an unknown id gives
 * a null response.
 */
package stubs;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the caller-show resource server (not the real service): call pictures, its-call
 * pictures, MMS pictures, rings, DIY templates, their categories and subjects, read from
 * stubs/data/catalogue/catalogue.txt (its format is described at the top of that file) with the
 * pictures and sounds beside it. Answers searches by type, category, sort and keyword page by
 * page, categories by parent, subjects and their items, and the files of a resource by id, in the
 * XML the app's XmlUtil parsers read.
 */
public class Catalogue {
	static final File ROOT = new File(System.getProperty("stubs.data", "stubs/data"), "catalogue");
	/** Version category type (getVersionCategory) to the searchType its categories group. */
	static final Map<String, String> VERSION_TYPES = Map.of("1", "3", "3", "4", "4", "5");
	public static final String SORT_LATEST = "0", SORT_DOWNLOADS = "1", SORT_RECOMMEND = "2";

	/** One category. */
	public static class Category {
		public String id, parent, kind, name;
	}

	/** One resource. */
	public static class Res {
		public String id, type, category, date, file, bgId, mmsAlert, title, author;
		public int downloads, recommend;
	}

	/** One subject and its items. */
	public static class Subject {
		public String id, type, icon, name;
		public List<String> items = new ArrayList<String>();
	}

	public final Map<String, Category> categories = new LinkedHashMap<String, Category>();
	public final Map<String, String> backgrounds = new LinkedHashMap<String, String>();
	public final Map<String, Res> resources = new LinkedHashMap<String, Res>();
	public final Map<String, Subject> subjects = new LinkedHashMap<String, Subject>();

	public Catalogue() {
		try {
			for (String line : Files.readAllLines(new File(ROOT, "catalogue.txt").toPath(), StandardCharsets.UTF_8))
				read(line);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void read(String line) {
		if (line.isBlank() || line.startsWith("#"))
			return;
		String[] f = line.split("\\|", -1);
		if (f[0].equals("category")) {
			Category c = new Category();
			c.id = f[1];
			c.parent = f[2];
			c.kind = f[3];
			c.name = f[4];
			categories.put(c.id, c);
		} else if (f[0].equals("background")) {
			backgrounds.put(f[1], f[2]);
		} else if (f[0].equals("res")) {
			Res r = new Res();
			r.id = f[1];
			r.type = f[2];
			r.category = f[3];
			r.date = f[4];
			r.downloads = Integer.parseInt(f[5]);
			r.recommend = Integer.parseInt(f[6]);
			r.file = f[7];
			r.bgId = dash(f[8]);
			r.mmsAlert = dash(f[9]);
			r.title = f[10];
			r.author = f[11];
			resources.put(r.id, r);
		} else if (f[0].equals("subject")) {
			Subject s = new Subject();
			s.id = f[1];
			s.type = f[2];
			s.icon = f[3];
			s.name = f[4];
			s.items.addAll(List.of(f[5].split(",")));
			subjects.put(s.id, s);
		}
	}

	private static String dash(String s) {
		return s.equals("-") ? null : s;
	}

	/** Registers the services of this catalogue with the server. */
	void register(StandInServer server) {
		server.service("searchRes", this::searchRes);
		server.service("searchSubjectRes", this::searchRes);
		server.service("getResCategory", r -> categoryList(children("1", "-1".equals(r.params.get("fid")) ? null : r.params.get("fid"))));
		server.service("getVersionCategory", r -> categoryList(children(VERSION_TYPES.get(r.params.get("type")), r.params.get("fid"))));
		server.service("getSubjectList", r -> subjectList());
		server.service("getSubjectIcon", r -> file(subjectIcon(r.params.get("resId")), "image/png"));
		server.service("getResPic", r -> file(picture(r.params.get("resId")), "image/gif"));
		server.service("getResBg", r -> background(r.params.get("resId"), size(r.params.get("wXh"))));
		server.service("getResPreview", r -> preview(r.params.get("resId"), size(r.params.get("wXh"))));
		server.service("getResRing", r -> file(ring(r.params.get("resId")), "audio/x-wav"));
		server.service("getResIcon", r -> icon(r.params.get("resId")));
	}

	/**
	 * The resources of one type, in one category (with its sub-categories; "0", "" or "-1" for
	 * all), with a keyword in title or author (empty for all), in one order.
	 */
	public List<Res> search(String type, String fid, String sort, String keyWord) {
		List<Res> list = new ArrayList<Res>();
		for (Res r : resources.values())
			if (r.type.equals(type) && inCategory(r.category, fid) && matches(r, keyWord))
				list.add(r);
		list.sort(order(sort));
		return list;
	}

	/** The items of one subject, in its order, with a keyword (empty for all). */
	public List<Res> subjectItems(String subjectId, String keyWord) {
		List<Res> list = new ArrayList<Res>();
		Subject s = subjects.get(subjectId);
		if (s != null)
			for (String id : s.items)
				if (resources.containsKey(id) && matches(resources.get(id), keyWord))
					list.add(resources.get(id));
		return list;
	}

	/** The categories of one kind under a parent ("0" or "" for the top level; null for all). */
	public List<Category> children(String kind, String parent) {
		String p = parent == null || parent.isEmpty() ? "0" : parent;
		List<Category> list = new ArrayList<Category>();
		for (Category c : categories.values())
			if (c.kind.equals(kind) && (parent == null || c.parent.equals(p)))
				list.add(c);
		return list;
	}

	private boolean inCategory(String category, String fid) {
		if (fid == null || fid.isEmpty() || fid.equals("0") || fid.equals("-1"))
			return true;
		for (String c = category; c != null && !c.equals("0"); c = categories.containsKey(c) ? categories.get(c).parent : null)
			if (c.equals(fid))
				return true;
		return false;
	}

	private static boolean matches(Res r, String keyWord) {
		if (keyWord == null || keyWord.trim().isEmpty())
			return true;
		String k = keyWord.trim().toLowerCase();
		return r.title.toLowerCase().contains(k) || r.author.toLowerCase().contains(k);
	}

	private static Comparator<Res> order(String sort) {
		Comparator<Res> latest = Comparator.comparing((Res r) -> r.date).thenComparing(r -> Integer.parseInt(r.id)).reversed();
		if (SORT_DOWNLOADS.equals(sort))
			return Comparator.comparingInt((Res r) -> r.downloads).reversed().thenComparing(latest);
		if (SORT_RECOMMEND.equals(sort))
			return Comparator.comparingInt((Res r) -> r.recommend).reversed().thenComparing(latest);
		return latest;
	}

	/** searchRes / searchSubjectRes: one page (pageNo from 1) of the found resources. */
	private StandInServer.Response searchRes(StandInServer.Request request) {
		Map<String, String> p = request.params;
		String[] param = p.getOrDefault("param", "0,0").split(",");
		List<Res> found = p.containsKey("subjectId") ? subjectItems(p.get("subjectId"), p.get("keyWord"))
				: search(p.get("searchType"), param[0], param.length > 1 ? param[1] : SORT_LATEST, p.get("keyWord"));
		int size = Math.max(1, Integer.parseInt(p.getOrDefault("pageSize", "20")));
		int pageNo = Math.max(1, Integer.parseInt(p.getOrDefault("pageNo", "1")));
		int pages = (found.size() + size - 1) / size;
		StringBuilder sb = new StringBuilder("<ResItems><PageInfo pno=\"").append(pageNo).append("\" psize=\"").append(size)
				.append("\" pages=\"").append(pages).append("\" rows=\"").append(found.size()).append("\"/>");
		for (Res r : found.subList(Math.min((pageNo - 1) * size, found.size()), Math.min(pageNo * size, found.size()))) {
			sb.append("<ResItem resId=\"").append(r.id).append('"');
			attr(sb, "bgResId", r.bgId);
			attr(sb, "title", r.title);
			attr(sb, "author", r.author);
			attr(sb, "download", String.valueOf(r.downloads));
			attr(sb, "pname", r.file);
			attr(sb, "mmsAlert", r.mmsAlert);
			if (r.type.equals("4"))
				attr(sb, "mainPic", StandInServer.SI_HOST + "/getResRing.do?resId=" + r.id);
			sb.append("/>");
		}
		return StandInServer.Response.xml(sb.append("</ResItems>").toString());
	}

	private static StandInServer.Response categoryList(List<Category> list) {
		StringBuilder sb = new StringBuilder("<ResCategorys>");
		for (Category c : list) {
			sb.append("<ResCategory");
			attr(sb, "id", c.id);
			attr(sb, "name", c.name);
			attr(sb, "fid", c.parent);
			sb.append("/>");
		}
		return StandInServer.Response.xml(sb.append("</ResCategorys>").toString());
	}

	private StandInServer.Response subjectList() {
		StringBuilder sb = new StringBuilder("<Subjects>");
		for (Subject s : subjects.values()) {
			sb.append("<Subject");
			attr(sb, "id", s.id);
			attr(sb, "type", s.type);
			attr(sb, "name", s.name);
			attr(sb, "icon", s.icon);
			sb.append("/>");
		}
		return StandInServer.Response.xml(sb.append("</Subjects>").toString());
	}

	private static void attr(StringBuilder sb, String name, String value) {
		if (value != null)
			sb.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("\"", "&quot;")
					.replace("<", "&lt;")).append('"');
	}

	/** The front GIF of a picture resource, or null. */
	public File picture(String resId) {
		Res r = resources.get(resId);
		return r == null || r.type.equals("4") ? null : new File(ROOT, "pic/" + r.file);
	}

	/** The sound of a ring, or null. */
	public File ring(String resId) {
		Res r = resources.get(resId);
		return r == null || !r.type.equals("4") ? null : new File(ROOT, "ring/" + r.file);
	}

	private File subjectIcon(String icon) {
		for (Subject s : subjects.values())
			if (s.icon.equals(icon))
				return new File(ROOT, "icon/" + icon);
		return null;
	}

	private static StandInServer.Response file(File f, String type) throws IOException {
		return f == null || !f.isFile() ? null : new StandInServer.Response(200, type, Files.readAllBytes(f.toPath()));
	}

	/** "320x480" to {320, 480}; a missing or bad size gives 320x480. */
	private static int[] size(String wXh) {
		try {
			String[] s = wXh.split("x");
			return new int[] { Integer.parseInt(s[0]), Integer.parseInt(s[1]) };
		} catch (RuntimeException e) {
			return new int[] { 320, 480 };
		}
	}

	/** A background scaled to the asked screen size, as JPEG. */
	private StandInServer.Response background(String bgId, int[] size) throws IOException {
		String file = backgrounds.get(bgId);
		if (file == null)
			return null;
		BufferedImage dst = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.drawImage(ImageIO.read(new File(ROOT, "bg/" + file)), 0, 0, size[0], size[1], null);
		g.dispose();
		return image(dst, "jpg", "image/jpeg");
	}

	/** The picture drawn on its background at half the asked size, as GIF. */
	private StandInServer.Response preview(String resId, int[] size) throws IOException {
		File pic = picture(resId);
		if (pic == null)
			return null;
		return image(compose(resId, size[0] / 2, size[1] / 2), "gif", "image/gif");
	}

	/** The list icon of a picture resource: picture on background, 72x72 PNG. */
	private StandInServer.Response icon(String resId) throws IOException {
		return picture(resId) == null ? null : image(compose(resId, 72, 72), "png", "image/png");
	}

	private BufferedImage compose(String resId, int w, int h) throws IOException {
		Res r = resources.get(resId);
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		if (r.bgId != null && backgrounds.containsKey(r.bgId))
			g.drawImage(ImageIO.read(new File(ROOT, "bg/" + backgrounds.get(r.bgId))), 0, 0, w, h, null);
		BufferedImage front = ImageIO.read(picture(resId));
		int fw = Math.min(w, front.getWidth()), fh = Math.min(h, front.getHeight());
		g.drawImage(front, (w - fw) / 2, (h - fh) / 2, fw, fh, null);
		g.dispose();
		return dst;
	}

	private static StandInServer.Response image(BufferedImage img, String format, String type) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return new StandInServer.Response(200, type, out.toByteArray());
	}
}
