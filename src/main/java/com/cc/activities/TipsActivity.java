/*
 * Shows a prompt screen whose title and text come from intent extras. Its behaviour is chosen by
 * the payload that My.ReceiveActivity extracts from the same intent. An ActivityMsg may redirect
 * straight to a URI during initViews, a Command is run in the background with its outcome written
 * to the result label, and a Version starts an install. dispatch runs the first action from
 * create, and dispatchOnOk runs the action again or continues it when OK is pressed.
 */
package com.cc.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cc.model.ActivityMsg;
import com.cc.model.Command;
import com.cc.model.Version;
import com.cc.utility.CommanderUtil;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.cc.utility.StringUtil;
import com.dalvolia.R;

import java.io.Serializable;

public class TipsActivity extends Cc {
	TextView	tv_title;
	TextView	tv_msg;
	TextView	tv_result;
	Button		btn_cancel;
	Button		btn_ok;
	/**
	 * The payload read from the intent in initViews. Its runtime type selects the branch in
	 * dispatch and dispatchOnOk.
	 */
	Object		data;

	@Override
	protected int getContentView() {
		return R.layout.tips;
	}

	@Override
	protected void initViews() throws Throwable {
		tv_title = (TextView) findViewById(R.id.tips_Title);
		tv_msg = (TextView) findViewById(R.id.tips_Message);
		tv_result = (TextView) findViewById(R.id.tips_Result);
		btn_cancel = (Button) findViewById(R.id.btn_tips_cancel);
		btn_ok = (Button) findViewById(R.id.btn_tips_ok);

		Log.e("Intent recevied--->", "" + getIntent().toString());

		tv_title.setText(getIntent().getStringExtra("MessageTitle"));
		tv_msg.setText(getIntent().getStringExtra("MessageText"));
		tv_msg.setMovementMethod(ScrollingMovementMethod.getInstance());

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelNotifycation(); // 取消更新提示
				finish();
			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchOnOk();
			}
		});

		data = My.ReceiveActivity(getIntent());

		if (data instanceof ActivityMsg) {
			ActivityMsg am = (ActivityMsg) data;

			// For message type "2", only the schemes "http" and "cc" redirect and close this
			// screen. Any other scheme keeps the prompt showing.
			if ("2".equals(am.getMsgType())) {
				Uri uri = Uri.parse(am.getParam());
				String prefix = uri.getScheme();

				if ("http".equalsIgnoreCase(prefix)) {
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
					this.finish();
				} else if ("cc".equalsIgnoreCase(prefix)) {
					Intent it = new Intent(ACTION_VIEW_CC, uri);
					startActivity(it);
					this.finish();
				}
			} else if ("1".equals(am.getMsgType())) {
				Uri uri = Uri.parse(am.getParam());
				String prefix = uri.getScheme();

				// For message type "1", a URI with no content text is opened by ACTION_VIEW
				// whatever its scheme. With content present, only a "cc" URI redirects.
				if (StringUtil.isNotEmpty(am.getParam()) && StringUtil.isEmpty(am.getContent())) {
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
					this.finish();
				} else {
					if ("cc".equalsIgnoreCase(prefix)) {
						Intent it = new Intent(ACTION_VIEW_CC, uri);
						startActivity(it);
						this.finish();
					}
				}
			}
		}
	}

	@Override
	protected void create() throws Throwable {
		dispatch();
	}

	@Override
	protected void executeLocalMessage(String command, Serializable data) {
	}

	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);
	}

	public void cancelNotifycation() {
		// getInt returns 0 when the MessageID extra is absent.
		int messageId = this.getIntent().getExtras().getInt("MessageID");
		My.cancelNotification(messageId);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id returns the same kind of indeterminate, cancelable progress dialog,
		// stored in the inherited progressDialog field.
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("正在加载，请稍候！");
		progressDialog.setCancelable(true);
		return progressDialog;
	}

	/** 第一次进入界面需要处理的操作（第二次为用户点击确定后才执行操作） */
	private void dispatch() {
		if (data == null) {
			finish();
		} else if (data instanceof Command) {
			// A Command runs at once, and the OK button is relabelled as retry so the user can run
			// it again.
			btn_ok.setText("重试");
			execCommand();
		} else if (data instanceof Version) {
			// 1.更新覆盖安装的提示
			tv_result.setVisibility(View.GONE);
			execSetup((Version) data);
		} else if (data instanceof ActivityMsg) {
			// No action is taken at this point. The content is acted on only when OK is pressed,
			// through execActivityMsg.
			tv_result.setVisibility(View.GONE);

		}
	}

	/** 用户点击确定后才执行的操作 */
	private void dispatchOnOk() {
		if (data == null) {
			finish();
		} else if (data instanceof Command) {
			execCommand();
		} else if (data instanceof Version) {
			// 1.更新覆盖安装的提示
			execSetup((Version) data);
		} else if (data instanceof ActivityMsg) {
			// 处理 ActivityMsg
			execActivityMsg((ActivityMsg) data);
		}
	}

	private void execActivityMsg(ActivityMsg am) {
		if (am != null) {
			// Content with no parameter is a plain notice: the notification is cancelled and the
			// screen closes. The early return avoids cancelling twice.
			if (StringUtil.isNotEmpty(am.getContent()) && StringUtil.isEmpty(am.getParam())) {
				cancelNotifycation();
				this.finish(); // 仅为提示消息， 无其他操作
				return;
			} else if (StringUtil.isNotEmpty(am.getContent()) && StringUtil.isNotEmpty(am.getParam()) && am.getParam() != null) {
				Uri uri = Uri.parse(am.getParam());

				String prefix = uri.getScheme();
				boolean isHttp = "http".equalsIgnoreCase(prefix);

				// Only an "http" scheme is opened here. Other URIs fall through and the screen
				// just closes.
				if (isHttp) {
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
			}

			try {
				cancelNotifycation();
				this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 执行后台服务 */
	private void execCommand() {
		final Command cmd = (Command) data;
		showNetworkAlert();
		CommanderUtil.execute(cmd, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Acts only on the reply whose what equals the code passed as the last
					// argument of execute. A null sent-back result counts as a failure. On success
					// the OK button is hidden and cancel is relabelled, so the user can only
					// close.
					if (msg.what == 2302310) {
						Object result = SIUtil.GetSentBackData(msg);
						if (result == null) {
							tv_result.setText("通讯错误导致操作失败！");
							btn_cancel.setText(R.string._Cancel);
						} else {
							tv_result.setText("操作成功完成！");
							btn_cancel.setText(R.string._Ok);
							btn_ok.setVisibility(View.INVISIBLE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 2302310);
	}

	/** 启动更新安装 */
	private void execSetup(Version v) {
		// 开始安装应用程序
		My.setup(v.getLocalPath(), TipsActivity.this);
		// The activity finishes right after handing the local package path to My.setup.
		this.finish();
	}
}
