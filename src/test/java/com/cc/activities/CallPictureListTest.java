package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static com.cc.activities.MainTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cc.StartApp;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		assertTrue(waitUntil(() -> titles(lv).equals(expected("3", "0", "0").subList(0, 50)), 20000));
		lv.setSelection(49);
		assertTrue(waitUntil(() -> titles(lv).equals(expected("3", "0", "0")), 20000));

		radio(list, R.id.common_list_navigatebar_NavegateSelector_Order);
		assertTrue(waitUntil(() -> firstPage(lv, expected("3", "0", "1")), 20000));

		radio(list, R.id.common_list_navigatebar_NavegateSelector_Categoru);
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		Category category = Robolectric.buildActivity(Category.class, pick).setup().get();
		ListView cl = category.findViewById(R.id.category_List);
		assertTrue(waitUntil(() -> names(cl).equals(List.of("风景", "节日", "可爱")), 20000));
		click(cl, 1);
		assertTrue(waitUntil(() -> names(cl).equals(List.of("返回上一级", "春节", "生日")), 20000));
		click(cl, 1);
		assertTrue(waitUntil(category::isFinishing, 20000));
		shadowOf(list).receiveResult(pick, shadowOf(category).getResultCode(), shadowOf(category).getResultIntent());
		assertTrue(waitUntil(() -> titles(lv).equals(expected("3", "121", "1")), 20000));
		assertTrue(((TextView) list.findViewById(R.id.common_logobar_status_text)).getText().toString().endsWith("(春节)"));

		radio(list, R.id.common_list_navigatebar_NavegateSelector_Back);
		assertTrue(waitUntil(() -> titles(lv).equals(expected("3", "12", "1")), 20000));
		server.requests.clear();
		shadowOf(list).clickMenuItem(31);
		assertTrue(waitUntil(() -> server.requests.contains("/searchRes.do"), 20000));
		waitUntil(() -> false, 500);
		assertEquals(expected("3", "12", "1"), titles(lv));
		radio(list, R.id.common_list_navigatebar_NavegateSelector_Back);
		assertTrue(waitUntil(() -> firstPage(lv, expected("3", "0", "1")), 20000));
		radio(list, R.id.common_list_navigatebar_NavegateSelector_Back);
		assertTrue(list.isFinishing());

		for (int[] other : new int[][] { { R.id.main_NavegateSelector_ItsCall, 5 }, { R.id.main_NavegateSelector_MmsPicture, 1 } }) {
			Activity l = open(main, other[0]);
			ListView v = l.findViewById(R.id.common_listview_progressbar_ContentList);
			assertTrue(waitUntil(() -> titles(v).equals(expected(String.valueOf(other[1]), "0", "0")), 20000));
		}
	}

	/** The list starts with the first page (it may have gone on to the next one at the bottom). */
	static boolean firstPage(ListView lv, List<String> expected) {
		List<String> shown = titles(lv);
		return shown.size() >= 50 && shown.subList(0, 50).equals(expected.subList(0, 50));
	}

	List<String> expected(String type, String fid, String sort) {
		return titles(server.catalogue.search(type, fid, sort, ""));
	}

	static Activity open(Activity from, int radio) {
		radio(from, radio);
		Intent it = shadowOf(from).getNextStartedActivity();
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
