/*
 * Robolectric test of the first start of the app. Main shows a welcome dialog, then a shortcut
 * question. Because an old data file exists under FengYing, it then offers to import that data,
 * and accepting starts the download link for an update tool. The test also checks the shortcut
 * broadcasts, the number segment file copied from raw resources, and the default call picture
 * fetched from the server's first recommended item. A second open must show no dialog, and the
 * default picture must have been requested only once.
 */
package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.cc.Configs;
import com.cc.StartApp;
import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.settings.Settings;
import com.cc.utility.My;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import stubs.Catalogue;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	@Test
	public void firstRunShowsItsDialogsInstallsTheNumberSegmentsAndTheDefaultPicture() throws Exception {
		StandInServer server = StandInServer.start();
		File old = new File(Environment.getExternalStorageDirectory(), "FengYing/CallSchemas.dat");
		old.getParentFile().mkdirs();
		// The old data file is created before Main opens so that the first run finds it.
		Files.write(old.toPath(), new byte[] { 1, 2, 3 });
		Main main = (Main) StartApp.openLink("cc://app.example/main");

		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("欢迎使用" + main.getString(R.string.app_name), shadowOf(welcome).getTitle().toString());
		press(welcome, AlertDialog.BUTTON_POSITIVE);
		AlertDialog shortcut = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否创建快捷方式？", shadowOf(shortcut).getMessage().toString());
		press(shortcut, AlertDialog.BUTTON_POSITIVE);
		List<String> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.map(Intent::getAction).filter(a -> a.contains("SHORTCUT")).collect(Collectors.toList());
		// The list asserts that the uninstall broadcast comes before the install one.
		assertEquals(List.of("com.android.launcher.action.UNINSTALL_SHORTCUT", "com.android.launcher.action.INSTALL_SHORTCUT"), broadcasts);
		assertTrue(My.isExistsForShortcut(main));
		AlertDialog importOld = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(importOld).getMessage().toString().contains("导入旧版CC"));
		press(importOld, AlertDialog.BUTTON_POSITIVE);
		assertEquals("https://wap.pictureapp.example/ccUpdateTool.apk", shadowOf(main).getNextStartedActivity().getDataString());

		File seg = new File(Configs.getPATH_SETTING() + "mobileseg.dat");
		// The segment file is written off the main thread, so the test polls for it.
		assertTrue(waitUntil(seg::isFile, 10000));
		try (InputStream raw = main.getResources().openRawResource(R.raw.mobileseg)) {
			assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(seg.toPath()));
		}
		// The default picture is the first recommended item of type "3", and both its picture and
		// its background must be saved.
		Catalogue.Res def = server.catalogue.search("3", "0", Catalogue.SORT_RECOMMEND, "").get(0);
		assertTrue(waitUntil(() -> new File(My.getResPicPath(def.id)).isFile() && new File(My.getResBgPath(def.bgId)).isFile()
				&& Settings.getCallPic().getData().size() == 1, 20000));
		CallSchema cs = Settings.getCallPic().getData().get(0);
		assertEquals("*", cs.getSrc());
		assertEquals(def.id, ((CallScreenInfo) cs.getData()).getPicID());

		// Clearing the recorded dialogs lets a dialog from the second open show up; none must.
		ShadowAlertDialog.reset();
		StartApp.openLink("cc://app.example/main");
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, server.requests.stream().filter(p -> p.equals("/getDefaultCallAnime.do")).count());
	}

	/** Presses a dialog's button as a finger would; its listener runs on the main looper. */
	static void press(AlertDialog dialog, int which) {
		// The next dialog opens only after the main looper has run the pending work, so the looper
		// is idled before the caller reads it.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
