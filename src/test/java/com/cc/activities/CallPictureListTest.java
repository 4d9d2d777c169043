package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static com.cc.activities.MainTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cc.StartApp;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.Catalogue;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CallPictureListTest {
	StandInServer server;

	@Test
	public void listsFilterBySortAndCategoryPageAndGoBackUpThePath() throws Exception {
		server = StandInServer.start();
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		Activity list = open(main, R.id.main_NavegateSelector_CallPicture);
		assertEquals(CallPictureList.class, list.getClass());
		ListView lv = list.findViewById(R.id.common_listview_progressbar_ContentList);
		// Only the first 50 rows load at first; scrolling to row 49, the last of them, asks for
		// the next page.
		assertTrue(waitUntil(() -> titles(lv).equals(expected("3", "0", "0").subList(0, 50)), 20000));
		lv.setSelection(49);
		assertTrue(waitUntil(() -> titles(lv).equals(expected("3", "0", "0")), 20000));

		radio(list, R.id.common_list_navigatebar_NavegateSelector_Order);
		// Only the first page is compared because the list may already have paged further.
		assertTrue(waitUntil(() -> firstPage(lv, expected("3", "0", "1")), 20000));

		radio(list, R.id.common_list_navigatebar_NavegateSelector_Categoru);
		// The Category radio starts Category for a result; Robolectric does not run it, so the
		// test builds it from that intent and hands its result back by hand.
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		Category category = Robolectric.buildActivity(Category.class, pick).setup().get();
		ListView cl = category.findViewById(R.id.category_List);
		assertTrue(waitUntil(() -> names(cl).equals(List.of("风景", "节日", "可爱")), 20000));
		// Row 1 of the top level opens a sublevel whose row 0 goes back up, so row 1 there picks a
		// leaf and finishes the picker.
		click(cl, 1);
		assertTrue(waitUntil(() -> names(cl).equals(List.of("返回上一级", "春节", "生日")), 20000));
		click(cl, 1);
		assertTrue(waitUntil(category::isFinishing, 20000));
		shadowOf(list).receiveResult(pick, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		// The category's list keeps the sort order chosen before it ("1").
		assertTrue(waitUntil(() -> titles(lv).equals(expected("3", "121", "1")), 20000));
		assertTrue(((TextView) list.findViewById(R.id.common_logobar_status_text)).getText().toString().endsWith("(春节)"));

		radio(list, R.id.common_list_navigatebar_NavegateSelector_Back);
		assertTrue(waitUntil(() -> titles(lv).equals(expected("3", "12", "1")), 20000));
		// The request log is cleared so the check below sees only the refresh that menu item 31
		// starts.
		server.requests.clear();
		shadowOf(list).clickMenuItem(31);
		assertTrue(waitUntil(() -> server.requests.contains("/searchRes.do"), 20000));
		// A condition that is never true turns waitUntil into a plain 500 ms pause, giving a wrong
		// reload time to show.
		waitUntil(() -> false, 500);
		assertEquals(expected("3", "12", "1"), titles(lv));
		radio(list, R.id.common_list_navigatebar_NavegateSelector_Back);
		// The second Back drops the category but keeps sort "1".
		assertTrue(waitUntil(() -> firstPage(lv, expected("3", "0", "1")), 20000));
		radio(list, R.id.common_list_navigatebar_NavegateSelector_Back);
		assertTrue(list.isFinishing());

		// Each pair is a radio id and the type passed to the catalogue search for that list.
		for (int[] other : new int[][] { { R.id.main_NavegateSelector_ItsCall, 5 }, { R.id.main_NavegateSelector_MmsPicture, 1 } }) {
			Activity l = open(main, other[0]);
			ListView v = l.findViewById(R.id.common_listview_progressbar_ContentList);
			assertTrue(waitUntil(() -> titles(v).equals(expected(String.valueOf(other[1]), "0", "0")), 20000));
		}

		Activity mms = open(main, R.id.main_NavegateSelector_MmsPicture);
		radio(mms, R.id.common_list_navigatebar_NavegateSelector_Categoru);
		Category picker = Robolectric.buildActivity(Category.class, shadowOf(mms).getNextStartedActivityForResult().intent).setup().get();
		ListView ml = picker.findViewById(R.id.category_List);
		List<String> mmsCategories = List.of("节日彩信", "搞笑彩信", "爱情彩信");
		assertTrue(waitUntil(() -> names(ml).equals(mmsCategories), 20000));
		server.requests.clear();
		// Back in the picker's top level asks for the categories again, and the list must stay the
		// same afterwards.
		radio(picker, R.id.common_list_navigatebar_NavegateSelector_Back);
		assertTrue(waitUntil(() -> server.requests.contains("/getResCategory.do"), 20000));
		waitUntil(() -> false, 500);
		assertEquals(mmsCategories, names(ml));
	}

	/** While true the wrapped searches fail as a server that cannot be reached would. */
	volatile boolean down;

	@Test
	public void aFailedSearchLeavesPagingOnAndRefreshStartsAtPageOne() throws Exception {
		server = StandInServer.start();
		// Each service is replaced by a wrapper that calls the handler it replaces unless `down`
		// is set.
		for (String name : new String[] { "searchRes", "searchSubjectRes" }) {
			StandInServer.Handler h = server.handler(name);
			server.service(name, r -> down ? new StandInServer.Response(503, "text/plain", new byte[0]) : h.handle(r));
		}
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		ListView home = main.findViewById(R.id.common_listview_progressbar_ContentList);
		// Main's own list is checked with the recommended sort.
		pageAfterFailure(home, expected("3", "0", Catalogue.SORT_RECOMMEND));

		for (int[] other : new int[][] { { R.id.main_NavegateSelector_ItsCall, 5 }, { R.id.main_NavegateSelector_MmsPicture, 1 }, { R.id.main_NavegateSelector_Ring, 4 } }) {
			endAfterFailedRefresh(open(main, other[0]), expected(String.valueOf(other[1]), "0", "0"));
		}
		LinearLayout strip = main.findViewById(R.id.main_ShowPicBar);
		// Once the picture strip holds its two items, its first item opens a SubjectList.
		assertTrue(waitUntil(() -> strip.getChildCount() == 2, 20000));
		strip.getChildAt(0).performClick();
		endAfterFailedRefresh(Robolectric.buildActivity(SubjectList.class, shadowOf(main).getNextStartedActivity()).setup().get(),
				MainTest.titles(server.catalogue.subjectItems("1", "")));

		Activity list = open(main, R.id.main_NavegateSelector_CallPicture);
		ListView lv = list.findViewById(R.id.common_listview_progressbar_ContentList);
		pageAfterFailure(lv, expected("3", "0", "0"));
		shadowOf(list).clickMenuItem(31);
		// After the failed page, a refresh shows page one again.
		assertTrue(waitUntil(() -> firstPage(lv, expected("3", "0", "0")), 20000));
	}

	/** A refresh that fails leaves the next scroll to the bottom free to reach the end. */
	void endAfterFailedRefresh(Activity list, List<String> all) {
		// The full list must already show, so these lists fit in one page.
		ListView lv = list.findViewById(R.id.common_listview_progressbar_ContentList);
		assertTrue(waitUntil(() -> titles(lv).equals(all), 20000));
		down = true;
		shadowOf(list).clickMenuItem(31);
		assertTrue(waitUntil(() -> "网络不好，请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 20000));
		down = false;
		lv.setSelection(all.size() - 1);
		// The class name labels the failure, since this helper runs for several list screens.
		assertTrue(list.getClass().getName(), waitUntil(() -> "已到尽头！".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	/** A page that fails leaves the next scroll to the bottom free to ask for it again. */
	void pageAfterFailure(ListView lv, List<String> all) {
		// All callers pass lists longer than 50 rows, so the first page is a strict prefix of
		// them.
		assertTrue(waitUntil(() -> titles(lv).equals(all.subList(0, 50)), 20000));
		down = true;
		lv.setSelection(49);
		assertTrue(waitUntil(() -> "网络不好，请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 20000));
		down = false;
		// Scrolling back to the top first makes the second move to row 49 a new scroll.
		lv.setSelection(0);
		lv.setSelection(49);
		assertTrue(waitUntil(() -> titles(lv).equals(all), 20000));
	}

	/** The list starts with the first page (it may have gone on to the next one at the bottom). */
	static boolean firstPage(ListView lv, List<String> expected) {
		List<String> shown = titles(lv);
		// Both lists need at least 50 rows; a shorter expected list would make subList throw.
		return shown.size() >= 50 && shown.subList(0, 50).equals(expected.subList(0, 50));
	}

	List<String> expected(String type, String fid, String sort) {
		return titles(server.catalogue.search(type, fid, sort, ""));
	}

	static Activity open(Activity from, int radio) {
		radio(from, radio);
		Intent it = shadowOf(from).getNextStartedActivity();
		// StartApp.activityClass picks the class to build from the intent that the radio click
		// would have started.
		return Robolectric.buildActivity(StartApp.activityClass(it), it).setup().get();
	}

	static void radio(Activity a, int id) {
		((RadioButton) a.findViewById(id)).performClick();
	}

	static void click(ListView lv, int position) {
		lv.performItemClick(lv.getChildAt(position), position, position);
	}

	@SuppressWarnings("unchecked")
	static List<String> names(ListView lv) {
		List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add((String) ((java.util.Map<String, Object>) lv.getAdapter().getItem(i)).get("list_item_picturecategory_Text"));
		return names;
	}
}
