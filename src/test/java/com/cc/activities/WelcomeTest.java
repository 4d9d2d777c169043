/*
 * Covers the start path through StartApp.launch. The first launch registers a new uid and opens
 * the mtjp picture wall; a second launch reuses the saved settings. With the server stopped,
 * launch returns null and prints the error text and the help-bar notice to the given stream.
 */
package com.cc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cc.StartApp;
import com.cc.settings.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Test
	public void startRegistersAndOpensThePictureWallThenReusesSavedSettings() throws Exception {
		StandInServer server = StandInServer.start();
		Activity wall = StartApp.launch(System.out);
		assertNotNull(wall);
		assertEquals(com.cc.mtjp.activities.Main.class, wall.getClass());
		String uid = UserInfo.getUid();
		// After the first launch the server holds the uid as FALSE; the second launch turns it
		// TRUE.
		assertEquals(Boolean.FALSE, server.users.get(uid));
		assertTrue(server.requests.contains("/getSI.do"));

		server.requests.clear();
		assertNotNull(StartApp.launch(System.out));
		// No getSI.do on the second launch shows that the stored settings were read instead of
		// fetched.
		assertFalse(server.requests.contains("/getSI.do"));
		assertEquals(uid, UserInfo.getUid());
		assertEquals(Boolean.TRUE, server.users.get(uid));
	}

	@Test
	public void unreachableServerShowsTheErrorTextAndHelpBar() throws Exception {
		StandInServer.stop();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An autoflushing UTF-8 stream lets the Chinese error text be read back intact.
		assertNull(StartApp.launch(new PrintStream(out, true, "UTF-8")));
		assertTrue(out.toString("UTF-8").contains("错误:网络通讯异常(E000011)，请检查网络设置！"));
		assertTrue(out.toString("UTF-8").contains("help bar shown"));
	}
}
