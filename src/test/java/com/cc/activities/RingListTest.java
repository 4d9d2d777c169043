/*
 * Tests the ring list: playing a downloaded call ring, setting it as the default ringtone and
 * collecting it. It then switches ring preview to type 2 and plays an SMS ring by streaming,
 * without a local file, and setting that ring downloads it and makes it the notification sound.
 * Clicks use the catalogue's order, which holds only because the list's titles were first checked
 * to match it. The has helper looks for a Music entry by id and type.
 */
package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static com.cc.activities.CallPictureListTest.click;
import static com.cc.activities.CallPictureListTest.open;
import static com.cc.activities.MainTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cc.StartApp;
import com.cc.model.Music;
import com.cc.settings.Common;
import com.cc.settings.Settings;
import com.cc.utility.My;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import stubs.Catalogue;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RingListTest {
	@Test
	public void ringPlaysIsSetAsCallOrSmsRingAndCollected() throws Exception {
		StandInServer server = StandInServer.start();
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		RingList list = (RingList) open(main, R.id.main_NavegateSelector_Ring);
		ListView lv = list.findViewById(R.id.common_listview_progressbar_ContentList);
		// The ring list is ordered by SORT_LATEST, unlike the home screen's recommended order.
		List<Catalogue.Res> rings = server.catalogue.search("4", "0", Catalogue.SORT_LATEST, "");
		assertTrue(waitUntil(() -> titles(lv).equals(titles(rings)), 20000));

		// The first ring with mmsAlert "0" is tapped at its catalogue index, which matches its row
		// once the titles are equal.
		Catalogue.Res call = rings.stream().filter(r -> "0".equals(r.mmsAlert)).findFirst().get();
		click(lv, rings.indexOf(call));
		assertTrue(waitUntil(() -> list.mp.getPlayerWindow() != null, 20000));
		View player = list.mp.getPlayerWindow().getContentView();
		TextView total = player.findViewById(R.id.common_audiocontroller_TimeTotal);
		// The expected total reads minutes and seconds from the stub decoder's duration in ms;
		// 7500 ms gives "00:07". The fixed "00" only fits rings under a minute.
		String length = String.format("00:%02d", stubs.MediaDecoder.duration(server.catalogue.ring(call.id).getPath()) / 1000);
		assertTrue(waitUntil(() -> length.equals(total.getText().toString()), 20000));
		assertEquals(call.title, ((TextView) player.findViewById(R.id.common_audiocontroller_MediaName)).getText());
		// In the default preview type, the ring is saved to its local path before it plays.
		String path = My.getResRingPath(call.id);
		assertTrue(new File(path).isFile());

		player.findViewById(R.id.common_audiocontroller_SetRing).performClick();
		assertTrue(waitUntil(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// The ring's file URI must become the default TYPE_RINGTONE, and collecting stores it with
		// type 1.
		assertEquals(Uri.fromFile(new File(path)), RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
		player.findViewById(R.id.common_audiocontroller_Collection).performClick();
		assertTrue(waitUntil(() -> "收藏成功！".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(has(Settings.getCollection().getDataRing(), call.id, 1));

		// Preview type 2 streams the ring. Clearing the request log lets the later check see only
		// this play's requests.
		Common.setRingPreviewType(2);
		Catalogue.Res sms = rings.stream().filter(r -> "1".equals(r.mmsAlert)).findFirst().get();
		server.requests.clear();
		click(lv, rings.indexOf(sms));
		assertTrue(waitUntil(() -> list.mp.getPlayerWindow() != null, 20000));
		View streamed = list.mp.getPlayerWindow().getContentView();
		// The time label shows a buffering text until streaming starts, so the check waits for it
		// to change.
		assertTrue(waitUntil(() -> !"正在缓冲...".equals(((TextView) streamed.findViewById(R.id.common_audiocontroller_TimeTotal)).getText().toString()), 20000));
		assertEquals(sms.title, ((TextView) streamed.findViewById(R.id.common_audiocontroller_MediaName)).getText());
		assertTrue(server.requests.contains("/getResRing.do"));
		// Streaming must not create the local file; setting the ring afterwards writes it there
		// and makes it the TYPE_NOTIFICATION sound, stored with type 2.
		assertTrue(!new File(My.getResRingPath(sms.id)).exists());
		streamed.findViewById(R.id.common_audiocontroller_SetRing).performClick();
		assertTrue(waitUntil(() -> Uri.fromFile(new File(My.getResRingPath(sms.id))).equals(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION)), 20000));
		assertTrue(has(Settings.getRing().getData(), sms.id, 2));
	}

	/**
	 * Matches a Music entry on both id and type, so a ring stored only as a call ring does not
	 * count for type 2.
	 */
	static boolean has(List<Music> list, String id, int type) {
		return list.stream().anyMatch(m -> m.getId().equals(id) && m.getType() == type);
	}
}
