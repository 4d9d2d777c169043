package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static com.cc.activities.ContactsListTest.menuItem;
import static com.cc.activities.PreviewTest.first;
import static com.cc.activities.PreviewTest.has;
import static com.cc.activities.PreviewTest.preview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cc.StartApp;
import com.cc.model.ResItem;
import com.cc.settings.Settings;
import com.cc.task.TaskManager;
import com.cc.utility.My;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
	/** While true the wrapped service fails as a server that cannot be reached would. */
	volatile boolean down = true;
	/**
	 * Every getResBg request waits on this latch until it is counted down, so the background step
	 * stays running long enough to be paused from the menu.
	 */
	final CountDownLatch release = new CountDownLatch(1);

	@Test
	public void pictureNotOnThePhoneIsFetchedByATaskChainThatTaskListDeletesPausesAndStarts() throws Exception {
		StandInServer server = StandInServer.start();
		// The original handlers are fetched before service replaces them, so the wrappers can
		// delegate to them.
		StandInServer.Handler pic = server.handler("getResPic"), bg = server.handler("getResBg");
		// While down, the request gets an empty 503 and the chain's picture step cannot succeed.
		server.service("getResPic", r -> down ? new StandInServer.Response(503, "text/plain", new byte[0]) : pic.handle(r));
		server.service("getResBg", r -> {
			try {
				// An interrupt ends the wait, and the request is then served as normal.
				release.await();
			} catch (InterruptedException e) {
			}
			return bg.handle(r);
		});
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		ResItem res = first(main);
		Preview preview = preview(main).get();
		View set = preview.findViewById(R.id.preview_ContentSelector_layout_CallPicture_set);
		set.performClick();

		View decor = main.getWindow().getDecorView();
		// A menu key down and up opens Main's menu grid; its item at position 1 starts TaskList.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		GridView grid = main.findViewById(R.id.main_Grid);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ActivityController<TaskList> c = Robolectric.buildActivity(TaskList.class, shadowOf(main).getNextStartedActivity()).setup();
		ExpandableListView el = c.get().findViewById(R.id.tasklist_download_task_view);
		// The expected first task row is step 1 of 5 for this resource, in its retry state at 0%,
		// because the picture service is still answering 503.
		String first = "[来去电动画-" + res.getTitle() + "  1/5][等待重试][0%]";
		// Row 0 is a group header, so index 1 is the first task row.
		assertTrue(waitUntil(() -> rows(el).get(1).startsWith(first), 20000));
		el.performItemClick(el.getChildAt(1), 1, 1);
		menuItem("删除");
		// Only the two group headers are left once the deleted chain's rows are gone.
		assertTrue(waitUntil(() -> rows(el).equals(List.of("[正在处理]", "[已完成处理]")), 20000));
		// Deletion has to hide every task still held in TaskManager.tasks, not only remove rows
		// from the view.
		assertTrue(TaskManager.tasks.values().stream().noneMatch(t -> t.isVisible()));

		// The same set click builds a fresh chain, which starts in the same retry state.
		set.performClick();
		assertTrue(waitUntil(() -> rows(el).get(1).startsWith(first), 20000));
		// Once down is false, the picture step can finish and the chain moves on to step 3, whose
		// background request blocks on the latch.
		down = false;
		el.performItemClick(el.getChildAt(1), 1, 1);
		menuItem("开始");
		assertTrue(waitUntil(() -> rows(el).get(1).startsWith("[来去电背景-" + res.getTitle() + "  3/5][正在执行][0%]"), 20000));
		el.performItemClick(el.getChildAt(1), 1, 1);
		// Pause is chosen while the background request is blocked. The latch is released only
		// afterwards, so the request completes after the pause and the row must still end up
		// stopped.
		menuItem("暂停");
		release.countDown();
		assertTrue(waitUntil(() -> rows(el).get(1).contains("[停止][0%][暂停执行]"), 5000));
		// The paused step must not have written the background file, even though its request was
		// answered.
		assertFalse(new File(My.getResBgPath(res.getBgResId())).exists());

		el.performItemClick(el.getChildAt(1), 1, 1);
		menuItem("开始");
		// After restart the chain runs to the end and stores a "*" call picture for this resource,
		// as the has helper checks.
		assertTrue(waitUntil(() -> has(Settings.getCallPic().getData(), "*", "", res), 20000));
		assertTrue(new File(My.getResPicPath(res.getResId())).isFile() && new File(My.getResBgPath(res.getBgResId())).isFile());
		assertTrue(waitUntil(() -> rows(el).equals(List.of("[正在处理]", "[已完成处理]")), 20000));
		c.pause();
	}

	@Test
	public void ringTaskChainPostsNotification13ThatOpensTaskListAndFinishesOnTheServiceRun() throws Exception {
		StandInServer server = StandInServer.start();
		StandInServer.Handler ring = server.handler("getResRing");
		// The ring service gets the same down wrapper, so the ring chain first waits to retry.
		server.service("getResRing", r -> down ? new StandInServer.Response(503, "text/plain", new byte[0]) : ring.handle(r));
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		RingList list = (RingList) CallPictureListTest.open(main, R.id.main_NavegateSelector_Ring);
		ListView lv = list.findViewById(R.id.common_listview_progressbar_ContentList);
		ResItem res = first(list);
		// The label of the menu item depends on the resource's MMS alert flag, and the ringtone
		// type checked at the end is chosen by the same test.
		lv.getChildAt(0).performLongClick();
		menuItem("0".equals(res.getMmsAlert()) ? "设为来电铃声" : "设为短信铃声");

		NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ring chain's notification has id 13 and appears asynchronously.
		assertTrue(waitUntil(() -> shadowOf(nm).getNotification(13) != null, 20000));
		Notification n = shadowOf(nm).getNotification(13);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TaskList.class.getName(), open.getComponent().getClassName());
		TaskList tl = Robolectric.buildActivity(TaskList.class, open).setup().get();
		// Opening TaskList from the notification cancels notification 13.
		assertNull(shadowOf(nm).getNotification(13));
		ExpandableListView el = tl.findViewById(R.id.tasklist_download_task_view);
		// The ring chain has three steps and starts in its retry state.
		assertTrue(waitUntil(() -> rows(el).get(1).startsWith("[" + res.getTitle() + "  1/3][等待重试]"), 20000));

		down = false;
		// Calling run directly, as the service does, gives the failed step its retry now instead
		// of after a delay.
		TaskManager.getInstance().run();
		// Only rows from the completed header onward are searched, so the task must have moved
		// into the finished group.
		assertTrue(waitUntil(() -> rows(el).subList(rows(el).indexOf("[已完成处理]"), rows(el).size()).stream()
				.anyMatch(r -> r.startsWith("[" + res.getTitle() + "][")), 20000));
		int type = "0".equals(res.getMmsAlert()) ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION;
		// The downloaded ring file must now be the default ringtone of the chosen type.
		assertEquals(Uri.fromFile(new File(My.getResRingPath(res.getResId()))), RingtoneManager.getActualDefaultRingtoneUri(tl, type));
	}

	/** The rows TaskList shows, each as the texts of its views. */
	static List<String> rows(ExpandableListView el) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < el.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			texts(el.getChildAt(i), sb);
			// Texts are collected for every child, but only visible ones are kept, so hidden rows
			// never show up in the result.
			if (el.getChildAt(i).getVisibility() == View.VISIBLE)
				rows.add(sb.toString());
		}
		return rows;
	}

	/**
	 * Walks the view tree depth first and appends each TextView's text in brackets. Other leaf
	 * views add nothing, so a row holding TextViews "a" and "b" becomes "[a][b]".
	 */
	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append('[').append(((TextView) v).getText()).append(']');
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
