package stubs;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the picture wall's image server (pictures.example:32768): the catalogue is
 * stubs/data/pictures/<TYPE>/<id>.png. Lists ids page by page, serves thumbnails and pictures
 * scaled to the asked size.
 */
public class Pictures {
	public static final int PAGE_SIZE = 6;
	public static final int THUMB_WIDTH = 120;
	static final File ROOT = new File(System.getProperty("stubs.data", "stubs/data"), "pictures");
	private static final Pattern LIST = Pattern.compile("/Pictures_(\\w+)\\.aspx");
	private static final Pattern PICTURE = Pattern.compile("/Picture/(\\w+)/(\\w+)/(preview|(\\d+)_(\\d+))\\.jpg");

	StandInServer.Response handle(StandInServer.Request request) throws IOException {
		Matcher m = LIST.matcher(request.path());
		if (m.matches()) {
			List<String> ids = ids(m.group(1));
			int page = Integer.parseInt(request.params.getOrDefault("page", "0"));
			int from = Math.min(page * PAGE_SIZE, ids.size());
			return StandInServer.Response.text(String.join(",", ids.subList(from, Math.min(from + PAGE_SIZE, ids.size()))));
		}
		m = PICTURE.matcher(request.path());
		if (!m.matches())
			return null;
		File f = new File(new File(ROOT, m.group(1)), m.group(2) + ".png");
		if (!f.isFile())
			return null;
		BufferedImage src = ImageIO.read(f);
		int w = m.group(4) == null ? THUMB_WIDTH : Integer.parseInt(m.group(4));
		int h = m.group(4) == null ? src.getHeight() * THUMB_WIDTH / src.getWidth() : Integer.parseInt(m.group(5));
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, "jpg", out);
		return new StandInServer.Response(200, "image/jpeg", out.toByteArray());
	}

	/** The ids of one type, in order. */
	public static List<String> ids(String type) {
		List<String> ids = new ArrayList<String>();
		String[] names = new File(ROOT, type).list();
		for (String name : names == null ? new String[0] : names)
			if (name.endsWith(".png"))
				ids.add(name.substring(0, name.length() - 4));
		Collections.sort(ids);
		return ids;
	}
}
