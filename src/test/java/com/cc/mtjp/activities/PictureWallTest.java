package com.cc.mtjp.activities;

import static com.cc.StartApp.thumbnails;
import static com.cc.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cc.Configs;
import com.cc.StartApp;
import com.cc.mtjp.widget.FlowView;
import com.cc.settings.UserInfo;
import com.cc.utility.IOUtils;
import com.dalvolia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.Pictures;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PictureWallTest {
	/**
	 * Set afresh for every test by start.
	 */
	StandInServer server;
	Main wall;

	@Before
	public void start() throws Exception {
		server = StandInServer.start();
		wall = (Main) StartApp.launch(System.out);
		// Every test starts only after exactly one page of thumbnails is in.
		assertTrue(waitUntil(() -> thumbnails(wall).size() == Pictures.PAGE_SIZE, 20000));
	}

	@Test
	public void wallShowsTheDefaultTypeAndAnotherCategoryReplacesIt() {
		assertEquals("来电秀 ● 美景", title());
		assertTrue(thumbnails(wall).containsAll(Pictures.ids("MJ").subList(0, Pictures.PAGE_SIZE)));
		// The first MJ page is also cached to a file named after the type and page index 0.
		assertTrue(IOUtils.fileExist(Configs.getPATH_CACHE() + "picIdList_MJ_0.dat"));

		scrollToBottom(); // scrolled down when the category changes
		// Waiting until every MJ picture is shown keeps a late page from arriving after the
		// category changes.
		assertTrue(waitUntil(() -> thumbnails(wall).size() == Pictures.ids("MJ").size(), 20000));
		((RadioButton) wall.findViewById(R.id.mtjp_bottom_sz)).performClick();
		assertTrue(waitUntil(() -> thumbnails(wall).size() == Pictures.ids("SZ").size(), 20000));
		assertEquals("来电秀 ● 时装", title());
		assertTrue(thumbnails(wall).containsAll(Pictures.ids("SZ")));
		android.view.ViewGroup columns = wall.findViewById(R.id.main_waterfall_container);
		for (int c = 0; c < 3; c++) // its three pictures of one height side by side, as in fresh columns
			assertEquals(1, ((android.view.ViewGroup) columns.getChildAt(c)).getChildCount());
		// A condition that is never true simply lets one second pass, so any late page request
		// would be recorded.
		waitUntil(() -> false, 1000);
		// A count of one proves the scrolled-down position did not trigger a second SZ page
		// request.
		assertEquals(1, server.requests.stream().filter("/Pictures_SZ.aspx"::equals).count()); // its first page alone
	}

	@Test
	public void scrollingToTheBottomAddsTheNextPageUntilTheEnd() {
		int all = Pictures.ids("MJ").size();
		scrollToBottom();
		assertTrue(waitUntil(() -> thumbnails(wall).size() == all, 20000));
		assertTrue(thumbnails(wall).containsAll(Pictures.ids("MJ")));
		// Scrolling again when nothing is left gives the end toast and adds no thumbnails.
		scrollToBottom();
		assertTrue(waitUntil(() -> "已到末尾！".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals(all, thumbnails(wall).size());
	}

	@Test
	public void thumbnailOpensPreviewAtScreenSizeAndGesturesPageThrough() {
		List<String> ids = Pictures.ids("MJ");
		FlowView first = thumbnail(ids.get(0));
		first.performClick();
		Intent it = shadowOf(wall).getNextStartedActivity();
		Preview preview = Robolectric.buildActivity(Preview.class, it).setup().get();
		// The smaller side always comes first, so a 480x800 screen asks for "480_800" in either
		// orientation.
		String size = Math.min(Configs.getScreenWidth(), Configs.getScreenHeight()) + "_"
				+ Math.max(Configs.getScreenWidth(), Configs.getScreenHeight());
		assertTrue(waitUntil(() -> server.requests.contains("/Picture/MJ/" + ids.get(0) + "/" + size + ".jpg"), 20000));
		assertTrue(waitUntil(() -> shown(preview) != null, 20000));
		// The shown bitmap's shorter side must equal the screen width.
		assertEquals(Configs.getScreenWidth(), Math.min(shown(preview).getWidth(), shown(preview).getHeight()));

		int w = Configs.getScreenWidth(), h = Configs.getScreenHeight();
		// A tap with no movement in the left quarter goes back a picture, which on the first
		// picture only gives a toast.
		gesture(preview, w / 4, h / 2, w / 4, h / 2);
		assertTrue(waitUntil(() -> "已是第一张图片".equals(ShadowToast.getTextOfLatestToast()), 5000));

		// A right-to-left swipe moves to the next picture.
		gesture(preview, w - 10, h / 2, 10, h / 2);
		assertPicture(preview, ids.get(1));
		// A tap in the right quarter also moves forward.
		gesture(preview, w * 3 / 4, h / 2, w * 3 / 4, h / 2);
		assertPicture(preview, ids.get(2));
		// A mostly vertical upward swipe moves forward as well.
		gesture(preview, w / 2, h - 10, w / 2 + 30, 10);
		assertPicture(preview, ids.get(3));
		// A left-to-right swipe moves back to the previous picture.
		gesture(preview, 10, h / 2, w - 10, h / 2);
		assertPicture(preview, ids.get(2));

		SensorManager sensors = (SensorManager) preview.getSystemService(Activity.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Values 1, 120, 1 sent 250 ms apart count as a shake and move to the next picture.
		for (float x : new float[] { 1, 120, 1 }) {
			waitUntil(() -> false, 250);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[] { x, 0, 0 }).build());
		}
		assertPicture(preview, ids.get(3));
		float[] held = { 1, 60, 60, 60 }; // a small move, then held still within 200 ms: no shake
		for (int n = 0; n < held.length; n++) {
			// Only the second event is delayed, so the three readings of 60 arrive almost at once.
			if (n == 1)
				waitUntil(() -> false, 250);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[] { held[n], 0, 0 }).build());
		}
		// Half a second lets any shake handling run before checking that the picture did not
		// change.
		waitUntil(() -> false, 500);
		assertPicture(preview, ids.get(3));

		for (int i = 4; i < ids.size(); i++) {
			gesture(preview, w - 10, h / 2, 10, h / 2);
			assertPicture(preview, ids.get(i));
		}
		// Paging past the last loaded picture has fetched another list page.
		assertTrue(server.requests.contains("/Pictures_MJ.aspx"));
		gesture(preview, w - 10, h / 2, 10, h / 2);
		// The first swipe past the end tries for another page and reports the last page; the next
		// one reports the last picture.
		assertTrue(waitUntil(() -> "当前已是最后一页！".equals(ShadowToast.getTextOfLatestToast()), 20000));
		gesture(preview, w - 10, h / 2, 10, h / 2);
		assertTrue(waitUntil(() -> "已是最后一张图片".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void previewWithoutTheWallsListPagesOnAndAnOfflineLoadLeavesTheGesturesOn() {
		List<String> ids = Pictures.ids("MJ");
		// Preview is started with only picture_id and type, without a list from the wall, so it
		// loads pages itself.
		Intent it = new Intent("ACTION_PREVIEW").setClass(wall, Preview.class).putExtra("picture_id", ids.get(0)).putExtra("type", "MJ");
		Preview preview = Robolectric.buildActivity(Preview.class, it).setup().get();
		assertPicture(preview, ids.get(0));
		int w = Configs.getScreenWidth(), h = Configs.getScreenHeight();
		gesture(preview, w - 10, h / 2, 10, h / 2);
		// The swipe has to load the next page and lands on that page's first picture, at index
		// PAGE_SIZE.
		assertPicture(preview, ids.get(Pictures.PAGE_SIZE)); // the first of the next page

		ConnectivityManager connectivity = (ConnectivityManager) preview.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the next swipe's load fails.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		gesture(preview, w - 10, h / 2, 10, h / 2);
		waitUntil(() -> false, 1000);
		StartApp.host(); // back on Wi-Fi
		// A backward swipe still works after the failed load and returns to the page's first
		// picture.
		gesture(preview, 10, h / 2, w - 10, h / 2);
		assertPicture(preview, ids.get(Pictures.PAGE_SIZE));
	}

	@Test
	public void aboutShowsTheUidAndVersionAndActivates() {
		wall.findViewById(R.id.mtjp_top_logo_iv_right).performClick();
		Intent it = shadowOf(wall).getNextStartedActivity();
		String uid = UserInfo.getUid();
		// Marking the uid inactive on the server makes About offer activation in its label.
		server.users.put(uid, false);
		About about = Robolectric.buildActivity(About.class, it).setup().get();
		TextView label = about.findViewById(R.id.about_uid);
		assertTrue(waitUntil(() -> ("UID：" + uid + "(点此激活)").equals(label.getText().toString()), 20000));
		assertEquals("来电秀 v1.0", ((TextView) about.findViewById(R.id.about_Message)).getText().toString());

		label.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(waitUntil(() -> Boolean.TRUE.equals(server.users.get(uid)), 5000));

		About again = Robolectric.buildActivity(About.class, it).setup().get();
		TextView label2 = again.findViewById(R.id.about_uid);
		// A new About picks up the activated uid and changes its label.
		assertTrue(waitUntil(() -> uid.equals(UserInfo.getActivedUid()), 20000));
		assertEquals("UID：" + uid + "(已激活)", label2.getText().toString());
	}

	@Test
	public void tipShowsOnlyOnTheFirstStartOfAVersion() {
		// Right after launch the latest dialog is the welcome tip.
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(wall.getString(R.string.welcom_mtjp_msg), shadowOf(tip).getMessage().toString());
		// version.dat records that this version has started once.
		assertTrue(IOUtils.fileExist(Configs.getPATH_APP() + "version.dat"));
		Robolectric.buildActivity(Main.class, wall.getIntent()).setup();
		// A single tip among all shown dialogs proves the second Main did not show it again.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& wall.getString(R.string.welcom_mtjp_msg).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
	}

	private String title() {
		return ((TextView) wall.findViewById(R.id.mtjp_top_logo_middle)).getText().toString();
	}

	private FlowView thumbnail(String id) {
		// The half-second pause lets the columns lay out before they are searched.
		waitUntil(() -> false, 500);
		for (int c = 0; c < 3; c++) {
			android.view.ViewGroup column = (android.view.ViewGroup) ((android.view.ViewGroup) wall
					.findViewById(R.id.main_waterfall_container)).getChildAt(c);
			for (int i = 0; i < column.getChildCount(); i++)
				if (id.equals(((FlowView) column.getChildAt(i)).getImgId()))
					return (FlowView) column.getChildAt(i);
		}
		// Reached only when no column holds a thumbnail with this id.
		throw new AssertionError("no thumbnail " + id);
	}

	private void scrollToBottom() {
		waitUntil(() -> false, 500);
		ScrollView scroll = wall.findViewById(R.id.main_waterfall_scroll);
		// 100000 lies far below any content height, so the scroll ends at the bottom; idling the
		// main looper lets the scroll handling run.
		scroll.scrollTo(0, 100000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap shown(Preview preview) {
		ImageView iv = preview.findViewById(R.id.preview_iv);
		// Null until a BitmapDrawable is set, which is how the callers wait for the image.
		return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
	}

	private void assertPicture(Preview preview, String id) {
		// Both the id and the finished load are required, since currentPicId may change before the
		// image arrives.
		assertTrue("picture " + id, waitUntil(() -> id.equals(preview.currentPicId) && !preview.isLoading, 20000));
	}

	private static void gesture(Activity a, int x0, int y0, int x1, int y1) {
		// Each gesture waits 100 ms first; down and up share one down time and are 50 ms apart,
		// and equal start and end points make a tap.
		waitUntil(() -> false, 100);
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
