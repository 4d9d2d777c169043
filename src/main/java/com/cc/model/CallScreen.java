/*
 * Builds a full-screen call overlay from a layout whose id selects the button, slider or close
 * behaviour, adds it to the WindowManager in show and removes it in close. getInstance has to
 * succeed first: it inflates the layout, finds and wires the views, and creates the handler that
 * loadContactInfo's worker thread posts name and area results to. showCallScreenInfo and
 * showPushInfo pick one of two display modes. Mode 1 is a still background plus a GIF. Mode 2 is a
 * multi-frame picture that CcPicture loads on a background thread and DrawThread cycles through
 * showCallScreenHandler. onCallStateChanged switches which toolbars and header blocks are visible,
 * and clicks or slider drags answer or hang up through Cc.
 */
package com.cc.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.Configs;
import com.cc.services.Cc;
import com.cc.settings.Common;
import com.cc.utility.AdvertUtils;
import com.cc.utility.ContactUtils;
import com.cc.utility.GifView;
import com.cc.utility.IOUtils;
import com.cc.utility.My;
import com.dalvolia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 来电体现界面
 */
public class CallScreen implements View.OnClickListener, View.OnTouchListener {
	/* 匹配姓名的消息key值 */
	private final static String KEY_DATA_CONTACT_NAME = "KEY_CONTACT_NAME";
	/* 匹配号码所在地的消息key值 */
	private final static String KEY_DATA_NUMBER_AREA = "KEY_NUMBER_AREA";
	/* 号码所在地是否要显示 */
	private final static String KEY_IS_SHOW_AREA = "KEY_IS_SHOW_AREA";
	/* TAG */
	private static final String TAG = CallScreen.class.getSimpleName() + "--->";

	/**
	 * Static, so every CallScreen instance shares it. It decodes the multi-frame picture, exposes
	 * its frames through getFrameList and is destroyed in close.
	 */
	static final CcPicture ccPicture = new CcPicture();
	/* 缓冲消息 */
	private static final int WHAT_FIND_CONTACT_NAME = 1;
	/**
	 * The two what codes for the handler created in initView: 1 carries a contact name, and 2
	 * carries an area string plus its visibility flag.
	 */
	private static final int WHAT_FIND_NUMBER_AREA = 2;
	/**
	 * Set just before addView in show and cleared in close before removeView, so close calls
	 * removeView only after show has reached that point.
	 */
	boolean isShowing = false;// 当前是否正在显示
	Context context;// 布局载体
	/**
	 * Layout resource id passed to getInstance. It is compared against the callscreen_button,
	 * callscreen_slider and callscreen_close ids to choose the fill and label logic.
	 */
	int layout = 1;
	View v;
	WindowManager wm;
	/* 呼出时布局 */
	ImageView btn_callscreen_DialPad;
	ImageView btn_callscreen_EndCall;
	/* 呼入时布局 */
	TextView btn_callscreen_close;
	ImageView btn_callscreen_AcceptCall;
	ImageView btn_callscreen_HungUpCall;
	ImageView leftSlider;
	ImageView rightSlider;
	ImageView leftSliderBg;
	ImageView rightSliderBg;
	/* 呼入,呼出时顶部布局 */
	TextView callscreen_name;
	TextView callscreen_number;
	TextView callscreen_area;
	TextView callscreen_name_1;
	TextView callscreen_number_1;
	TextView callscreen_area_1;

	/*
	 * 来电信息
	 */
	TextView callscreen_message;
	/* 背景图片 */
	ImageView callBg;
	/* 加载gif */
	private GifView gifViewer;

	ImageView callscreen_handsfree;// 免提按钮
	/* 当前通话状态 */
	String callState;
	LinearLayout callOutToolBar;// 底部呼出时工具条布局
	RelativeLayout callscreen_top_content_callout;// 呼出布局
	RelativeLayout callInSlider;// 中部呼入布局中的滑块布局
	LinearLayout callInToolBar;// 呼入时工具布局
	RelativeLayout callscreen_top_content_callin;// 呼入布局
	/**
	 * 屏幕大小
	 */
	int ScreenX;
	int ScreenY;

	Animation anim1;

	/**
	 * Layout params of the two slider backgrounds. onTouch widens them as the finger moves, and
	 * resetSlider sets them back to width 0.
	 */
	RelativeLayout.LayoutParams lp_sliderLeft;
	RelativeLayout.LayoutParams lp_sliderRight;

	/**
	 * Raw X of the last ACTION_DOWN on a slider handle; the drag distance is measured from it.
	 */
	float downx;
	/**
	 * Becomes true once a drag has widened a slider background past half the screen width. From
	 * then on further moves are ignored, and ACTION_UP answers or hangs up instead of resetting.
	 */
	boolean touchEnd = false;

	// 字体大小
	int[] fontSizeArray = new int[] { 15, 18, 21 };// 字体大小档
	Object lock = new Object();

	/**
	 * Returns null if the context is null, the layout id is not positive, or initView fails
	 * because inflation failed or a required view is missing, so callers must check the result
	 * before calling show. Each call builds a new instance with its own view tree.
	 */
	public static CallScreen getInstance(Context context, int layout) {
		Log.d(TAG, "getInstance start : " + System.currentTimeMillis());
		if (context == null) {
			Log.d(TAG, "getInstance : Null Context");
			return null;
		}
		if (layout <= 0) {
			Log.d(TAG, "getInstance : Null Layout");
			return null;
		}

		CallScreen cs = new CallScreen();

		cs.context = context;
		cs.layout = layout;
		// 初始化View
		if (!cs.initView()) {
			Log.d(TAG, "getInstance end : " + System.currentTimeMillis());
			return null;
		}
		Log.d(TAG, "getInstance end : " + System.currentTimeMillis());
		return cs;
	}

