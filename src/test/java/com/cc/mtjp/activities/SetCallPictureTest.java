/*
 * Picks the wall's first thumbnail, opens Preview and presses its button to set that picture for
 * every call. It reads the saved CallPic file and checks that its first schema has source "*" and
 * the thumbnail's id as background. It then calls the Cc service's methods by name through
 * reflection: selectIncomingCallSchema must choose that schema for an arbitrary number, and
 * checkCallPictureExist must return "true". Finally, with a package named "com.cc" installed, the
 * button must return within a second, show a dialog and end with a failure toast.
 */
package com.cc.mtjp.activities;

import static com.cc.StartApp.thumbnails;
import static com.cc.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.cc.StartApp;
import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.mtjp.widget.FlowView;
import com.cc.services.Cc;
import com.cc.settings.CallPic;
import com.cc.settings.Settings;
import com.cc.utility.IOUtils;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SetCallPictureTest {

	@Test
	public void previewButtonSetsTheShownPictureForAllCalls() throws Exception {
		StandInServer.start();
		Main wall = (Main) StartApp.launch(System.out);
		assertTrue(waitUntil(() -> thumbnails(wall).size() > 0, 20000));
		// The thumbnail at the top of the first column is used.
		FlowView thumbnail = (FlowView) ((ViewGroup) ((ViewGroup) wall.findViewById(R.id.main_waterfall_container)).getChildAt(0)).getChildAt(0);
		String id = thumbnail.getImgId();
		thumbnail.performClick();
		Preview preview = Robolectric.buildActivity(Preview.class, shadowOf(wall).getNextStartedActivity()).setup().get();
		assertTrue(waitUntil(() -> preview.isLoadSuccess && !preview.isLoading, 20000));

		preview.findViewById(R.id.preview_btn).performClick();
		assertTrue(waitUntil(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The file is read instead of Settings' memory, so the check proves the choice was
		// persisted.
		CallPic saved = (CallPic) IOUtils.unSerialize(IOUtils.getFile(Settings.getCallPic().getPath()));
		CallSchema stored = saved.getData().get(0);
		assertEquals("*", stored.getSrc());
		assertEquals(id, ((CallScreenInfo) stored.getData()).getBgID());

		Cc service = Robolectric.buildService(Cc.class).create().get();
		// Any number will do, because the "*" source covers all callers.
		CallSchema found = ReflectionHelpers.callInstanceMethod(service, "selectIncomingCallSchema",
				ClassParameter.from(String.class, "13700001111"));
		assertEquals(id, ((CallScreenInfo) found.getData()).getBgID());
		assertEquals("true", ReflectionHelpers.callInstanceMethod(service, "checkCallPictureExist",
				ClassParameter.from(CallScreenInfo.class, found.getData())));

		PackageInfo cc = new PackageInfo(); // installed but not running: it is started and waited for
		cc.packageName = "com.cc";
		shadowOf(preview.getPackageManager()).installPackage(cc);
		long clicked = System.currentTimeMillis();
		preview.findViewById(R.id.preview_btn).performClick();
		assertTrue(System.currentTimeMillis() - clicked < 1000); // the screen is not held meanwhile
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The installed package never runs, so the wait ends with the failure toast.
		assertTrue(waitUntil(() -> "CC未能成功启动".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}
}
