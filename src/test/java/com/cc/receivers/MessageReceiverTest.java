/*
 * Drives the SMS command path end to end under Robolectric. A StandInServer answers the app's HTTP
 * calls, and each SMS arrives as an ordered SMS_RECEIVED broadcast carrying a hand-built PDU. The
 * tests then poll the its-call settings, the saved command file, notifications and the call
 * screen. One test checks that a SET_PIC command downloads the friend's animation and that his
 * next ringing call shows it. The other cuts the network so commands are queued, saved and
 * notified, then restores it and checks they run and the file empties. Both first call start(),
 * which resets state, creates the Cc service and waits for contacts.
 */
package com.cc.receivers;

import static com.cc.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.cc.Configs;
import com.cc.StartApp;
import com.cc.activities.TipsActivity;
import com.cc.model.CallSchema;
import com.cc.model.Command;
import com.cc.services.CallScreenTest;
import com.cc.services.Cc;
import com.cc.settings.Settings;
import com.cc.settings.UserInfo;
import com.cc.utility.CommanderUtil;
import com.cc.utility.ContactUtils;
import com.cc.utility.IOUtils;
import com.cc.utility.My;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.StandInServer;

/** SMS commands as the phone receives them, and the command queue. */
@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {
	/**
	 * MINE is the number setByWang sets the animation for, and the second test also registers it
	 * on the server as this phone's number.
	 */
	static final String WANG = "13012345678", MINE = "13800138000"; // 王五 (registered, uid 20001) and this phone
	StandInServer server;
	Cc cc;

	@Test
	public void setPicSmsWithAnAnimationIdStoresTheFriendsItsCallAndTheNextCallFromHimShowsIt() throws Exception {
		start();
		// The id comes back in the server's reply and travels in the SMS, tab-separated after the
		// command string and before the message text.
		String id = setByWang("2001", "生日快乐");
		sms(WANG, CommanderUtil.createCommandString("SET_PIC") + "\t" + id + "\t你的好友给你设置了传情动画");
		// Polled for up to 20 s because the schema and both pictures arrive from asynchronous
		// downloads, and all three must be present before a call can show them.
		assertTrue(waitUntil(() -> itsCall(WANG) != null && My.isResPicExist("2001") && My.isResBgExist("bg1"), 20000));
		// The schema id joins the animation id and its background id with a dash, here 2001 and
		// bg1.
		assertEquals("2001-bg1", itsCall(WANG).getID());

		TelephonyManager phone = (TelephonyManager) cc.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, WANG);
		View screen = CallScreenTest.screen(cc);
		assertTrue(waitUntil(() -> "王五".equals(CallScreenTest.text(screen, R.id.callscreen_name_1)), 5000));
		assertEquals("王五对你说：生日快乐", CallScreenTest.text(screen, R.id.callscreen_callmsg));
		Bitmap bg = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.CallScreenBg)).getDrawable()).getBitmap();
		// The expected colour is read from the PNG on disk, at the same pixel where the screen's
		// bitmap is sampled.
		int want = ImageIO.read(new File("stubs/data/catalogue/bg/b1.png")).getRGB(1, 1), got = bg.getPixel(1, 1);
		// Shifts 0, 8 and 16 take the blue, green and red bytes and skip alpha; for 0xff2040c0
		// that is 0xc0, 0x40 and 0x20, each allowed to differ by at most 2.
		for (int shift = 0; shift < 24; shift += 8) // the background's colour, give or take rounding
			assertTrue(Math.abs((want >> shift & 0xff) - (got >> shift & 0xff)) <= 2);
		// Going idle ends the call, so the listener closes its screen before the test finishes.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	@Test
	public void offlineCommandsAreQueuedSavedAndNotifiedAndRunOnceTheNetworkIsUp() throws Exception {
		start();
		server.friends.registered.put(MINE, UserInfo.getUid()); // the server knows this phone's number
		// The uid starts out as false; only the REGISTER command, once it runs, turns it to true,
		// which the wait further down checks.
		server.users.put(UserInfo.getUid(), false);
		setByWang("2003", "晚安");
		Application app = RuntimeEnvironment.getApplication();
		// A null active network makes the phone look offline, so the received commands are queued
		// instead of run.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// This SET_PIC carries no id or message; the animation set on the server just above is
		// what ends up in the its-call list once it runs.
		sms(WANG, CommanderUtil.createCommandString("SET_PIC"));
		sms("10086", new String(new byte[] { 115, 60, 94, 63, 10 })); // REGISTER: activate this phone

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 12 and two saved commands together show both SMS were queued; the file is
		// polled as well because it may be written after the notification.
		assertTrue(waitUntil(() -> shadowOf(nm).getNotification(12) != null && savedCommands().size() == 2, 5000));
		Notification n = shadowOf(nm).getNotification(12);
		// The PendingIntent's saved intent is what tapping the notification would start; it is
		// reused to open TipsActivity below.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TipsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("SET_PIC", ((Command) My.ReceiveActivity(open)).getName());
		// Saved in arrival order; REGISTE is the name the command object reports.
		assertEquals(List.of("SET_PIC", "REGISTE"), savedCommands());
		// A condition that is never true only lets a second pass, which gives queued work time to
		// run if the offline check let it through.
		waitUntil(() -> false, 1000); // offline: nothing is run
		assertNull(itsCall(WANG));

		StartApp.host(); // on Wi-Fi again
		// The connectivity broadcast is what sets the queue running.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Both commands have run: the its-call schema exists, and the server marks this phone's
		// uid as activated.
		assertTrue(waitUntil(() -> itsCall(WANG) != null && Boolean.TRUE.equals(server.users.get(UserInfo.getUid())), 20000));
		assertEquals("2003-bg3", itsCall(WANG).getID());
		// The saved file empties only after the queue has run; the server has also logged a
		// getNotify.do request.
		assertTrue(waitUntil(() -> savedCommands().isEmpty() && server.requests.contains("/getNotify.do"), 5000));

		// Built with the notification's own intent, so the activity gets the queued SET_PIC
		// command.
		TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, open).setup().get(); // the notification tapped
		assertEquals("您的好友为你设置了来电动画，您需要下载该动画！", CallScreenTest.text(tips.getWindow().getDecorView(), R.id.tips_Message));
		// The result text appears only after the activity's work finishes, hence the 20 s poll.
		assertTrue(waitUntil(() -> "操作成功完成！".equals(CallScreenTest.text(tips.getWindow().getDecorView(), R.id.tips_Result)), 20000));
	}

	private void start() throws Exception {
		server = StandInServer.start();
		// Emptying the server's animations here and the local its-call list below keeps one test's
		// SET_PIC from reaching the other.
		server.friends.animations.clear();
		StartApp.launch(System.out);
		Settings.getItsCall().getData().clear();
		cc = Robolectric.buildService(Cc.class).create().get();
		// Waits until contacts are loaded and WANG maps to ,3, so that lookups by number work
		// before any SMS arrives.
		assertTrue(waitUntil(() -> ",3,".equals(ContactUtils.getCidsByNumber(WANG)), 5000));
	}

	/** 王五's phone sets an its-call animation for this phone (setCallAnime); returns its id. */
	private static String setByWang(String resId, String msg) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.SI_HOST + "/setCallAnime.do").openConnection();
		c.setRequestProperty("uid", "20001");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// Number and resId are digits and the message is URL-encoded, so the body is ASCII and
			// the platform charset used by getBytes() makes no difference.
			out.write(("number=" + MINE + "&resId=" + resId + "&type=0&msg=" + URLEncoder.encode(msg, "UTF-8")).getBytes());
		}
		// Reading the response is what sends the request.
		String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Keeps only the digits after extInfo="MINE,; a reply holding extInfo="13800138000,42"
		// yields 42. If the pattern is absent, replaceAll returns the whole reply unchanged.
		return reply.replaceAll("(?s).*extInfo=\"" + MINE + ",(\\d+)\".*", "$1");
	}

	/** An SMS received as the phone delivers it: the ordered SMS_RECEIVED broadcast with its PDU. */
	private static void sms(String from, String text) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { CallScreenTest.pdu(from, text) })
				.putExtra("format", "3gpp");
		// Ordered delivery matches the way the platform delivers an SMS; idling the main looper
		// runs the receivers before this method returns.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
		shadowOf(Looper.getMainLooper()).idle(); // delivered
	}

	private static CallSchema itsCall(String src) {
		// Iterates over a copy because the service's background work can change the list while the
		// test polls it.
		for (CallSchema cs : new ArrayList<CallSchema>(Settings.getItsCall().getData()))
			if (src.equals(cs.getSrc()))
				return cs;
		return null;
	}

	/** The names of the commands saved to the file. */
	private static List<String> savedCommands() {
		List<String> names = new ArrayList<String>();
		// A null result is treated as an empty list.
		Object saved = IOUtils.unSerialize(IOUtils.getFile(Configs.getPATH_SETTING() + "Commands.dat"));
		for (Object c : saved == null ? List.of() : (List<?>) saved)
			names.add(((Command) c).getName());
		return names;
	}
}
