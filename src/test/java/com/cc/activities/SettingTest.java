/*
 * Opens the setting screen through menu item 5 of the home grid. The first test changes the
 * call-in switch and ring preview type, and grants sharing through the popup and a simulated
 * browser visit. It then clears settings held in memory to act as a restart, checks the saved
 * values come back, and checks ring preview 2 makes the home list stream rather than download. The
 * second test covers root authorisation: the raw companion apk is written to the task directory
 * and installed through the su and pm stubs. Each step is logged, and the installed flag must
 * survive reloading the settings.
 */
package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.cc.Configs;
import com.cc.StartApp;
import com.cc.settings.Common;
import com.cc.settings.Settings;
import com.cc.utility.My;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	@Test
	public void aChangedSettingSurvivesARestartAndChangesTheRingPreview() throws Exception {
		StandInServer server = StandInServer.start();
		Setting setting = (Setting) StartApp.menu(StartApp.openLink("cc://app.example/main"), 5);
		CheckBox callIn = setting.findViewById(R.id.setting_SwitcherCallInScreen);
		Spinner ringPreview = setting.findViewById(R.id.setting_ChoiceRingPreviewType);
		// The defaults are call-in screen on and ring preview position 1.
		assertTrue(callIn.isChecked());
		assertEquals(1, ringPreview.getSelectedItemPosition());
		callIn.performClick();
		ringPreview.setSelection(2);
		// The selection reaches the stored setting only after the spinner's callback runs, hence
		// the wait.
		assertTrue(waitUntil(() -> Common.getRingPreviewType() == 2, 5000));

		setting.findViewById(R.id.setting_to_share).performClick();
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		TextView sina = share.getContentView().findViewById(R.id.share_xinlang_state);
		// The share state is filled in asynchronously and starts as the not-opened text.
		assertTrue(waitUntil(() -> "未开通".equals(sina.getText().toString()), 5000));
		share.getContentView().findViewById(R.id.share_xinlang_layout).performClick();
		// Tapping the Sina row must close the popup and start the browser with an authorisation
		// URL.
		assertFalse(share.isShowing());
		String auth = shadowOf(setting).getNextStartedActivity().getDataString();
		assertTrue(auth.startsWith("http://css.phoneshow.example/client/auth/1/"));
		new URL(auth).openStream().close(); // the browser's visit
		// The server files the grant for platform "1" under the URL's last path segment.
		assertEquals(Set.of("1"), server.friends.grants.get(Uri.parse(auth).getLastPathSegment()));

		Settings.getCommon().getSettings().clear(); // a restart: memory is gone, the saved files stay
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		Setting again = (Setting) StartApp.menu(main, 5);
		// Both changed values must come back from the saved files, not from memory.
		assertFalse(((CheckBox) again.findViewById(R.id.setting_SwitcherCallInScreen)).isChecked());
		assertEquals(2, ((Spinner) again.findViewById(R.id.setting_ChoiceRingPreviewType)).getSelectedItemPosition());

		((RadioButton) main.findViewById(R.id.main_ContentSelector_Ring)).performClick();
		ListView lv = main.findViewById(R.id.common_listview_progressbar_ContentList);
		// Waiting for mmsAlert makes sure the ring tab's items have replaced the earlier tab's
		// items.
		assertTrue(waitUntil(() -> lv.getAdapter().getCount() > 0 && MainTest.item(lv, 0).getMmsAlert() != null, 20000));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertTrue(waitUntil(() -> main.mp.getPlayerWindow() != null, 20000));
		View player = main.mp.getPlayerWindow().getContentView();
		assertEquals(MainTest.item(lv, 0).getTitle(), ((TextView) player.findViewById(R.id.common_audiocontroller_MediaName)).getText());
		assertFalse(new File(My.getResRingPath(MainTest.id(lv, 0))).exists()); // played online, not downloaded first
	}

	@Test
	public void rootAuthorisationReleasesTheCompanionInstallsItThroughSuAndLogsIt() throws Exception {
		StandInServer.start();
		Setting setting = (Setting) StartApp.menu(StartApp.openLink("cc://app.example/main"), 5);
		Button obtain = setting.findViewById(R.id.setting_to_obtain);
		// The static log list is emptied so only this run's entries are compared.
		My.installCcPhoneLogList.clear();
		obtain.performClick();
		String apk = Configs.getPATH_TASK() + "cc_phone.apk";
		// The released apk must equal the raw resource byte for byte; try-with-resources closes
		// the resource stream.
		try (InputStream raw = setting.getResources().openRawResource(R.raw.cc_phone)) {
			assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(new File(apk).toPath()));
		}
		assertEquals(List.of("释放组件到" + apk, "安装结束，返回码0"), My.installCcPhoneLogList); // su and pm: stubs/bin
		assertTrue(waitUntil(() -> "授权成功！".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// A successful authorisation disables the button.
		assertFalse(obtain.isEnabled());
		// Clearing memory and reloading shows that the installed flag was saved, not just held in
		// memory.
		Settings.getCommon().getSettings().clear();
		Settings.loadCommon();
		assertTrue(Common.getIsInstallCcPhone());
	}
}
