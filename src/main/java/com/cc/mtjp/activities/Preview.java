/*
 * Picture viewer that shows one image at a time from a list of ids passed in the intent and moves
 * through the list with swipes, taps or a shake of the phone. Each move changes currentIndex and
 * calls searchNext. That either loads the picture through My.LoadResPic or, past the end of the
 * list, asks SIUtil.listRes for the next result page. Both answer through the base handler into
 * executeMessage, which shows the bitmap or appends the page's ids and loads the next one.
 * isLoading blocks touch navigation while a request is pending. The button installs the picture by
 * broadcast or by a direct call schema, chosen by checkEnvironment.
 */
package com.cc.mtjp.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cc.Configs;
import com.cc.model.CallSchema;
import com.cc.model.CallScreenInfo;
import com.cc.mtjp.model.NewCallSchema;
import com.cc.mtjp.model.PageData;
import com.cc.mtjp.model.SearchParam;
import com.cc.mtjp.util.CcUtils;
import com.cc.utility.My;
import com.cc.utility.SIUtil;
import com.cc.mtjp.util.SystemUtils;
import com.dalvolia.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Preview extends Mm implements View.OnClickListener, SensorEventListener{

	private static final String IMPORT_ACTION = "com.mm.action.import_callSchema";
	private static final String RELOAD_ACTION = "com.mm.action.reload_callSchema";
	private static final int WHAT_LOAD = 0x12345;
	public static final int WHAT_SEARCH_FINISH = -1;
	
	private static final String tag = "Preview--->";
	private static final HashMap<Integer, String> msgMap = new HashMap<Integer, String>();
	/**
	 * This map is static, so the one-time first/last picture tips are shared by all Preview
	 * instances. searchNext clears it whenever a normal load happens.
	 */
	private static HashMap<String, String> msgTips = new HashMap<String, String>();
	
	static{
		msgMap.put(1, "没有安装CC");
		msgMap.put(2, "没有启动CC");
		msgMap.put(3, "您现在的CC不支持,请下载最新的版本!");
	}
	
	String currentPicId = null;
	String currentType = null;
	private ArrayList<String> imgIdList = null;
	/**
	 * Stays -1 until the incoming picture id is found in imgIdList.
	 */
	int currentIndex = -1;
	int currentPageIndex = -1;
	
	Display display = null;
	Bitmap bmp;
	ImageView iv,ivDownload;
	Button btn;
	Sensor sensor = null;
	
	boolean isLoadedFindish = false;
	boolean isLoading = false;
	
	/**
	 * These defaults are replaced in create by a third of the display width and a fifth of its
	 * height.
	 */
	private int scrollWidth = 80;
	private int scrollHeight = 80;
	private final int WHAT_SEARCH_TEXT = 0x1111;
	LinearLayout bottomLayout;
	
	private final int[] backgroudColorArray = new int[]{R.drawable.bg_blue, R.drawable.bg_green, R.drawable.bg_red, R.drawable.bg_red_tao};
	
	@Override
	protected int getContentView() {
		return R.layout.preview_mmjp;
	}

	@Override
	protected void initViews() throws Throwable {
		iv = (ImageView)findViewById(R.id.preview_iv);
		btn = (Button) findViewById(R.id.preview_btn);
		btn.setOnClickListener(this);
		bottomLayout = (LinearLayout) findViewById(R.id.preview_bottom);
		if(backgroudColorArray.length > 0)
			bottomLayout.setBackgroundResource(backgroudColorArray[new Random().nextInt(backgroudColorArray.length)]);
		
		mSensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		// The download logo is scaled to the screen width while keeping its aspect ratio. For
		// example, a 200x100 logo on a 720-pixel-wide screen has ratio 2.0 and becomes 720x360.
		ivDownload = (ImageView) findViewById(R.id.preview_mmjp_download);
		if(ivDownload.getVisibility() ==  View.VISIBLE){
			Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_download);
			if (logo != null) {
				int w = logo.getWidth();
				int h = logo.getHeight();
				double  ratio = w * 1.0/h;
				int nw = Configs.getScreenWidth();
				int nh = (int) (nw/ratio) ;
				
				Bitmap scaled = Bitmap.createScaledBitmap(logo, nw, nh, false);
				// The original is recycled only when createScaledBitmap returned a new object,
				// because it can return the source bitmap itself.
				if (logo != null && !logo.isRecycled() && logo != scaled) logo.recycle();
				if(scaled != null){
					ivDownload.setImageBitmap(scaled);
				}
			}
		}
		ivDownload.setOnClickListener(this);
	}

	@Override
	protected void create() throws Throwable {
		display = getWindowManager().getDefaultDisplay();
		// For example, a 720x1280 display gives swipe thresholds of 240 and 256 pixels.
		scrollWidth = display.getWidth()/3;
		scrollHeight = display.getHeight()/5;
		
		Bundle bundle = getIntent().getExtras();
		// Without extras, nothing is loaded and currentIndex stays -1.
		if(bundle == null){
			toast("数据传输错误!");
		}else{
			currentPicId = bundle.getString("picture_id");
			currentType = bundle.getString("type");
			imgIdList =  (ArrayList<String>)bundle.getSerializable("imgIdList");
			if(imgIdList == null){
				// without the wall's list, the shown picture is the only one known
				imgIdList = new ArrayList<String>();
				imgIdList.add(currentPicId);
			}
			// getInt gives 0 when no page index was passed.
			currentPageIndex = bundle.getInt("pageIndex");
			isLoadedFindish = bundle.getBoolean("isLoadedFindish");
			// This is a linear search by id. If the id is missing from the list, currentIndex
			// stays -1.
			if(imgIdList != null && imgIdList.size() >0){
				int index = 0;
				for(String pid : imgIdList){
					if(currentPicId.equals(pid)){
						currentIndex = index;
						break;
					}
					index ++;
				}
			}
			showProgressDialog("正在加载...");
			// The decoded bytes arrive as WHAT_LOAD, and download progress arrives as
			// SIUtil.MSG_SendStateBack.
			My.LoadResPic(currentPicId, getHandler(), WHAT_LOAD, currentType);
		}
		
	}
	
	@Override
	protected void executeMessage(Message msg) {
		if(msg != null){
			try{
				// The network is checked before any message is handled. When it is down, an alert
				// is shown and isLoading is cleared, while the finally block still closes the
				// dialog.
				boolean isNetWork = My.getPhoneUtils().isNetworkAvailable();
				if(!isNetWork){
					showNetworkAlert();
					isLoading = false;
					return;
				} 
				// download progress update
				if(msg.what == SIUtil.MSG_SendStateBack){
					My.processProgressDialog(progressDialog, msg, "正在加载图片...");
					// Returning here skips the isLoading reset below, so touches stay blocked
					// until the picture itself arrives.
					return;
				}else if(msg.what == WHAT_LOAD){
					byte[] bytes = (byte[]) SIUtil.GetSentBackData(msg);
					// A null or empty payload is treated as a network failure. isLoadSuccess false
					// makes onClick ignore every click.
					if (bytes == null || bytes.length == 0) {  
						showNetworkAlert();
						isLoadSuccess = false;
					} else {
						
						
						bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						// If decoding fails, the previous image and isLoadSuccess stay as they
						// were.
						if (bmp != null) {
							isLoadSuccess = true;
							iv.setImageBitmap(bmp);
						}
					}
				}else if(msg.what == WHAT_SEARCH_TEXT){
					PageData pd = (PageData) SIUtil.GetSentBackData(msg);
					if(pd == null){
						loge("PageData is null !!!");
						// back on the last picture and page shown, so the next swipe asks again
						currentIndex --;
						currentPageIndex --;
						isLoading = false;
						return;
					}
					ArrayList<String> imageIdList = pd.getResultItemList();
					if(imageIdList == null || imageIdList.size() == 0){
						showNetworkAlert();
					}else{
						// currentIndex already points one past the old end, so after addAll it
						// selects the first new id. For example, with 10 ids and index 10, a page
						// of 10 ids makes id 10 the one loaded.
						imgIdList.addAll(imageIdList);
						currentPicId = imgIdList.get(currentIndex);
						My.LoadResPic(currentPicId, getHandler(), WHAT_LOAD, currentType);
					}
					
				}else if(msg.what == WHAT_SEARCH_FINISH){
					
					toast("当前已是最后一页！");
					// Stepping back to the last valid index means later moves past the end show a
					// tip instead of requesting another page.
					isLoadedFindish = true;
					currentIndex --;
					
				}
				
				isLoading = false;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// The dialog is dismissed for every handled message, including the early returns
				// above.
				closeProgressDialog();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(!isLoadSuccess) return;
		if(v == ivDownload){
			Uri uri = Uri.parse("http://downloads.example/pub/partner/appcenter.apk");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}else if(v == btn){
			try{
				// The result codes follow checkEnvironment: 0 ready, 1 not installed, 2 not
				// running, 3 too old.
				int code = checkEnvironment();
				
				if(code == 0){
					
					send();
					toast("设置成功");
				}else if(code == 1 || code == 3){
					CallScreenInfo csi = new CallScreenInfo(null, currentPicId, "diy_" + currentPicId);
					//指定CSI的TYPE 1 RES
					Map<String, java.io.Serializable> data = new HashMap<String, java.io.Serializable>();
					data.put("CSI_TYPE", "1");
					csi.setData(data);
					boolean added = com.cc.utility.My.AddCallPicCallSchema(new CallSchema("*", "*", 0, 0, 1, null, csi),null);
					if(added)
					com.cc.utility.My.sendDaBoReload(1, this);
					toast(added ? "设置成功" :"设置失败" );
					sendReload();
				}else if(code == 2){
					// For code 2, each round sleeps 200 ms, broadcasts the boot intent and waits 2
					// s before checking the process. It stops once the process runs or after two
					// rounds, so it waits about 4.4 s at most.
					showProgressDialog("正在启动CC... 请稍等");
					// The wait runs off the UI thread, which shows the dialog meanwhile.
					new Thread(){
						public void run(){
							boolean b = false;
							int delay = 0;
							do{
								SystemClock.sleep(200);
								Intent it = new Intent("cc.intent.action.Boot_COMPLETED");
								sendBroadcast(it);
								delay ++;
								SystemClock.sleep(1000*2);
								b = SystemUtils.isRunningByProcName("com.cc", Preview.this);
							}while(!b && delay < 2);
							// The result is copied into a final variable for the Runnable, and the
							// dialog and toasts are applied back on the UI thread.
							final boolean started = b;
							runOnUiThread(new Runnable(){
								public void run(){
									closeProgressDialog();
									if(started){	
										send();
										toast("设置成功");
									}else{
										toast("CC未能成功启动");
									}
								}
							});
						}
					}.start();
				}
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a schema with wildcard source and destination and priority 1. The current picture is
	 * used as the background id, and the name is "diy_" followed by that id.
	 */
	private void send(){
		NewCallSchema ncs = new NewCallSchema();
		ncs.setSrc("*");
		ncs.setDst("*");
		ncs.setPrio(1);
		ncs.setPicID(null);
		ncs.setBgID(currentPicId);
		ncs.setPicName("diy_" + currentPicId);
		sendBorderCast(ncs);
	}
	
	
	private void sendReload(){
		Intent it = new Intent(RELOAD_ACTION);
		sendBroadcast(it);
	}
	
	private void showDownloadCCDialog(String msg){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg);
			builder.setTitle("提示");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Uri uri = Uri.parse("http://downloads.example/app.apk");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			builder.show();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Every schema field is copied into the extras under fixed keys that the receiver must read
	 * back. A null schema sends nothing.
	 */
	private void sendBorderCast(NewCallSchema cs){
		if(cs != null){
			Intent it = new Intent(IMPORT_ACTION);
			Bundle bd = new Bundle();
			bd.putString("src", cs.getSrc());
			bd.putString("dst", cs.getDst());
			bd.putString("ID", cs.getID());
			bd.putInt("prio", cs.getPrio());
			bd.putLong("dts", cs.getDts());
			bd.putLong("dte", cs.getDte());
			bd.putString("picID", cs.getPicID());
			bd.putString("bgID", cs.getBgID());
			bd.putString("msg", cs.getMsg());
			bd.putString("picName", cs.getPicName());
			bd.putString("who", cs.getWho());
			bd.putString("type", cs.getType());
			it.putExtras(bd);
			sendBroadcast(it);
		}
	}
	
	@Override
	protected void onDestroy() {
		try{
			// The bitmap is recycled here. The sensor listener was already removed in onPause, so
			// dropping the manager reference is enough.
			if(bmp != null){
				if(!bmp.isRecycled()) bmp.recycle();
				bmp = null;
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		mSensorMgr = null;
		sensor = null;
		super.onDestroy();
	}
	
	/** 0: ready, 1: CC not installed, 2: CC not running, 3: CC version too old */
	private int checkEnvironment(){
		// The checks run in order and the first failure wins, so 3 is reported only when the app
		// is installed and running. An exception returns 0, the same as ready.
		try{
			boolean b = SystemUtils.isInstalledApp("com.cc", this); //无CC
			if(!b) return 1;
			b = SystemUtils.isRunningByProcName("com.cc", this);
			if(!b) return 2;
			b = CcUtils.isNewCC();
			if(!b) return 3;
			return 0;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return 0;
	}

	private int startX = 0;
    private int startY = 0;
    private int endX = 0;
    boolean isLoadSuccess = false;
    
    @Override 
    public boolean onTouchEvent(MotionEvent ent) {
    	// While a request is pending, gestures are passed to the default handling and never move
    	// the index.
    	if(isLoading){
			return super.onTouchEvent(ent);
		}
    	
		int act = ent.getAction(); 
		if(act == MotionEvent.ACTION_DOWN) {
			startX = (int) ent.getRawX();
			startY = (int) ent.getRawY();
			Log.e(tag, "ACTION_DOWN");
		}else if (act == MotionEvent.ACTION_MOVE){
			Log.e(tag, "ACTION_MOVE");
		}else if(act == MotionEvent.ACTION_UP){
			Log.e(tag, "ACTION_UP");
			int x = (int) ent.getRawX();
			int y = (int) ent.getRawY();
			int n = 0;
			//右滑左滑
			if(Math.abs(x - startX) >= scrollWidth){
				if(x < startX){
					currentIndex ++;
				}else{
					currentIndex --;
				}
				n = searchNext();
				if(n == 1) return super.onTouchEvent(ent);
			}
			//左点右点
			else if(Math.abs(x - startX) <= 20){
				if(x < display.getWidth()/2){
					currentIndex --;
				}else{
					currentIndex ++;
				}
				n = searchNext();
				if(n == 1) return super.onTouchEvent(ent);
			}
			//上滑下滑
			else if(Math.abs(y - startY) >= scrollHeight){
				// An upward swipe goes to the next picture and a downward one to the previous.
				if(y < startY){
					currentIndex ++;
				}else{
					currentIndex --;
				}
				n = searchNext();
				if(n == 1) return super.onTouchEvent(ent);

			}
		}else if (act == MotionEvent.ACTION_CANCEL){
			Log.e(tag, "ACTION_CANCEL");
		}else if (act == MotionEvent.ACTION_OUTSIDE){
			Log.e(tag, "ACTION_OUTSIDE");
		}
		 
		return super.onTouchEvent(ent);
	}
    
    /**
     * Assumes the caller has already changed currentIndex and handles three cases. Past the end,
     * it either requests the next page and returns 1, leaving the index past the end until the
     * page arrives, or, once every page is loaded, shows the last-picture tip once and steps back.
     * Below zero, it shows the first-picture tip once and steps forward. Otherwise it loads the
     * picture and returns 0.
     */
    private int searchNext(){
    	if(currentIndex > imgIdList.size() - 1 && imgIdList.size() > 0 ){
			if(!isLoadedFindish){
				// The page number advances before the request. executeMessage rolls back both
				// indexes if no PageData comes back.
				currentPageIndex ++;
				SearchParam sp = new SearchParam(currentPageIndex, currentType);
				isLoading = true;
				showProgressDialog("正在加载...");
				SIUtil.listRes(sp, getHandler(), WHAT_SEARCH_TEXT);
				return 1;
			}else{
				if(!msgTips.containsKey("last_pic")){
					toast("已是最后一张图片");
					// Only the presence of the key matters, so the value is null.
					msgTips.put("last_pic", null);
				}
				currentIndex --;
				
			}
		}else if(currentIndex < 0){
			if(!msgTips.containsKey("first_pic")){
				toast("已是第一张图片");
				msgTips.put("first_pic", null);
			}
			currentIndex ++;
		}else{
			// Clearing the map lets the first/last tips show again after any normal move.
			msgTips.clear();
			currentPicId = imgIdList.get(currentIndex);
			isLoading = true;
			showProgressDialog("正在加载...");
			My.LoadResPic(currentPicId, getHandler(), WHAT_LOAD, currentType);
		}
    	return 0;
    }
    
    
    /****************************摇一摇****************************/
    private SensorManager mSensorMgr = null;

	private float lastX;
	private float lastY;
	private float lastZ;

	private float currShake;
	private float totalShake;

	private long lastTime;
	private long currTime;
	private long duration;
	
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] xyz = event.values;
		float x = xyz[0]; 
		float y = xyz[1];
		float z = xyz[2];
		currTime = System.currentTimeMillis();

		// 每次震动后的位置重置
		if (lastX == 0 && lastY == 0 && lastZ == 0) {
			lastTime = currTime;
		}

		// The score is the summed axis change scaled to a 200 ms window. For example, a change of
		// 3 over 400 ms adds 3/400*200 = 1.5. Readings that arrive within 200 ms of the previous
		// one add nothing.
		if ((currTime - lastTime) > 200) {
			duration = (currTime - lastTime);
			currShake = (Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ)) / duration * 200;
		} else {
			currShake = 0; // no movement measured over so short a time
		}

		totalShake += currShake;

		if (totalShake > 100) {
			Log.e(tag, "~~~totalShake=" + totalShake + "   x=" + x + " y=" + y + " z=" + z);

			totalShake = 0;
			lastX = 0;
			lastY = 0;
			lastZ = 0;
			lastTime = 0;
			currTime = 0;

			// This moves forward through the same path as a swipe, so page requests and
			// end-of-list tips apply here too.
			currentIndex ++;
			searchNext();
		}

		lastX = x;
		lastY = y;
		lastZ = z;
		lastTime = currTime;
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.e(tag, "onAccuracyChanged");
	}
	
	@Override
	protected void onPause() {
		// The listener is removed when the activity pauses and added again in onResume, so shakes
		// count only while the activity is in the foreground.
		if (mSensorMgr != null) {
			mSensorMgr.unregisterListener(this, sensor);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mSensorMgr != null) {
			mSensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		super.onResume();
	}
}
