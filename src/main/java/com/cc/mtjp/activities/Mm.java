/*
 * Abstract base activity that runs a fixed setup sequence in onCreate: it sets the layout from
 * getContentView, wires the shared top-right image to the subclass's onClick, calls initViews and
 * then create, and finally starts one background thread that runs createInBackground. Messages
 * posted with sendMessage go through a Handler owned by the activity and are passed to
 * executeMessage, which prints any Throwable instead of rethrowing it. The class also offers
 * helpers for navigation, toasts, a network alert and a single reused progress dialog.
 */
package com.cc.mtjp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cc.utility.My;
import com.dalvolia.R;

import java.io.Serializable;

public abstract class Mm extends Activity implements View.OnClickListener{
	public static final String KEY_Type = "Type";
	public static final String KEY_Flag = "Flag";
	public static final String KEY_Data = "Data";
	public static final String KEY_Ext_Data = "ExtData";
	
	public static final String KEY_From = "From";
	public static final String ACTION_MAIN = "ACTION_MAIN";
	public static final String ACTION_PREVIEW = "ACTION_PREVIEW";
	
	ProgressBar  progressBar ;
	protected ImageView topRightImageView = null;
	
	ProgressDialog progressDialog;
	
	/**
	 * Only layouts that contain this view get the listener; in other layouts topRightImageView
	 * stays null, so subclasses must check it before use.
	 */
	private void initPublicView() {
		topRightImageView = (ImageView) findViewById(R.id.mtjp_top_logo_iv_right);
		
		if (topRightImageView != null) {
			topRightImageView.setOnClickListener(this);
		}
	}
	
	protected abstract int getContentView();
	protected abstract void initViews() throws Throwable ; 
	protected abstract void create() throws Throwable;
	protected abstract void executeMessage(Message msg);
	
	/**
	 * Runs on backgroundThread rather than the UI thread, so results should reach the views by
	 * posting through sendMessage to executeMessage.
	 */
	protected void createInBackground() throws Throwable{

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters because initViews needs the inflated layout and create needs the
		// views. If any step throws, the later steps are skipped, including starting the
		// background thread, and the error is only printed.
		try{
			setContentView(getContentView());
			initPublicView();
			initViews();
			create();
			// A Thread can be started only once, so createInBackground runs at most once per
			// activity instance.
			backgroundThread.start();
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}
	
	protected void sendMessage(int what){
		Message msg = getHandler().obtainMessage();
		msg.what = what;
		getHandler().sendMessage(msg);
	}
	
	/**
	 * The value is stored in the message's data bundle under KEY_Data, and receivers read it back
	 * with that key.
	 */
	protected void sendMessage(int what, Serializable value ){
		Message msg = getHandler().obtainMessage();
		msg.what = what;
		msg.getData().putSerializable(KEY_Data, value);
		getHandler().sendMessage(msg);
	}
	
	/**
	 * It is created while the activity instance is constructed, so it is bound to that thread's
	 * looper, normally the main one.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				executeMessage(msg);
			}catch(Throwable e){
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};
	
	protected Handler getHandler(){
		return handler;
	}
	
	/**
	 * The tag is the runtime subclass name plus an arrow, for example "Preview--->".
	 */
	protected void loge(String msg){
		Log.e(this.getClass().getSimpleName() + "--->", msg);
	}
	
	/**
	 * The flags replace any flags already on the intent, and a null bundle simply adds no extras.
	 */
	protected void gotoActivity(String action, Class<?> activity, int flags, Bundle bd) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.setFlags(flags);
		intent.setClass(this, activity);
		if (bd != null) intent.putExtras(bd);
		startActivity(intent);
	}
	
	protected void gotoActivity(String action, Class<?> activity, Bundle bd) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.setClass(this, activity);
		if (bd != null) intent.putExtras(bd);
		startActivity(intent);
	}
	
	protected void toast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Does nothing while the network is available. The key listener consumes every key, including
	 * back, so only the two buttons close the dialog.
	 */
	protected void showNetworkAlert() {
		if (!My.getPhoneUtils().isNetworkAvailable()) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("连网提示");
			ad.setMessage("　　当前操作需要使用网络传送数据。如果网络已经打开，请确保当前网络可以访问互联网。\n　　请通过下面按钮进入网络设置并打开网络。");
			ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return true;
				}
			});
			ad.setNeutralButton("设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				}
			});
			ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});
			ad.show();
		}
    }
	
	/**
	 * A null message falls back to the default text. An existing dialog is reused, so repeated
	 * calls update one dialog instead of stacking new ones.
	 */
	protected void showProgressDialog(String msg){
		if(msg == null) msg = "加载中，请等待...";
		if(progressDialog == null){
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setCancelable(true);   
		progressDialog.setMax(100);   
		progressDialog.setMessage(msg);   
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		progressDialog.show(); 
		
	}
	
	protected void closeProgressDialog(){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		// Clearing the field makes the next showProgressDialog build a fresh dialog.
		progressDialog = null;
	}
	
	/**
	 * Field initializers run on the concrete instance, so getClass names the subclass in the
	 * thread name.
	 */
	private Thread backgroundThread = new Thread(getClass().getName() + ".BackgroundThread"){
		@Override
		public void run() {
			try{
				createInBackground();
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		}
	};

}
