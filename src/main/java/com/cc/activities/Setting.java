/*
 * Settings screen that mirrors the Common preferences into checkboxes and spinners and writes each
 * change straight back with Common.saveCommonSettings. It also runs two network flows through the
 * handler: a data-sync login and the grant status for two share targets keyed "1" and "2". SIUtil
 * calls post their replies with a what code, and executeMessage dispatches on that code. Grant
 * state is read from Settings.getShare() under those keys, where "1" means granted. The share
 * popup content is inflated once in initPopupWindow, but the PopupWindow itself is created lazily
 * on the first button click and discarded again by closePopupWindow.
 */
package com.cc.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cc.settings.Common;
import com.cc.settings.Settings;
import com.cc.settings.UserInfo;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.cc.utility.SecurityUtil;
import com.dalvolia.R;

import java.io.Serializable;

public class Setting extends Cc {
	CheckBox cb_SwitcherDisplayCallInScreen;
	CheckBox cb_SwitcherDisplayCallOutScreen;
	CheckBox cb_SwitcherDisplayChuanQingScreen;
	Spinner sp_ChoiceDisplayPreviewType;
	Button syncWapData;
	Spinner sp_ChoiceRingAcceptType;
	CheckBox cb_SwitcherAutoUpdate;
	Spinner sp_ChoiceAutoAnswer;
	CheckBox cb_SwitcherShowAreaInfo;
	Spinner sp_ChoiceRingviewTypes;
	Spinner sp_ChoiceRingRype;
	Button cb_to_obtain;
	Button btnShare;

	/**
	 * Message what codes handed to SIUtil calls so that executeMessage can tell the replies apart.
	 */
	private final int WHAT_SEARCH_GRANT = 1052689;
	private final int WHAT_REQUEST_GRANT = 1052690;
	private final int WHAT_CANCEL_GRANT = 1052691;
	private final int WHAT_LOGIN = 4113;
	RelativeLayout setting_share_grant_layout;
	View shareView;

	@Override
	protected int getContentView() {
		return R.layout.setting;
	}

	@Override
	protected void initViews() throws Throwable {
		cb_SwitcherDisplayCallInScreen = (CheckBox) findViewById(R.id.setting_SwitcherCallInScreen);
		cb_SwitcherDisplayCallOutScreen = (CheckBox) findViewById(R.id.setting_SwitcherCallOutScreen);
		cb_SwitcherDisplayChuanQingScreen = (CheckBox) findViewById(R.id.setting_SwitcherChuanQingScreen);
		sp_ChoiceDisplayPreviewType = (Spinner) findViewById(R.id.setting_ChoicePicturePreviewType);
		sp_ChoiceRingAcceptType = (Spinner) findViewById(R.id.setting_ChoiceRingAcceptType);
		cb_SwitcherAutoUpdate = (CheckBox) findViewById(R.id.setting_SwitcherAutoUpdate);
		sp_ChoiceAutoAnswer = (Spinner) findViewById(R.id.setting_ChoiceAutoAnswer);
		cb_SwitcherShowAreaInfo = (CheckBox) findViewById(R.id.setting_SwitcherShowAreaInfo);
		sp_ChoiceRingviewTypes = (Spinner) findViewById(R.id.setting_ChoiceRingPreviewType);
		sp_ChoiceRingRype = (Spinner) findViewById(R.id.setting_play_ring_type);
		cb_to_obtain = (Button) findViewById(R.id.setting_to_obtain);
		// On SDK levels below 9 the obtain row is hidden, so cb_to_obtain is still bound but
		// cannot be clicked.
		if (Build.VERSION.SDK_INT < 9) {
			((RelativeLayout) findViewById(R.id.setting_to_obtain_RelativeLayout)).setVisibility(View.GONE);
		}
		setting_share_grant_layout = (RelativeLayout) findViewById(R.id.setting_share_grant_layout);
		// The share popup is prepared only when the grant row is visible in the layout. Otherwise
		// the field is set to null, which makes search() skip the grant query and leaves btnShare
		// unassigned, so bindData attaches no listener to it.
		if (setting_share_grant_layout != null && setting_share_grant_layout.getVisibility() == View.VISIBLE) {
			initPopupWindow();
		} else {
			try {
				setting_share_grant_layout.removeAllViewsInLayout();
			} catch (Exception e) {
				e.printStackTrace();
			}
			setting_share_grant_layout = null;
		}

		syncWapData = (Button) findViewById(R.id.setting_sync_data);
		syncWapData.setOnClickListener(this);

	}

	TextView tvXL;
	TextView tvTX;
	LinearLayout xlLayout;
	LinearLayout txLayout;

