/*
 * Shows the app version, the user's UID with its activation state, and links for the website,
 * phone support and a partners entry. The UID label starts as activated, then a background check
 * compares the stored activated UID with the current one. On a match it posts type_checkUid;
 * otherwise it requests the registration status, whose reply arrives as type_UserRegStatus.
 * executeMessage updates the label from these replies and also handles type_update replies.
 */
package com.cc.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.settings.UserInfo;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.dalvolia.R;

import java.io.Serializable;

public class About extends Cc {

	ImageView back;
	final String uidTitle = "UID：";
	TextView aboutUid, tvGuangWang1, tvGuangWang2, tvTelePhone,partners_tencent;
	/**
	 * Message codes matched against msg.what in executeMessage.
	 */
	private static final int type_checkUid = 0x4000;
	private static final int type_UserRegStatus = 0x4001;
	private static final int type_update = 0x4002;

	@Override
	protected int getContentView() {
		return R.layout.about;
	}

	@Override
	protected void initViews() throws Throwable {
		tvGuangWang1 = (TextView) findViewById(R.id.about_Result);
		tvGuangWang1.setOnClickListener(this);
		tvGuangWang2 = (TextView) findViewById(R.id.about_guan_wang_2);
		tvGuangWang2.setOnClickListener(this);
		tvTelePhone = (TextView) findViewById(R.id.about_telephone);
		tvTelePhone.setOnClickListener(this);
		aboutUid = (TextView) findViewById(R.id.about_uid);
		aboutUid.setOnClickListener(this);
		String uid = UserInfo.getUid();
		// Set before the background check; a status reply may change it to the click-to-activate
		// text.
		aboutUid.setText(uidTitle + uid + "(已激活)");
		back = (ImageView) findViewById(R.id.about_back);
		back.setOnClickListener(this);
		tencent();
	}

	/**
	 * With cp fixed at "14", the about_partners view is always hidden and the underlined partners
	 * link is shown and clickable.
	 */
	private void tencent() {
		// 渠道包编号
		String cp = "14";
		if("0".equals(cp)==false){
			TextView tx = (TextView)findViewById(R.id.about_partners);
			if(tx!=null){
				tx.setVisibility(View.GONE);
			}
		}
		partners_tencent = (TextView)findViewById(R.id.about_partners_tencent);
		partners_tencent.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		if(partners_tencent!=null){
			partners_tencent.setText("VideoHub推荐(单击打开)");
			partners_tencent.setVisibility(View.VISIBLE);
			partners_tencent.setOnClickListener(this);
		}
	}
	
	@Override
	protected void create() throws Throwable {
		showVersion();
	}

	@Override
	protected void executeLocalMessage(String type, Serializable value) {

	}

