package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static com.cc.activities.CallPictureListTest.click;
import static com.cc.activities.MainTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cc.StartApp;
import com.cc.model.ResItem;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.Catalogue;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SubjectListTest {
	@Test
	public void subjectIconOpensItsItemsAndAnItemOpensPreview() throws Exception {
		StandInServer server = StandInServer.start();
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		LinearLayout strip = main.findViewById(R.id.main_ShowPicBar);
		// The strip fills in asynchronously, so clicking before both icons exist would fail on
		// getChildAt(0).
		assertTrue(waitUntil(() -> strip.getChildCount() == 2, 20000));
		strip.getChildAt(0).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals("ACTION_CALLPICTURE", it.getAction());
		SubjectList list = Robolectric.buildActivity(SubjectList.class, it).setup().get();
		// Subject "1" is taken to be the one behind the first icon, which is what the title and
		// row checks rely on.
		Catalogue.Subject subject = server.catalogue.subjects.get("1");
		assertEquals("CC炫图 - " + subject.name, ((TextView) list.findViewById(R.id.common_logobar_status_text)).getText());
		ListView lv = list.findViewById(R.id.common_listview_progressbar_ContentList);
		assertTrue(waitUntil(() -> titles(lv).equals(titles(server.catalogue.subjectItems("1", ""))), 20000));

		// Row 1 is the second item, so the preview's ResItem must carry the subject's item at
		// index 1.
		click(lv, 1);
		Intent preview = shadowOf(list).getNextStartedActivity();
		assertEquals(Preview.class.getName(), preview.getComponent().getClassName());
		assertEquals(subject.items.get(1), ((ResItem) preview.getSerializableExtra("RESITEM")).getResId());
		// Clearing the recorded requests here means the containsAll below can only be met by
		// requests that Preview itself makes.
		server.requests.clear();
		Robolectric.buildActivity(Preview.class, preview).setup();
		assertTrue(waitUntil(() -> server.requests.containsAll(List.of("/getResPic.do", "/getResBg.do")), 20000));
	}
}
