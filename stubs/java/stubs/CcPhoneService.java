/*
 * Bound service whose binder counts each answer and end request in static counters and hands it to
 * the system TelecomManager.
 */
package stubs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telecom.TelecomManager;

import com.android.internal.telephony.Ccphone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the service of the root-installed answer-call companion (package com.cc.phone,
 * action com.cc.phone.answercall.action): answers or ends the ringing call through the platform's
 * TelecomManager and counts what it was asked to do.
 */
public class CcPhoneService extends Service {
	public static final String ACTION = "com.cc.phone.answercall.action";
	public static final String PACKAGE = "com.cc.phone";
	public static final AtomicInteger answered = new AtomicInteger();
	public static final AtomicInteger ended = new AtomicInteger();

	private final Ccphone.Stub binder = new Ccphone.Stub() {
		public boolean endCall() {
			ended.incrementAndGet();
			return telecom().endCall();
		}

		public boolean answerRingingCall() {
			answered.incrementAndGet();
			telecom().acceptRingingCall();
			return true;
		}
	};

	private TelecomManager telecom() {
		return (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
