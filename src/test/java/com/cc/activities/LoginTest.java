package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.cc.StartApp;
import com.cc.settings.Settings;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ClientServices;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void signInWithTheServersAccountSyncsSavesTheDateAndLogsOut() throws Exception {
		StandInServer server = StandInServer.start();
		ClientServices.Account account = server.client.accounts.values().iterator().next();
		// Menu item 5 of Main opens Setting.
		Setting setting = (Setting) StartApp.menu(StartApp.openLink("cc://app.example/main"), 5);
		setting.findViewById(R.id.setting_sync_data).performClick();
		Logining logining = (Logining) StartApp.next(setting);

		((EditText) logining.findViewById(R.id.vip_center_logining_email)).setText(account.account);
		((EditText) logining.findViewById(R.id.vip_center_logining_password)).setText(account.password + "x");
		logining.findViewById(R.id.vip_center_logining_login).performClick();
		assertTrue(waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// A failed sign-in starts no screen.
		assertNull(shadowOf(logining).getNextStartedActivity());

		((EditText) logining.findViewById(R.id.vip_center_logining_password)).setText(account.password);
		logining.findViewById(R.id.vip_center_logining_login).performClick();
		// A one-element array lets the lambda keep the activity it found, since a lambda can only
		// capture effectively final locals.
		Activity[] next = { null };
		assertTrue(waitUntil(() -> (next[0] = StartApp.next(logining)) != null, 10000));
		assertTrue(logining.isFinishing());
		Logined logined = (Logined) next[0];
		assertEquals(account.account, ((TextView) logined.findViewById(R.id.vip_center_logined_email)).getText().toString());
		assertEquals(account.aid, Settings.getSyncCallPic().getSettings().get("AID"));

		TextView syncDate = logined.findViewById(R.id.vip_center_logined_sync_date);
		logined.findViewById(R.id.vip_center_logined_recieveset).performClick();
		assertTrue(waitUntil(() -> "同步成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The server must have recorded exactly one sync, for this account's AID.
		assertEquals(java.util.List.of(account.aid), server.client.syncs);
		String date = syncDate.getText().toString();
		assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// Clearing the settings in memory and reloading them proves that the date was written to
		// storage, not only shown.
		Settings.getSyncCallPic().getSettings().clear();
		Settings.loadSyncCallPic();
		assertEquals(date, Settings.getSyncCallPic().getSettings().get("SYNC_DATE"));

		logined.findViewById(R.id.vip_center_logined_exit).performClick();
		assertTrue(logined.isFinishing());
		Logining again = (Logining) StartApp.next(logined);
		assertEquals(Cc.ACTION_LOGIN_AGAIN, again.getIntent().getAction());
		assertEquals(account.account, ((EditText) again.findViewById(R.id.vip_center_logining_email)).getText().toString());
		// A one-second pause gives an unwanted sign-in time to start before the check below.
		waitUntil(() -> false, 1000);
		assertNull(shadowOf(again).getNextStartedActivity()); // no sign-in by itself after a logout
	}
}
