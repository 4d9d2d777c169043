/*
 * Calls NoticeTask and NotifyUpdate directly, then builds TipsActivity from the content intents of
 * the notifications they post. In the notice test one notice deep-links into Main, one shows its
 * message and opens a browser link on OK, and one opens a cc link handled by WebContentView; a
 * second run posts nothing. In the update test the package is downloaded, notification 14 carries
 * its Version, and TipsActivity starts the install.
 */
package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.cc.StartApp;
import com.cc.model.Version;
import com.cc.settings.Settings;
import com.cc.task.NoticeTask;
import com.cc.task.NotifyUpdate;
import com.cc.utility.My;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

/** Notices and the version check from the service's timers, shown by TipsActivity from their notifications. */
@RunWith(RobolectricTestRunner.class)
public class TipsActivityTest {

	@Test
	public void serverNoticesPostNotificationsWhoseTipsOpenTheDeepLinkToMainOrTheBrowser() throws Exception {
		StandInServer.start();
		StartApp.launch(System.out);
		Settings.getNotice().getDataMap().clear(); // none shown yet
		new NoticeTask().run(); // as the service's timer runs it every 30 minutes
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> texts = new ArrayList<String>();
		for (Notification n : shadowOf(nm).getAllNotifications())
			texts.add(shadowOf(n).getContentText().toString());
		// Sorting in natural order removes any dependence on the order of posting, so indices 0 to
		// 2 always match the fixed list.
		texts.sort(null);
		assertEquals(List.of("全新来电秀专区上线，快来看看", "参加暑期设置来电动画活动，赢取精美礼品", "点击查看详情"), texts); // the published, current ones

		// The first notice's tip starts its deep link straight away and finishes without waiting
		// for input.
		TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, opens(nm, texts.get(0))).setup().get();
		Intent link = shadowOf(tips).getNextStartedActivity();
		assertEquals("android.intent.action.VIEW.CC", link.getAction());
		assertTrue(tips.isFinishing());
		assertTrue(StartApp.openLink(link.getDataString()) instanceof Main);

		// This notice shows its message and only opens its browser link once OK is clicked.
		tips = Robolectric.buildActivity(TipsActivity.class, opens(nm, texts.get(1))).setup().get();
		assertEquals("参加暑期设置来电动画活动，赢取精美礼品", ((TextView) tips.findViewById(R.id.tips_Message)).getText().toString());
		tips.findViewById(R.id.btn_tips_ok).performClick();
		link = shadowOf(tips).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.example/summer", link.getDataString());
		assertTrue(tips.isFinishing());

		tips = Robolectric.buildActivity(TipsActivity.class, opens(nm, texts.get(2))).setup().get(); // a cc link with no text
		link = shadowOf(tips).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// resolveActivity goes through the manifest, which shows that WebContentView is the
		// handler for this cc link.
		assertEquals(WebContentView.class.getName(), tips.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		assertTrue(StartApp.next(Robolectric.buildActivity(WebContentView.class, link).setup().get()) instanceof Main);
		assertTrue(StartApp.openLink("cc://app.example/subject/?id=1&name=") instanceof SubjectList); // a parameter without value

		// Cancelling first means a nonzero count after the rerun could only come from new posts.
		nm.cancelAll();
		new NoticeTask().run(); // each notice is posted once
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void dailyVersionCheckDownloadsTheNewVersionWhoseNotificationStartsItsInstall() throws Exception {
		StandInServer server = StandInServer.start();
		StartApp.launch(System.out);
		NotifyUpdate.getInstance().run(); // as the service's timer runs it every day
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted only after the asynchronous download finishes, hence the
		// wait.
		assertTrue(waitUntil(() -> shadowOf(nm).getNotification(14) != null, 20000));
		Intent open = shadowOf(shadowOf(nm).getNotification(14).contentIntent).getSavedIntent();
		// The cast shows that the notification's intent yields the downloaded Version.
		Version v = (Version) My.ReceiveActivity(open);
		assertEquals(server.client.ver, v.getVer());
		// The local file must match, byte for byte, the package file the server hands out.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/client/packages/" + server.client.packageName).toPath()),
				Files.readAllBytes(new File(v.getLocalPath()).toPath()));

		TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, open).setup().get();
		Intent install = shadowOf(tips).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(v.getLocalPath(), install.getData().getPath());
		assertTrue(tips.isFinishing());
	}

	/** The intent of the notification with this text. */
	private static Intent opens(NotificationManager nm, String text) {
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (text.equals(shadowOf(n).getContentText().toString()))
				return shadowOf(n.contentIntent).getSavedIntent();
		// Null when no posted notification has this text.
		return null;
	}
}
