/*
 * Runs the login screen. On create it fills the email and password fields from the stored settings
 * and logs in at once when both are stored, unless the intent action is ACTION_LOGIN_AGAIN.
 * Otherwise the user starts the login by pressing the login image. SIUtil.clientLogin posts its
 * reply to this activity's handler under WHAT_LOGIN. executeMessage then either reports failure or
 * persists the returned ids, opens Logined and finishes. The account and pwd fields hold the
 * trimmed credentials of the latest attempt so that the reply handler can save them.
 */
package com.cc.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.settings.Settings;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.dalvolia.R;

import java.io.Serializable;

public class Logining extends Cc{

	ImageView reset;
	ImageView login;
	EditText email;
	TextView email_tips;
	EditText password;
	TextView password_tips;
	ImageView backMain;
	TextView guanWang;
	TextView guanWang2;
	
	String account = "";
	String pwd = "";
	
	/**
	 * Tags login replies so that executeMessage can tell them apart from other handler messages.
	 */
	private final int WHAT_LOGIN = 0x1011;
	
	@Override
	protected int getContentView() {
		return R.layout.vip_center_logining;
	}

	@Override
	protected void initViews() throws Throwable {
		reset = (ImageView)findViewById(R.id.vip_center_logining_reset);
		reset.setOnClickListener(this);
		
		login = (ImageView)findViewById(R.id.vip_center_logining_login);
		login.setOnClickListener(this);
		
		email = (EditText)findViewById(R.id.vip_center_logining_email);
		email.requestFocus();
		
		email_tips = (TextView)findViewById(R.id.vip_center_logining_email_tips);
		
		password = (EditText)findViewById(R.id.vip_center_logining_password);
		
		password_tips = (TextView)findViewById(R.id.vip_center_logining_password_tips);
		
		backMain = (ImageView)findViewById(R.id.vip_center_logining_back);
		backMain.setOnClickListener(this);
		
		guanWang = (TextView)findViewById(R.id.vip_center_logining_guanwang);
		guanWang.setOnClickListener(this);
		
		guanWang2 = (TextView)findViewById(R.id.vip_center_logining_guanwang_2);
		guanWang2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		guanWang2.setOnClickListener(this);
	}

	@Override
	protected void create() throws Throwable {
		String emailstr 	= Settings.getSyncCallPic().getSettings().get("EMAIL");
		String pwd 			= Settings.getSyncCallPic().getSettings().get("PWD");
		if(emailstr!=null)
			email.setText(emailstr);//设置输入框的默认值为历史的
		if(pwd!=null)
			password.setText(pwd);
		// Both stored values must exist for an automatic login; ACTION_LOGIN_AGAIN still prefills
		// the fields but waits for the user to press login.
		if(emailstr!=null&&pwd!=null&&!ACTION_LOGIN_AGAIN.equals(getIntent().getAction())){
			account = emailstr.trim();
			// The local pwd hides the field, so this.pwd is required; without it the field would
			// keep its previous value and the wrong password would be saved on success.
			this.pwd = pwd.trim();
			SIUtil.clientLogin(getHandler(), WHAT_LOGIN, account, this.pwd);
		}
	}
	
	@Override
	protected void executeLocalMessage(String action, Serializable sendBackData) {
	
	}
	
	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);
		if(msg.what == WHAT_LOGIN ) {
			//对有结果和无结果进行判断
			if(msg.getData()==null)
				showNetworkAlert();
			else{
				Serializable sbd = msg.getData().getSerializable(SIUtil.SENDBACKDATA);
				// A successful reply is a String[] holding uid, aid and secretKey at indices 0 to
				// 2, so it must have at least three elements.
				if(sbd!=null&&sbd instanceof String[]){
					String[] ls = (String[])sbd;
					getBundle().putString("uid", ls[0]);
					getBundle().putString("aid", ls[1]);
					getBundle().putString("secretKey", ls[2]);
					getBundle().putString("account", account);
					// A failure while saving is only printed; the screen still moves on to Logined
					// with the values already in the bundle.
					try {
						Settings.getSyncCallPic().getSettings().put("UID", ls[0]);
						Settings.getSyncCallPic().getSettings().put("AID", ls[1]);
						Settings.getSyncCallPic().getSettings().put("SECRETKEY", ls[2]);
						Settings.getSyncCallPic().getSettings().put("EMAIL", account);
						Settings.getSyncCallPic().getSettings().put("PWD", pwd);
						Settings.save(Settings.getSyncCallPic());
					} catch (Exception e) {
						e.printStackTrace();
					}
					gotoActivity(ACTION_LOGIN_SUC,Logined.class);
					finish();
				}else{
					// The string "0" marks wrong credentials. A null reply is treated as a network
					// problem, and any other reply gets no feedback.
					if(sbd!=null&&"0".equals(sbd)){
						My.Toast("用户名或密码错误", this);
					}
					else if(sbd==null){
						showNetworkAlert();
					}
				}
			}
		}
	}

	@Override
	protected void OnClick(View v) throws Throwable {
		if(v==reset){
			email.setText("");
			password.setText("");
		}else if(v==login){	
			account = email.getText().toString().trim();
			pwd = password.getText().toString().trim();
			// The email is checked first, so at most one tip is set per press.
			if(account.length()==0){
				email_tips.setText("请输入邮箱");
				return;
			}else if(pwd.length()==0){
				password_tips.setText("请输入密码");
				return;
			}
			//新的登陆
			SIUtil.clientLogin(getHandler(), WHAT_LOGIN, account, pwd);
		}else if(v==backMain){
			finish();
		}else if(v==guanWang){
			// Both links open a page through ACTION_VIEW in whatever app handles it, leaving this
			// screen on the back stack.
			Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example"));
			startActivity(it);
		}else if(v==guanWang2){
			Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example/register"));
			startActivity(it);
		}
			

	}

}
