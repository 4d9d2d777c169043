/*
 * Shows the signed-in account screen: the account text from the bundle and the last sync time
 * stored in the call-picture sync settings. The receive button calls SIUtil.loadSettingByUser with
 * aid and secretKey and stays disabled until the WHAT_LOGIN_SYNC reply arrives. executeMessage
 * then stores the current time as SYNC_DATE and shows a toast for the result code. Logout opens
 * Logining and closes this screen, and back just closes it.
 */
package com.cc.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.settings.Settings;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.dalvolia.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logined extends Cc {

	ImageView recevied;

	ImageView logout;

	ImageView backMain;

	TextView email;

	TextView syncDate;

	TextView guanWang;

	private String uid;

	private String aid;

	private String secretKey;

	private String account;

	private final int WHAT_LOGIN_SYNC = 0x1012;

	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	protected int getContentView() {
		return R.layout.vip_center_logined;
	}

	@Override
	protected void initViews() throws Throwable {
		recevied = (ImageView) this.findViewById(R.id.vip_center_logined_recieveset);
		recevied.setOnClickListener(this);
		logout = (ImageView) this.findViewById(R.id.vip_center_logined_exit);
		logout.setOnClickListener(this);
		backMain = (ImageView) this.findViewById(R.id.vip_center_logined_back);
		backMain.setOnClickListener(this);
		email = (TextView) this.findViewById(R.id.vip_center_logined_email);
		syncDate = (TextView) this.findViewById(R.id.vip_center_logined_sync_date);
		guanWang = (TextView) this.findViewById(R.id.vip_center_logined_guanwang);
		guanWang.setOnClickListener(this);
	}

	@Override
	protected void create() throws Throwable {
		this.uid = getBundle().getString("aid");
		this.aid = getBundle().getString("aid");
		this.secretKey = getBundle().getString("secretKey");
		this.account = getBundle().getString("account");

		email.setText(this.account);
		try {
			// The settings are loaded before being read; if either step throws, the sync date
			// stays blank.
			Settings.loadSyncCallPic();
			syncDate.setText(Settings.getSyncCallPic().getSettings().get("SYNC_DATE"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void executeLocalMessage(String type, Serializable value) {
	}

	@Override
	protected void OnClick(View v) throws Throwable {
		if (v == recevied) {
			// Disabled so a second sync cannot start before the reply re-enables it.
			recevied.setEnabled(false);
			SIUtil.loadSettingByUser(getHandler(), WHAT_LOGIN_SYNC, aid, secretKey);
		} else if (v == logout) {
			this.gotoActivity(ACTION_LOGIN_AGAIN, Logining.class);
			this.finish();
		} else if (v == this.backMain) {
			this.finish();
		} else if (v == this.guanWang) {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.official.example"));
			this.startActivity(it);
		}
	}

	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);
		if (msg.what == this.WHAT_LOGIN_SYNC) {
			recevied.setEnabled(true);

			// The time is saved on every reply, before the result is checked, including one with
			// no data.
			String s = sdf.format(new Date());
			try {
				// 保存同步日期
				syncDate.setText(s);
				Settings.getSyncCallPic().getSettings().put("SYNC_DATE", s);
				Settings.save(Settings.getSyncCallPic());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (msg.getData() == null) {
				this.showNetworkAlert();
				return;
			}

			String resultCode = (String) msg.getData().getSerializable(SIUtil.SENDBACKDATA);
			// "0" means the account key was rejected, "1" means success and "-1" means partial
			// failure; any other value shows nothing.
			if ("0".equals(resultCode)) {
				My.Toast("账户密钥验证无效", this);
			} else if ("1".equals(resultCode)) {
				My.Toast("同步成功");
			} else if ("-1".equals(resultCode)) {
				My.Toast("有部分同步失败");
			}
		}

	}

}
