/*
 * Sends import broadcasts to the running app and checks what each one stores. A schema for one
 * number goes into the Sticker settings, and the picture and background files placed in the old
 * FengYing folder become resources. "*" schemas go into CallPic, added beside what its file holds,
 * and a reload broadcast reads the file back into memory. A ring import sets the default ringtone
 * and saves the Ring settings. Results are read from the settings files through saved.
 */
package com.cc.receivers;

import static com.cc.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.cc.Configs;
import com.cc.StartApp;
import com.cc.model.CallScreenInfo;
import com.cc.settings.CallPic;
import com.cc.settings.Ring;
import com.cc.settings.Settings;
import com.cc.settings.Sticker;
import com.cc.utility.IOUtils;
import com.cc.utility.My;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ImportSchemaReceiverTest {

	@Test
	public void eachImportBroadcastStoresItsSchemaOrRing() throws Exception {
		StandInServer.start();
		StartApp.launch(System.out); // the app runs: ccUpdateTool is opened from it, mtjp is in it
		Application app = RuntimeEnvironment.getApplication();
		String old = Configs.getPATH_SDCARD() + "FengYing/res/";
		// These ids match the picID and bgID of the first broadcast, whose resources are later
		// expected to exist.
		IOUtils.saveFile(old + "pic_p7.dat", new byte[] { 1 });
		IOUtils.saveFile(old + "bg_b7.dat", new byte[] { 2 });

		// A specific src with an empty dst makes this a Sticker schema.
		app.sendBroadcast(schema("com.cc.ccUpdateTool.action.import_callSchema", "13912345678", "", "s1", "p7", "b7"));
		assertTrue(waitUntil(() -> saved(Settings.getSticker().getPath()) instanceof Sticker, 5000));
		Sticker sticker = (Sticker) saved(Settings.getSticker().getPath());
		assertEquals("13912345678", sticker.getData().get(0).getSrc());
		assertTrue(waitUntil(() -> My.isResPicExist("p7") && My.isResBgExist("b7"), 5000));

		// Empty src with dst "*" stores a CallPic schema, with a null picture id.
		app.sendBroadcast(schema("com.cc.ccUpdateTool.action.import_callSchema", "", "*", "c1", null, "b8"));
		assertTrue(waitUntil(() -> saved(Settings.getCallPic().getPath()) instanceof CallPic, 5000));
		Settings.getCallPic().getData().clear(); // as a new process has it: the schemas only in the file
		// The com.mm action imports in the same way.
		app.sendBroadcast(schema("com.mm.action.import_callSchema", "*", "*", null, "p9", "b9"));
		// A size of 2 proves the new schema was added to the one in the file, not to the emptied
		// list in memory.
		assertTrue(waitUntil(() -> saved(Settings.getCallPic().getPath()) instanceof CallPic c && c.getData().size() == 2, 5000)); // beside b8
		CallPic callPic = (CallPic) saved(Settings.getCallPic().getPath());
		assertEquals("b8", ((CallScreenInfo) callPic.getData().get(0).getData()).getBgID());
		assertEquals("b9", ((CallScreenInfo) callPic.getData().get(1).getData()).getBgID());
		assertEquals("p9", ((CallScreenInfo) callPic.getData().get(1).getData()).getPicID());

		Settings.getCallPic().getData().clear();
		// Reload fills the emptied in-memory list from the file again.
		app.sendBroadcast(new Intent("com.mm.action.reload_callSchema"));
		assertTrue(waitUntil(() -> Settings.getCallPic().getData().size() == 2, 5000));

		File ring = new File(Configs.getPATH_RES() + "ring_r1.dat");
		IOUtils.saveFile(ring.getPath(), new byte[] { 3 });
		// With ringType 1 the file is expected to become the call ringtone.
		app.sendBroadcast(new Intent("com.cc.ccUpdateTool.action.import_RING").putExtra("id", "r1").putExtra("title", "铃声")
				.putExtra("path", ring.getPath()).putExtra("ringType", 1).putExtra("musicType", 1));
		assertTrue(waitUntil(() -> Uri.fromFile(ring).equals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))
				&& saved(Settings.getRing().getPath()) != null, 5000));
		Ring rings = (Ring) saved(Settings.getRing().getPath());
		assertEquals(ring.getPath(), rings.getData().get(0).getPath());
	}

	/** The settings saved in a file, or null. */
	private static Object saved(String path) {
		// Reads the file, not Settings' memory, so checks see what a fresh process would load.
		return IOUtils.unSerialize(IOUtils.getFile(path));
	}

	private static Intent schema(String action, String src, String dst, String id, String pic, String bg) {
		// Priority, picName and msg are fixed, and null arguments are put as null extras.
		return new Intent(action).putExtra("src", src).putExtra("dst", dst).putExtra("ID", id).putExtra("prio", 1)
				.putExtra("picID", pic).putExtra("bgID", bg).putExtra("picName", "n").putExtra("msg", "m");
	}
}
