/*
 * Checks that a media-mounted broadcast makes the app reload the call-picture and sticker schemas
 * serialized on the card. The test writes both settings files itself and confirms that nothing is
 * selected yet. It then sends the mount broadcast with a file: URI and queries the selection
 * helpers.
 */
package com.cc.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.cc.StartApp;
import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.settings.CallPic;
import com.cc.settings.Settings;
import com.cc.settings.Sticker;
import com.cc.utility.IOUtils;
import com.cc.utility.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SdcardRecevierTest {

	@Test
	public void mediaMountedReloadsTheSchemasSavedOnTheCard() throws Exception {
		StandInServer.start();
		StartApp.launch(System.out); // running, no schema loaded yet
		// Robolectric registers the manifest's receivers with their actions only; the system matches
		// SdcardRecevier's filter with its data scheme "file", as the card's mount broadcast has it.
		IntentFilter mounted = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mounted.addDataScheme("file");
		RuntimeEnvironment.getApplication().registerReceiver(new SdcardRecevier(), mounted);
		// the schemas an earlier run left on the card
		CallPic callPic = new CallPic();
		// The wildcard patterns make this call picture apply to any number, so an unknown caller
		// selects it after the reload.
		callPic.getData().add(new CallSchema("*", "*", 0, 0, 1, null, new CallScreenInfo(null, "b1", "n")));
		Sticker sticker = new Sticker();
		sticker.getData().add(new CallSchema("13912345678", "13912345678", 0, 0, 1, "s1", new CallScreenInfo("p2", "b2", "n")));
		// Each settings object is saved at its own getPath(), the place the reload reads from.
		IOUtils.saveFile(callPic.getPath(), IOUtils.serialize(callPic));
		IOUtils.saveFile(sticker.getPath(), IOUtils.serialize(sticker));
		// Nothing has been loaded from the card yet, so the unknown number finds no schema.
		assertEquals(null, My.selectCallPicSchema("13700001111", ""));

		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("b1", ((CallScreenInfo) My.selectCallPicSchema("13700001111", "").getData()).getBgID());
		assertEquals("s1", My.selectStickerSchema(",1,", "13912345678").getID());
		// Exactly one sticker: the reload did not duplicate the saved entry.
		assertEquals(1, Settings.getSticker().getData().size());
	}
}
