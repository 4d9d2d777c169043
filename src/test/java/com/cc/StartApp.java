package com.cc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.cc.activities.Cc;
import com.cc.activities.Welcome;
import com.cc.mtjp.widget.FlowView;
import com.dalvolia.R;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.CcPhoneService;
import stubs.ContactsProvider;
import stubs.MediaDecoder;
import stubs.StandInServer;

/**
 * Starts the app on Robolectric as the launcher would, against the stand-in server, and prints
 * what the screens show. Not a test: run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Activity next = launch(System.out);
		if (next != null)
			showWall(next, System.out);
	}

	/**
	 * The phone as the app finds it: its SD card mounted, an accelerometer, its contacts and the
	 * answer-call companion installed, on a Wi-Fi network, with a media decoder.
	 */
	public static void host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(ContactsProvider.AUTHORITY) == null)
			Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(CcPhoneService.ACTION).setPackage(CcPhoneService.PACKAGE),
				new ComponentName(CcPhoneService.PACKAGE, CcPhoneService.class.getName()),
				Robolectric.setupService(CcPhoneService.class).onBind(null));
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		MediaDecoder.install();
	}

	/**
	 * Opens a link as the browser or a notification would: the activity the manifest resolves for
	 * it follows the link; returns the screen that activity opens next, or null.
	 */
	public static Activity openLink(String uri) {
		host();
		Intent link = new Intent(Cc.ACTION_VIEW_CC, Uri.parse(uri));
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		if (info == null)
			return null;
		link.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity first = Robolectric.buildActivity(activityClass(link), link).setup().get();
		Intent next = shadowOf(first).getNextStartedActivity();
		return next == null ? null : Robolectric.buildActivity(activityClass(next), next).setup().get();
	}

	/** Launches Welcome and follows its start-up; returns the next screen, or null. */
	public static Activity launch(java.io.PrintStream out) {
		host();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Welcome welcome = Robolectric.buildActivity(Welcome.class, launcher).setup().get();
		TextView detail = welcome.findViewById(R.id.welcome_DetailText);
		View helpBar = welcome.findViewById(R.id.welcome_HelpBar);
		String[] shown = { "" };
		Intent[] started = { null };
		waitUntil(() -> {
			String text = detail.getText().toString();
			if (!text.equals(shown[0]) && !text.isEmpty())
				out.println("Welcome: " + text);
			shown[0] = text;
			started[0] = shadowOf(welcome).getNextStartedActivity();
			return started[0] != null || helpBar.getVisibility() == View.VISIBLE;
		}, 30000);
		if (helpBar.getVisibility() == View.VISIBLE)
			out.println("Welcome: help bar shown");
		if (started[0] == null)
			return null;
		out.println("Next screen: " + started[0].getComponent().getClassName());
		return Robolectric.buildActivity(activityClass(started[0]), started[0]).setup().get();
	}

	/** Prints the picture wall's title and the thumbnails it added. */
	public static void showWall(Activity wall, java.io.PrintStream out) {
		waitUntil(() -> thumbnails(wall).size() > 0, 20000);
		waitUntil(() -> false, 1000);
		out.println("Title: " + ((TextView) wall.findViewById(R.id.mtjp_top_logo_middle)).getText());
		out.println("Thumbnails: " + thumbnails(wall));
	}

	/** The ids of the thumbnails on the wall, column by column. */
	public static List<String> thumbnails(Activity wall) {
		List<String> ids = new ArrayList<String>();
		ViewGroup container = wall.findViewById(R.id.main_waterfall_container);
		for (int c = 0; c < container.getChildCount(); c++) {
			ViewGroup column = (ViewGroup) container.getChildAt(c);
			for (int i = 0; i < column.getChildCount(); i++)
				ids.add(((FlowView) column.getChildAt(i)).getImgId());
		}
		return ids;
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Shows the home screen's menu grid with the Menu key and taps one of its items; returns the screen it opens, or null. */
	public static Activity menu(Activity home, int position) {
		key(home, KeyEvent.KEYCODE_MENU);
		GridView grid = home.findViewById(R.id.main_Grid);
		Assert.assertEquals("the menu grid shows", View.VISIBLE, grid.getVisibility());
		grid.performItemClick(grid.getChildAt(position), position, position);
		return next(home);
	}

	/** Presses and releases a key on a screen, as the phone's keys do. */
	public static void key(Activity screen, int keyCode) {
		View decor = screen.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Starts the screen that an activity started last, as the system would; null if none. */
	public static Activity next(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : Robolectric.buildActivity(activityClass(next), next).setup().get();
	}

	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
