/*
 * Follows one advert through its life. The StandInServer's push service runs it, and
 * GetAdvertItemTask fetches it once per day into local pictures and a list file. Incoming calls
 * then show it at the set rate, and the next day's run uploads the recorded impressions and
 * deletes their file. The task is run by hand with the last fetch date set back, and call states
 * are fed through the shadow TelephonyManager.
 */
package com.cc.services;

import static com.cc.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import com.cc.StartApp;
import com.cc.settings.Advert;
import com.cc.settings.UserInfo;
import com.cc.task.GetAdvertItemTask;
import com.cc.utility.AdvertUtils;
import com.cc.utility.IOUtils;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import stubs.PushServices;
import stubs.StandInServer;

/** Adverts: fetched once a day, shown on the call screen at the set rate, their impressions uploaded. */
@RunWith(RobolectricTestRunner.class)
public class AdvertTest {

	@Test
	public void dailyAdvertShowsOnIncomingCallsAtTheRateAndItsImpressionsAreUploadedTheNextDay() throws Exception {
		StandInServer server = StandInServer.start();
		server.push.run("a1", 7); // the ad service runs advert a1 for a week
		StartApp.launch(System.out);
		Cc cc = Robolectric.buildService(Cc.class).create().get();
		// Any date other than today makes the task fetch.
		Advert.setLastGetAdvertDate("20120101"); // last fetched on another day
		GetAdvertItemTask.getInstance().run(); // as the service's timer runs it every 30 minutes
		// Polled because the downloads are asynchronous; both pictures and the list file must
		// exist.
		assertTrue(waitUntil(() -> AdvertUtils.isAdvPicExist("a1") && AdvertUtils.isAdvPicBgExist("a1")
				&& IOUtils.fileExist(AdvertUtils.getAdvertItemListPath()), 20000));
		// Counts the fetch requests so far, to compare after a second run on the same day.
		long fetches = server.requests.stream().filter("/getAdvertItems.do"::equals).count();
		GetAdvertItemTask.getInstance().run(); // the same day: not fetched again
		waitUntil(() -> false, 500);
		assertEquals(fetches, server.requests.stream().filter("/getAdvertItems.do"::equals).count());

		TelephonyManager phone = (TelephonyManager) cc.getSystemService(Context.TELEPHONY_SERVICE);
		List<Boolean> adverts = new ArrayList<Boolean>();
		for (int i = 0; i < 4; i++) { // rate 50: an advert whenever half the calls so far reaches a new whole number
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13912345678");
			adverts.add(waitUntil(() -> {
				View screen = screen(cc);
				ImageView bg = screen == null ? null : screen.findViewById(R.id.CallScreenBg);
				Bitmap b = bg != null && bg.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) bg.getDrawable()).getBitmap() : null;
				// The mask drops alpha, so only the RGB of the advert's background is compared.
				return b != null && (b.getPixel(1, 1) & 0xffffff) == 0xff8000; // the advert's background
			}, 2000));
			// Going idle and then pausing makes each ring a separate call.
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
			waitUntil(() -> false, 100);
		}
		// Worked through at rate 50: calls 1 to 4 give 0.5, 1, 1.5 and 2, so only calls 2 and 4
		// reach a new whole number.
		assertEquals(List.of(false, true, false, true), adverts);
		assertTrue(IOUtils.fileExist(AdvertUtils.getImpressionDetailPath()));

		Advert.setLastGetAdvertDate("20120101"); // the next day's run uploads the impressions
		GetAdvertItemTask.getInstance().run();
		// Two impressions, one per advert shown, and the detail file deleted after the upload.
		assertTrue(waitUntil(() -> server.push.impressions.size() == 2 && !IOUtils.fileExist(AdvertUtils.getImpressionDetailPath()), 20000));
		for (PushServices.Impression i : server.push.impressions.values())
			assertEquals(List.of("a1", "c1", "1", UserInfo.getUid()), List.of(i.advertId, i.categoryId, i.callMethod, i.uid));
		assertFalse(server.push.impressions.values().iterator().next().showTime.isEmpty());
	}

	private static View screen(Cc cc) {
		// The call screen is the window view that holds callInGif; the method returns null before
		// that view is added.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(cc.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (v.findViewById(R.id.callInGif) != null)
				return v;
		return null;
	}
}
