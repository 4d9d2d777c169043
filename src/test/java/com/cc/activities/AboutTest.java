package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.cc.StartApp;
import com.cc.settings.UserInfo;
import com.cc.utility.My;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void aboutShowsVersionActivatesTheUidAndOpensItsLinksAndPartnerPage() throws Exception {
		StandInServer server = StandInServer.start();
		StartApp.launch(System.out); // registers the phone: a new, not yet activated UID
		String uid = UserInfo.getUid();
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		About about = (About) StartApp.menu(main, 7);
		assertEquals(about.getString(R.string.app_name) + " v" + My.getAppVersion(),
				((TextView) about.findViewById(R.id.about_Message)).getText().toString());
		TextView uidView = about.findViewById(R.id.about_uid);
		// The UID label is filled in after About starts, so the test polls for up to 10 seconds
		// instead of reading it at once.
		assertTrue(waitUntil(() -> ("UID：" + uid + "(点此激活)").equals(uidView.getText().toString()), 10000));

		uidView.performClick();
		// The label's click opens a dialog, and its neutral button sends the activation.
		FirstRunTest.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("激活短信已发送！", waitToast());
		// The server's users map holds each UID's activation flag, so TRUE here proves the request
		// reached it.
		assertEquals(Boolean.TRUE, server.users.get(uid));
		About again = (About) StartApp.menu(main, 7);
		TextView againUid = again.findViewById(R.id.about_uid);
		// Waits for the activated UID to be stored before the new label is read, because the label
		// is built from that state.
		assertTrue(waitUntil(() -> uid.equals(UserInfo.getActivedUid()), 10000));
		assertEquals("UID：" + uid + "(已激活)", againUid.getText().toString());

		again.findViewById(R.id.about_Result).performClick();
		// Robolectric does not start activities; the intent the click would start is read back
		// from the shadow.
		assertEquals("http://www.videohub.example?vid=6330", shadowOf(again).getNextStartedActivity().getDataString());
		again.findViewById(R.id.about_telephone).performClick();
		FirstRunTest.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		Intent call = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		again.findViewById(R.id.about_partners_tencent).performClick();
		// StartApp.next builds the activity that About just asked to start.
		Soft soft = (Soft) StartApp.next(again);
		WebView page = soft.findViewById(R.id.bibeiwebview);
		assertEquals("http://wap.phoneshow.example/soft.jsp?vid=6330&hidden=true", shadowOf(page).getLastLoadedUrl());
		again.findViewById(R.id.about_back).performClick();
		assertTrue(again.isFinishing());
	}

	/**
	 * Polls up to 5 seconds for any toast, then returns its text; the poll's result is ignored, so
	 * the method returns null when no toast appeared.
	 */
	private static String waitToast() {
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		return ShadowToast.getTextOfLatestToast();
	}
}
