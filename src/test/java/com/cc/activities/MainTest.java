package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cc.StartApp;
import com.cc.model.ResItem;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.Catalogue;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void deepLinkOpensHomeWithListsSearchPagingSubjectsAndMenuGrid() throws Exception {
		StandInServer server = StandInServer.start();
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		ListView lv = main.findViewById(R.id.common_listview_progressbar_ContentList);
		// The catalogue is asked with the same type, page, sort and empty keyword the home list is
		// expected to use on opening.
		List<String> calls = titles(server.catalogue.search("3", "0", Catalogue.SORT_RECOMMEND, ""));
		assertTrue(waitUntil(() -> lv.getAdapter().getCount() == 50, 20000));
		assertEquals(calls.subList(0, 50), titles(lv));
		View row = lv.getChildAt(0);
		assertEquals(calls.get(0), ((TextView) row.findViewById(R.id.common_listitem_text)).getText().toString());
		// The row's text is checked at once, but its picture loads asynchronously and is awaited.
		assertTrue(waitUntil(() -> ((ImageView) row.findViewById(R.id.common_listitem_image)).getDrawable() != null, 20000));

		// Selecting row 49, the last of the first page, makes the list load further pages until it
		// holds the whole result.
		lv.setSelection(49);
		assertTrue(waitUntil(() -> lv.getAdapter().getCount() == calls.size(), 20000));
		assertEquals(calls, titles(lv));
		// Moving to the last row when nothing is left to load shows the end-of-list toast.
		lv.setSelection(calls.size() - 1);
		assertTrue(waitUntil(() -> "已到尽头！".equals(ShadowToast.getTextOfLatestToast()), 5000));

		((RadioButton) main.findViewById(R.id.main_ContentSelector_MmsPicture)).performClick();
		List<String> mms = titles(server.catalogue.search("1", "0", Catalogue.SORT_RECOMMEND, ""));
		assertTrue(waitUntil(() -> titles(lv).equals(mms), 20000));
		((RadioButton) main.findViewById(R.id.main_ContentSelector_Ring)).performClick();
		List<String> rings = titles(server.catalogue.search("4", "0", Catalogue.SORT_RECOMMEND, ""));
		assertTrue(waitUntil(() -> titles(lv).equals(rings), 20000));
		// The row comment depends on the first ring's mmsAlert in the catalogue: "0" expects the
		// call-ring label, any other value the SMS-ring label.
		assertEquals("0".equals(server.catalogue.resources.get(id(lv, 0)).mmsAlert) ? "来电铃声" : "短信铃声",
				((TextView) lv.getChildAt(0).findViewById(R.id.common_listitem_commemt)).getText().toString());

		EditText input = main.findViewById(R.id.logobar_SearchInput);
		input.setText("月");
		main.findViewById(R.id.logobar_SearchButton).performClick();
		// The keyword search is expected to return exactly one title. Clearing the text then
		// restores the full ring list without pressing search again.
		assertTrue(waitUntil(() -> titles(lv).equals(List.of("月光")), 20000));
		input.setText("");
		assertTrue(waitUntil(() -> titles(lv).equals(rings), 20000));

		LinearLayout strip = main.findViewById(R.id.main_ShowPicBar);
		// The strip must hold two children, and the second must have its image loaded.
		assertTrue(waitUntil(() -> strip.getChildCount() == 2 && ((ImageView) strip.getChildAt(1)).getDrawable() != null, 20000));

		GridView grid = main.findViewById(R.id.main_Grid);
		View decor = main.getWindow().getDecorView();
		// A down and an up event go through the decor view, as a real key press would, rather than
		// through StartApp.key.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(8, grid.getAdapter().getCount());
		// Item 7 is the last of the 8 grid items; tapping it starts About and hides the grid.
		grid.performItemClick(grid.getChildAt(7), 7, 7);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(About.class.getName(), about.getComponent().getClassName());
		assertEquals(View.GONE, grid.getVisibility());
	}

	static List<String> titles(List<Catalogue.Res> list) {
		List<String> titles = new ArrayList<String>();
		for (Catalogue.Res r : list)
			titles.add(r.title);
		return titles;
	}

	/**
	 * Reading through the adapter rather than child views covers rows that are not laid out on
	 * screen.
	 */
	static List<String> titles(ListView lv) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			titles.add(item(lv, i).getTitle());
		return titles;
	}

	static String id(ListView lv, int position) {
		return item(lv, position).getResId();
	}

	@SuppressWarnings("unchecked")
	static ResItem item(ListView lv, int position) {
		// Adapter items are maps, and the unchecked cast relies on the ResItem being stored under
		// the image view's key.
		return (ResItem) ((Map<String, Object>) lv.getAdapter().getItem(position)).get("common_listitem_image");
	}
}