	/**
	 * Private so that instances come only from getInstance, which sets context and layout before
	 * initView needs them.
	 */
	private CallScreen() {
	}

	/**
	 * Returns null until initView has created the handler; loadContactInfo checks for this before
	 * posting.
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * 初始化
	 * 
	 * @return
	 */
	private boolean initView() {
		// The order matters. The layout is inflated before findViews looks up children, and
		// findViews runs before initEvent attaches listeners to what it found. The screen size is
		// read before findViews because setCallscreenTopContentWidth, called from findViews,
		// halves ScreenX.
		boolean result = false;

		Log.d(TAG, "initView start " + System.currentTimeMillis());
		LayoutInflater inflater = LayoutInflater.from(context);
		if (inflater != null) {
			v = inflater.inflate(layout, null);
			// 获取系统屏幕宽高
			ScreenX = Configs.getScreenWidth();
			ScreenY = Configs.getScreenHeight();
		} else {
			return result;
		}

		result = findViews();
		if (!result) {
			return result;
		}

		initEvent();
		// Applies the results posted by loadContactInfo to the views. In the slider layout the
		// name goes into the number fields, replacing the number that showCallInfo wrote; other
		// layouts use the name fields.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == WHAT_FIND_CONTACT_NAME) { // 显示姓名
					String name = msg.getData().getString(KEY_DATA_CONTACT_NAME);
					// A missing name falls back to a fixed placeholder string.
					if (name == null) {
						name = "陌生人";
					}
					if (layout == R.layout.callscreen_slider) {
						callscreen_number.setText(name);
						callscreen_number_1.setText(name);
					} else {
						callscreen_name.setText(name);
						callscreen_name_1.setText(name);
					}

				} else if (msg.what == WHAT_FIND_NUMBER_AREA) { // 显示号码所在地
					String area = msg.getData().getString(KEY_DATA_NUMBER_AREA);
					if (area == null) {
						area = "";
					}
					// When the area switch is off, both area views are hidden and their text is
					// emptied, so no earlier area text stays behind.
					Boolean isShowArea = msg.getData().getBoolean(KEY_IS_SHOW_AREA);
					if (isShowArea) {
						callscreen_area.setVisibility(View.VISIBLE);
						callscreen_area_1.setVisibility(View.VISIBLE);
						callscreen_area.setText(area);
						callscreen_area_1.setText(area);
					} else {
						callscreen_area.setVisibility(View.GONE);
						callscreen_area_1.setVisibility(View.GONE);
						callscreen_area.setText("");
						callscreen_area_1.setText("");
					}
				}
			}
		};

		Log.d(TAG, "initView end " + System.currentTimeMillis());
		result = true;
		return result;
	}

	private Handler handler = null;

	private final int seconds = 10;

	/**
	 * Mode 2 background: shows a single still image at once, then loads the full multi-frame
	 * picture on a new thread. A null or blank path does nothing. The GIF view is hidden because
	 * this mode draws only into callBg.
	 */
	private void showPicture2(final String ccPicPath) {
		if (ccPicPath == null || ccPicPath.trim().length() == 0) {
			return;
		}
		if (gifViewer != null) {
			gifViewer.setVisibility(View.GONE);
		}

		// First background
		Cc.pe("showFirstBitmap start", "" + System.currentTimeMillis());
		// The still image comes from the path My.getCcPicPathFirst derives, and it stays until the
		// first loaded frame arrives.
		showFirstBitmap(ccPicPath);
		Cc.pe("showFirstBitmap end", "" + System.currentTimeMillis());

		// cc background
		Thread showPicThread = new Thread() {
			@Override
			public void run() {
				try {
					ccPicture.setHandler(showCallScreenHandler);
					ccPicture.load(new FileInputStream(ccPicPath));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			};
		};
		showPicThread.start();

	}

	/**
	 * Message code DrawThread uses for each animation tick. It shares showCallScreenHandler with
	 * CcPicture's load-state codes, and the if/else chain there checks those codes first.
	 */
	private final int WHAT_CIRCULATION = 0xFFFF;

	/**
	 * Created as a field initializer, so it binds to the looper of the thread that called
	 * getInstance. It handles loading frames, load finished (which starts DrawThread) and
	 * animation ticks.
	 */
	private final Handler showCallScreenHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				// Each newly loaded frame first drops the placeholder from showFirstBitmap, then is
				// shown if its index is within the frames loaded so far.
				if (msg.what == CcPicture.WHAT_LOAD_STATE_LOADING) {
					Log.e(TAG + "handler--->", "handleMessage WHAT_LOAD_STATE_LOADING   " + System.currentTimeMillis());
					// is loading, replace first picture
					destroyFirstBitmap();

					// show the loaded frame
					final int frameIndex = msg.getData().getInt(CcPicture.KEY_DATA_FRAME_INDEX);
					// The index is checked against the current list size. For example, with 3
					// frames in the list, indexes 0 to 2 are shown and index 3 is skipped.
					if (frameIndex <= (ccPicture.getFrameList().size() - 1)) {
						try {
							Bitmap bmp = ccPicture.getFrameList().get(frameIndex).getBitmap();
							callBg.setImageBitmap(bmp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else if (msg.what == CcPicture.WHAT_LOAD_STATE_FINISHED) {
					// cc pic has load success
					Log.e(TAG + "handler--->", "handleMessage WHAT_LOAD_STATE_FINISHED   " + System.currentTimeMillis());
					// Each such message starts a new animation thread and replaces the stored
					// reference.
					drawThread = new DrawThread();
					drawThread.start();
				} else if (msg.what == WHAT_CIRCULATION) {
					Log.e(TAG + "handler--->", "handleMessage WHAT_CIRCULATION");
					// next animation frame
					if (!drawThread.isRun()) {
						Log.e(TAG + "handler--->", "isRun() == false");
					} else {
						final int frameIndex = msg.getData().getInt(CcPicture.KEY_DATA_FRAME_INDEX);
						Bitmap bmp = ccPicture.getFrameList().get(frameIndex).getBitmap();
						callBg.setImageBitmap(bmp);
					}
				}
			}
		}
	};

	/**
	 * Decodes the still image into firstBitmap so destroyFirstBitmap can recycle it later. If the
	 * file is absent, the view and firstBitmap keep their previous values.
	 */
	private void showFirstBitmap(String ccPicPath) {
		String path1 = My.getCcPicPathFirst(ccPicPath);
		try {
			boolean exist = IOUtils.fileExist(path1);
			if (exist) {
				firstBitmap = BitmapFactory.decodeFile(path1);
				callBg.setImageBitmap(firstBitmap);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	Bitmap firstBitmap = null;

	/**
	 * The ImageView is emptied before recycle so that it never draws a recycled bitmap. It runs
	 * for every loading message, but after the first call firstBitmap is null and it returns at
	 * once.
	 */
	private void destroyFirstBitmap() {
		if (firstBitmap == null) {
			return;
		}
		if (!firstBitmap.isRecycled()) {
			callBg.setImageBitmap(null);
			try {
				firstBitmap.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
			firstBitmap = null;
		}
	}

	/**
	 * The most recently started animation thread. close stops it, and the WHAT_CIRCULATION branch
	 * reads its flag.
	 */
	DrawThread drawThread = null;

	/**
	 * Cycles through ccPicture's frames off the UI thread: it posts the current index to
	 * showCallScreenHandler, sleeps for that frame's delay, then advances, wrapping to 0 past the
	 * end. With three frames of 100, 100 and 200 ms it posts 0, 1, 2, 0, and so on, and one cycle
	 * lasts 400 ms.
	 */
	public class DrawThread extends Thread {
		/**
		 * Loop flag read by isRun. interrupt clears it instead of calling Thread.interrupt, so a
		 * sleeping thread stops only after its current delay has elapsed.
		 */
		boolean run = true;
		int frameIndex = 0;

		@Override
		public void run() {
			run = true;
			while (isRun()) {
				if (frameIndex > (ccPicture.getFrameList().size() - 1)) {
					frameIndex = 0;
				}

				sendMsg(frameIndex);

				long delay;
				try {
					// An empty frame list (size 0) fails this check even after wrapping to 0,
					// which ends the loop. It also ends the loop if the list has shrunk since the
					// wrap check.
					if (frameIndex > (ccPicture.getFrameList().size() - 1)) {
						run = false;
						break;
					}

					delay = ccPicture.getFrameList().get(frameIndex).getDelay();
				} catch (Throwable e) {
					e.printStackTrace();
					continue;
				}
				try {
					Thread.sleep(delay);
					frameIndex++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public boolean isRun() {
			return run;
		}

		public void setRun(boolean run) {
			this.run = run;
		}

		@Override
		public void interrupt() {
			setRun(false);
		}
	}

	/**
	 * Message.obtain takes a message from the pool, and getData creates its Bundle on demand, so
	 * the index can be put in directly.
	 */
	private void sendMsg(int frameIndex) {
		Message msg = Message.obtain();
		msg.what = WHAT_CIRCULATION;
		msg.getData().putInt(CcPicture.KEY_DATA_FRAME_INDEX, frameIndex);
		if (showCallScreenHandler != null) {
			showCallScreenHandler.sendMessage(msg);
		}
	}

	boolean isFinish = false;

	/**
	 * 查找所有控件
	 * 
	 * @return
	 */
	private boolean findViews() {
		// The GIF view, background, name, number, area and message views are required: if any one
		// is missing, findViews fails and so does getInstance. Buttons, slider handles, toolbars
		// and top blocks may be absent from a layout.
		Log.d(TAG, "findViews start :: " + System.currentTimeMillis());
		/*
		 * 获取图片查看器
		 */
		gifViewer = (GifView) findViewById(R.id.callInGif);
		if (gifViewer == null) {
			Log.e(TAG, "findViews : Null GifViewer");
			return false;
		}
		gifViewer.setGifImageType(GifView.GifImageType.WAIT_FINISH);
		/*
		 * 获取背景图
		 */
		callBg = (ImageView) findViewById(R.id.CallScreenBg);
		if (callBg == null) {
			Log.e(TAG, "findViews : Null BgViewer");
			return false;
		}
		// Only the close layout dismisses the screen when the picture is tapped; onClick sends
		// those taps to closeCallScreen.
		if (layout == R.layout.callscreen_close) {
			gifViewer.setOnClickListener(this);
			callBg.setOnClickListener(this);
		}
		btn_callscreen_EndCall = (ImageView) findViewById(R.id.btn_callscreen_EndCall);
		btn_callscreen_DialPad = (ImageView) findViewById(R.id.btn_callscreen_DialPad);
		btn_callscreen_AcceptCall = (ImageView) findViewById(R.id.btn_callscreen_AcceptCall);
		btn_callscreen_HungUpCall = (ImageView) findViewById(R.id.btn_callscreen_HungUpCall);
		/*
		 * 获取来电姓名
		 */
		callscreen_name = (TextView) findViewById(R.id.callscreen_name);
		callscreen_name_1 = (TextView) findViewById(R.id.callscreen_name_1);
		if (callscreen_name == null) {
			Log.e(TAG, "findViews : Null callscreen_name");
			return false;
		}
		/*
		 * 获取来电电话号码
		 */
		callscreen_number = (TextView) findViewById(R.id.callscreen_number);
		callscreen_number_1 = (TextView) findViewById(R.id.callscreen_number_1);
		if (callscreen_number == null) {
			Log.e(TAG, "findViews : Null callscreen_number");
			return false;
		}
		/*
		 * 获取电话号码所在地
		 */
		callscreen_area = (TextView) findViewById(R.id.callscreen_area);
		callscreen_area_1 = (TextView) findViewById(R.id.callscreen_area_1);
		if (callscreen_area == null) {
			Log.e(TAG, "findViews : Null callscreen_area");
			return false;
		}
		/*
		 * 获取来电信息
		 */
		callscreen_message = (TextView) findViewById(R.id.callscreen_callmsg);
		if (callscreen_message == null) {
			Log.e(TAG, "findViews : Null callscreen_message");
			return false;
		}
		/*
		 * 底部呼出时工具条布局
		 */
		callOutToolBar = (LinearLayout) findViewById(R.id.CallScreen_CallOutToolBar);
		/*
		 * 中部呼入布局
		 */
		callInSlider = (RelativeLayout) findViewById(R.id.callscreen_CallInSlider);
		/*
		 * 底部工具条布局 呼入
		 */
		callInToolBar = (LinearLayout) findViewById(R.id.CallScreen_CallInToolBar);
		/*
		 * Slider
		 */
		leftSlider = (ImageView) findViewById(R.id.callscreen_sliderleft);
		leftSliderBg = (ImageView) findViewById(R.id.callscreen_sliderleftbg);
		rightSlider = (ImageView) findViewById(R.id.callscreen_sliderright);
		rightSliderBg = (ImageView) findViewById(R.id.callscreen_sliderrightbg);
		/*
		 * 关闭提示文字
		 */
		btn_callscreen_close = (TextView) findViewById(R.id.callscreen_tv_close);
		/*
		 * 呼出布局
		 */
		callscreen_top_content_callout = (RelativeLayout) findViewById(R.id.callscreen_top_content);
		/*
		 * 呼入布局
		 */
		callscreen_top_content_callin = (RelativeLayout) findViewById(R.id.callscreen_top_content_1);
		/*
		 * 免提按钮
		 */
		callscreen_handsfree = (ImageView) findViewById(R.id.btn_callscreen_Handsfree);
		if (callscreen_handsfree != null) {
			callscreen_handsfree.setOnClickListener(this);
		}
		// Runs after all lookups because it needs both top content blocks and ScreenX.
		setCallscreenTopContentWidth();

		Log.d(TAG, "findViews end :: " + System.currentTimeMillis());
		return true;
	}

	/**
	 * In the slider layout, each top block gets half the screen width, e.g. 360 px on a 720 px
	 * wide screen. Any exception, such as a block missing from the layout, is caught and logged.
	 */
	private void setCallscreenTopContentWidth() {
		try {
			if (layout == R.layout.callscreen_slider) {
				ViewGroup.LayoutParams lp = callscreen_top_content_callout.getLayoutParams();
				lp.width = ScreenX / 2;
				callscreen_top_content_callout.setLayoutParams(lp);
				ViewGroup.LayoutParams lp2 = callscreen_top_content_callin.getLayoutParams();
				lp2.width = ScreenX / 2;
				callscreen_top_content_callin.setLayoutParams(lp2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置事件
	 */
	private void initEvent() {
		// Only views that findViews located get listeners. The buttons go to onClick and the two
		// slider handles to onTouch.
		Log.d(TAG, "initEvent start :: " + System.currentTimeMillis());
		/*
		 * 设置按键监听
		 */
		if (btn_callscreen_EndCall != null) {
			btn_callscreen_EndCall.setOnClickListener(this);
		}
		if (btn_callscreen_DialPad != null) {
			btn_callscreen_DialPad.setOnClickListener(this);
		}
		if (btn_callscreen_AcceptCall != null) {
			btn_callscreen_AcceptCall.setOnClickListener(this);
		}
		if (btn_callscreen_HungUpCall != null) {
			btn_callscreen_HungUpCall.setOnClickListener(this);
		}
		/*
		 * 设置滑块监听
		 */
		if (leftSlider != null) {
			leftSlider.setOnTouchListener(this);
		}
		if (rightSlider != null) {
			rightSlider.setOnTouchListener(this);
		}
		/*
		 * 把布局加入到通话界面 这样通话界面的所有控件点击都不会有效果
		 */
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			// Every key event delivered to the root, down and up alike, calls close. Returning
			// false leaves the event to other handlers.
			v.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					Log.d(TAG, "KeyEvent : " + v.toString() + " : " + keyCode + " : " + event);
					close();
					return false;
				}
			});
		}
		Log.d(TAG, "initEvent end :: " + System.currentTimeMillis());
	}

	/**
	 * 查找子控件
	 * 
	 * @param id
	 * @return
	 */
	private View findViewById(int id) {
		// Returns null before inflation, so callers get null rather than an exception.
		return v == null ? null : v.findViewById(id);
	}

	/**
	 * 加载滑块布局数据
	 */
	private void fillView_slider() {
		// callState must already be set by onCallStateChanged. Ringing shows the slider and
		// incoming header; an answered incoming call and an outgoing call show the outgoing
		// toolbar and header. While ringing, the message line is shown only if it has text; it is
		// hidden for outgoing calls and left as it is on CALLIN. CALLEND and other values change
		// nothing.
		if (callState.equals("CALLRING")) { // 来电振铃、等待提起
			// 显示呼和内工具条
			callInSlider.setVisibility(View.VISIBLE);
			// 显示来电设置的头像、来电姓名、来电号码。加载来电信息。加载拨号盘按钮图片
			callscreen_top_content_callin.setVisibility(View.VISIBLE);
			// Each ringing state returns both handles to width 0 and their default images, undoing
			// any earlier partial drag.
			resetSlider();
			callOutToolBar.setVisibility(View.GONE);
			callscreen_top_content_callout.setVisibility(View.GONE);
			if (callscreen_message.getText().length() > 0) {
				callscreen_message.setVisibility(View.VISIBLE);
			} else {
				callscreen_message.setVisibility(View.GONE);
			}
		} else if (callState.equals("CALLIN")) { // 来电接通
			callInSlider.setVisibility(View.GONE);
			callscreen_top_content_callin.setVisibility(View.GONE);
			// 显示呼出工具条
			callOutToolBar.setVisibility(View.VISIBLE);
			callscreen_top_content_callout.setVisibility(View.VISIBLE);
		} else if (callState.equals("CALLOUT")) { // 呼出接通
			callInSlider.setVisibility(View.GONE);
			callscreen_top_content_callin.setVisibility(View.GONE);
			// 显示呼出工具条
			callOutToolBar.setVisibility(View.VISIBLE);
			callscreen_top_content_callout.setVisibility(View.VISIBLE);
			callscreen_message.setVisibility(View.GONE);
		} else if (callState.equals("CALLEND")) { // 通话结束
		}
	}

	/**
	 * 加载按钮布局数据
	 */
	private void fillView_button() {
		// 清空来电显示信息。
		clearShowInfo();
		// Unlike the slider variant, this first empties name, number and area for every state, so
		// text written by showCallInfo before this call is wiped. While ringing, the incoming
		// toolbar is shown instead of a slider.
		if (callState.equals("CALLRING")) { // 来电振铃、等待提起
			// 显示呼和内工具条
			callInToolBar.setVisibility(View.VISIBLE);
			// 显示来电设置的头像、来电姓名、来电号码。加载来电信息。加载拨号盘按钮图片
			callscreen_top_content_callin.setVisibility(View.VISIBLE);
			callOutToolBar.setVisibility(View.GONE);
			callscreen_top_content_callout.setVisibility(View.GONE);
			if (callscreen_message.getText().length() > 0) {
				callscreen_message.setVisibility(View.VISIBLE);
			} else {
				callscreen_message.setVisibility(View.GONE);
			}
		} else if (callState.equals("CALLIN")) { // 来电接通
			callInToolBar.setVisibility(View.GONE);
			callscreen_top_content_callin.setVisibility(View.GONE);
			// 显示呼出工具条
			callOutToolBar.setVisibility(View.VISIBLE);
			callscreen_top_content_callout.setVisibility(View.VISIBLE);
		} else if (callState.equals("CALLOUT")) { // 呼出接通
			callInToolBar.setVisibility(View.GONE);
			callscreen_top_content_callin.setVisibility(View.GONE);
			// 显示呼出工具条
			callOutToolBar.setVisibility(View.VISIBLE);
			callscreen_top_content_callout.setVisibility(View.VISIBLE);
			callscreen_message.setVisibility(View.GONE);
		} else if (callState.equals("CALLEND")) { // 通话结束
		}
	}

	/**
	 * 获取系统的窗口管理
	 * 
	 * @return
	 */
	private WindowManager getWindowsManager() {
		// Fetches the WindowManager lazily and caches it. show and close both go through this
		// method, so close can run even if show never did.
		if (wm != null) {
			return wm;
		}
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm;
	}

	/**
	 * 将布局加载到窗口中,实际上就是显示
	 */
	public void show() {
		// Adds the root view as a system window whose type depends on the API level, then replaces
		// its params with a second set. A null view is only logged; addView then throws and the
		// catch below logs it. isShowing is already true at that point.
		Log.d(TAG, "show start :: " + System.currentTimeMillis());
		if (getWindowsManager() == null) {
			Log.e(TAG, "show :: Null WindowManager");
			return;
		}
		if (v == null) {
			Log.e(TAG, "show :: view is null");
		}
		try {
			// 兼容4.0以上和4.0以下的两种情况
			WindowManager.LayoutParams params1 = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
			params1.flags = 132416;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// android4.0及以上
				params1.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
				WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(params1.type, 131136);
				isShowing = true;
				wm.addView(v, params1);
				wm.updateViewLayout(v, params2);
			} else {
				// android4.0以下
				params1.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
				WindowManager.LayoutParams params2 = new WindowManager.LayoutParams(params1.type, 132416);
				isShowing = true;
				wm.addView(v, params1);
				wm.updateViewLayout(v, params2);

			}
			System.err.println("----------show()--------------->");
		} catch (Exception e) {
			Log.e(TAG, "show : " + e.toString());
			e.printStackTrace();
		}

		Log.d(TAG, "show end :: " + System.currentTimeMillis());
	}

	/**
	 * 显示图片，包括拨号盘图片和背景图片
	 */
	private void showPicture(String picFileName, String bgFileName, int mode) {
		// Mode 1 shows a still background plus a GIF in the GIF view; mode 2 shows a multi-frame
		// picture in the background view only. Any other mode draws nothing.
		Log.d(TAG, "showPicture :: " + picFileName + " : " + bgFileName);
		/*
		 * 显示背景
		 */
		Log.d(TAG, "showPicture :: show background " + System.currentTimeMillis());
		if (mode == 1) {
			showPicture1(picFileName, bgFileName);
		} else if (mode == 2) {
			showPicture2(bgFileName);
		}
		Log.d(TAG, "showPicture :: show end " + System.currentTimeMillis());
	}

	/**
	 * The GIF is read whole into memory by IOUtils.getFile and passed to the GIF view. A missing
	 * file, null data or absent view leaves the GIF view unchanged.
	 */
	private void showPicture1(String picFileName, String bgFileName) {
		File f = bgFileName == null ? null : new File(bgFileName);
		// No background, or a missing or empty background file, leaves the previous background.
		if (f != null && f.exists() && f.length() >= 1) {
			try {
				Bitmap bm = BitmapFactory.decodeFile(bgFileName);
				callBg.setImageBitmap(bm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/*
		 * 显示图片
		 */
		Log.d(TAG, "showPicture :: show front " + System.currentTimeMillis());
		boolean exist = IOUtils.fileExist(picFileName);
		if (exist) {
			try {
				byte[] gif = IOUtils.getFile(picFileName);
				if (gif == null) {
					Log.d(TAG, "showPicture :: gif data is null");
					return;
				}
				if (gifViewer == null) {
					Log.d(TAG, "showPicture :: gifViewer is null");
					return;
				}
				gifViewer.setGifImageType(GifView.GifImageType.WAIT_FINISH);
				gifViewer.setGifImage(gif);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 关闭来电界面
	 */
	public void close() {
		// Steps in order: release the image views, remove the window, stop the animation, then
		// destroy the shared ccPicture. removeView runs only while isShowing is true, so a second
		// call skips it.
		if (getWindowsManager() == null) {
			Log.d(TAG, "close : Null WindowManager");
			return;
		}
		// 释放Gif图和bitmap背景图的内存空间
		if (gifViewer != null) {
			gifViewer.destroyDrawingCache();
		}
		if (callBg != null) {
			callBg.destroyDrawingCache();
			callBg.setImageBitmap(null);
		}
		// 如果来电界面已显示，则关闭
		try {
			if (isShowing) {
				isShowing = false;
				wm.removeView(v);
			}
		} catch (Exception e) {
			Log.d(TAG, "close : " + e.toString());
		}

		try {
			if (drawThread != null) {
				// This only clears DrawThread's run flag; the thread exits after its current
				// sleep.
				drawThread.interrupt();
			}
			// ccPicture is static, so destroying it here affects every CallScreen instance.
			ccPicture.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		System.err.println("CallScreen -> onClick");
		if (v == btn_callscreen_AcceptCall) {// 接听来电
			try {
				Cc.getInstance().closeCallScreen();
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				Cc.answerCall();
			} catch (Exception e) {
				Log.d(TAG, "btn_callscreen_AcceptCall is Exception =" + e.getMessage());
				Log.e(TAG, "My was send a auto_answer broderCast 2");
				My.sendErrMsg(e.getMessage(), ErrorCode.ERROR_CODE_ANSWER_CALL);
			}
		} else if (v == btn_callscreen_HungUpCall) {// 挂断来电
			try {
				Cc.getInstance().closeCallScreen();
				Cc.hangUp();
				clearShowInfo();
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			} catch (Exception e) {
				e.printStackTrace();
				My.sendErrMsg(e.getMessage(), ErrorCode.ERROR_CODE_HUNGUP_CALL);
			}
		} else if (v == btn_callscreen_EndCall) {// 挂去去电
			try {
				Cc.getInstance().closeCallScreen();
				Cc.hangUp();
				clearShowInfo();
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			} catch (Exception e) {
				e.printStackTrace();
				My.sendErrMsg(e.getMessage(), ErrorCode.ERROR_CODE_HUNGUP_CALL);
			}
		} else if (v == btn_callscreen_DialPad) {// 显示拨号盘
			Cc.getInstance().closeCallScreen();
			Cc.getInstance().showCallScreenWithDialpad();
		} else if (v == gifViewer || v == callBg) {
			Cc.getInstance().closeCallScreen();
		} else if (v == callscreen_handsfree) {// 切换免提功能
			try {
				AudioManager am = (AudioManager) Configs.getContext().getSystemService(Context.AUDIO_SERVICE);
				boolean is_speakerphone = am.isSpeakerphoneOn();
				// Toggles speakerphone and shows the icon for the new state: after turning it on
				// the button shows the cancel art, after turning it off the start art.
				am.setSpeakerphoneOn(is_speakerphone ? false : true);
				if (!is_speakerphone) {
					callscreen_handsfree.setImageResource(R.drawable.callscreen_handsfree_cancel_);
				} else {
					callscreen_handsfree.setImageResource(R.drawable.callscreen_handsfree_start_);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (v == leftSlider) {// 左侧图片
			lp_sliderLeft = (RelativeLayout.LayoutParams) leftSliderBg.getLayoutParams();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下
				System.err.println("--down");
				downx = event.getRawX();

				rightSlider.setVisibility(View.GONE);
				rightSliderBg.setVisibility(View.GONE);
				// 让手机震动一下
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {// 移动
				System.err.println("--move");
				if (!touchEnd) {
					if (event.getRawX() == 0) {
						lp_sliderLeft.width = 0;
					} else if (lp_sliderLeft.width > ScreenX / 2) {
						leftSlider.setImageResource(R.drawable.slider_left_green);
						leftSliderBg.setImageResource(R.drawable.slider_bg_green);

						touchEnd = true;
						isFinish = true;
						// 让手机震动一下
						v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					} else if (event.getRawX() - downx >= 0) {
						// The width equals the rightward distance from downx. Moving left of the
						// start is ignored, so the previous width stays and never goes negative.
						lp_sliderLeft.width = (int) (event.getRawX() - downx);
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {// 提起
				System.err.println("--up");
				// Answering here does not close the screen; only the left handle and its
				// background are hidden.
				if (touchEnd) {
					try {
						leftSlider.setVisibility(View.GONE);
						leftSliderBg.setVisibility(View.GONE);
						Cc.answerCall();
						// 让手机震动一下
						v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					} catch (Exception e) {
						e.printStackTrace();
						My.sendErrMsg(e.getMessage(), ErrorCode.ERROR_CODE_ANSWER_CALL);
					}
				} else {
					// 让手机震动一下
					v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					resetSlider();
				}
			}
		} else if (v == rightSlider) {// 右侧图片
			lp_sliderRight = (RelativeLayout.LayoutParams) rightSliderBg.getLayoutParams();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下
				leftSlider.setVisibility(View.GONE);
				leftSliderBg.setVisibility(View.GONE);

				downx = event.getRawX();
				// 让手机震动一下
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {// 移动
				if (!touchEnd) {
					if (event.getRawX() == 0) {
						lp_sliderRight.width = 0;
					} else if (lp_sliderRight.width > ScreenX / 2) {
						// 让界面有感应效果（更换提示图片）
						rightSlider.setImageResource(R.drawable.slider_right_red);
						rightSliderBg.setImageResource(R.drawable.slider_bg_red);

						touchEnd = true;
						isFinish = true;
						// 让手机震动一下
						v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					} else if (downx - event.getRawX() >= 0) {
						// Mirror of the left case: the right background widens by the leftward
						// distance from downx.
						lp_sliderRight.width = (int) (downx - event.getRawX());
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {// 提起
				if (touchEnd) {
					rightSlider.setVisibility(View.GONE);
					rightSliderBg.setVisibility(View.GONE);
					// 挂断电话
					try {
						Cc.hangUp();
						clearShowInfo();
					} catch (Exception e) {
						e.printStackTrace();
						My.sendErrMsg(e.getMessage(), ErrorCode.ERROR_CODE_HUNGUP_CALL);
					}
					// 让手机震动一下
					v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				} else {
					// 让手机震动一下
					v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					resetSlider();
				}
			}
		}
		return false;
	}

	/**
	 * Empties all six header text views. It runs on every button-layout refresh and after each
	 * hang-up.
	 */
	private void clearShowInfo() {
		callscreen_name.setText("");
		callscreen_area.setText("");
		callscreen_number.setText("");
		callscreen_name_1.setText("");
		callscreen_area_1.setText("");
		callscreen_number_1.setText("");
	}

	/**
	 * 重置滑块布局
	 */
	void resetSlider() {
		// Returns both handles to their idle art, visibility and zero width. It is called only
		// from fillView_slider and onTouch, and it uses all four slider views.
		this.downx = 0;
		this.touchEnd = false;
		leftSlider.setImageResource(R.drawable.slider_left);
		leftSliderBg.setImageResource(R.drawable.slider_bg);
		rightSlider.setImageResource(R.drawable.slider_right);
		rightSliderBg.setImageResource(R.drawable.slider_bg);
		leftSlider.setVisibility(View.VISIBLE);
		leftSliderBg.setVisibility(View.VISIBLE);
		rightSlider.setVisibility(View.VISIBLE);
		rightSliderBg.setVisibility(View.VISIBLE);
		lp_sliderLeft = (RelativeLayout.LayoutParams) leftSliderBg.getLayoutParams();
		lp_sliderLeft.width = 0;
		lp_sliderRight = (RelativeLayout.LayoutParams) rightSliderBg.getLayoutParams();
		lp_sliderRight.width = 0;
	}

	/**
	 * Shows an advert using the advert's id for both the picture path and the background path. If
	 * a combined picture exists for that id pair, mode 2 animates it instead. The message line is
	 * always emptied.
	 */
	public void showPushInfo(AdvertItem advertItem) {
		String picFileName = null;
		String bgFileName = null;
		int mode = 1;
		String picId = advertItem.getId();
		String bgId = picId;
		if (picId != null && !picId.equals("")) {
			picFileName = AdvertUtils.getAdvPicPath(picId);
		}
		if (bgId != null && !bgId.equals("")) {
			bgFileName = AdvertUtils.getAdvPicBgPath(bgId);
		}

		boolean isCcPic = IOUtils.fileExist(My.getCcPicPath(picId, bgId));
		if (isCcPic) {
			picFileName = null;

			bgFileName = My.getCcPicPath(picId, bgId);
			mode = 2;
		}

		callscreen_message.setText("");
		showPicture(picFileName, bgFileName, mode);
	}

	/**
	 * 根据CallScreenInfo显示通话界面情况
	 * 
	 * @param csi
	 */
	public void showCallScreenInfo(CallScreenInfo csi) {
		Log.d(TAG, "showCallScreenInfo start : " + System.currentTimeMillis());
		String picFileName = null;
		String bgFileName = null;
		/*
		 * 获取拨号盘和背景文件路径
		 */
		int mode = 1;

		// Builds the picture and background paths from the info's ids, and an existing combined
		// picture for the pair switches to mode 2. Otherwise, when both source files exist,
		// My.createCcPic is called, but this call still shows the separate files in mode 1.
		String picId = csi.getPicID();
		String bgId = csi.getBgID();
		if (picId != null && !picId.equals("")) {
			picFileName = My.getResPicPath(picId);
		}
		if (bgId != null && !bgId.equals("")) {
			bgFileName = My.getResBgPath(bgId);
		}

		boolean isCcPic = IOUtils.fileExist(My.getCcPicPath(picId, bgId));
		if (isCcPic) {
			picFileName = null;

			bgFileName = My.getCcPicPath(picId, bgId);
			mode = 2;
		} else if (picFileName != null && bgFileName != null && My.isResPicExist(picId) && My.isResBgExist(bgId)) {
			My.createCcPic(csi);
		}

		// DIY backgrounds keep their aspect ratio with FIT_CENTER; all others are stretched to the
		// view with FIT_XY.
		boolean isDiy = My.isDiy(csi);
		if (isDiy) {
			callBg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			callBg.setScaleType(ImageView.ScaleType.FIT_XY);
		}

		String csiMsg;
		if (csi.getMsg() == null) {
			csiMsg = "";
		} else {
			csiMsg = csi.getMsg().trim();
		}

		// A message made only of spaces trims to empty and empties the line, so the fill methods
		// hide it while ringing.
		if (csiMsg != null && csiMsg.length() > 0) {
			callscreen_message.setText(csi.getMsg().trim());
		} else {
			callscreen_message.setText("");
		}

		/*
		 * 显示拨号盘和背景
		 */
		showPicture(picFileName, bgFileName, mode);
		Log.d(TAG, "showCallScreenInfo end : " + System.currentTimeMillis());
	}

	/**
	 * 显示来电信息
	 * */
	public void showCallInfo(final String number) {
		// number must not be null, since equals is called on it. The number is shown at once; the
		// name and area lookup runs on a new thread and posts back through the handler. An empty
		// number skips the lookup.
		callscreen_number.setText(number);
		callscreen_number_1.setText(number);
		if (!number.equals("")) {
			Thread thread = new Thread() {

				@Override
				public void run() {
					loadContactInfo(number);
				}
			};
			thread.start();
		}

	}

	/**
	 * Posts the name message before the area lookup, so the name can appear first. In the slider
	 * layout, an unknown contact shows the number itself rather than the placeholder. Both posts
	 * are skipped while the handler does not exist.
	 */
	private void loadContactInfo(String number) {
		if (number == null) {
			return;
		}
		if (number.trim().equals("")) {
			return;
		}

		String name = ContactUtils.getNameByNumber(number);
		if (name == null) {
			name = "陌生人";
			if (layout == R.layout.callscreen_slider) {
				name = number;
			}
		}
		Bundle bd1 = new Bundle();
		bd1.putString(KEY_DATA_CONTACT_NAME, name);
		if (getHandler() != null) {
			Message msg = getHandler().obtainMessage();
			msg.what = WHAT_FIND_CONTACT_NAME;
			msg.setData(bd1);
			getHandler().sendMessage(msg);
		}

		// When the area switch is off, area stays empty and nothing is looked up. The message is
		// still posted so that the handler hides the area views.
		boolean isShowArea = Common.getSwitcherShowAreaInfo();
		String area = "";
		if (isShowArea) {
			area = My.getMobileSeg(number);
		}
		// A null lookup result is reported as an unknown area and then treated as empty.
		if (area == null) {
			area = "";
			My.sendUnknowAreaMsg(number, ErrorCode.ERROR_CODE_UNKNOW_AREA);
		}

		// 只显示省份
		if (area.length() > 5) {
			String[] areas = area.split(" ");
			if (areas.length > 1) {
				area = areas[1];
			} else {
				area = areas[0];
			}
		} else {
			area = area.replace(" ", "");
		}

		Bundle bd2 = new Bundle();
		bd2.putString(KEY_DATA_NUMBER_AREA, area);
		bd2.putBoolean(KEY_IS_SHOW_AREA, isShowArea);
		if (getHandler() != null) {
			Message msg = getHandler().obtainMessage();
			msg.what = WHAT_FIND_NUMBER_AREA;
			msg.setData(bd2);
			getHandler().sendMessage(msg);
		}

	}

	/**
	 * 通话状态回调
	 * */
	public void onCallStateChanged(String stateFlag) {
		// Stores the state, then refreshes the views for the current layout. stateFlag must not be
		// null, since the fill methods call equals on it. The close layout reuses the button logic
		// and also shows its close label, emptied, only while ringing.
		callState = stateFlag;
		if (layout == R.layout.callscreen_button) {
			fillView_button();
		} else if (layout == R.layout.callscreen_slider) {
			fillView_slider();
		} else if (layout == R.layout.callscreen_close) {
			fillView_button();
			if ("CALLRING".equals(callState)) {
				btn_callscreen_close.setText("");
				btn_callscreen_close.setVisibility(View.VISIBLE);
			} else {
				btn_callscreen_close.setVisibility(View.GONE);
			}
		}
	}
}
