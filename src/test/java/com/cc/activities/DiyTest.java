/*
 * Tests of the DIY call picture flows. They use the HostCamera shadow and native graphics so that
 * real images are decoded and written. The first test takes a photo over a server template:
 * DiyPropaganda leads to the template list, then DiyPreview opens the camera, refuses to confirm
 * before a shot, and writes a background that is checked for size, orientation and colour. The
 * second test picks a GIF and a JPG in the storage browser and checks the 500 KB limit, the back
 * key and a folder deleted before it is tapped. Both finish in setAsCallPicture, which sets the
 * picture through Preview and checks the stored default schema.
 */
package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static com.cc.activities.CallPictureListTest.click;
import static com.cc.activities.MainTest.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cc.Configs;
import com.cc.StartApp;
import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.model.FileItem;
import com.cc.model.ResItem;
import com.cc.settings.Settings;
import com.cc.utility.GifView;
import com.cc.utility.My;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.HostCamera;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiyTest {
	StandInServer server;

	@Test
	@Config(qualifiers = "de-rDE") // a locale that writes decimals with a comma
	public void photoOverAServerTemplateBecomesTheDiyCallPicture() throws Exception {
		DiyPropaganda diy = diy();
		diy.findViewById(R.id.diy_propaganda_photograph).performClick();
		Activity list = StartApp.next(diy);
		ListView lv = list.findViewById(R.id.common_listview_progressbar_ContentList);
		// The template list matches the catalogue search for type "6".
		assertTrue(waitUntil(() -> titles(lv).equals(titles(server.catalogue.search("6", "0", "0", ""))), 20000));
		ResItem template = MainTest.item(lv, 0);
		click(lv, 0);
		DiyPreview camera = (DiyPreview) StartApp.next(list);
		SurfaceView surface = camera.findViewById(R.id.diy_preview_surfaceview);
		// The camera is opened after the screen starts, so the test waits until it is previewing
		// before checking its display.
		assertTrue(waitUntil(() -> camera.mCameraDevice != null && shadowOf(camera.mCameraDevice).isPreviewing(), 20000));
		assertEquals(surface.getHolder(), shadowOf(camera.mCameraDevice).getPreviewDisplay());
		assertEquals(template.getTitle(), ((TextView) camera.findViewById(R.id.diy_preview_status_bar_template_name)).getText().toString());
		camera.findViewById(R.id.diy_preview_function_bar_sure).performClick();
		// Confirming before a photo only shows a toast and starts nothing.
		assertTrue(waitUntil(() -> "请先拍照！".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertNull(shadowOf(camera).getNextStartedActivity());

		camera.findViewById(R.id.diy_preview_function_bar_photograph).performClick();
		ImageView photo = camera.findViewById(R.id.diy_preview_bg);
		assertTrue(waitUntil(() -> photo.getVisibility() == View.VISIBLE && photo.getDrawable() != null, 5000));
		camera.findViewById(R.id.diy_preview_function_bar_sure).performClick();
		Intent it = shadowOf(camera).getNextStartedActivity();
		assertEquals(Cc.ACTION_DIY_PREVIEW, it.getAction());
		ResItem res = (ResItem) it.getSerializableExtra("RESITEM");
		assertEquals(template.getResId(), res.getResId());
		// The written background is read on the host JVM through ImageIO.
		BufferedImage bg = ImageIO.read(new File(My.getResBgPath(res.getBgResId())));
		assertTrue(bg.getHeight() > bg.getWidth());
		assertEquals(Configs.getScreenWidth(), bg.getWidth()); // scaled to the screen, then turned upright
		// The centre pixel is compared channel by channel with the scene colour, and each channel
		// must be within 8: shift 0 is blue, 8 green and 16 red, while alpha (24) is skipped.
		int px = bg.getRGB(bg.getWidth() / 2, bg.getHeight() / 2);
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Math.abs((px >> shift & 255) - (HostCamera.SCENE >> shift & 255)) < 8);

		setAsCallPicture(Robolectric.buildActivity(Preview.class, it).setup().get(), res);
	}

	@Test
	public void gifAndJpgPickedOnTheCardBecomeTheDiyCallPicture() throws Exception {
		DiyPropaganda diy = diy();
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM");
		folder.mkdirs();
		// The upper-case extension checks that GIFs are recognised regardless of case.
		File gif = new File(folder, "Hello.GIF");
		Files.copy(server.catalogue.picture("6002").toPath(), gif.toPath());
		File jpg = new File(folder, "photo.jpg");
		Files.write(jpg.toPath(), HostCamera.picture(300, 400));
		// 500 × 1024 + 1 = 512001 bytes, one byte over the limit the toast names.
		Files.write(new File(folder, "big.png").toPath(), new byte[500 * 1024 + 1]);
		Files.write(new File(folder, "notes.txt").toPath(), new byte[1]);
		File gone = new File(Environment.getExternalStorageDirectory(), "Old");
		gone.mkdirs();

		diy.findViewById(R.id.diy_propaganda_local_picture).performClick();
		FileList files = (FileList) StartApp.next(diy);
		ListView lv = files.findViewById(R.id.common_listview_progressbar_ContentList);
		assertTrue(waitUntil(() -> row(lv, "DCIM") >= 0, 20000));
		click(lv, row(lv, "DCIM"));
		// Three entries show in DCIM although four files were written; notes.txt is the one left
		// out.
		assertTrue(waitUntil(() -> lv.getAdapter().getCount() == 3 && row(lv, "Hello.GIF") >= 0 && row(lv, "photo.jpg") >= 0, 20000));

		click(lv, row(lv, "big.png"));
		assertTrue(waitUntil(() -> "文件大小不能超过500KB".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The back key leaves DCIM for the storage root, so the folder is entered again before
		// picking.
		files.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(waitUntil(() -> row(lv, "DCIM") >= 0, 20000));
		click(lv, row(lv, "DCIM"));
		assertTrue(waitUntil(() -> row(lv, "Hello.GIF") >= 0, 20000));
		for (File picked : new File[] { gif, jpg }) {
			click(lv, row(lv, picked.getName()));
			Intent it = shadowOf(files).getNextStartedActivity();
			assertEquals(Cc.ACTION_DIY_PREVIEW_LOCAL, it.getAction());
			ResItem res = (ResItem) it.getSerializableExtra("RESITEM");
			// The GIF is copied to the resource's picture path and the JPG to its background path,
			// each byte for byte.
			String copy = picked == gif ? My.getResPicPath(res.getResId()) : My.getResBgPath(res.getBgResId());
			assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(copy).toPath()));
			setAsCallPicture(Robolectric.buildActivity(Preview.class, it).setup().get(), res);
		}

		files.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(waitUntil(() -> row(lv, "Old") >= 0, 20000));
		gone.delete(); // a folder gone before it is tapped
		click(lv, row(lv, "Old"));
		// Tapping the vanished folder ends with the progress dialog closed and an empty list.
		assertTrue(waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && lv.getAdapter().getCount() == 0, 20000));
	}

	DiyPropaganda diy() throws Exception {
		// Each test starts its own server; opening Main first gets the app past its start before
		// DiyPropaganda is built from its action.
		server = StandInServer.start();
		Activity main = StartApp.openLink("cc://app.example/main");
		Intent it = new Intent(Cc.ACTION_DIY_PROPAGANDA).setClass(main, DiyPropaganda.class);
		return Robolectric.buildActivity(DiyPropaganda.class, it).setup().get();
	}

	/** Waits for Preview to show the DIY picture, sets it for incoming calls and checks the schema stored for it. */
	static void setAsCallPicture(Preview preview, ResItem res) {
		ImageView bg = preview.findViewById(R.id.preview_PicturePreviewBg);
		GifView gv = preview.findViewById(R.id.preview_GifView);
		// A picture without a background id is shown in the GifView, so a measured width is the
		// sign that it loaded; otherwise the background image must show.
		assertTrue(waitUntil(() -> res.getBgResId() == null ? gv.getMeasuredWidth() > 0
				: bg.getVisibility() == View.VISIBLE && bg.getDrawable() != null, 20000));
		// Earlier toasts are cleared so that only this screen's success message can satisfy the
		// wait.
		ShadowToast.reset();
		preview.findViewById(R.id.preview_ContentSelector_layout_CallPicture_set).performClick();
		assertTrue(waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("设置成功"), 20000));
		// The schema for all callers is the one with source "*" and an empty destination.
		CallSchema cs = Settings.getCallPic().getData().stream().filter(c -> c.getSrc().equals("*") && c.getDst().equals("")).findFirst().get();
		// String concatenation turns a null background id into "null", so a GIF pick stores an ID
		// such as "<resId>-null".
		assertEquals(res.getResId() + "-" + res.getBgResId(), cs.getID());
		assertTrue(My.isDiy((CallScreenInfo) cs.getData()));
	}

	@SuppressWarnings("unchecked")
	static int row(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = ((Map<String, Object>) lv.getAdapter().getItem(i)).get("filelist_item_01_img");
			if (o instanceof FileItem && ((FileItem) o).getFileName().equals(name))
				return i;
		}
		return -1;
	}
}