	@Override
	protected void OnClick(View v) throws Throwable {
		// Buttons get no action and TextViews are told apart by id; a click on an ImageView, here
		// the back arrow, closes the screen.
		if (v instanceof Button) {
		} else if (v instanceof TextView) {
			if (v.getId() == tvTelePhone.getId()) {
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle("提示：");
				ad.setMessage("是否要拔号？");

				ad.setNeutralButton(R.string._Ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
								startActivity(intent);		
							}
						});
				ad.setNegativeButton(R.string._Cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				ad.show();
			}
			else if (v.getId() == tvGuangWang1.getId()) {
				String text = tvGuangWang1.getText().toString();
				String url = "http://www.videohub.example?vid=6330";
				// If the label text contains "portal.gamesite", the game portal address opens
				// instead of the default site.
				if(text.contains("portal.gamesite")){
					url = "http://portal.gamesite.example/app/";
				}
				Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(it);
			}else if(v.getId() == tvGuangWang2.getId()){
				Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse("http://wap.videohub.example?vid=6330"));
				startActivity(it);
			} else if (v.getId() == aboutUid.getId()) {
				String activedUid = UserInfo.getActivedUid();
				String uid = UserInfo.getUid();
				// Activation is offered when the current UID differs from the activated one or is
				// "0"; otherwise the tap does nothing. The toast appears right after the request
				// call without waiting for a result.
				if (!uid.equalsIgnoreCase(activedUid)||"0".equals(uid)) {
					AlertDialog.Builder ad = new AlertDialog.Builder(this);
					ad.setTitle("提示：");
					ad.setMessage("激活过程将发送一条短信！是否激活？");

					ad.setNeutralButton(R.string._Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									SIUtil.getMobileRegistsSI();
									My.Toast("激活短信已发送！");
								}
							});
					ad.setNegativeButton(R.string._Cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					ad.show();
				}
			}else if(partners_tencent!=null&&v.getId() == partners_tencent.getId()){
				// Same fixed channel code as in tencent(), so this tap always opens the Soft
				// activity with ACTION_BIBEI, not the URL branch.
				String cp = "14";
				if("0".equals(cp)){
					String url = "http://a.wap.myapp.com/and2/s?aid=detail&appid=APP_ID";
					Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					startActivity(it);
				}else{
					gotoActivity(ACTION_BIBEI, Soft.class);
				}
				
			}
		} else if (v instanceof ImageView) {
			this.finish();
		}

	}

	@Override
	protected void executeMessage(Message msg) throws Throwable {
		// Null messages and what == 0 are ignored; other messages go to super.executeMessage
		// before the codes below are checked.
		if (msg != null && msg.what != 0) {
			super.executeMessage(msg);

			String uid = UserInfo.getUid();

			if (msg.what == type_checkUid) {
				aboutUid.setText(uidTitle + uid + "(已激活)");
			} else if (msg.what == type_UserRegStatus) {
				// Only "1" counts as activated and stores the current UID as the activated one;
				// any other code, null included, shows the click-to-activate label.
				String respCode = (String) SIUtil.GetSentBackData(msg);
				// 已经激活
				if ("1".equals(respCode)) {
					aboutUid.setText(uidTitle + uid + "(已激活)");
					UserInfo.setActivedUid(uid);
					UserInfo.saveUserInfoSetting();
				}
				// 未激活
				else {
					aboutUid.setText(uidTitle + uid + "(点此激活)");
				}
			} else if (msg.what == type_update) {
				// A blank first element means no newer version: a toast is shown and the screen
				// closes. A non-blank one goes to My.AlertUpdate. A null or empty array counts as
				// a communication failure and also closes the screen.
				String[] data = (String[]) SIUtil.GetSentBackData(msg);
				if (data != null && data.length != 0) {
					if (data[0] == null || data[0].trim().length() == 0) {
						My.Toast("您的VideoHub软件已经是最新版！");
						this.finish();
					} else {
						if (data[0] != null && data[0].trim().length() > 0)
							My.AlertUpdate(data[0], this);
					}
				} else {
					My.Toast("通讯错误导致检查更新失败，请稍后重试！");
					this.finish();
				}
			}
		}
	}

	@Override
	protected void createInBackground() throws Throwable {
		checkUidIsActived();
	}

	/**
	 * 检查uid激活状态
	 */
	private void checkUidIsActived() {
		// A blank activated UID, or one that differs from the current UID ignoring case, triggers
		// a status request.
		String activedUid = UserInfo.getActivedUid();
		String uid = UserInfo.getUid();
		if (activedUid == null || activedUid.trim().length() == 0
				|| uid.equalsIgnoreCase(activedUid) == false) {
			checkUid();
		} else {
			if (uid.equalsIgnoreCase(activedUid)) {
				getHandler().sendEmptyMessage(type_checkUid);
			}
		}
	}

	/**
	 * 检查UID
	 */
	private void checkUid() {
		// 获取激活状态
		My.getUserRegStatus(getHandler(), type_UserRegStatus);
	}

	/**
	 * Does nothing when the layout has no about_Message view.
	 */
	void showVersion() {
		TextView tv_Version = (TextView) findViewById(R.id.about_Message);
		if (tv_Version != null)
			tv_Version.setText(getResources().getString(R.string.app_name)
					+ " v" + My.getAppVersion());
	}

}