	/**
	 * Inflates the share view with a null parent and wires its two rows, which follow the same
	 * rule keyed by share target "1" or "2".
	 */
	private void initPopupWindow() {
		btnShare = (Button) findViewById(R.id.setting_to_share);
		shareView = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.share, null);
		xlLayout = (LinearLayout) shareView.findViewById(R.id.share_xinlang_layout);
		xlLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopupWindow();

				// A missing entry counts as "0", meaning not granted, and opens the browser on the
				// auth page. A value of "1" asks the server to cancel the grant, and that reply
				// arrives as WHAT_CANCEL_GRANT. Any other value does nothing.
				String state = Settings.getShare().getSettings().get("1");
				if (state == null) {
					state = "0";
				}
				if ("0".equals(state)) {
					String uid = UserInfo.getUid();
					String wd = "1";
					// The check parameter c is characters 6 to 11 of md5s over the target id
					// followed by the uid; for example, target "1" with uid "42" hashes the string
					// "142".
					String c = SecurityUtil.md5s(wd + uid).substring(6, 12);
					String siAddress = "http://css.phoneshow.example/client/auth/" + wd + "/" + uid + "?c=" + c;
					Uri uri = Uri.parse(siAddress);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}

				else if ("1".equals(state)) {
					SIUtil.cancelGrant(getHandler(), WHAT_CANCEL_GRANT, "1");
				}
			}
		});

		txLayout = (LinearLayout) shareView.findViewById(R.id.share_tenxu_layout);
		txLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the first row, using target id "2" for both the lookup and the
				// cancel call.
				closePopupWindow();

				String state = Settings.getShare().getSettings().get("2");
				if (state == null) {
					state = "0";
				}
				if ("0".equals(state)) {
					String uid = UserInfo.getUid();
					String wd = "2";
					String c = SecurityUtil.md5s(wd + uid).substring(6, 12);
					String siAddress = "http://css.phoneshow.example/client/auth/" + wd + "/" + uid + "?c=" + c;
					Uri uri = Uri.parse(siAddress);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} else if ("1".equals(state)) {
					SIUtil.cancelGrant(getHandler(), WHAT_CANCEL_GRANT, "2");
				}
			}
		});
		tvXL = (TextView) shareView.findViewById(R.id.share_xinlang_state);
		tvTX = (TextView) shareView.findViewById(R.id.share_tenxu_state);

	}

	@Override
	protected void create() throws Throwable {
		// Common settings are loaded only when the in-memory map is empty, so bindData sees the
		// stored values. A failed load is only logged, and bindData still runs against whatever
		// Common returns.
		if (Settings.getCommon().getSettings().size() == 0) {
			try {
				Settings.loadCommon();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		bindData();

	}

	@Override
	protected void executeLocalMessage(String type, Serializable value) {
	}

	PopupWindow shareWindow;

	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);
		// A String[] reply of uid, aid and secretKey means success: these values, plus the stored
		// email and password, are written to the sync settings and the screen moves to Logined. A
		// reply of "0" sends the user to Logining. Missing data or a null result shows the network
		// alert.
		if (msg.what == WHAT_LOGIN) {
			if (msg.getData() == null) {
				showNetworkAlert();
			}

			else {
				Serializable result = msg.getData().getSerializable(SIUtil.SENDBACKDATA);
				if (result != null && result instanceof String[]) {
					String[] args = (String[]) result;
					getBundle().putString("uid", args[0]);
					getBundle().putString("aid", args[1]);
					getBundle().putString("secretKey", args[2]);
					String email = Settings.getSyncCallPic().getSettings().get("EMAIL");
					String password = Settings.getSyncCallPic().getSettings().get("PWD");
					getBundle().putString("account", email);
					try {
						Settings.getSyncCallPic().getSettings().put("UID", args[0]);
						Settings.getSyncCallPic().getSettings().put("AID", args[1]);
						Settings.getSyncCallPic().getSettings().put("SECRETKEY", args[2]);
						Settings.getSyncCallPic().getSettings().put("EMAIL", email);
						Settings.getSyncCallPic().getSettings().put("PWD", password);
						// A failed save is only logged, and navigation to Logined still happens
						// with the values already in the bundle.
						Settings.save(Settings.getSyncCallPic());
					} catch (Exception e) {
						e.printStackTrace();
					}
					gotoActivity(ACTION_LOGIN_SUC, Logined.class);
					finish();
				} else if (result != null && "0".equals(result)) {
					gotoActivity(ACTION_LOGIN, Logining.class);
					finish();
				} else if (result == null) {
					showNetworkAlert();
				}
			}
		} else if (msg.what == WHAT_SEARCH_GRANT) {
			if (tvXL != null && tvTX != null) {
				// Only "1" counts as opened; null or any other value gives the not-opened label.
				// The labels are set only when the popup views exist, which means the grant row
				// was visible.
				String xlStateStr = Settings.getShare().getSettings().get("1");
				if ("1".equals(xlStateStr)) {
					xlStateStr = "已开通";
				} else {
					xlStateStr = "未开通";
				}
				tvXL.setText(xlStateStr);
				String txStateStr = Settings.getShare().getSettings().get("2");
				if ("1".equals(txStateStr)) {
					txStateStr = "已开通";
				} else {
					txStateStr = "未开通";
				}
				tvTX.setText(txStateStr);
			}
		} else if (msg.what == WHAT_REQUEST_GRANT) {
		} else if (msg.what == WHAT_CANCEL_GRANT) {
			// A reply code of "1" means the cancel succeeded. In either case the grant state is
			// queried again so the labels refresh.
			String code = (String) SIUtil.GetSentBackData(msg);
			My.Toast("1".equals(code) ? "取消成功" : "取消失败", this);
			search();
		}

	}

	@Override
	protected void createInBackground() throws Throwable {
		search();
	}

	@Override
	protected void OnClick(View v) throws Throwable {
		// Sync needs both a stored email and a stored password. If either is missing, or the
		// activity was started with ACTION_LOGIN_AGAIN, the login screen opens. Otherwise a
		// background login runs and its reply arrives as WHAT_LOGIN.
		if (v == this.syncWapData) {
			String email = Settings.getSyncCallPic().getSettings().get("EMAIL");
			String password = Settings.getSyncCallPic().getSettings().get("PWD");
			if (email == null || password == null || ACTION_LOGIN_AGAIN.equals(getIntent().getAction())) {
				gotoActivity(ACTION_LOGIN, Logining.class);
			} else {
				SIUtil.clientLogin(getHandler(), WHAT_LOGIN, email.trim(), password.trim());
			}
		} else if (v == this.cb_SwitcherDisplayCallInScreen) {
			// Each checkbox writes its new state to Common and saves at once, so there is no
			// separate save step.
			Common.setIsDisplayCallInScreen(cb_SwitcherDisplayCallInScreen.isChecked());
			Common.saveCommonSettings();
		} else if (v == this.cb_SwitcherDisplayCallOutScreen) {
			Common.setIsShowDisplayCalloutScreen(cb_SwitcherDisplayCallOutScreen.isChecked());
			Common.saveCommonSettings();
		}

		else if (v == this.cb_SwitcherDisplayChuanQingScreen) {
			Common.setIsShowDisplayItsCallScreenType(cb_SwitcherDisplayChuanQingScreen.isChecked());
			Common.saveCommonSettings();
		}

		else if (v == this.cb_SwitcherAutoUpdate) {
			Common.setIsAutoUpdate(cb_SwitcherAutoUpdate.isChecked());
			Common.saveCommonSettings();
		}

		else if (v == this.cb_SwitcherShowAreaInfo) {
			Common.setSwithcerShowAreaInfo(cb_SwitcherShowAreaInfo.isChecked());
			Common.saveCommonSettings();
		}

		else if (v == this.cb_to_obtain) {
			My.Toast("正在获取授权...");
			// The button is disabled while installCcPhoneProcess runs. It is re-enabled only when
			// the install check fails or throws, so after a success it stays disabled.
			cb_to_obtain.setEnabled(false);
			try {
				My.installCcPhoneProcess();
				boolean isInstalled = Common.getIsInstallCcPhone();
				if (isInstalled) {
					My.Toast("授权成功！", this);
				} else {
					cb_to_obtain.setEnabled(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				cb_to_obtain.setEnabled(true);
			}
		}

		else if (v == this.btnShare) {
			if (shareView != null) {
				// The window is built on the first click and reused until closePopupWindow sets it
				// to null. It is shown centered over the root layout.
				if (shareWindow == null) {
					shareWindow = new PopupWindow(shareView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				shareWindow.showAtLocation((View) this.findViewById(R.id.setting_layout_root), Gravity.CENTER, 0, 0);
			}
		}

	}

	@Override
	protected void OnItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Whichever spinner fired, all five positions are read and saved together. The accept-type
		// position is stored plus one to match the minus one in bindData, so position 0 is stored
		// as 1.
		Common.setChoicePicPreviewType(sp_ChoiceDisplayPreviewType.getSelectedItemPosition());
		Common.setDisplayCallScreenType(sp_ChoiceRingAcceptType.getSelectedItemPosition() + 1);
		Common.setChoiceAutoAnswer(sp_ChoiceAutoAnswer.getSelectedItemPosition());
		Common.setRingPreviewType(sp_ChoiceRingviewTypes.getSelectedItemPosition());
		Common.setPlayRingType(sp_ChoiceRingRype.getSelectedItemPosition());
		Common.saveCommonSettings();

	}

	@Override
	protected void OnNothingSelected(AdapterView<?> parent) {

	}

	@Override
	protected void onRestart() {
		// Refreshes the grant state when the user returns to this screen, for example after
		// visiting the browser auth page.
		search();
		super.onRestart();

	}

	/**
	 * 查询授权状态
	 */
	private void search() {
		// The query runs only when the grant row exists and is visible, and its reply is handled
		// as WHAT_SEARCH_GRANT.
		if (setting_share_grant_layout != null && setting_share_grant_layout.getVisibility() == View.VISIBLE) {
			SIUtil.queryGrant(getHandler(), WHAT_SEARCH_GRANT);
		}
	}

	@Override
	protected void onStop() {
		// Dismissing the popup on stop means the next share click builds a fresh window.
		closePopupWindow();
		super.onStop();
	}

	@Override
	protected boolean OnKeyDown(int keyCode, KeyEvent event) throws Throwable {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes an open share popup and consumes the key. Otherwise the key falls
			// through to the base handling.
			if (shareWindow != null && shareWindow.isShowing()) {
				closePopupWindow();
				return true;
			}
		}

		return super.OnKeyDown(keyCode, event);
	}

	private void bindData() {

		// Every widget is null-checked before its stored value and listener are applied, so an id
		// absent from the layout is simply skipped.
		if (cb_SwitcherDisplayCallInScreen != null) {
			cb_SwitcherDisplayCallInScreen.setChecked(Common.getIsDisplayCallInScreen());
			cb_SwitcherDisplayCallInScreen.setOnClickListener(this);
		}

		if (cb_SwitcherDisplayCallOutScreen != null) {
			cb_SwitcherDisplayCallOutScreen.setChecked(Common.getIsShowDisplayCalloutScreen());
			cb_SwitcherDisplayCallOutScreen.setOnClickListener(this);
		}

		if (cb_SwitcherDisplayChuanQingScreen != null) {
			cb_SwitcherDisplayChuanQingScreen.setChecked(Common.getIsShowDisplayItsCallScreenType());
			cb_SwitcherDisplayChuanQingScreen.setOnClickListener(this);
		}

		if (sp_ChoiceDisplayPreviewType != null) {
			sp_ChoiceDisplayPreviewType.setSelection(Common.getChoicePicPreviewType());
			sp_ChoiceDisplayPreviewType.setOnItemSelectedListener(this);
		}

		if (sp_ChoiceRingAcceptType != null) {
			// The stored type is 1-based while the spinner index is 0-based, so a stored 2 selects
			// position 1.
			sp_ChoiceRingAcceptType.setSelection(Common.getDisplayCallScreenType() - 1);
			sp_ChoiceRingAcceptType.setOnItemSelectedListener(this);
		}

		if (cb_SwitcherAutoUpdate != null) {
			cb_SwitcherAutoUpdate.setChecked(Common.getIsAutoUpdate());
			cb_SwitcherAutoUpdate.setOnClickListener(this);
		}

		if (sp_ChoiceAutoAnswer != null) {
			sp_ChoiceAutoAnswer.setSelection(Common.getChoiceAutoAnswer());
			sp_ChoiceAutoAnswer.setOnItemSelectedListener(this);
		}

		if (cb_SwitcherShowAreaInfo != null) {
			cb_SwitcherShowAreaInfo.setChecked(Common.getSwitcherShowAreaInfo());
			cb_SwitcherShowAreaInfo.setOnClickListener(this);
		}

		if (sp_ChoiceRingviewTypes != null) {
			sp_ChoiceRingviewTypes.setSelection(Common.getRingPreviewType());
			sp_ChoiceRingviewTypes.setOnItemSelectedListener(this);
		}

		if (sp_ChoiceRingRype != null) {
			sp_ChoiceRingRype.setSelection(Common.getPlayRingType());
			sp_ChoiceRingRype.setOnItemSelectedListener(this);
		}

		if (cb_to_obtain != null) {
			cb_to_obtain.setOnClickListener(this);
		}

		if (btnShare != null) {
			btnShare.setOnClickListener(this);
		}

	}

	/**
	 * Dismisses the window if it is showing and always drops the reference, so the next share
	 * click creates a new PopupWindow. Exceptions are logged.
	 */
	private void closePopupWindow() {
		try {
			if (shareWindow != null) {
				if (shareWindow.isShowing()) {
					shareWindow.dismiss();
				}
				shareWindow = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
