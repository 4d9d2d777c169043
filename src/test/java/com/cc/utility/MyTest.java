/*
 * Exercises the schema rules of My on a Robolectric application, each test starting from init and
 * an empty schema load. Schemas go straight into the Settings lists or through the add methods,
 * and the tests check which one each select method picks for a caller and callee, what the adds
 * store and report, and which area getMobileSeg gives a number.
 */
package com.cc.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.settings.CallPic;
import com.cc.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules of My that the call screens rest on: choosing and adding schemas, and the caller's area. */
@RunWith(RobolectricTestRunner.class)
public class MyTest {
	static final String ZHANG = "13912345678", LI = "13851234567";

	@Before
	public void start() throws Exception {
		My.init(RuntimeEnvironment.getApplication());
		My.LoadCallSchemas(null); // none stored yet
	}

	@Test
	public void schemaChoiceSkipsDisabledAndOutOfDateSchemasAndTakesThePriorityThenTheNewestWhoseFieldsMatch() throws Exception {
		// A start or end time of 0 leaves that side open, which is why the schemas built with 0, 0
		// match at any moment.
		long now = System.currentTimeMillis(), hour = 3600000;
		List<CallSchema> callPic = Settings.getCallPic().getData();
		CallSchema in = schema("*", "", 0, 0, 1, "in"), out = schema("", "*", 0, 0, 1, "out");
		callPic.add(in);
		callPic.add(out);
		assertSame(in, My.selectCallPicSchema(ZHANG, "")); // an incoming call: its caller is matched
		assertSame(out, My.selectCallPicSchema("", ZHANG)); // an outgoing one: its callee
		// Each of these has priority 9, above in's 1, so in winning again shows all three are
		// skipped: off for status 0, early because it starts an hour from now, over because it
		// ended an hour ago.
		CallSchema off = schema("*", "", 0, 0, 9, "off"), early = schema("*", "", now + hour, 0, 9, "early"),
				over = schema("*", "", 0, now - hour, 9, "over");
		off.setStatus(0);
		callPic.add(off);
		callPic.add(early);
		callPic.add(over);
		assertSame(in, My.selectCallPicSchema(ZHANG, ""));
		CallSchema older = schema("*", "", now - hour, now + hour, 2, "older");
		// The pause makes newer later than older even though newer goes to the front of the list;
		// older still wins for LI, whom newer does not name.
		Thread.sleep(5);
		CallSchema newer = schema(ZHANG, "", 0, 0, 2, "newer");
		callPic.add(0, newer);
		callPic.add(older);
		assertSame(newer, My.selectCallPicSchema(ZHANG, "")); // the same priority: the one set last
		assertSame(older, My.selectCallPicSchema(LI, ""));

		List<CallSchema> sticker = Settings.getSticker().getData();
		// forAll and blank carry the higher priority 5 yet are never picked here; forCid matches
		// the comma-wrapped id list ",1,", and forNumber matches LI by number.
		CallSchema forAll = schema("*", "*", 0, 0, 5, "all"), forCid = schema("1", "1", 0, 0, 1, "cid"),
				forNumber = schema(LI, LI, 0, 0, 1, "number"), blank = schema("", "", 0, 0, 5, "blank");
		sticker.add(forAll);
		sticker.add(forCid);
		sticker.add(forNumber);
		sticker.add(blank);
		assertSame(forCid, My.selectStickerSchema(",1,", ZHANG)); // a sticker is never for all calls
		assertSame(forNumber, My.selectStickerSchema(",2,", LI));
		assertNull(My.selectStickerSchema(",3,", "13012345678"));

		// Unlike stickers, an its-call schema with * as caller applies to every call, while a
		// blank one still matches none.
		List<CallSchema> itsCall = Settings.getItsCall().getData();
		itsCall.add(blank);
		assertNull(My.selectItsCallSchema(",2,", LI));
		CallSchema itsForAll = schema("*", "", 0, 0, 1, "its");
		itsCall.add(itsForAll);
		assertSame(itsForAll, My.selectItsCallSchema(",2,", LI));
	}

	@Test
	public void anAddedSchemaReplacesTheStoredOneOfTheSameCallerAndCalleeAndStandsBesideTheOthers() throws Exception {
		List<Integer> codes = new ArrayList<Integer>();
		// The handler records each reply's KEY_CODE; replies arrive only when the main looper is
		// idled below.
		Handler handler = new Handler(Looper.getMainLooper(), m -> codes.add(m.getData().getInt("KEY_CODE")));
		My.AddCallPicCallSchema(schema("*", "", 0, 0, 1, "a"), handler);
		My.AddCallPicCallSchema(schema("", "*", 0, 0, 1, "b"), handler); // another callee: beside it
		My.AddCallPicCallSchema(schema("*", "", 0, 0, 1, "c"), handler); // replaces a
		Settings.getCallPic().getData().clear(); // as a new process has it: the schemas only in the file
		My.AddCallPicCallSchema(schema("*", "", 0, 0, 1, "c"), handler); // replaces c, its own id
		shadowOf(Looper.getMainLooper()).idle();
		// The fourth add, whose id the file already holds, reports 0, yet the file keeps just b
		// beside c: one schema for each caller and callee pair.
		assertEquals(List.of(1, 1, 1, 0), codes);
		assertEquals(List.of("b", "c"), ids(((CallPic) IOUtils.unSerialize(IOUtils.getFile(Settings.getCallPic().getPath()))).getData()));

		My.AddStickerCallSchema(schema("*", "", 0, 0, 1, "s"), null); // each kind in a list of its own
		My.AddItsCallSchema(schema("*", "", 0, 0, 1, "i"), null);
		assertEquals(List.of("s"), ids(Settings.getSticker().getData()));
		assertEquals(List.of("i"), ids(Settings.getItsCall().getData()));
		assertEquals(List.of("b", "c"), ids(Settings.getCallPic().getData()));
	}

	@Test
	public void numberSegmentFileGivesTheAreaOfAKnownSegmentAndNoneOfAnUnknownOrTooShortNumber() {
		// Expected areas come from the bundled segment data. A +86 prefix is ignored, an unmatched
		// mobile gives 未知地区, a six-digit number is still looked up and comes back unknown, while
		// five digits count as local.
		assertEquals("北京", My.getMobileSeg(ZHANG)); // from R.raw.mobileseg, released on first use
		assertEquals("广东,广州", My.getMobileSeg("13999999999")); // another range of the same segment, province and city
		assertEquals("北京", My.getMobileSeg("+86" + ZHANG));
		assertEquals("未知地区", My.getMobileSeg("13112345678"));
		assertEquals("未知地区", My.getMobileSeg("020123"));
		assertEquals("本地号码", My.getMobileSeg("12345"));
	}

	private static CallSchema schema(String src, String dst, long dts, long dte, int prio, String id) {
		return new CallSchema(src, dst, dts, dte, prio, id, new CallScreenInfo("p", "b", id));
	}

	private static List<String> ids(List<CallSchema> list) {
		List<String> ids = new ArrayList<String>();
		for (CallSchema cs : list)
			ids.add(cs.getID());
		return ids;
	}
}
