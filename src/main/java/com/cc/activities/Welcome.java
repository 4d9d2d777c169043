/*
 * Runs startup behind a splash. createInBackground paces fade and flash messages with sleeps and
 * calls InitAll. InitAll initialises the base, loads service interfaces from file or network,
 * compares the stored IMEI, SIM and SID with the phone, and decides whether to register, reporting
 * each step as a progress message. String-typed local messages are handled in executeLocalMessage
 * to show errors, fade views, hide the flash or open Main. A failed InitAll can be rerun from the
 * retry button, and the flag fields let steps that already succeeded be skipped.
 */
package com.cc.activities;

import android.content.Intent;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.Configs;
import com.cc.messages.ProgressMessage;
import com.cc.model.ErrorCode;
import com.cc.model.SI;
import com.cc.settings.Common;
import com.cc.settings.Settings;
import com.cc.settings.UserInfo;
import com.cc.utility.HttpUtils;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.dalvolia.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * 启动页面：<br>
 * 加载系统配置与服务接口<br>
 * 检查用户信息（IMEI、SIM、SID）并注册<br>
 * 完成后进入主界面<br>
 */
public class Welcome extends Cc {
	/**
	 * Key for whether a welcome dialog is needed; put in the bundle here when registration runs,
	 * and by WebContentView on its Main intent.
	 */
	public static final String isNeedAlertWelcomDialog="isNeedAlertWelcomDialog";
	ProgressMessage progressMessage;
	private ImageView logo;
	private ProgressBar progress;
	private TextView detail;
	private Button retry;
	private LinearLayout helpBar;
	
	boolean initBase = false;
	boolean initUserInfoSetting=false;
	boolean initServiceInterfaceSetting=false;
	/**
	 * Starts true and is cleared whenever stored identity is missing or differs from the phone,
	 * which forces the registration step.
	 */
	boolean initRegister=true;
	boolean initServiceInterfaceSettingByNetwork=false;
	RelativeLayout ivWelcomeFlash;
	
	@Override
	protected int getContentView() {return R.layout.welcome;}
	
