/*
 * Checks how the Cc service is started and what it does once it runs. The app launch, boot,
 * phone-state and SMS broadcasts must each start Cc. The service is then created and started with
 * the last intent, and the test waits for user settings, contacts and the daily advert timer.
 * Finally it destroys the service and checks that a ringing call no longer changes the call state
 * and that the companion connection is unbound.
 */
package com.cc.services;

import static com.cc.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.cc.StartApp;
import com.cc.settings.Advert;
import com.cc.utility.ContactUtils;
import com.cc.utility.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CcServiceTest {

	@Test
	public void startsFromTheAppBootCallAndSmsThenLoadsSettingsContactsAndTimers() throws Exception {
		List<Throwable> uncaught = new ArrayList<Throwable>();
		// Set before launch so that exceptions thrown on any thread started later are collected
		// and fail the final check.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		StandInServer.start();
		StartApp.launch(System.out);
		Application app = RuntimeEnvironment.getApplication();
		List<String> started = new ArrayList<String>();
		Intent it = null;
		// Drains the services the launch started, resolving each intent to its class name.
		while ((it = shadowOf(app).getNextStartedService()) != null)
			started.add(app.getPackageManager().resolveService(it, 0).serviceInfo.name);
		assertEquals(2, started.size()); // mtjp Main, and BootReceiver on its cc.intent.action.Boot_COMPLETED

		for (Intent broadcast : new Intent[] { new Intent(Intent.ACTION_BOOT_COMPLETED),
				new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", "13912345678"),
				new Intent("android.provider.Telephony.SMS_RECEIVED") }) {
			app.sendBroadcast(broadcast);
			// The pause lets the receiver start the service before the test reads the queue.
			waitUntil(() -> false, 100);
			it = shadowOf(app).getNextStartedService();
			// Each broadcast must have started one service, the next one in the queue.
			started.add(app.getPackageManager().resolveService(it, 0).serviceInfo.name);
		}
		for (String name : started)
			assertEquals(Cc.class.getName(), name);

		ServiceController<Cc> service = Robolectric.buildService(Cc.class, it).create().startCommand(0, 1);
		assertTrue(Cc.initUserInfoSetting); // InitAll ran through
		assertTrue(waitUntil(() -> ",1,".equals(ContactUtils.getCidsByNumber("13912345678")), 5000));
		// the timers run: the daily advert fetch (no advert runs on the stand-in) marks the day
		assertTrue(waitUntil(() -> DateUtils.formatCurrentDateByYMD().equals(Advert.getLastGetAdvertDate()), 15000));
		assertEquals(new ArrayList<Throwable>(), uncaught);

		service.destroy(); // a stopped service handles no more calls and releases the companion
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "13912345678");
		// Still CALLEND, so the destroyed service did not react to the ringing call.
		assertEquals(Cc.CALLEND, Cc.CALLSTATE);
		// The service's own connection is among the connections that were unbound.
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(service.get().sc));
	}
}
