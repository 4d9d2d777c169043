package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static com.cc.activities.CallPictureListTest.click;
import static com.cc.activities.CallPictureListTest.open;
import static com.cc.activities.MainTest.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.cc.StartApp;
import com.cc.model.CallSchema;
import com.cc.model.ResItem;
import com.cc.settings.Common;
import com.cc.settings.Settings;
import com.cc.utility.CommanderUtil;
import com.cc.utility.GifView;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.Friends;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	StandInServer server;

	@Test
	public void listItemShowsPictureInFullOrPreviewSizeAndSetsItForCallsInAndOut() throws Exception {
		Main main = main();
		ResItem res = first(main);
		Preview preview = preview(main).get();
		BufferedImage gif = ImageIO.read(server.catalogue.picture(res.getResId()));
		GifView gv = preview.findViewById(R.id.preview_GifView);
		ImageView bg = preview.findViewById(R.id.preview_PicturePreviewBg);
		// The picture is in full size when the GifView has measured to the GIF's own width and the
		// background is loaded; preview type 0 is the starting default.
		assertTrue(waitUntil(() -> gv.getMeasuredWidth() == gif.getWidth() && bg.getDrawable() != null, 20000));
		assertEquals(View.VISIBLE, bg.getVisibility());
		assertEquals(0, Common.getChoicePicPreviewType());

		// Switching the setting fetches the picture in preview size from /getResPreview.do, hides
		// the background and stores preview type 2.
		preview.findViewById(R.id.preview_change_setting).performClick();
		assertTrue(waitUntil(() -> server.requests.contains("/getResPreview.do") && bg.getVisibility() == View.GONE, 20000));
		assertEquals(2, Common.getChoicePicPreviewType());

		// With call-out chosen as well, setting the picture must store a schema whose source and
		// destination are both "*".
		preview.findViewById(R.id.preview_ContentSelector_layout_CallPicture_callout).performClick();
		preview.findViewById(R.id.preview_ContentSelector_layout_CallPicture_set).performClick();
		// startsWith is used because the success toast may carry more text after its prefix.
		assertTrue(waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("设置成功"), 20000));
		assertTrue(has(Settings.getCallPic().getData(), "*", "*", res));
	}

	@Test
	public void contactPickedInContactsListGetsTheSticker() throws Exception {
		Main main = main();
		ResItem res = first(main);
		Preview preview = preview(main).get();
		((RadioButton) preview.findViewById(R.id.preview_ContentSelector_Sticker)).performClick();
		EditText friend = preview.findViewById(R.id.preview_ContentSelector_layout_Sticker_friend);
		friend.performClick();
		pickContact(preview, 1);
		assertEquals("李四", friend.getText().toString());
		preview.findViewById(R.id.preview_ContentSelector_layout_Sticker_set).performClick();
		assertTrue(waitUntil(() -> "设置成功！".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(has(Settings.getSticker().getData(), "2", "2", res));
	}

	@Test
	public void itsCallStoresTheAnimationOnTheServerAndSendsTheSmsToTheFriend() throws Exception {
		Main main = main();
		ItsCallPictureList list = (ItsCallPictureList) open(main, R.id.main_NavegateSelector_ItsCall);
		ResItem res = first(list);
		Preview preview = preview(list).get();
		assertEquals(View.VISIBLE, preview.findViewById(R.id.preview_ContentSelector_layout_itscallin).getVisibility());
		preview.findViewById(R.id.preview_ContentSelector_layout_itscallin_friend).performClick();
		pickContact(preview, 0);
		((EditText) preview.findViewById(R.id.preview_ContentSelector_layout_itscallin_blessing)).setText("生日快乐");
		preview.findViewById(R.id.preview_ContentSelector_layout_itscallin_send).performClick();
		// Sending stores the animation on the server first; the titled prompt shows once that is
		// done, so the server can be checked right after.
		assertTrue(waitUntil(() -> dialogTitled("提示："), 20000));

		List<Friends.Anime> set = server.friends.animationsFor("13012345678");
		assertEquals(1, set.size());
		// Resource id, blessing text and type "0" are compared in one list equality.
		assertEquals(List.of(res.getResId(), "生日快乐", "0"), List.of(set.get(0).resId, set.get(0).msg, set.get(0).type));
		// The neutral button sends the SMS in the background, so the SMS manager shadow is polled
		// for it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowSmsManager shadowSms = shadowOf(SmsManager.getDefault());
		assertTrue(waitUntil(() -> shadowSms.getLastSentTextMessageParams() != null, 5000));
		ShadowSmsManager.TextSmsParams sms = shadowSms.getLastSentTextMessageParams();
		assertEquals("13012345678", sms.getDestinationAddress());
		// The text must begin with the SET_PIC command string, a tab, the server's id for the
		// stored animation and another tab, and getSmsCommand must read SET_PIC back from it.
		assertTrue(sms.getText().startsWith(CommanderUtil.createCommandString("SET_PIC") + "\t" + set.get(0).id + "\t"));
		assertEquals("SET_PIC", CommanderUtil.getSmsCommand(sms.getText()));
	}

	@Test
	public void callPictureAndMmsPictureAreCollectedAndMmsIsSentThroughTheEditor() throws Exception {
		Main main = main();
		ResItem pic = first(main);
		Preview preview = preview(main).get();
		preview.findViewById(R.id.preview_ContentSelector_layout_CallPicture_collection).performClick();
		assertTrue(waitUntil(() -> "收藏成功！".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(has(Settings.getCollection().getDataPic(), "", "", pic));

		((RadioButton) main.findViewById(R.id.main_ContentSelector_MmsPicture)).performClick();
		ListView lv = main.findViewById(R.id.common_listview_progressbar_ContentList);
		// Waiting for a first item that differs from the call picture makes sure the MMS tab's
		// list has replaced the earlier one.
		assertTrue(waitUntil(() -> lv.getAdapter().getCount() > 0 && !item(lv, 0).getResId().equals(pic.getResId()), 20000));
		ResItem mms = item(lv, 0);
		Preview mp = preview(main).get();
		assertEquals(View.VISIBLE, mp.findViewById(R.id.preview_ContentSelector_layout_mms).getVisibility());
		// Resetting toasts keeps the earlier collection toast from satisfying the next wait.
		ShadowToast.reset();
		mp.findViewById(R.id.preview_ContentSelector_layout_mms_Collection).performClick();
		assertTrue(waitUntil(() -> "收藏成功！".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(Settings.getCollection().getDataMms().stream().anyMatch(r -> r.getResId().equals(mms.getResId())));

		mp.findViewById(R.id.preview_ContentSelector_layout_mms_send).performClick();
		// peek leaves the intent queued, so getNextStartedActivity can still take it next.
		assertTrue(waitUntil(() -> shadowOf(mp).peekNextStartedActivity() != null, 20000));
		Intent send = shadowOf(mp).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The EXTRA_STREAM URI points at a .gif file whose bytes must equal the catalogue's
		// picture for that item.
		File gif = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(gif.getName().endsWith(".gif"));
		assertArrayEquals(Files.readAllBytes(server.catalogue.picture(mms.getResId()).toPath()), Files.readAllBytes(gif.toPath()));
	}

	@Test
	public void shareDialogAfterASetGrantsInTheBrowserCancelsAndSharesThePicture() throws Exception {
		server = StandInServer.start();
		// Only this test launches the app this way before opening Main; the others go straight to
		// the deep link.
		StartApp.launch(System.out);
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		ResItem res = first(main);
		ActivityController<Preview> c = preview(main);
		Preview preview = c.get();
		preview.findViewById(R.id.preview_ContentSelector_layout_CallPicture_set).performClick();
		assertTrue(waitUntil(() -> dialogTitled("分享到微博"), 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ImageView sina = dialog.findViewById(R.id.share_xinlang_state);
		// Before any grant, the Sina row shows the ic_wrong state.
		assertEquals(R.drawable.ic_wrong, shadowOf(sina.getDrawable()).getCreatedFromResId());

		// Tapping the row starts the browser with an authorisation URI, and the test plays the
		// browser by opening that URL itself.
		dialog.findViewById(R.id.share_xinlang_layout).performClick();
		Uri auth = shadowOf(preview).getNextStartedActivity().getData();
		new URL(auth.toString()).openStream().close();
		// Cycling the Preview through pause to resume stands for returning from the browser; the
		// dialog is expected to show the grant after that.
		c.pause().stop().restart().start().resume();
		assertTrue(waitUntil(() -> shadowOf(sina.getDrawable()).getCreatedFromResId() == R.drawable.ic_right, 20000));

		// Tapping a granted row cancels it, turning the icon back to ic_wrong and storing "0" for
		// platform "1".
		dialog.findViewById(R.id.share_xinlang_layout).performClick();
		assertTrue(waitUntil(() -> shadowOf(sina.getDrawable()).getCreatedFromResId() == R.drawable.ic_wrong, 20000));
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertEquals("0", Settings.getShare().getSettings().get("1"));

		new URL(auth.toString()).openStream().close();
		c.pause().stop().restart().start().resume();
		assertTrue(waitUntil(() -> "1".equals(Settings.getShare().getSettings().get("1")), 20000));
		// Once granted again, the positive button shares. The server must record exactly one share
		// with this resource and platform list "1".
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> server.friends.shares.size() == 1, 20000));
		assertEquals(List.of(res.getResId(), "1"), List.of(server.friends.shares.get(0).resId, server.friends.shares.get(0).platforms));
	}

	Main main() throws Exception {
		server = StandInServer.start();
		return (Main) StartApp.openLink("cc://app.example/main");
	}

	/** The first item of a list once it is shown. */
	public static ResItem first(Activity list) {
		ListView lv = list.findViewById(R.id.common_listview_progressbar_ContentList);
		// Lists load in the background; an empty adapter would make item(lv, 0) fail.
		assertTrue(waitUntil(() -> lv.getAdapter().getCount() > 0, 20000));
		return item(lv, 0);
	}

	/** Taps the first item of a list and opens the Preview it starts. */
	public static ActivityController<Preview> preview(Activity list) {
		// Only row 0 is ever tapped. getNextStartedActivity removes the intent, and setup() runs
		// the create, start and resume steps on the new Preview.
		click(list.findViewById(R.id.common_listview_progressbar_ContentList), 0);
		Intent it = shadowOf(list).getNextStartedActivity();
		assertEquals(Preview.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(Preview.class, it).setup();
	}

	/** Picks a contact in the ContactsList the activity started and hands the result back. */
	static void pickContact(Activity from, int position) {
		Intent pick = shadowOf(from).getNextStartedActivityForResult().intent;
		ContactsList contacts = Robolectric.buildActivity(ContactsList.class, pick).setup().get();
		ListView cl = contacts.findViewById(R.id.common_listview_progressbar_ContentList);
		assertTrue(waitUntil(() -> cl.getAdapter().getCount() == 3, 20000));
		click(cl, position);
		assertTrue(contacts.isFinishing());
		shadowOf(from).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
	}

	static boolean dialogTitled(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing counts. String.valueOf makes a null title read
		// "null", so it never matches a real title.
		return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
	}

	static boolean has(List<CallSchema> list, String src, String dst, ResItem res) {
		// Schema ids join resource id and background id with a hyphen, for example "101" and "bg1"
		// give "101-bg1".
		return list.stream().anyMatch(cs -> cs.getSrc().equals(src) && cs.getDst().equals(dst)
				&& cs.getID().equals(res.getResId() + "-" + res.getBgResId()));
	}
}
