/*
 * Checks advert rotation against a list written straight to the advert file: repeated calls to
 * getAdvertItemByIndex must give each running advert up to its daily cap and then nothing, and the
 * file read back afterwards must have lost only the advert whose end date has passed.
 */
package com.cc.utility;

import static org.junit.Assert.assertEquals;

import com.cc.model.AdvertItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The adverts the call screen shows: in turn, each at most its daily cap. */
@RunWith(RobolectricTestRunner.class)
public class AdvertUtilsTest {

	@Test
	public void advertsTakeTurnsUpToTheirDailyCapSkippingOnesNotStartedAndDroppingExpiredOnes() throws Exception {
		My.init(RuntimeEnvironment.getApplication());
		ArrayList<AdvertItem> list = new ArrayList<AdvertItem>();
		list.add(advert("soon", 1, 10, 5));
		list.add(advert("once", 0, 10, 1));
		list.add(advert("twice", 0, 10, 2));
		list.add(advert("ended", -10, -1, 5));
		IOUtils.saveFile(AdvertUtils.getAdvertItemListPath(), IOUtils.serialize(list)); // as GetAdvertItemTask saves it
		List<String> shown = new ArrayList<String>();
		// Trace of the four calls: soon starts tomorrow and is passed over, once stops at its cap
		// of 1, twice at its cap of 2, and ended is out of date, so the fourth call has nothing
		// left to give.
		for (int call = 0; call < 4; call++) {
			AdvertItem a = AdvertUtils.getAdvertItemByIndex();
			shown.add(a == null ? null : a.getId());
		}
		assertEquals(Arrays.asList("once", "twice", "twice", null), shown);
		List<String> kept = new ArrayList<String>();
		for (Object a : (List<?>) IOUtils.unSerialize(IOUtils.getFile(AdvertUtils.getAdvertItemListPath())))
			kept.add(((AdvertItem) a).getId());
		assertEquals(List.of("soon", "once", "twice"), kept);
	}

	/** An advert from days before or after today, shown at most max times a day. */
	private static AdvertItem advert(String id, int startDays, int endDays, int max) {
		AdvertItem a = new AdvertItem();
		a.setId(id);
		// The long day constant keeps the day offset times milliseconds in long arithmetic, so the
		// product cannot overflow int.
		a.setStartDate(DateUtils.Parse(new Date(System.currentTimeMillis() + startDays * 86400000L), DateUtils.pattern3));
		a.setEndDate(DateUtils.Parse(new Date(System.currentTimeMillis() + endDays * 86400000L), DateUtils.pattern3));
		a.setMaxShow(max);
		return a;
	}
}
