/*
 * Shows a preview of a downloadable animated picture, with an optional background, and lets the
 * user apply it as the call-in/call-out picture or a per-contact sticker, send it to a friend with
 * an SMS notice, or collect or send it as MMS. Every load is started through My.Load* with a
 * message code, and the reply comes back to executeMessage, which picks the next step from that
 * code: picture, then background, then setCallInOutPic or setStickerPic, whose result reaches
 * saveCallBackHandler. When data is empty but the network is up, queued TaskManager download
 * chains take over. The shared state is resItem, the three Contact fields, the progress text and
 * rType. DIY mode, taken from the intent action or a bundle flag, changes scaling, preview height
 * and which actions are allowed.
 */
package com.cc.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.cc.Configs;
import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.model.Contact;
import com.cc.model.HelpParamter;
import com.cc.model.ResItem;
import com.cc.model.RespInfo;
import com.cc.model.ShowViewParam;
import com.cc.settings.Common;
import com.cc.settings.Settings;
import com.cc.settings.Share;
import com.cc.settings.UserInfo;
import com.cc.task.AddCallSchemaTask;
import com.cc.task.HttpDownloadTask;
import com.cc.task.RenameTask;
import com.cc.task.ShareResourceTask;
import com.cc.task.Task;
import com.cc.task.TaskManager;
import com.cc.utility.CommanderUtil;
import com.cc.utility.GifView;
import com.cc.utility.HttpUtils;
import com.cc.utility.IOUtils;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.cc.utility.SecurityUtil;
import com.dalvolia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class Preview extends Cc {

	/**
	 * The public keys name the extras read through getSerializableData and getBundle: the resource
	 * item, a preselected contact and the DIY flag.
	 */
	private final String TAG_HELP_PREVIEW = "TAG_HELP_PREVIEW";
	public static final String KEY_DATA_RESITEM = "RESITEM";
	public static final String KEY_DATA_CONTACT = "CONTACT";
	public static final String KEY_DATA_ISDIY = "ISDIY";
	/**
	 * Maps a radio button id to the id of the layout it reveals, both stored as strings.
	 * initRadioGroupSelected(-1) fills it and drops the entries whose radio buttons it removes,
	 * and later lookups parse the value back to an int.
	 */
	private HashMap<String, String> radioBtnIdAndViewGroupIdMap = new HashMap<String, String>();

	public static final int ID_CALL_PICTURE = R.id.preview_ContentSelector_CallPicture;
	public static final int ID_ITS_CALL_PICTURE = R.id.preview_ContentSelector_itscallin;
	public static final int ID_STICKER = R.id.preview_ContentSelector_Sticker;
	public static final int ID_MMS = R.id.preview_ContentSelector_mms;

	/**
	 * Reply codes for loads started here. Each tells executeMessage which branch handles the
	 * returned bytes or RespInfo.
	 */
	private final static int TYPE_ResPic = 36864 | 0x01;
	private final static int TYPE_ResBg = 36864 | 0x02;
	private final static int TYPE_ResPreview = 36864 | 0x03;

	private final static int TYPE_SetItsCall = 36864 | 0x06;
	private final static int TYPE_ResPreview_Share = 36864 | 0x09;
	private final static int TYPE_Collection_Mmspic = 36864 | 0x07;
	private final static int TYPE_Sent_Mmspic = 36864 | 0x08;

	/**
	 * Codes for the two-step "set" flow: the picture load uses a *_PIC code and the background
	 * load that follows uses the matching *_BG code, so both steps know whether the target is the
	 * call picture or the sticker.
	 */
	private final static int WHAT_SET_CALLPIC_PIC = 36864 | 0x04;
	private final static int WHAT_SET_STICKER_PIC = 36864 | 0x05;
	private final static int WHAT_SET_CALLPIC_BG = 36864 | 0x10;
	private final static int WHAT_SET_STICKER_BG = 36864 | 0x11;

	RadioGroup radioGroup;
	LinearLayout viewGroup;
	Button callPictureSet;
	Button pictureCollection;
	Button itsCallInSend;
	Button stickerSet;
	Button mmsCollection;
	Button mmsSent;

	EditText itsCallInInput;
	EditText stickerInput;

	LinearLayout layoutCallPic;
	LinearLayout layoutItsCall;
	LinearLayout layoutSticker;

	ImageView bg;
	GifView gifViewer;

	CheckBox setCallIn;
	CheckBox setCallOut;

	/**
	 * Stays null when the extra is missing; create then stops early and OnClick ignores every
	 * button.
	 */
	ResItem resItem = null;

	/**
	 * Three separate copies of the preselected contact: the its-call receiver, the sticker owner
	 * and the MMS receiver. A pick from the contact list replaces only the field for that request
	 * code.
	 */
	Contact RingPictureReceiver;
	Contact PictureOwner;
	Contact MmsPictureReceiver;

	private CheckBox picPreviewChangeSetting;
	LinearLayout showPicLayout;
	/**
	 * Full screen height in pixels; the reduced preview height is this minus 140dip.
	 */
	int screenY = 0;

	private RadioGroup receiverGroup = null;

	int[] radioBtnIds = new int[] { R.id.preview_ContentSelector_CallPicture,
			R.id.preview_ContentSelector_itscallin,
			R.id.preview_ContentSelector_Sticker };
	int[] viewGroupIds = new int[] { R.id.preview_ContentSelector,
			R.id.preview_ContentSelector_layout_CallPicture,
			R.id.preview_ContentSelector_layout_itscallin,
			R.id.preview_ContentSelector_layout_Sticker,
			R.id.preview_ContentSelector_layout_mms };

	@Override
	protected int getContentView() {
		return R.layout.preview;
	}

	@Override
	protected ArrayList<HelpParamter> getHelpParamter() {
		ArrayList<HelpParamter> ls = new ArrayList<HelpParamter>();
		int width = ViewGroup.LayoutParams.FILL_PARENT;
		int height = ViewGroup.LayoutParams.FILL_PARENT;
		HelpParamter hp = new HelpParamter(R.layout.help_preview,
				R.id.preview_LayoutRoot, width, height, TAG_HELP_PREVIEW,
				R.id.help_preview_layout_root);
		ls.add(hp);
		return ls;
	}

	@Override
	protected void initViews() throws Throwable {
		if (progressBar == null) {
			progressBar = (ProgressBar) findViewById(R.id.preview_ProcessBar);
		}

		initSettingProgressDialog();

		layoutCallPic = (LinearLayout) findViewById(R.id.preview_ContentSelector_layout_CallPicture);
		layoutItsCall = (LinearLayout) findViewById(R.id.preview_ContentSelector_layout_itscallin);
		layoutSticker = (LinearLayout) findViewById(R.id.preview_ContentSelector_layout_Sticker);

		viewGroup = (LinearLayout) findViewById(R.id.preview_ContentSelectorBar);

		gifViewer = (GifView) findViewById(R.id.preview_GifView);
		gifViewer.setGifViewHandler(getHandler());

		setCallIn = (CheckBox) findViewById(R.id.preview_ContentSelector_layout_CallPicture_callin);
		setCallOut = (CheckBox) findViewById(R.id.preview_ContentSelector_layout_CallPicture_callout);

		radioGroup = (RadioGroup) findViewById(R.id.preview_ContentSelector);
		radioGroup.setOnCheckedChangeListener(this);

		callPictureSet = (Button) findViewById(R.id.preview_ContentSelector_layout_CallPicture_set);
		callPictureSet.setOnClickListener(this);

		itsCallInSend = (Button) findViewById(R.id.preview_ContentSelector_layout_itscallin_send);
		itsCallInSend.setOnClickListener(this);

		stickerSet = (Button) findViewById(R.id.preview_ContentSelector_layout_Sticker_set);
		stickerSet.setOnClickListener(this);

		mmsCollection = (Button) findViewById(R.id.preview_ContentSelector_layout_mms_Collection);
		mmsCollection.setOnClickListener(this);

		mmsSent = (Button) findViewById(R.id.preview_ContentSelector_layout_mms_send);
		mmsSent.setOnClickListener(this);

		itsCallInInput = (EditText) findViewById(R.id.preview_ContentSelector_layout_itscallin_friend);
		itsCallInInput.setFocusable(false);
		itsCallInInput.setOnClickListener(this);

		stickerInput = (EditText) findViewById(R.id.preview_ContentSelector_layout_Sticker_friend);
		stickerInput.setFocusable(false);
		stickerInput.setOnClickListener(this);

		picPreviewChangeSetting = (CheckBox) findViewById(R.id.preview_change_setting);
		receiverGroup = (RadioGroup) findViewById(R.id.preview_ContentSelector_layout_itscallin_radiogroup);

		pictureCollection = (Button) findViewById(R.id.preview_ContentSelector_layout_CallPicture_collection);
		pictureCollection.setOnClickListener(this);

		bg = (ImageView) findViewById(R.id.preview_PicturePreviewBg);

		// Must run after radioGroup, viewGroup and picPreviewChangeSetting are assigned, because
		// the -1 setup path uses all three.
		initRadioGroupSelected(-1);

		showPicLayout = (LinearLayout) findViewById(R.id.preview_FrameLayoutPicture);
		screenY = Configs.getScreenHeight();

		// Mode 2 means reduced height and mode 1 full height; mode 0 picks full height only when
		// the network speed reads "FAST". For example, screenY 1280 at a density where 140dip is
		// 210px gives 1070.
		int height = 0;
		if (Common.getChoicePicPreviewType() == 2) {
			picPreviewChangeSetting.setChecked(false);
			height = screenY - My.getPhoneUtils().dip2px(this, 140);
		} else if (Common.getChoicePicPreviewType() == 1) {
			picPreviewChangeSetting.setChecked(true);
			height = ViewGroup.LayoutParams.FILL_PARENT;
		} else if (Common.getChoicePicPreviewType() == 0) {

			if ("FAST".equalsIgnoreCase(My.getPhoneUtils()
					.getCurrentNetworkSpeed())) {
				picPreviewChangeSetting.setChecked(true);
				height = ViewGroup.LayoutParams.FILL_PARENT;
			} else {
				picPreviewChangeSetting.setChecked(false);
				height = screenY - My.getPhoneUtils().dip2px(this, 140);
			}
		}
		// No effect in DIY mode, where the layout keeps its size from the XML.
		changeShowPicLayoutHeight(height);
		// Attached after the setChecked calls above, so only the user's toggle saves and reloads.
		picPreviewChangeSetting.setOnCheckedChangeListener(this);

		// DIY pictures are aligned to the top-left without stretching, and the preview-mode toggle
		// is hidden. Other pictures are stretched to fill the view.
		if (isDiy()) {
			if (picPreviewChangeSetting != null) {
				picPreviewChangeSetting.setVisibility(View.GONE);
			}
			if (bg != null) {
				bg.setScaleType(ImageView.ScaleType.FIT_START);
			}

		} else {
			if (picPreviewChangeSetting != null) {
				picPreviewChangeSetting.setVisibility(View.VISIBLE);
			}

			if (bg != null) {
				bg.setScaleType(ImageView.ScaleType.FIT_XY);
			}

		}

		initData();

	}

	/**
	 * Only acts outside DIY mode. The preview layout's parent must give RelativeLayout params, or
	 * the cast fails.
	 */
	private void changeShowPicLayoutHeight(int height) {
		if (!isDiy()) {
			RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) showPicLayout
					.getLayoutParams());
			lp.height = height;
			showPicLayout.setLayoutParams(lp);
		}
	}

	/**
	 * Gives each role its own Contact object, so that a later pick for one role does not change
	 * the others. Only the ring receiver copies the registered flag, which tips() reads. Without a
	 * contact all three stay null, and the send and sticker buttons ask the user to pick one.
	 */
	private void initData() {
		Contact ct = (Contact) getSerializableData(KEY_DATA_CONTACT);
		if (ct != null) {
			MmsPictureReceiver = new Contact(ct.getName(), ct.getNumber());
			MmsPictureReceiver.setCid(ct.getCid());
			if (itsCallInInput != null) {
				RingPictureReceiver = new Contact(ct.getName(), ct.getNumber());
				RingPictureReceiver.setCid(ct.getCid());
				RingPictureReceiver.setRegisted(ct.getRegisted());
				itsCallInInput.setText(RingPictureReceiver.getName());
			}
			if (stickerInput != null) {
				PictureOwner = new Contact(ct.getName(), ct.getNumber());
				PictureOwner.setCid(ct.getCid());
				stickerInput.setText(PictureOwner.getName());
			}
		}
	}

	@Override
	protected void create() throws Throwable {
		resItem = ((ResItem) getSerializableData(KEY_DATA_RESITEM));
		if (resItem == null) {
			My.Toast("加载图片失败");
			return;
		}
		initProgressDiallog();
		String resID = resItem.getResId();
		showProcessBar(true);
		if (isDiy()) {
			if (resID != null) {
				My.LoadResPic(resID, getHandler(), TYPE_ResPic);
			} else if (resItem.getBgResId() != null) {
				My.LoadResBg(resItem.getBgResId(), getHandler(),
						TYPE_ResBg);
			}

		} else {
			int type = Common.getChoicePicPreviewType();

			if (type == 0) {
				if ("FAST".equalsIgnoreCase(My.getPhoneUtils()
						.getCurrentNetworkSpeed())) {
					// text is the label that executeMessage passes to processProgressDialog while
					// the load reports progress.
					text = "正在加载动画";
					My.LoadResPic(resID, getHandler(), TYPE_ResPic);
				} else {

					procressLoadResPreview(resID);
				}
			} else if (type == 1) {
				text = "正在加载动画";
				My.LoadResPic(resID, getHandler(), TYPE_ResPic);
			} else if (type == 2) {

				procressLoadResPreview(resID);
			}
		}
	}

	/**
	 * In preview mode, a full picture already cached at My.getResPicPath is shown directly, since
	 * no download is needed. Only when that file is missing is the lighter preview image fetched.
	 */
	private void procressLoadResPreview(String resID) {
		if (isDiy()) {
			My.LoadResPic(resID, getHandler(), TYPE_ResPic);

		} else {
			String fn = My.getResPicPath(resID);
			if (!IOUtils.fileExist(fn)) {
				text = "正在加载预览图";
				My.LoadResPreview(resID, getHandler(), TYPE_ResPreview);

			} else {
				text = "正在加载动画";
				My.LoadResPic(resID, getHandler(), TYPE_ResPic);
			}
		}
	}

	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);
		if (msg != null) {
			// Closes the decode dialog that the TYPE_ResPic branch opens before handing the bytes
			// to gifViewer.
			if (msg.what == 3282209) {
				closeDecodeProgressDialog();

			} else if (msg.what == SIUtil.MSG_SendStateBack) {
				// Progress updates for any running load, labelled with the current text.
				My.processProgressDialog(progressDialog, msg, text);
			} else if (msg.what == TYPE_ResPic) {
				byte[] data = (byte[]) SIUtil.GetSentBackData(msg);
				String action = getIntent().getAction();
				// Empty picture data is an error outside DIY. It is tolerated for a local DIY
				// preview, and for a DIY flag set through the bundle under a non-DIY action; in
				// those cases the viewer is hidden and the background may still load.
				if (data == null || data.length == 0) {
					boolean isdiy = getBundle().getBoolean(KEY_DATA_ISDIY);
					if (!ACTION_DIY_PREVIEW_LOCAL.equals(action)) {
						if (!isdiy
								|| ACTION_DIY_PREVIEW
										.equals(getIntent().getAction())) {
							toastNetwork();
							showProcessBar(false);
							return;
						}
					}
				}
				if (data != null && data.length > 0) {
					showDecodeProgressDialog("正在加载图片...");
					initGifViewer(data);
				} else {
					gifViewer.destroyDrawingCache();
					gifViewer.setVisibility(View.GONE);
				}
				// After the picture, the background is fetched unless this is the MMS screen,
				// where only the picture matters.
				if (resItem != null && resItem.getBgResId() != null
						&& !getIntent().getAction().equals(ACTION_MMSPICTURE)) {

					text = "正在加载背景";
					My.LoadResBg(resItem.getBgResId(), getHandler(), TYPE_ResBg);
				} else {
					showProcessBar(false);
				}

			} else if (msg.what == TYPE_ResBg) {
				byte[] d = (byte[]) SIUtil.GetSentBackData(msg);
				if (d == null || d.length == 0) {
					toastNetwork();
					showProcessBar(false);
					return;
				}

				initBgViewer(d);

				showProcessBar(false);
			} else if (msg.what == TYPE_ResPreview) {
				// The preview image replaces both layers: the background view is hidden and no
				// background load follows.
				byte[] data = (byte[]) SIUtil.GetSentBackData(msg);
				if (data == null || data.length == 0) {
					toastNetwork();
					showProcessBar(false);
					return;
				}
				if (bg != null) {
					bg.setVisibility(View.GONE);
				}

				initGifViewer(data);

				showProcessBar(false);
			} else if (msg.what == TYPE_ResPreview_Share) {

			} else if (msg.what == WHAT_SET_CALLPIC_PIC
					|| msg.what == WHAT_SET_STICKER_PIC) {
				// First step of applying the picture. Empty data with a live network and a
				// non-local action hands the work to a download chain, with type 1 for the call
				// picture and 2 for the sticker, and re-enables the button because the chain
				// finishes without this screen. Otherwise empty data ends the flow with a network
				// toast.
				byte[] d = (byte[]) SIUtil.GetSentBackData(msg);

				if ((d == null || d.length == 0)
						&& My.getPhoneUtils().isNetworkAvailable()) {
					String action = getIntent().getAction();
					if ((d == null || d.length == 0)
							&& !ACTION_DIY_PREVIEW_LOCAL
									.equals(action)) {
						int type;
						if (msg.what == WHAT_SET_CALLPIC_PIC) {
							type = 1;
						} else {
							type = 2;
						}
						setBtnEnable(true, msg.what);
						addPicAndBgTasks(type);
						return;
					}
				}
				if ((d == null || d.length == 0) && !ACTION_DIY_PREVIEW_LOCAL.equals(this.action)) {
					toastNetwork();
					showProcessBar(false);
					setBtnEnable(true, msg.what);
					return;
				}

				// With a background the flow goes on to load it under the matching *_BG code.
				// Without one the setting is applied at once.
				if (resItem != null && resItem.getBgResId() != null) {

					text = "正在设置背景";
					if (msg.what == WHAT_SET_CALLPIC_PIC) {
						My.LoadResBg(resItem.getBgResId(),
								getHandler(), WHAT_SET_CALLPIC_BG);
					} else {
						My.LoadResBg(resItem.getBgResId(),
								getHandler(), WHAT_SET_STICKER_BG);
					}
				} else {
					showProcessBar(false);
					setBtnEnable(true, msg.what);
					if (msg.what == WHAT_SET_CALLPIC_PIC) {
						setCallInOutPic();
					} else {
						setStickerPic();
					}
				}

			} else if (msg.what == WHAT_SET_CALLPIC_BG
					|| msg.what == WHAT_SET_STICKER_BG) {
				// Second step. The picture is already present here, so an empty background with a
				// live network only queues the background chain.
				byte[] d = (byte[]) SIUtil.GetSentBackData(msg);
				if ((d == null || d.length == 0)
						&& My.getPhoneUtils().isNetworkAvailable()) {
					int type = msg.what == WHAT_SET_CALLPIC_BG ? 1 : 2;
					setBtnEnable(true, msg.what);
					addBgTasks(type);
					return;
				}
				if (d == null || d.length == 0) {
					toastNetwork();
					showProcessBar(false);
					setBtnEnable(true, msg.what);
					return;
				}
				showProcessBar(false);
				setBtnEnable(true, msg.what);
				if (msg.what == WHAT_SET_CALLPIC_BG) {
					setCallInOutPic();
				} else {
					setStickerPic();
				}

			} else if (msg.what == TYPE_SetItsCall) {
				// Reply to SIUtil.setCallAnime. RespInfo code "0" offers an optional notice SMS,
				// code "2" asks that it be sent, and any other code shows the server message.
				try {
					final RespInfo result = (RespInfo) SIUtil
							.GetSentBackData(msg);
					if (result == null) {
						My.Toast("网络通讯失败！");
						return;
					}
					if (result.getRespCode().equals("0")) {
						AlertDialog.Builder ad = new AlertDialog.Builder(
								Preview.this);
						ad.setTitle("提示：");
						ad.setMessage("设置成功!如果想让传情动画立即生效，就请发送短信通知好友!");
						ad.setNeutralButton("发送",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int i) {
										// The SMS is the SET_PIC command, a tab, the second comma
										// field of extInfo, a tab, then the reply message. For
										// example, extInfo "a,b" with message "hi" appends
										// "\tb\thi".
										String cmdstr = CommanderUtil
												.createCommandString("SET_PIC");
										// 处理扩展信息：
										String extInfo = result.getExtInfo();
										String msg = result.getRespMessage();
										if (extInfo == null
												|| extInfo.indexOf(",") == -1) {
											My.Toast("服务端接口返回错误！");
											return;
										}
										String[] arg = extInfo.split(",");
										cmdstr += "\t" + arg[1] + "\t";
										cmdstr += msg;
										My.getPhoneUtils()
												.sendSmsForResult(
														RingPictureReceiver
																.getNumber(),
														cmdstr, Preview.this);
										My.Toast("设置通知已发送！");
										// Warns when the chosen friend is not registered and so
										// cannot receive the picture.
										tips();
									}
								});
						ad.setNegativeButton("关闭",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										tips();
									}
								});
						ad.show();
					} else if ("2".equals(result.getRespCode())) {
						AlertDialog.Builder ad = new AlertDialog.Builder(Preview.this);
						ad.setTitle("提示：");
						ad.setMessage("需要向好友发送一条通知短信，才能正常使用传情功能");
						ad.setNeutralButton(R.string._Ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int i) {
								String cmdstr = CommanderUtil
										.createCommandString("SET_PIC");
								// 处理扩展信息：
								String extInfo = result.getExtInfo();
								String msg = result.getRespMessage();
								if (extInfo == null
										|| extInfo.indexOf(",") == -1) {
									My.Toast("服务端接口返回错误！");
									return;
								}
								String[] arg = extInfo.split(",");
								cmdstr += "\t" + arg[1] + "\t";
								cmdstr += msg;
								My.getPhoneUtils()
										.sendSmsForResult(
												RingPictureReceiver
														.getNumber(),
												cmdstr, Preview.this);
								My.Toast("设置通知已发送！");
								tips();
							}
						});
						ad.show();
					} else {
						My.Toast(result.getRespMessage());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == TYPE_Collection_Mmspic) {
				// Fetching the picture makes sure it is stored locally before the collection
				// record is written with an empty download field.
				byte[] d = (byte[]) SIUtil.GetSentBackData(msg);
				if (d == null || d.length == 0) {
					toastNetwork();
					showProcessBar(false);
					return;
				}
				showProcessBar(false);
				resItem.setDownload("");
				My.saveResMmsPictureToFile(resItem);
				My.Toast("收藏成功！");

			} else if (msg.what == TYPE_Sent_Mmspic) {
				byte[] d = (byte[]) SIUtil.GetSentBackData(msg);
				if (d == null || d.length == 0) {
					toastNetwork();
					showProcessBar(false);
					return;
				}
				showProcessBar(false);

				// The cached .dat file is copied to a .gif name so the MMS editor gets a gif
				// attachment, and the .dat path is used if the copy fails. For resId "42" that is
				// pic_42.dat copied to pic_42.gif.
				String mesg = "CC彩信动画";
				String srcfn = Configs.getPATH_RES() + "pic_" + resItem.getResId() + ".dat";
				String dstfn = Configs.getPATH_RES() + "pic_" + resItem.getResId() + ".gif";
				if (IOUtils.copyFile(dstfn, srcfn)) {
					My.goMmsEdit(mesg, dstfn, this, MmsPictureReceiver);
				} else {
					My.goMmsEdit(mesg, srcfn, this, MmsPictureReceiver);
				}
			} else if (msg.what == WHAT_SEARCH_GRANT) {
				// Share settings key "1" and key "2" hold the state of the two share grants, where
				// "1" means granted. The icons update only if the share dialog has already created
				// them.
				String xl = Settings.getShare().getSettings().get("1");
				this.xlStateImageId = "1".equals(xl) ? R.drawable.ic_right : R.drawable.ic_wrong;
				String tx = Settings.getShare().getSettings().get("2");
				this.txStateImageId = "1".equals(tx) ? R.drawable.ic_right : R.drawable.ic_wrong;
				if(xlStateImageId != -1 && iv_xl != null){
					iv_xl.setImageResource(xlStateImageId);
				}
				if(txStateImageId != -1 && iv_tx != null){
					iv_tx.setImageResource(txStateImageId);
				}
			} else if (msg.what == WHAT_CANCEL_GRANT) {
				// "1" means the grant was cancelled. The grant query runs again so the icons
				// follow the new state.
				String code = (String) SIUtil.GetSentBackData(msg);
				My.Toast("1".equals(code) ? "取消成功" : "取消失败", this);
				searchShare();
			}
		}

	}

	@Override
	protected void executeLocalMessage(String type, Serializable value) {

	}

	@Override
	protected void onRestart() {
		// Queries the grant state again on return, which covers coming back from the browser auth
		// page that addShare opens.
		super.onRestart();
		searchShare();
	}

	/**
	 * Only warns when a receiver is known and marked as not registered; otherwise it does nothing.
	 */
	private void tips() {
		if (RingPictureReceiver != null && !RingPictureReceiver.getRegisted()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您选择的好友还没有安装CC来电炫图，不能进行传情；请引导您的好友安装CC来电炫图！");
			builder.setTitle("传情提示");
			builder.setNegativeButton("关闭",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
		}
	}

	/**
	 * 初始化动画
	 * 
	 * @param data
	 */
	private void initGifViewer(byte[] data) {
		// Drops the old cache before loading new bytes, so only one animation is held at a time.
		if (gifViewer != null) {
			destroyGifViewer();
			gifViewer.setGifImageType(GifView.GifImageType.WAIT_FINISH);
			gifViewer.setGifImage(data);
		}
	}

	/**
	 * 初始化背景
	 * 
	 * @param data
	 */
	private void initBgViewer(byte[] data) {
		// Decodes twice: first only the bounds, then the bitmap with an integer sample factor of
		// image height over screen height, never below 1. For example, 2560px on a 1280px screen
		// gives 2, and 1000px gives 0, raised to 1. A null array hides the view.
		if (bg == null) {
			bg = (ImageView) findViewById(R.id.preview_PicturePreviewBg);
		}

		if (data != null) {
			bg.setVisibility(View.VISIBLE);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inJustDecodeBounds = false;
			int be = options.outHeight / Configs.getScreenHeight();
			String size = new StringBuilder().append(options.outHeight)
					.append("-").append(options.outWidth).toString();
			if (be <= 0) {
				be = 1;
			}
			options.inSampleSize = be;
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length,
					options);
			bg.setImageBitmap(bm);
		} else {
			bg.setImageBitmap(null);
			bg.setVisibility(View.GONE);
		}

	}

	/**
	 * Decodes the file at full size with no sampling. A missing file clears and hides the
	 * background.
	 */
	private void initBgViewer(String path) {
		if (bg == null) {
			bg = (ImageView) findViewById(R.id.preview_PicturePreviewBg);
		}

		File f = new File(path);
		if (f.exists()) {
			bg.setVisibility(View.VISIBLE);
			Bitmap bm = BitmapFactory.decodeFile(path);
			bg.setImageBitmap(bm);
		} else {
			bg.setImageBitmap(null);
			bg.setVisibility(View.GONE);
		}
	}

	@Override
	protected void OnCheckedChanged(RadioGroup group, int checkedId) {
		initRadioGroupSelected(checkedId);
	}

	@Override
	protected void OnClick(View v) throws Throwable {
		if (v instanceof Button) {
			if (resItem == null)
				return;
			if (v.getId() == callPictureSet.getId()) {
				// At least one of call-in or call-out must be checked before anything is loaded.
				if (setCallIn.isChecked() || setCallOut.isChecked()) {
					initProgressDiallog();
					text = "正在设置动画";
					// The button stays disabled until a result handler calls setBtnEnable(true,
					// ...). DIY with a background (photo, picked image) starts at the background
					// step; a picked GIF has none and starts at the picture step.
					setBtnEnable(false, WHAT_SET_CALLPIC_PIC);
					if (isDiy() && resItem.getBgResId() != null) {
						My.LoadResBg(resItem.getBgResId(), getHandler(),
								WHAT_SET_CALLPIC_BG);
					} else {
						My.LoadResPic(resItem.getResId(), getHandler(),
								WHAT_SET_CALLPIC_PIC);
					}

				} else {
					My.Toast("请选择设置来电还是去电");
				}
			} else if (v.getId() == pictureCollection.getId()) {
				// Collection is refused in DIY mode. The schema key joins resId and bgResId with a
				// dash, for example "12-34", or "12-null" when there is no background.
				if (isDiy()) {
					My.Toast("Diy暂不支持收藏!", this);
					return;
				}
				CallScreenInfo csi = new CallScreenInfo(resItem.getResId(),
						resItem.getBgResId(), resItem.getTitle());
				setCsiDiy(csi);
				CallSchema cs = new CallSchema("", "", 0, 0, 1, resItem.getResId()
						+ "-" + resItem.getBgResId(), csi);
				My.AddCallPicCollection(cs);

				My.Toast("收藏成功！", this);
			} else if (v.getId() == itsCallInSend.getId()) {
				if (RingPictureReceiver == null) {
					My.Toast("请选择好友");
					return;
				}

				String msg = "";
				EditText et = (EditText) findViewById(R.id.preview_ContentSelector_layout_itscallin_blessing);
				if (et != null) {
					msg = et.getText().toString();
				}
				// Choosing the "only" radio sends "0" and any other choice sends "1". The server
				// reply returns as TYPE_SetItsCall.
				String s = receiverGroup.getCheckedRadioButtonId() == R.id.preview_ContentSelector_layout_itscallin_only ? "0"
						: "1";
				SIUtil.setCallAnime(RingPictureReceiver.getNumber(),
						RingPictureReceiver.getCid(), msg, resItem.getResId(),
						s, getHandler(), TYPE_SetItsCall);
			} else if (v.getId() == stickerSet.getId()) {
				logd("OnClick : stickerSet");
				if (PictureOwner == null) {
					My.Toast("请选择好友");
					return;
				}
				text = "正在设置动画";
				initProgressDiallog();
				My.LoadResPic(resItem.getResId(), getHandler(), WHAT_SET_STICKER_PIC);
			} else if (v.getId() == mmsCollection.getId()) {
				// The reply goes to the TYPE_Collection_Mmspic branch, which stores the collection
				// record.
				My.LoadResPic(resItem.getResId(), getHandler(),
						TYPE_Collection_Mmspic);
			} else if (v.getId() == mmsSent.getId()) {
				initProgressDiallog();
				My.LoadResPic(resItem.getResId(), getHandler(),
						TYPE_Sent_Mmspic);
			}
		} else if (v instanceof EditText) {
			if (v.getId() == itsCallInInput.getId()) {
				Bundle bd = new Bundle();
				bd.putInt("showMode", ContactsList.SHOWMODE_ALL);
				goToActivityForResult(ACTION_PICK, ContactsList.class,
						bd, 1);
			} else if (v.getId() == stickerInput.getId()) {
				Bundle bd = new Bundle();
				bd.putInt("showMode", ContactsList.SHOWMODE_ALL);
				goToActivityForResult(ACTION_PICK, ContactsList.class,
						bd, 2);
			}
		}
	}

	/**
	 * DIY items get a data map with CSI_TYPE "1". A non-null data map later sets rType to -1, so
	 * applying a DIY item never offers sharing.
	 */
	private void setCsiDiy(CallScreenInfo csi) {
		if (csi == null)
			return;
		if (isDiy()) {
			Map<String, Serializable> data = new HashMap<String, Serializable>();
			data.put("CSI_TYPE", "1");
			csi.setData(data);
		}
	}

	/**
	 * The two DIY actions count first. Otherwise the bundle flag decides, and any exception while
	 * reading it leaves the result false.
	 */
	private boolean isDiy() {
		String a = getIntent().getAction();
		boolean b = false;
		if (ACTION_DIY_PREVIEW.equals(a) || ACTION_DIY_PREVIEW_LOCAL.equals(a)) {
			b = true;
		}
		if (b)
			return b;
		try {
			b = getBundle().getBoolean(KEY_DATA_ISDIY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	@Override
	protected void OnActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			Bundle bd = data.getExtras();
			if (bd != null) {
				if (requestCode == 1) {
					RingPictureReceiver = (Contact) bd
							.getSerializable(ContactsList.KEY_DATA_PICKRESULT);
					if (RingPictureReceiver != null) {
						itsCallInInput.setText(RingPictureReceiver.getName());
					}
				} else if (requestCode == 2) {
					PictureOwner = (Contact) bd
							.getSerializable(ContactsList.KEY_DATA_PICKRESULT);
					if (PictureOwner != null) {
						stickerInput.setText(PictureOwner.getName());
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		// Registered here and unregistered in onStop, so SMS-sent results are heard only while the
		// screen is visible.
		registerReceiver(sendMessage, new IntentFilter("SENT_SMS_ACTION"));
		super.onStart();
	}

	@Override
	protected void onStop() {
		closeSettingProgressDialog();
		unregisterReceiver(sendMessage);
		super.onStop();
	}

	/**
	 * Spinner shown while a schema is being saved. Closing it also sets the field to null, so the
	 * next show builds a new dialog.
	 */
	ProgressDialog settingProgressDialog;

	private void initSettingProgressDialog() {
		if (settingProgressDialog == null) {
			settingProgressDialog = new ProgressDialog(this);
			settingProgressDialog.setCancelable(true);
			settingProgressDialog.setMax(100);
			settingProgressDialog.setMessage("正在设置...");
			settingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
	}

	private void closeSettingProgressDialog() {
		if (settingProgressDialog != null) {
			try {
				if (settingProgressDialog.isShowing()) {
					settingProgressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			settingProgressDialog = null;
		}
	}

	private void showSettingProgressDialog() {
		initSettingProgressDialog();
		settingProgressDialog.show();
	}

	ProgressDialog decodeProgressDialog;
	/**
	 * Shared label for progress updates; each load sets it before starting.
	 */
	String text = "正在加载动画";

	/**
	 * The message is set only when the dialog is created. Until closeDecodeProgressDialog sets the
	 * field to null, later calls keep the first message.
	 */
	private void showDecodeProgressDialog(String msg) {
		if (decodeProgressDialog == null) {
			decodeProgressDialog = new ProgressDialog(this);
			decodeProgressDialog.setCancelable(true);
			decodeProgressDialog.setMax(100);
			decodeProgressDialog.setMessage(msg);
			decodeProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		}
		if (!decodeProgressDialog.isShowing()) {
			decodeProgressDialog.show();
		}
	}

	private void closeDecodeProgressDialog() {

		if (decodeProgressDialog != null && decodeProgressDialog.isShowing()) {
			decodeProgressDialog.dismiss();
		}
		decodeProgressDialog = null;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		destroyGifViewer();
		try {
			closeDecodeProgressDialog();
			closeSettingProgressDialog();
			closeProgressDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 释放动画资源
	 */
	private void destroyGifViewer() {
		// A failure while clearing the cache is logged, and collection is still requested.
		if (gifViewer != null) {
			try {
				
				gifViewer.destroyDrawingCache();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}
	}

	/**
	 * With -1 it builds the id map and applies ShowViewParam: getShowPart lists the radio buttons
	 * to remove together with their layouts, and each listed id must be in the map or parseInt
	 * fails. The checked id, or the first remaining button, is selected, and an empty radio group
	 * is removed. Any other id shows only the mapped layout, so it must be a key of the map.
	 */
	private void initRadioGroupSelected(int checkedId) {

		if (checkedId == -1) {
			radioBtnIdAndViewGroupIdMap.put(String
					.valueOf(R.id.preview_ContentSelector_CallPicture),
					String.valueOf(R.id.preview_ContentSelector_layout_CallPicture));
			radioBtnIdAndViewGroupIdMap.put(String
					.valueOf(R.id.preview_ContentSelector_itscallin),
					String.valueOf(R.id.preview_ContentSelector_layout_itscallin));
			radioBtnIdAndViewGroupIdMap.put(String
					.valueOf(R.id.preview_ContentSelector_Sticker),
					String.valueOf(R.id.preview_ContentSelector_layout_Sticker));
			radioBtnIdAndViewGroupIdMap.put(String
					.valueOf(R.id.preview_ContentSelector_mms),
					String.valueOf(R.id.preview_ContentSelector_layout_mms));

			// The MMS screen shrinks the selector bar to its content and hides the preview-mode
			// toggle.
			if (ACTION_MMSPICTURE.equals(getIntent().getAction())) {
				viewGroup.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				picPreviewChangeSetting.setVisibility(View.GONE);
			}

			// 处理ShowViewParam
			ShowViewParam svp = getShowViewParam();
			if (svp != null && !svp.isShowAll()) {
				if (svp.isShowNone()) {
					viewGroup.setVisibility(View.GONE);
				} else {
					if (svp.getShowPart() != null && svp.getShowPart().length > 0) {
						int[] showPartArr = svp.getShowPart();
						for (int rid : showPartArr) {
							String strRid = String.valueOf(rid);
							radioGroup.removeView(findViewById(rid));
							int vid = Integer.parseInt(radioBtnIdAndViewGroupIdMap.get(strRid));
							viewGroup.removeView(findViewById(vid));
							radioBtnIdAndViewGroupIdMap.remove(strRid);
						}
					}
					if (radioGroup.getChildCount() > 0) {
						if (svp.getCheckedId() == -1) {
							((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
						} else {
							((RadioButton) findViewById(svp.getCheckedId()))
									.setChecked(true);
						}
					}
					if (radioGroup.getChildCount() == 0) {
						viewGroup.removeView(radioGroup);
					}
					if (viewGroup.getChildCount() > 0) {
						viewGroup.getChildAt(0).setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			View v = null;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				v = viewGroup.getChildAt(i);
				if (!(v instanceof RadioGroup)) {
					if (v.getId() == Integer.parseInt(radioBtnIdAndViewGroupIdMap
							.get(String.valueOf(checkedId)))) {
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	protected void OnCheckedChanged(CompoundButton v, boolean isChecked) {
		if (v instanceof CheckBox) {
			if (v.getId() == R.id.preview_change_setting) {
				initProgressDiallog();
				int type;
				if (picPreviewChangeSetting.isChecked()) {
					type = 1;
					Common.setChoicePicPreviewType(1);
				} else {
					type = 2;
					Common.setChoicePicPreviewType(2);
				}
				Common.saveCommonSettings();
				if (type == 1) {
					text = "正在加载动画";
					changeShowPicLayoutHeight(ViewGroup.LayoutParams.FILL_PARENT);
					My.LoadResPic(resItem.getResId(), getHandler(), TYPE_ResPic);
				} else if (type == 2) {
					int height;
					height = screenY
							- My.getPhoneUtils().dip2px(this, 140);
					changeShowPicLayoutHeight(height);
					text = "正在加载预览图";
					if (resItem != null && resItem.getResId() != null) {

						My.LoadResPreview(resItem.getResId(),
								getHandler(), TYPE_ResPreview);
					}
				}
			}

		}
	}

	/**
	 * Builds a new dialog on each call, replacing the inherited progressDialog. It uses a
	 * horizontal bar with max 1 at 60% window alpha, and processProgressDialog fills it in.
	 */
	private void initProgressDiallog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.getWindow().getAttributes().alpha = 0.6f;
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("加载中，请稍等...");
		progressDialog.setMax(1);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
	}

	/**
	 * Reports the sent-SMS broadcast: RESULT_OK shows success, and any other code shows failure.
	 */
	private final BroadcastReceiver sendMessage = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			switch (getResultCode()) {
			case Activity.RESULT_OK:
				My.Toast("短信发送成功", Preview.this);
				break;

			default:
				My.Toast("短信发送失败", Preview.this);
				break;
			}
		}

	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			My.Toast("对方已成功接收", Preview.this);
		}

	};

	/**
	 * Builds a chain: download the picture, rename it to the picture cache path, download the
	 * background, rename that, then add the schema tasks. Only the head t1 is submitted; each task
	 * starts the next. With both call-in and call-out checked, type 1 chains six tasks with the
	 * call-in task before the call-out task. Type 2 adds one sticker task keyed by the owner's
	 * cid.
	 */
	private void addPicAndBgTasks(int type) {

		String url = Configs.getServiceInterfaceUri("getResPic");
		List<NameValuePair> prms1 = getNameValuePair(resItem.getResId());
		Task t1 = new HttpDownloadTask(url, HttpDownloadTask
				.NameValuePairList2nameValueList(prms1), "tmp123");
		t1.setAutoDelete(true);
		t1.setVisible(true);
		t1.setAutoStart(true);
		t1.setSupportDetailProgress(true);
		t1.setName("来去电动画-" + resItem.getTitle());
		Task t1a = new RenameTask(t1.getTmpDataFileName(),
				My.getResPicPath(resItem.getResId()), false);

		List<NameValuePair> prms2 = getNameValuePair(resItem.getBgResId());
		Task t2 = new HttpDownloadTask(Configs.getServiceInterfaceUri("getResBg"),
				HttpDownloadTask.NameValuePairList2nameValueList(prms2),
				"tmp123");
		t2.setVisible(true);
		t2.setAutoStart(true);
		t2.setSupportDetailProgress(true);
		t2.setName("来去电背景-" + resItem.getTitle());
		Task t2a = new RenameTask(t2.getTmpDataFileName(),
				My.getResBgPath(resItem.getBgResId()), false);

		t1.setNextTask(t1a);
		t1a.setNextTask(t2);
		t2.setNextTask(t2a);

		if (type == 1) {
			Task t3 = null;
			if (setCallIn.isChecked()) {
				t3 = new AddCallSchemaTask(0, resItem, "*", "",
						getIntent().getAction());
				t2a.setNextTask(t3);
			}
			if (setCallOut.isChecked()) {
				Task t4 = new AddCallSchemaTask(1, resItem, "", "*",
						getIntent().getAction());
				if (t3 != null) {
					t3.setNextTask(t4);
				} else {
					t2a.setNextTask(t4);
				}
			}
		} else if (type == 2) {
			String cid = PictureOwner.getCid();
			Task t3 = new AddCallSchemaTask(3, resItem, cid, cid, getIntent()
					.getAction());
			t2a.setNextTask(t3);
		}

		TaskManager.createTask(t1);
	}

	/**
	 * Same chain as addPicAndBgTasks, without the picture download, used when only the background is
	 * missing.
	 */
	private void addBgTasks(int type) {
		String url = Configs.getServiceInterfaceUri("getResBg");
		List<NameValuePair> prms2 = getNameValuePair(resItem.getBgResId());
		Task t2 = new HttpDownloadTask(url, HttpDownloadTask
				.NameValuePairList2nameValueList(prms2), "tmp123");
		t2.setVisible(true);
		t2.setAutoStart(true);
		t2.setAutoDelete(true);
		t2.setSupportDetailProgress(true);
		t2.setName("来去电背景-" + resItem.getTitle());
		Task t2a = new RenameTask(t2.getTmpDataFileName(),
				My.getResBgPath(resItem.getBgResId()), false);
		t2.setNextTask(t2a);

		if (type == 1) {
			Task t3 = null;
			if (setCallIn.isChecked()) {
				t3 = new AddCallSchemaTask(0, resItem, "*", "",
						getIntent().getAction());
				t2a.setNextTask(t3);
			}
			if (setCallOut.isChecked()) {
				Task t4 = new AddCallSchemaTask(1, resItem, "", "*",
						getIntent().getAction());
				if (t3 != null) {
					t3.setNextTask(t4);
				} else {
					t2a.setNextTask(t4);
				}
			}
		} else if (type == 2) {
			String cid = PictureOwner.getCid();
			Task t3 = new AddCallSchemaTask(3, resItem, cid, cid, getIntent()
					.getAction());
			t2a.setNextTask(t3);
		}

		TaskManager.createTask(t2);

	}

	/**
	 * Request parameters for both downloads: the resource id and the screen size string from
	 * My.getScreenWxH.
	 */
	public static List<NameValuePair> getNameValuePair(String resId) {
		List<NameValuePair> prms = new ArrayList<NameValuePair>();
		prms.add(HttpUtils.createParam("resId", resId));
		prms.add(HttpUtils.createParam("wXh", My.getScreenWxH()));
		return prms;
	}

	/**
	 * rType 0 allows the share offer after saving, and DIY items get -1. The checkboxes map to "*"
	 * in the call-in column, the call-out column, or both. The result reaches saveCallBackHandler.
	 */
	private void setCallInOutPic() {
		System.gc();
		CallScreenInfo csi = new CallScreenInfo(resItem.getResId(),
				resItem.getBgResId(), resItem.getTitle());
		setCsiDiy(csi);
		showSettingProgressDialog();
		gifViewer.destroyDrawingCache();
		if (csi.getData() == null) {
			rType = 0;
		} else {
			rType = -1;
		}
		if (setCallIn.isChecked() && setCallOut.isChecked()) {
			My.AddCallPicCallSchema(new CallSchema("*", "*", 0, 0, 1,
					resItem.getResId() + "-" + resItem.getBgResId(), csi),
					saveCallBackHandler);
		} else if (setCallIn.isChecked()) {
			My.AddCallPicCallSchema(new CallSchema("*", "", 0, 0, 1,
					resItem.getResId() + "-" + resItem.getBgResId(), csi),
					saveCallBackHandler);
		} else if (setCallOut.isChecked()) {
			My.AddCallPicCallSchema(new CallSchema("", "*", 0, 0, 1,
					resItem.getResId() + "-" + resItem.getBgResId(), csi),
					saveCallBackHandler);
		}
	}

	/**
	 * Reloads the share settings and joins every key whose value is "1" with commas, so keys "1"
	 * and "2" both granted give "1,2" in the map's key order. With no granted key nothing is
	 * queued. A load failure is only logged, and the settings already in memory are used.
	 */
	private void share(String msg, byte rtype) {
		try {
			if (resItem == null || resItem.getResId() == null)
				return;
			try {
				Settings.loadShare();
			} catch (IOException e) {
				e.printStackTrace();
			}
			StringBuffer sb = new StringBuffer();
			for (String key : Settings.getShare().getSettings().keySet()) {
				if ("1".equals(Settings.getShare().getSettings().get(key))) {
					sb.append(key).append(",");
				}
			}
			if (sb.length() >= 1) {
				sb = sb.deleteCharAt(sb.length() - 1);
				ShareResourceTask srt = new ShareResourceTask(
						resItem.getResId(), sb.toString(), msg, rtype);
				srt.setAutoStart(true);
				srt.setAutoDelete(true);
				srt.setAutoRetry(true);
				srt.setVisible(false);
				srt.setSupportDetailProgress(false);
				TaskManager.createTask(srt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Share type passed to share: 0 for the call picture, 1 for the sticker, and -1 for no share
	 * offer.
	 */
	private byte rType = -1;

	/**
	 * Needs a picked owner with a non-blank cid. Both schema columns carry that cid, and rType is
	 * 1 outside DIY.
	 */
	private void setStickerPic() {
		System.gc();
		CallScreenInfo csi = new CallScreenInfo(resItem.getResId(),
				resItem.getBgResId(), resItem.getTitle());
		setCsiDiy(csi);

		if (PictureOwner == null) {
			My.Toast("请先选择好友", this);
		} else {
			String cid = PictureOwner.getCid();
			if (cid == null || cid.trim().length() == 0) {
				My.Toast("设置失败" + ":" + "E000029");
				return;
			}
			showSettingProgressDialog();
			gifViewer.destroyDrawingCache();
			if (csi.getData() == null) {
				rType = 1;
			} else {
				rType = -1;
			}
			My.AddStickerCallSchema(new CallSchema(cid, cid, 0, 0, 1,
					resItem.getResId() + "-" + resItem.getBgResId(), csi),
					saveCallBackHandler);
		}
	}

	/**
	 * Runs the result of My.AddCallPicCallSchema and My.AddStickerCallSchema. Code 0 deletes the
	 * cached composite file and its first-frame file; code 1, when rType allows, offers the share
	 * dialog, or shares at once once the user chose not to be asked again.
	 */
	private Handler saveCallBackHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				if (msg.what == 4660) {
					int code = msg.getData().getInt("KEY_CODE");
					closeSettingProgressDialog();
					if (gifViewer != null) {
						gifViewer
								.setGifImageType(GifView.GifImageType.WAIT_FINISH);
						String p = My.getResPicPath(resItem.getResId());
						try {
							gifViewer.setGifImage(new FileInputStream(p));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
					if (code == 0) {
						My.Toast("设置成功", Preview.this);
						try {
							String p = My.getCcPicPath(
									resItem.getResId(), resItem.getBgResId());
							String p1 = My.getCcPicPathFirst(p);
							IOUtils.delete(p);
							IOUtils.delete(p1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (code == 1) {
						My.Toast("设置成功！", Preview.this);
						if (rType != -1) {
							if (Share.isNoPrompt())
								share(null, rType);
							else
								addShare("分享到微博", rType);
						}
					}
				}
				System.gc();
			}
		}

	};

	/**
	 * Maps each *_PIC or *_BG code to its button; other codes change nothing.
	 */
	private void setBtnEnable(boolean enabled, int what) {
		if (what == WHAT_SET_CALLPIC_PIC || what == WHAT_SET_CALLPIC_BG) {
			callPictureSet.setEnabled(enabled);
		} else if (what == WHAT_SET_STICKER_PIC || what == WHAT_SET_STICKER_BG) {
			stickerSet.setEnabled(enabled);
		}
	}

	/**
	 * Each row shows one grant state. A state of "0" or none opens the auth page for that key with
	 * the uid and a check value, and "1" cancels the grant. Both buttons save the "don't ask
	 * again" box, but only the positive one shares.
	 */
	private void addShare(String title, final byte rType) {
		final View view_alert_suggest = LayoutInflater.from(this).inflate(R.layout.share_alert, null);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		// 初始化view组件
		iv_xl = (ImageView) view_alert_suggest.findViewById(R.id.share_xinlang_state);
		iv_tx = (ImageView) view_alert_suggest.findViewById(R.id.share_tenxu_state);
		if (xlStateImageId != -1)
			iv_xl.setImageResource(xlStateImageId);
		if (txStateImageId != -1)
			iv_tx.setImageResource(txStateImageId);
		LinearLayout xlLayout = (LinearLayout) view_alert_suggest.findViewById(R.id.share_xinlang_layout);
		xlLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String state = Settings.getShare().getSettings().get("1");
				if (state == null)
					state = "0";
				if ("0".equals(state)) {
					String uid = UserInfo.getUid();
					// The check value is characters 6 to 11 of md5s over the key followed by the
					// uid: six characters.
					String c = SecurityUtil.md5s("1" + uid).substring(6, 12);
					String siAddress = new StringBuilder().append("http://auth.example/client/auth/1/").append(uid).append("?c=").append(c).toString();
					Uri uri = Uri.parse(siAddress);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} else if ("1".equals(state)) {
					SIUtil.cancelGrant(getHandler(), WHAT_CANCEL_GRANT, "1");
				}
			}
		});
		LinearLayout txLayout = (LinearLayout) view_alert_suggest.findViewById(R.id.share_tenxu_layout);
		txLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String state = Settings.getShare().getSettings().get("2");
				if (state == null)
					state = "0";
				if ("0".equals(state)) {
					String uid = UserInfo.getUid();
					String c = SecurityUtil.md5s("2" + uid).substring(6, 12);
					String siAddress = new StringBuilder().append("http://auth.example/client/auth/2/").append(uid).append("?c=").append(c).toString();
					Uri uri = Uri.parse(siAddress);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} else if ("1".equals(state)) {
					SIUtil.cancelGrant(getHandler(), WHAT_CANCEL_GRANT, "2");
				}
			}
		});
		ad.setView(view_alert_suggest);
		ad.setPositiveButton("分享", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				CheckBox cb = (CheckBox) view_alert_suggest.findViewById(R.id.share_alert_tip_again);
				Settings.getShare().setNoPrompt(cb.isChecked());
				try {
					Settings.save(Settings.getShare());
				} catch (Exception e) {
					e.printStackTrace();
				}

				share(null, rType);
			}
		});
		ad.setNegativeButton("不分享", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				CheckBox cb = (CheckBox) view_alert_suggest.findViewById(R.id.share_alert_tip_again);
				Settings.getShare().setNoPrompt(cb.isChecked());
				try {
					Settings.save(Settings.getShare());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		ad.show();
	}

	@Override
	protected void createInBackground() throws Throwable {
		searchShare();
	}
	
	/**
	 * Codes for grant replies handled in executeMessage.
	 */
	private final int WHAT_SEARCH_GRANT = 1052689;
	private final int WHAT_REQUEST_GRANT = 1052690;
	private final int WHAT_CANCEL_GRANT = 1052691;
	ImageView iv_xl;
	ImageView iv_tx;
	/**
	 * -1 means the grant state is not known yet, and addShare then keeps the layout's default
	 * icons.
	 */
	int xlStateImageId = -1;
	int txStateImageId = -1;


	private void searchShare() {
		SIUtil.queryGrant(getHandler(), WHAT_SEARCH_GRANT);
	}

}
