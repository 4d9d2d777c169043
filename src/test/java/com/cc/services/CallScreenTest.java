/*
 * Exercises the floating call screen that the Cc service adds through the window manager when the
 * shadow TelephonyManager reports call states. Each test calls start() for a clean setup and
 * copies test images into the picture and background paths with picture(). It then adds
 * call-picture, sticker or its-call schemas through My, drives RINGING, OFFHOOK and IDLE with
 * call() or dial(), and inspects the window that screen() finds. Buttons, sliders, auto-answer,
 * merged .ccp animations and random ringtones are checked this way, with the stub companion's
 * counters recording answered and ended calls. screen(), text() and pdu() are public so the
 * receiver tests can reuse them.
 */
package com.cc.services;

import static com.cc.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.Configs;
import com.cc.StartApp;
import com.cc.activities.Main;
import com.cc.activities.PreviewTest;
import com.cc.model.CCMusicPlayer;
import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.model.ResItem;
import com.cc.settings.Common;
import com.cc.settings.Settings;
import com.cc.task.Task;
import com.cc.utility.ContactUtils;
import com.cc.utility.IOUtils;
import com.cc.utility.My;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import stubs.CcPhoneService;
import stubs.InCallScreen;
import stubs.StandInServer;

/** The call screens: the phone's call states reach the service's PhoneStateListener. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
	/**
	 * Both numbers resolve to contacts once start() has run, so their names appear on the screen.
	 */
	static final String ZHANG = "13912345678", LI = "13851234567";
	static final int RINGING = TelephonyManager.CALL_STATE_RINGING, OFFHOOK = TelephonyManager.CALL_STATE_OFFHOOK,
			IDLE = TelephonyManager.CALL_STATE_IDLE;
	Cc cc;
	TelephonyManager phone;

	@Test
	public void ringingCallShowsTheCallersStickerNameAndAreaAndQueuesMissingPictures() throws Exception {
		start();
		picture("b0", "front.gif", false); // the call picture for all calls: red
		My.AddCallPicCallSchema(new CallSchema("*", "", 0, 0, 1, "c0", new CallScreenInfo(null, "b0", "n")), null);
		picture("p1", "front.gif", true);
		picture("b1", "bg.png", false); // 张三's sticker: blue, with the GIF in front
		My.AddStickerCallSchema(new CallSchema(ZHANG, "", 0, 0, 1, "s1", new CallScreenInfo("p1", "b1", "n")), null);
		call(RINGING, ZHANG);
		View screen = screen();
		// Polled because the name is filled in after the screen has been added.
		assertTrue(waitUntil(() -> "张三".equals(text(screen, R.id.callscreen_name_1)), 5000));
		assertEquals(ZHANG, text(screen, R.id.callscreen_number_1));
		assertEquals("北京", text(screen, R.id.callscreen_area_1));
		Bitmap bg = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.CallScreenBg)).getDrawable()).getBitmap();
		// For this caller, the sticker's blue background wins over the catch-all call picture.
		assertEquals(0xff2040c0, bg.getPixel(1, 1));
		WindowManager.LayoutParams window = (WindowManager.LayoutParams) screen.getLayoutParams();
		assertEquals(2007, window.type); // over the phone's own call screen
		assertEquals(131136, window.flags);
		View gif = screen.findViewById(R.id.callInGif);
		assertTrue(waitUntil(() -> {
			// measure(0, 0) is an UNSPECIFIED spec, so the measured width is the content's own,
			// and it is 24 only once a GIF frame is set.
			gif.measure(0, 0);
			return gif.getMeasuredWidth() == 24; // a frame of the GIF is shown
		}, 5000));
		call(OFFHOOK, null); // answered on the phone: the screen closes
		assertNull(screen());
		call(IDLE, null);
		My.AddItsCallSchema(new CallSchema(ZHANG, "", 0, 0, 1, "i1", new CallScreenInfo(null, "b0", "n")), null);
		call(RINGING, ZHANG); // an its-call for 张三 comes before his sticker
		// Red is b0, the its-call's background, so the its-call was chosen over the blue sticker.
		assertTrue(waitUntil(() -> ((BitmapDrawable) ((ImageView) screen().findViewById(R.id.CallScreenBg)).getDrawable()).getBitmap().getPixel(1, 1) == 0xffff0000, 5000));
		call(IDLE, null);

		// pictures not on the phone: no screen, their download chains are queued
		My.AddStickerCallSchema(new CallSchema(LI, "", 0, 0, 1, "s2", new CallScreenInfo("p9", "b9", "n")), null);
		// Set directly, without call()'s pause, so the queued tasks are polled as soon as the ring
		// starts.
		shadowOf(phone).setCallState(RINGING, LI);
		// Each missing picture becomes its own queued download task, named after its id.
		assertTrue(waitUntil(() -> queuedTasks().containsAll(Arrays.asList("动画p9下载", "背景b9下载")), 2000));
		assertTrue(waitUntil(() -> "动画数据加载异常(E000028)，已经重新进行了矫正！".equals(ShadowToast.getTextOfLatestToast()), 2000));
		// With its pictures missing, the sticker brings up no screen at all.
		assertNull(screen());
		call(IDLE, null);

		// a picked GIF has no background: the GIF alone
		My.AddStickerCallSchema(new CallSchema(LI, "", 0, 0, 1, "s3", new CallScreenInfo("p1", null, "n")), null);
		call(RINGING, LI);
		// The GIF is shown even though the schema names no background.
		View alone = screen().findViewById(R.id.callInGif);
		assertTrue(waitUntil(() -> {
			alone.measure(0, 0);
			return alone.getMeasuredWidth() == 24;
		}, 5000));
		call(IDLE, null);
	}

	@Test
	public void outgoingCallShowsTheCallOutScreenUntilItEnds() throws Exception {
		start();
		picture("b1", "bg.png", false);
		My.AddCallPicCallSchema(new CallSchema("", "*", 0, 0, 1, "c2", new CallScreenInfo(null, "b1", "n")), null);
		// Dialled with a country code, spaces and dashes; the screen shows LI, so the number is
		// reduced to its eleven digits.
		dial("+86 138-5123-4567");
		View screen = screen();
		assertTrue(waitUntil(() -> "李四".equals(text(screen, R.id.callscreen_name)), 5000));
		assertEquals(LI, text(screen, R.id.callscreen_number));
		// An outgoing call shows only the call-out tool bar.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.CallScreen_CallOutToolBar).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.CallScreen_CallInToolBar).getVisibility());
		call(IDLE, null);
		assertNull(screen());
	}

	@Test
	public void buttonsSlidersHandsFreeAndDialPadAct() throws Exception {
		start();
		picture("b1", "bg.png", false);
		My.AddCallPicCallSchema(new CallSchema("*", "*", 0, 0, 1, "c1", new CallScreenInfo(null, "b1", "n")), null);
		// The counters carry over from earlier tests, so only their increase is checked.
		int answered = CcPhoneService.answered.get(), ended = CcPhoneService.ended.get();
		call(RINGING, ZHANG);
		screen().findViewById(R.id.btn_callscreen_AcceptCall).performClick();
		// Answering from the screen closes it at once, before the phone reports off-hook.
		assertNull(screen());
		assertEquals(answered + 1, CcPhoneService.answered.get()); // through the companion
		call(OFFHOOK, null);
		call(IDLE, null);
		call(RINGING, ZHANG);
		screen().findViewById(R.id.btn_callscreen_HungUpCall).performClick();
		assertNull(screen());
		assertEquals(ended + 1, CcPhoneService.ended.get());
		call(IDLE, null);

		Common.setDisplayCallScreenType(2); // Setting's slider layout
		call(RINGING, ZHANG);
		drag(screen(), R.id.callscreen_sliderleft, 100); // short of half the width: springs back
		assertEquals(answered + 1, CcPhoneService.answered.get());
		// A drag of 200 passes half the slider's travel, so the call is answered and the screen
		// closes.
		drag(screen(), R.id.callscreen_sliderleft, 200);
		assertEquals(answered + 2, CcPhoneService.answered.get());
		assertNull(screen());
		call(OFFHOOK, null);
		call(IDLE, null);
		call(RINGING, ZHANG);
		// The right slider is dragged leftward to end the call.
		drag(screen(), R.id.callscreen_sliderright, -200);
		assertEquals(ended + 2, CcPhoneService.ended.get());
		assertNull(screen());
		call(IDLE, null);

		dial(LI);
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Each tap toggles the speakerphone.
		screen().findViewById(R.id.btn_callscreen_Handsfree).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		screen().findViewById(R.id.btn_callscreen_Handsfree).performClick();
		assertFalse(audio.isSpeakerphoneOn());
		int dialpads = InCallScreen.withDialpad;
		screen().findViewById(R.id.btn_callscreen_DialPad).performClick(); // uncovers the phone's own dial pad
		assertNull(screen());
		assertEquals(dialpads + 1, InCallScreen.withDialpad);
		call(IDLE, null);
	}

	@Test
	public void autoAnswerAnswersAfterItsCountdown() throws Exception {
		start();
		picture("b1", "bg.png", false);
		My.AddCallPicCallSchema(new CallSchema("*", "", 0, 0, 1, "c1", new CallScreenInfo(null, "b1", "n")), null);
		Common.setChoiceAutoAnswer(1); // 5 s
		int answered = CcPhoneService.answered.get();
		call(RINGING, ZHANG);
		// The toast appears as soon as the call rings.
		assertEquals("CC提醒:电话将在5秒后自动接听", ShadowToast.getTextOfLatestToast());
		// Not answered in the first 4 s but answered within the 5 s after, so the answer lands
		// between 4 s and about 9 s.
		assertFalse(waitUntil(() -> CcPhoneService.answered.get() > answered, 4000));
		assertTrue(waitUntil(() -> CcPhoneService.answered.get() > answered, 5000));
		assertNull(screen());
		call(OFFHOOK, null);
		call(IDLE, null);

		// a call that ends within its countdown stops it: the next call gets its own countdown
		call(RINGING, ZHANG);
		waitUntil(() -> false, 2000);
		call(IDLE, null);
		// Worked through: the first call rings at about 0 s and ends near 2.1 s, and this one
		// rings near 2.2 s. A leftover countdown would answer at 5 s, about 2.8 s into this call,
		// inside the 4 s window checked below.
		call(RINGING, LI);
		assertFalse(waitUntil(() -> CcPhoneService.answered.get() > answered + 1, 4000));
		assertTrue(waitUntil(() -> CcPhoneService.answered.get() > answered + 1, 5000));
		call(OFFHOOK, null);
		call(IDLE, null);
	}

	@Test
	public void pictureSetInPreviewIsMergedIntoItsCcpAnimationThatTheNextCallPlays() throws Exception {
		start();
		// Opens the main screen, takes its first resource and sets it as the call picture from its
		// preview.
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		ResItem res = PreviewTest.first(main);
		PreviewTest.preview(main).get().findViewById(R.id.preview_ContentSelector_layout_CallPicture_set).performClick();
		assertTrue(waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("设置成功"), 20000));
		String ccp = My.getCcPicPath(res.getResId(), res.getBgResId());
		// No .ccp exists yet, so the first call falls back to the GIF over its background while
		// the merge runs.
		assertFalse(IOUtils.fileExist(ccp));
		call(RINGING, ZHANG); // the GIF over its background; the .ccp is made meanwhile
		assertEquals(View.VISIBLE, screen().findViewById(R.id.callInGif).getVisibility());
		assertTrue(waitUntil(() -> IOUtils.fileExist(My.getCcPicPathFirst(ccp)), 5000));
		call(IDLE, null);
		// The pause lets the merge finish before the next call.
		waitUntil(() -> false, 500);

		ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
		// The source frames are read straight from the server catalogue's GIF, to compare with the
		// merged background.
		gif.setInput(ImageIO.createImageInputStream(StandInServer.start().catalogue.picture(res.getResId())));
		int[] frames = { gif.read(0).getRGB(48, 48), gif.read(1).getRGB(48, 48) };
		call(RINGING, ZHANG);
		ImageView bg = screen().findViewById(R.id.CallScreenBg);
		Set<Integer> seen = new TreeSet<Integer>();
		assertTrue(waitUntil(() -> {
			Bitmap b = bg.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) bg.getDrawable()).getBitmap() : null;
			// Skips a null or recycled bitmap, whose pixels cannot be read; each frame that
			// matches is counted once in the set.
			for (int f = 0; b != null && !b.isRecycled() && f < frames.length; f++)
				if (near(b.getPixel(b.getWidth() / 2, b.getHeight() / 2), frames[f]))
					seen.add(f); // the frames merged onto the background, one after the other
			// Both frames must be seen, which shows the animation plays rather than a single
			// still.
			return seen.size() == 2;
		}, 5000));
		// The separate GIF view is hidden once the merged animation plays in the background view.
		assertEquals(View.GONE, screen().findViewById(R.id.callInGif).getVisibility());
		call(IDLE, null);

		// a schema whose picture is not on the phone: no .ccp, and each call still shows its background
		picture("b8", "bg.png", false);
		My.AddStickerCallSchema(new CallSchema(LI, "", 0, 0, 1, "s8", new CallScreenInfo("p8", "b8", "n")), null);
		// Ringing twice checks that the second call also shows the plain blue background and that
		// no .ccp appears.
		for (int ring = 0; ring < 2; ring++) {
			call(RINGING, LI);
			assertTrue(waitUntil(() -> ((BitmapDrawable) ((ImageView) screen().findViewById(R.id.CallScreenBg)).getDrawable()).getBitmap().getPixel(1, 1) == 0xff2040c0, 5000));
			call(IDLE, null);
			waitUntil(() -> false, 500);
		}
		assertFalse(IOUtils.fileExist(My.getCcPicPath("p8", "b8")));
	}

	/** Colours alike but for the JPEG's loss. */
	private static boolean near(int a, int b) {
		// Channels are blue, green and red, with a tolerance of 40 each; 0xff2040c0 and 0xff3050a0
		// differ by 32, 16 and 16, so they count as near.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > 40)
				return false;
		return true;
	}

	@Test
	public void randomRingAfterACallAndRandomSmsRingAfterAnSmsWhereTheSettingAsks() throws Exception {
		start();
		List<Uri> rings = new ArrayList<Uri>();
		for (String r : new String[] { "r1", "r2", "m1" }) {
			// A one-byte file gives each ring a real path; only that path is used by the checks
			// below.
			IOUtils.saveFile(My.getResRingPath(r), new byte[] { 1 });
			// Kind 1 marks r1 and r2 as call rings and kind 2 marks m1 as an SMS ring, as the
			// later checks show.
			CCMusicPlayer.saveMusic(r, r, My.getResRingPath(r), r.startsWith("r") ? 1 : 2);
			rings.add(Uri.fromFile(new File(My.getResRingPath(r))));
		}
		Application app = RuntimeEnvironment.getApplication();
		call(RINGING, ZHANG);
		call(IDLE, null);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)); // fixed ring
		Common.setPlayRingType(1); // Setting: random ring
		call(RINGING, ZHANG);
		call(IDLE, null);
		// In random mode, one of the two call rings is picked after a call ends.
		assertTrue(rings.subList(0, 2).contains(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu(LI, "hello") }));
		waitUntil(() -> false, 200);
		// The one SMS ring becomes the notification sound after an SMS.
		assertEquals(rings.get(2), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	/** The app started from the launcher and its service created, on a phone with no schemas or settings yet. */
	private void start() throws Exception {
		StandInServer.start();
		StartApp.launch(System.out);
		// Clearing the common settings and all three schema lists gives each test an empty start.
		Settings.getCommon().getSettings().clear();
		Settings.getCallPic().getData().clear();
		Settings.getSticker().getData().clear();
		Settings.getItsCall().getData().clear();
		cc = Robolectric.buildService(Cc.class).create().get();
		phone = (TelephonyManager) cc.getSystemService(Context.TELEPHONY_SERVICE);
		// Waits for contacts to load and for the companion to be present; the answer and end
		// buttons go through the companion.
		assertTrue(waitUntil(() -> ",1,".equals(ContactUtils.getCidsByNumber(ZHANG)) && Cc.getCcPhone() != null, 5000));
	}

	/** An outgoing call as the phone places it: the broadcast to CallReceiver, then off-hook. */
	private void dial(String number) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
		// The pause lets CallReceiver take the number before the off-hook state arrives.
		waitUntil(() -> false, 100);
		call(OFFHOOK, null);
	}

	private void picture(String id, String resource, boolean front) throws Exception {
		// Loads a resource that sits beside this test class and copies its bytes to the foreground
		// or background path for id.
		byte[] data = IOUtils.getFile(getClass().getResource(resource).getPath());
		IOUtils.saveFile(front ? My.getResPicPath(id) : My.getResBgPath(id), data);
	}

	private void call(int state, String number) {
		shadowOf(phone).setCallState(state, number);
		// The pause gives the listener time to react before the test inspects the screen.
		waitUntil(() -> false, 100);
	}

	/** The names of the tasks saved under the task path. */
	private static List<String> queuedTasks() {
		List<String> names = new ArrayList<String>();
		for (File f : new File(Configs.getPATH_TASK()).listFiles()) {
			// Only .task files are read, and a null result is skipped.
			Object task = f.getName().endsWith(".task") ? IOUtils.unSerialize(IOUtils.getFile(f.getPath())) : null;
			if (task != null)
				names.add(((Task) task).getName());
		}
		return names;
	}

	private View screen() {
		return screen(cc);
	}

	/** The call screen in the window manager, or null. */
	public static View screen(Context context) {
		// The screen is recognised as the window view that contains callInGif.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (v.findViewById(R.id.callInGif) != null)
				return v;
		return null;
	}

	public static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Drags a slider by dx through the screen's touch dispatch, as a finger would. */
	private static void drag(View screen, int id, int dx) {
		View slider = screen.findViewById(id);
		int[] at = new int[2];
		slider.getLocationInWindow(at);
		// Touches start at the slider's centre, in window coordinates.
		float x = at[0] + slider.getWidth() / 2f, y = at[1] + slider.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Worked through for x 50 and dx 200: 50, 250, 251, 250, sent 50 ms apart, so the finger
		// goes one pixel past and ends at x + dx.
		float[] xs = { x, x + dx, x + dx + Math.signum(dx), x + dx };
		for (int i = 0; i < actions.length; i++)
			screen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], xs[i], y, 0));
	}

	/** A received SMS: a GSM deliver PDU with UCS-2 text. */
	public static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // no service centre
		out.write(4); // SMS-DELIVER
		// The address length counts digits, not octets: 11 for an eleven-digit number.
		out.write(from.length());
		// Type of address 0x81: unknown number type in the ISDN numbering plan, so no country
		// prefix is implied.
		out.write(0x81);
		// An odd digit count is padded with F to fill the last octet.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2)
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		out.write(0); // protocol
		out.write(8); // UCS-2
		// Seven octets fill the service-centre timestamp field that follows the coding scheme.
		out.write(new byte[] { 0x42, 0x11, 0x51, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		// For UCS-2 the length is counted in octets, so hello gives 10.
		out.write(ud.length);
		out.write(ud, 0, ud.length);
		return out.toByteArray();
	}
}
