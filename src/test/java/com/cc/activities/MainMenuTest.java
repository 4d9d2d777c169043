package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static com.cc.activities.FirstRunTest.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.cc.Configs;
import com.cc.StartApp;
import com.cc.model.CCMusicPlayer;
import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.utility.My;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.ClientServices;
import stubs.StandInServer;

/** The jobs of the home screen's menu grid that stay on the home screen: update, suggestion, clear cache. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Test
	public void menuKeyShowsAndHidesTheGridAndShowsItAgainAfterBack() throws Exception {
		StandInServer.start();
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		View grid = main.findViewById(R.id.main_Grid);
		StartApp.key(main, KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, grid.getVisibility());
		StartApp.key(main, KeyEvent.KEYCODE_MENU);
		assertEquals(View.GONE, grid.getVisibility());
		StartApp.key(main, KeyEvent.KEYCODE_MENU);
		StartApp.key(main, KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, grid.getVisibility());
		StartApp.key(main, KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, grid.getVisibility());
	}

	@Test
	public void aNewerVersionOnTheServerIsAlertedDownloadedAndInstalled() throws Exception {
		StandInServer server = StandInServer.start();
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		StartApp.menu(main, 4);
		// The version check runs in the background, so the prompt is awaited for up to 10 seconds
		// instead of being read at once.
		assertTrue(waitUntil(() -> alert("发现新版本，是否更新？") != null, 10000));
		press(alert("发现新版本，是否更新？"), AlertDialog.BUTTON_POSITIVE);
		// The one-element array lets the lambda store the intent it found, since a lambda may only
		// capture effectively final locals. Robolectric's getNextStartedActivity removes the
		// intent from the queue, so the intent that ended the wait must be kept rather than
		// fetched again.
		Intent[] install = { null };
		assertTrue(waitUntil(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null, 10000));
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		// The package is expected in the task directory, named after the server's packageName.
		assertEquals(new File(Configs.getPATH_TASK() + server.client.packageName), apk);
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stubs.data", "stubs/data"), "client/packages/" + server.client.packageName).toPath()),
				Files.readAllBytes(apk.toPath()));

		// With the server now reporting the running version, the second check finds nothing newer
		// and only shows a toast, with no dialog.
		server.client.ver = My.getAppVersion();
		StartApp.menu(main, 4);
		assertTrue(waitUntil(() -> "您的CC软件已经是最新版！".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void aSuggestionReachesTheServer() throws Exception {
		StandInServer server = StandInServer.start();
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		StartApp.menu(main, 3);
		// The dialog is taken at once without waiting, so the menu tap itself must show it; null
		// accepts any message because this dialog holds an edit field.
		AlertDialog dialog = alert(null);
		((EditText) dialog.findViewById(R.id.suggest_value_et)).setText("希望多一些节日动画");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitUntil(() -> server.client.messages.stream().anyMatch(m -> m.content.equals("希望多一些节日动画")), 10000));
		ClientServices.ClientMessage m = server.client.messages.stream().filter(x -> x.content.equals("希望多一些节日动画")).findFirst().get();
		assertEquals("3", m.type);
		assertEquals("感谢您的意见！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearCacheDeletesWhatNothingUsesAndKeepsTheRest() throws Exception {
		StandInServer.start();
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		My.AddCallPicCallSchema(new CallSchema("*", "*", 0, 0, 1, "101-bg1", new CallScreenInfo("101", "bg1", "used")), null);
		My.AddMusicCollection("r1", "used ring", My.getResRingPath("r1"), 1, null);
		My.AddCallPicCollection(new CallSchema("", "", 0, 0, 1, "103-bg3", new CallScreenInfo("103", "bg3", "collected")));
		CCMusicPlayer.saveMusic("r3", "ring set", My.getResRingPath("r3"), 1);
		String[] used = { My.getResPicPath("101"), My.getResBgPath("bg1"), My.getCcPicPath("101", "bg1"), My.getResRingPath("r1"),
				Configs.getPATH_CACHE() + "Contacts.dat", My.getCcPicPathFirst(My.getCcPicPath("101", "bg1")), My.getResPicPath("103"),
				My.getResBgPath("bg3"), My.getResRingPath("r3") };
		String[] unused = { My.getResPicPath("102"), My.getResBgPath("bg2"), My.getCcPicPath("102", "bg2"), My.getResRingPath("r2"),
				Configs.getPATH_CACHE() + "preview_102.dat", Configs.getPATH_TASK() + "cc-1.0.apk",
				My.getCcPicPathFirst(My.getCcPicPath("102", "bg2")) };
		// Every file gets a single byte; only whether it exists matters.
		for (String[] files : new String[][] { used, unused })
			for (String f : files)
				Files.write(new File(f).toPath(), new byte[] { 1 });
		// Only the apk is back-dated, by 60000 ms; the assertions below expect it gone like the
		// other unused files.
		new File(unused[5]).setLastModified(System.currentTimeMillis() - 60000);

		StartApp.menu(main, 0);
		assertTrue(waitUntil(() -> "清理完成！".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// showedToast checks every toast shown, because the progress toast has been replaced by
		// the completion toast.
		assertTrue(ShadowToast.showedToast("正在清理..."));
		for (String f : used)
			assertTrue(f, new File(f).exists());
		for (String f : unused)
			assertFalse(f, new File(f).exists());
	}

	/** The latest dialog, when it shows this message (any message for null); else null. */
	static AlertDialog alert(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A null message matches any latest dialog. For a real message, String.valueOf turns a
		// null dialog message into "null", so a dialog without a message never matches real text.
		return d != null && (message == null || message.equals(String.valueOf(shadowOf(d).getMessage()))) ? d : null;
	}
}
