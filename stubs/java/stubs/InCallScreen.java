package stubs;

import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Stand-in for the phone's own in-call screen (Robolectric's TelecomManager shows nothing): it
 * records each request to show it, and whether its dial pad was asked for. Given to every run in
 * robolectric.properties.
 */
@Implements(TelecomManager.class)
public class InCallScreen extends ShadowTelecomManager {
	/** The requests to show the in-call screen, and how many of them asked for the dial pad. */
	public static int shown, withDialpad;

	@Implementation
	@Override
	protected void showInCallScreen(boolean showDialpad) {
		shown++;
		if (showDialpad)
			withDialpad++;
	}
}