	/**
	 * 初始化界面
	 */
	@Override
	protected void initViews() {
		progressMessage = new ProgressMessage(getHandler());
		logo = (ImageView) findViewById(R.id.welcome_Logo);
		if(logo != null){
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_a01_t500);
			logo.startAnimation(anim);
		}
		progress = (ProgressBar) findViewById(R.id.welcome_Prgress);
		detail = (TextView) findViewById(R.id.welcome_DetailText);
		helpBar = (LinearLayout) findViewById(R.id.welcome_HelpBar);
		if(helpBar != null){
			helpBar.setOnClickListener(this);
		}
		retry = (Button) findViewById(R.id.welcome_Retry);
		if(retry != null){
			retry.setOnClickListener(this);
		}
		ivWelcomeFlash = (RelativeLayout)findViewById(R.id.welcome_flash);
		splashScreen();
	}
	
	@Override
	protected void create() throws Throwable {
	}
	
	/**
	 * 后台初始化，完成后进入主界面
	 */
	@Override
	protected void createInBackground() throws Throwable {
		super.createInBackground();
		// The flash is held for 1.5 s only when the layout has it and it is showing.
		if(ivWelcomeFlash != null && ivWelcomeFlash.getVisibility()==View.VISIBLE){
			SystemClock.sleep(1500L);
			sendLocalMessage("closeFlash", null);
		}
		SystemClock.sleep(500L);
		sendLocalMessage("fadein", null);
		SystemClock.sleep(500L);
		// On false an error has already been sent, and the flow stops until retry.
		if(InitAll()){
			sendLocalMessage("fadeout", null);
			SystemClock.sleep(500L);
			sendLocalMessage("finish", null);
		}
	}
	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);
		if(progress != null && msg != null){
			//进度消息
			if(msg.what == ProgressMessage.WHAT_Progress){
				// Only progress-type messages touch the views; their contents are copied into
				// progressMessage and then applied to the text and the bar.
				progressMessage.loadFrom(msg);
				detail.setText(progressMessage.getText());
				progressMessage.assignTo(progress);
			}
		}
	}
	
	private boolean InitAll() throws Throwable{
		// The max is 5 to match the five increments below; when every step passes, the bar goes 1,
		// 2, 3, 4, 5 and ends full.
		progressMessage.setValueMax(5);
		progressMessage.setValue1(0);
		progressMessage.send();
		if(!initBase){
			logd("InitALL : My.init");
			try {
				My.init(this);
			} catch (Exception e) {
				e.printStackTrace();
				// My.getErrorCode turns the failure into a code, which is shown, and startup
				// aborts.
				String code = My.getErrorCode(e);
				sendLocalMessage("error", code);
				return false;
			}
		}
		if(Configs.isInited()){
			progressMessage.setValue1(progressMessage.getValue1()+1);
			progressMessage.setText("正在启动");
			progressMessage.send();
		}
		
		if(!initServiceInterfaceSetting){
			logd("InitALL : initServiceInterfaceSetting");
			//System Settings,load from file
			try{
				Settings.loadServiceInterface();
				initServiceInterfaceSetting = true;
				initServiceInterfaceSettingByNetwork = true;
				// A file load that yields an empty interface list still leaves the network fetch
				// below to run.
				if(Settings.getServiceInterface().getSettings().size() <= 0){
					initServiceInterfaceSettingByNetwork = false;
				}
				logd("InitALL : initServiceInterfaceSetting : OK");
				
			}catch(IOException e){
				logd("InitALL : initServiceInterfaceSetting : FAILED ");
				// An IOException clears both flags, so a retry tries the file again and the
				// network fetch runs.
				initServiceInterfaceSetting = false;
				initServiceInterfaceSettingByNetwork = false;
			}
		}
		if(Configs.isInited()){
			progressMessage.setValue1(progressMessage.getValue1()+1);
			progressMessage.setText("加载系统文件");
			progressMessage.send();
		}
		if(!initServiceInterfaceSettingByNetwork){
			logd("InitALL : initServiceInterfaceSettingByNetwork");
			List<SI> sis = SIUtil.getSI();
			// Null means the network fetch failed, reported as E000011.
			if(sis==null){
				logd("InitALL : initServiceInterfaceSettingByNetwork : FAILED");
				sendLocalMessage("error", "E000011");
				return false;
			}else{
				logd("InitALL : initServiceInterfaceSettingByNetwork : OK");
				initServiceInterfaceSettingByNetwork = true;
			}
		}
		if(initServiceInterfaceSettingByNetwork){
			progressMessage.setValue1(progressMessage.getValue1()+1);
			progressMessage.setText("检查用户配置");
			progressMessage.send();
		}
		// Reset so identity is re-checked on every call, retries included.
		initUserInfoSetting = false;
		if(!initUserInfoSetting){
			logd("InitALL : initUserInfoSetting");
			//从本地读取用户信息
			try{
				Settings.loadUserInfo();
			}catch(IOException e){
				//用户信息文件不存在，需要重新注册
				initRegister=false;
			}
			if(UserInfo.getIMEI()==null){
				logd("InitALL : initUserInfoSetting : New IMEI");
				// A stored null is filled from the phone, or "" when the phone returns null,
				// without forcing registration; only a changed value clears initRegister.
				UserInfo.setIMEI(My.getPhoneUtils().getIMEI()==null?"":My.getPhoneUtils().getIMEI());
			}else{
				String imei = UserInfo.getIMEI();
				if(!imei.equals(My.getPhoneUtils().getIMEI())){
					logd("InitALL : initUserInfoSetting : Difference IMEI");
					UserInfo.setIMEI(My.getPhoneUtils().getIMEI());
					initRegister=false;
				}
			}
			if(UserInfo.getSim()==null){
				UserInfo.setSim(My.getPhoneUtils().getSimSerialNumber()==null?"":My.getPhoneUtils().getSimSerialNumber());
				logd("InitALL : initUserInfoSetting : New SIM");
			}else{
				String sim = UserInfo.getSim();
				if(!sim.equals(My.getPhoneUtils().getSimSerialNumber())){
					logd("InitALL : initUserInfoSetting : Difference SIM");
					UserInfo.setSim(My.getPhoneUtils().getSimSerialNumber()==null?"":My.getPhoneUtils().getSimSerialNumber());
					// A new SIM also resets the UID to "0", which sends the flow into the
					// never-registered branch below.
					UserInfo.setUid("0");
					initRegister=false;
				}
			}
			if(UserInfo.getSid()==null){
				UserInfo.setSid(My.getPhoneUtils().getSubscriberId()==null?"":My.getPhoneUtils().getSubscriberId());
				logd("InitALL : initUserInfoSetting : New SID");
			}else{
				String sid = UserInfo.getSid();
				if(!sid.equals(My.getPhoneUtils().getSubscriberId())){
					logd("InitALL : initUserInfoSetting : Difference SID");
					UserInfo.setSid(My.getPhoneUtils().getSubscriberId()==null?"":My.getPhoneUtils().getSubscriberId());
					initRegister=false;
				}
			}
			if("0".equals(UserInfo.getUid())){
				initRegister=false;
				logd("InitALL : initUserInfoSetting : Never Registed");
				//尝试导入旧版本UID
				initRegister = My.importOldUid();
			}else{
				logd("InitALL : initUserInfoSetting : UID : "+UserInfo.getUid());
				HttpUtils.getHeader().setUid(UserInfo.getUid());
			}
			initUserInfoSetting = true;
			logd("InitALL : initUserInfoSetting : OK");
		}
		if(initUserInfoSetting){
			progressMessage.setValue1(progressMessage.getValue1()+1);
			progressMessage.setText("用户注册并激活");
			progressMessage.send();
		}
		
		// Failures in loading common settings and the index are printed and startup continues.
		try {Settings.loadCommon();} catch (Exception e) {e.printStackTrace();}
		try {Settings.loadIndex();} catch (Exception e) {e.printStackTrace();}
		
		// Registration runs when identity changed, the config asks for it, or no version info is
		// loaded; the current UID, possibly "0", goes into the header first.
		if(!initRegister || Configs.needRegist() || Common.getVersionInfo()==null){
			logd("InitALL : initRegister");
			HttpUtils.getHeader().setUid(UserInfo.getUid());
			SI si = SIUtil.getMobileRegistsSI();
			getBundle().putBoolean(isNeedAlertWelcomDialog, true);
			if(si!=null){
				initRegister=true;
			}else{
				// A null registration SI only shows the code; startup continues because the method
				// still returns true.
				sendLocalMessage("fail", "E000012");
			}
		}
		
		if(initUserInfoSetting){
			progressMessage.setValue1(progressMessage.getValue1()+1);
			progressMessage.setText("进入"+getResources().getString(R.string.app_name));
			progressMessage.send();
		}
		
		return true;
	}
	
	@Override
	protected void executeLocalMessage(String type, Serializable value) {
		if(type==null){
			return;
		}else if(type.equals("error")){
			String errorCode = (String)value;
			// The code is turned into a readable message, and the help bar and network alert are
			// shown with it.
			String errorMsg = ErrorCode.getMsgByErrCode(errorCode);
			detail.setText("错误:"+errorMsg);
			if(helpBar != null){
				helpBar.setVisibility(View.VISIBLE);
			}
			showNetworkAlert();
		}else if(type.equals("fail")){
			String errorCode = (String)value;
			detail.setText("错误:"+errorCode);
		}else if(type.equals("finish")){
			Intent it = new Intent(ACTION_WELCOME);
			// Opens Main in the mtjp package, not the Main that WebContentView opens.
			it.setClass(this, com.cc.mtjp.activities.Main.class);
			startActivity(it);
			finish();
		}else if(type.equals("fadeout")){
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_a10_t500);
			progress.startAnimation(anim);
			// Set invisible after starting the fade so the views stay hidden once the animation
			// ends.
			progress.setVisibility(View.INVISIBLE);
			detail.startAnimation(anim);
			detail.setVisibility(View.INVISIBLE);
		}else if(type.equals("fadein")){
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_a01_t500);
			progress.startAnimation(anim);
			progress.setVisibility(View.VISIBLE);
			detail.startAnimation(anim);
			detail.setVisibility(View.VISIBLE);
		}else if(type.equals("closeFlash")){
			if(ivWelcomeFlash!=null){
				ivWelcomeFlash.setVisibility(View.GONE);
			}
			try{
				ivWelcomeFlash.destroyDrawingCache();
				ivWelcomeFlash=null;
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
	protected void OnClick(View v) throws Throwable {
		// Only the retry button acts here; clicks on the help bar do nothing.
		if(v != helpBar && v == retry){
			// Retry is hidden during the attempt and shown again if InitAll fails.
			retry.setVisibility(View.GONE);
			if(My.getPhoneUtils().isNetworkAvailable()){
				if(!InitAll()){
					retry.setVisibility(View.VISIBLE);
				}else{
					sendLocalMessage("fadeout", null);
					SystemClock.sleep(500L);
					sendLocalMessage("finish", null);
				}
			}else{
				//网络不可用时显示重试并弹出网络设置提示
				if(helpBar != null){
					retry.setVisibility(View.VISIBLE);
					showNetworkAlert();
				}
			}
		}
	}

	/**
	 * 拦截返回键
	 */
	@Override
	protected boolean OnKeyDown(int keyCode, KeyEvent event) throws Throwable {
		boolean result;
		// Back is consumed so the back key cannot leave startup; other keys go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = true;
		} else {
			result = super.OnKeyDown(keyCode, event);
		}
		return result;
	}
	
	public native String getTestText();
	
	private void splashScreen(){
	}
}
