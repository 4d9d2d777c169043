/*
 * Lets the user photograph a custom background for a picture template. create() reads the ResItem
 * handed over under Preview.KEY_DATA_RESITEM and asks My.LoadResPic for the template bytes;
 * executeMessage() receives them under WHAT_LOAD_DIY_TEMPLATE and plays them in the GifView drawn
 * over the camera preview. The photograph button captures a JPEG, and jpegCallback turns it into
 * an upright bitmap shown in ivBg while the camera is released. The sure button saves that bitmap
 * as a new background id and returns to Preview. The camera, the preview flag bIfPreview and the
 * captured bitmap are shared state, and each setup or teardown path must keep them consistent.
 */
package com.cc.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.Configs;
import com.cc.model.ResItem;
import com.cc.utility.CameraUtil;
import com.cc.utility.GifView;
import com.cc.utility.My;
import com.cc.utility.ReflexUtil;
import com.cc.utility.SIUtil;
import com.dalvolia.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class DiyPreview extends Cc implements SurfaceHolder.Callback {
	private static final int WHAT_LOAD_DIY_TEMPLATE = 0x11223344;
	private final String TAG = "DiyPreview--->";
	SurfaceView surfaceView;
	Button btnPhotograph, btnSure, btnCancel;
	ImageView ivBg;
	SurfaceHolder surfaceHolder;
	Camera mCameraDevice;
	Camera.Parameters mParameters;
	TextView tvTemplateName, tvChageTemplate;
	GifView gifViewer;
	ResItem resItem;
	Bitmap bitmap = null;
	/**
	 * True only while a camera is open and previewing; openCamera and setCameraParam skip their
	 * work when it is set, and resetCamera clears it.
	 */
	boolean bIfPreview = false;

	@Override
	protected int getContentView() {
		return R.layout.diy_preview;
	}

	@Override
	protected void initViews() throws Throwable {
		surfaceView = (SurfaceView) findViewById(R.id.diy_preview_surfaceview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		gifViewer = (GifView) findViewById(R.id.diy_preview_prospect_gif);
		gifViewer.setGifViewHandler(getHandler());

		ivBg = (ImageView) findViewById(R.id.diy_preview_bg);

		btnPhotograph = (Button) findViewById(R.id.diy_preview_function_bar_photograph);
		btnPhotograph.setOnClickListener(this);
		btnSure = (Button) findViewById(R.id.diy_preview_function_bar_sure);
		btnSure.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.diy_preview_function_bar_cancel);
		btnCancel.setOnClickListener(this);
		
		tvChageTemplate = (TextView) findViewById(R.id.diy_preview_status_bar_template_change);
		tvChageTemplate.setOnClickListener(this);
		
		tvTemplateName = (TextView) findViewById(R.id.diy_preview_status_bar_template_name);
	}

	@Override
	protected void create() throws Throwable {
		// With no item there is no template to show, so the method stops before the progress
		// dialog is built or a load is requested.
		resItem = (ResItem) getSerializableData(Preview.KEY_DATA_RESITEM);
		if (resItem == null) {
			My.Toast("图片模板加载失败！");
			return;
		}else{
			tvTemplateName.setText(resItem.getTitle());
		}
		
		initProgressDiallog();
		String resID = resItem.getResId();
		My.LoadResPic(resID, getHandler(), WHAT_LOAD_DIY_TEMPLATE);
	}

	@Override
	protected void executeLocalMessage(String tag, Serializable data) {

	}

	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);
		if (msg != null) {
			// Progress reports from the download drive the horizontal dialog built in
			// initProgressDiallog, labelled with text.
			if(msg.what==SIUtil.MSG_SendStateBack){
				My.processProgressDialog(progressDialog, msg, text);
			}else if (msg.what == WHAT_LOAD_DIY_TEMPLATE) {
				byte[] data = (byte[]) SIUtil.GetSentBackData(msg);
				// A null or empty reply counts as a failed download: the user gets the network
				// toast and the download dialog closes.
				if (data == null||data.length==0) {
					toastNetwork();
					closeProgressDialog();
					return;
				}else{
					// The decode spinner is shown only when the GifView has the handler that
					// initViews gave it.
					if(gifViewer.getGifViewHandler()!=null){
						showDecodeProgressDialog("正在加载,请等待...");
					}
					initGifViewer(data);
				}
			}else if(msg.what==3282209){
				closeDecodeProgressDialog();
				btnCancel.performClick();
			}
		}
	}

	String text = "正在下载模板";
	
	@Override
	protected void OnClick(View view) throws Throwable {
		if (view == btnPhotograph) {
			takePicture();
		} else if (view == btnSure) {
			// Sure needs a captured bitmap, which only jpegCallback sets.
			if(bitmap==null){
				My.Toast("请先拍照！", this);
				return;
			}
			// The photo is written as JPEG under a new random id, and that id becomes the item's
			// background before the item is passed back to Preview with this intent's action.
			String id = My.getDiyRandomId();
			String fileName = My.getResBgPath(id); 
			saveBitmapToFile(fileName, bitmap);
			resItem.setBgResId(id);
			getBundle().putSerializable(Preview.KEY_DATA_RESITEM, resItem);
			gotoActivity(getIntent().getAction(),Preview.class);
			destroyGifViewer();
			destroyIvBg();
			finish();
		} else if (view == btnCancel) {
			// Clears the shown photo, releases and recycles whatever is held, then opens the
			// camera and previews again.
			destroyIvBg();
			resetCamera();
			initCamera();
		} else if(view ==tvChageTemplate){
			destroyGifViewer();
			destroyIvBg();
			finish();
		}
	}
	
	/**
	 * Opening must come before parameter setup, because setCameraParam does nothing while
	 * mCameraDevice is null.
	 */
	private void initCamera(){
		openCamera();
		setCameraParam();
	}
	
	private void openCamera() {
		try {
			ivBg.setVisibility(View.GONE);
			surfaceView.setVisibility(View.VISIBLE);
			// Skipping the open while a preview runs keeps a second Camera.open from being tried
			// on a device this activity already holds.
			if (!bIfPreview) {
				mCameraDevice = Camera.open();
			}
		} catch (Exception e) {
			e.printStackTrace();
			resetCamera();
		}
	}

	@SuppressWarnings("unchecked")
	private void setCameraParam() {
		if (mCameraDevice != null) {
			if (!bIfPreview) {
				try {
					// The preview surface is attached before startPreview, as the Camera API
					// requires.
					mCameraDevice.setPreviewDisplay(surfaceHolder);
					mParameters = mCameraDevice.getParameters();
					printCameraSize();
					Camera.Size preSize = mParameters.getPreviewSize();
					Camera.Size picSize = mParameters.getPictureSize();
					String before = preSize.width +"X" + preSize.height+"---"
								+picSize.width +"X" + picSize.height;
					Log.e(TAG,"before setting="+before);
					//设置相机的分辨率
					int screenWidth = Configs.getScreenWidth();
					int screenHeight = Configs.getScreenHeight();
					// The result reports whether CameraUtil could apply sizes suited to the
					// screen; it is checked before setParameters.
					boolean result = CameraUtil.setCameraParameters(mCameraDevice, mParameters, screenWidth, screenHeight);
					mParameters.setPictureFormat(PixelFormat.JPEG);
					mParameters.set("rotation", 90);
					// setDisplayOrientation is reached through reflection and only above SDK level
					// 4, so that a failure there is caught without aborting the rest of the setup.
					if(Build.VERSION.SDK_INT>4){
						try {
							ReflexUtil.invokeMethod(mCameraDevice, "setDisplayOrientation", new Class[]{int.class}, new Object[]{90});
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					Log.e(TAG,"screen.width="+screenWidth+"\tscreen.height="+screenHeight);
					preSize = mParameters.getPreviewSize();
					picSize = mParameters.getPictureSize();
					String after = preSize.width +"X" + preSize.height+"---"
							+picSize.width +"X" + picSize.height;
					Log.e(TAG,"after setting="+after);
					try {
						// When the size setup failed, the parameters are read again from the
						// device, which drops the edits made above, including the JPEG format and
						// the rotation.
						if(!result){
							mParameters = mCameraDevice.getParameters();
						}
						mCameraDevice.setParameters(mParameters);
					} catch (Exception e) {
						e.printStackTrace();
					}
					setSurfaceViewSize(mParameters);
					mCameraDevice.startPreview();//开始预览图像
					this.bIfPreview = true;
					//拍照时先进行聚焦
					SystemClock.sleep(200);
					mCameraDevice.autoFocus(null);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure in setup releases the camera and resets the preview flag, so a
					// later initCamera starts clean.
					resetCamera();
				}
			}
		}
	}
	
	/**
	 * Sizes the surface to the screen width at the preview's portrait aspect ratio. For a 640x480
	 * preview the sides are swapped to 480 wide by 640 tall, the ratio is 0.75, and on a
	 * 480-pixel-wide screen the view becomes 480 by 640.
	 */
	private void setSurfaceViewSize(Camera.Parameters parameters) {
		int width = parameters.getPreviewSize().width; 
		int height = parameters.getPreviewSize().height;
		if(width>height){
			int temp = width;
			width = height;
			height = temp;
		}
		double cameraRatio = Double.parseDouble(CameraUtil.df.format(width*1.0/height));
		ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
		params.width = Configs.getScreenWidth();
		params.height = (int) (params.width*1.0/cameraRatio);
		surfaceView.setLayoutParams(params);
		Log.e(TAG,"surfaceView.width="+params.width+"   surfaceView.height="+params.height);
	}

	@SuppressWarnings("unchecked")
	private void printCameraSize() {
		String preSize = "本相机所支持的尺寸--->";
		Log.e(TAG, preSize);
		List<?> list = (List<?>) ReflexUtil.invokeMethod(mParameters, "getSupportedPreviewSizes", new Class[]{}, new Object[]{});
		Iterator<?> iter = list.iterator();
		while(iter.hasNext()){
			Camera.Size size = (Camera.Size) iter.next();
			preSize = size.width + "x" + size.height+" = "+CameraUtil.df.format(size.width*1.0/size.height);
			Log.e(TAG + "-preSize", preSize);
		}
		String picSize = "";
		List<?> picList = (List<?>) ReflexUtil.invokeMethod(mParameters, "getSupportedPictureSizes", new Class[]{}, new Object[]{});
		iter = picList.iterator();
		while(iter.hasNext()){
			Camera.Size size = (Camera.Size) iter.next();
			picSize = size.width + "---" + size.height+" = "+CameraUtil.df.format(size.width*1.0/size.height);
			Log.e(TAG + "-picSize", picSize);
		}
	}
	
	/**
	 * Releases the camera and recycles the held bitmap; callers that need the bitmap must take it
	 * out of the field first, as jpegCallback does.
	 */
	private void resetCamera() {
		try {
			surfaceView.setVisibility(View.GONE);
			if (mCameraDevice != null) {
				mCameraDevice.stopPreview();
				mCameraDevice.release();
				mCameraDevice = null;
				bIfPreview = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (bitmap != null) {
			try {
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		bitmap = null;
	}

	private void takePicture() {
		if (mCameraDevice != null) {
			mCameraDevice.takePicture(null, null, jpegCallback);
			mCameraDevice.stopPreview();
		}
	}

	/** Handles data for jpeg picture */
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				// A landscape capture is rescaled so its short side matches the screen width and
				// is then turned 90 degrees. For a 1600x1200 photo on a 480-wide screen, if
				// CameraUtil.df gives 1.33, the scales are 638/1600 and 480/1200, and the result
				// is about 480 wide by 638 tall.
				ivBg.setVisibility(View.VISIBLE);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if(bitmap!=null){
					// 按比例缩放图片
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					if (width > height) {// 当手机水平摆放时
						System.gc();
						float scaleWidth = 1;
						float scaleHeight = 1;
						int screenWidth = Configs.getScreenWidth();
						int screenHeight = Configs.getScreenHeight();
						double rate = Double.parseDouble(CameraUtil.df.format(width*1.0/height));
						int realWidth = (int) (screenWidth*rate);
						int realHeight = screenWidth; 
						scaleWidth = realWidth*1.0f/width;
						scaleHeight = realHeight*1.0f/height;
						Matrix matrix = new Matrix();
						matrix.postScale(scaleWidth, scaleHeight);
						matrix.postRotate(90f);
						Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
						// 回收原bitmap
						if (bitmap != null && !bitmap.isRecycled() && bitmap != bm) {
							bitmap.recycle();
							bitmap = null;
						}
						double rate_result = Double.parseDouble(CameraUtil.df.format(bm.getHeight()*1.0/bm.getWidth()));
						Log.e(TAG, "旋转后的大小 width=" + bm.getWidth() + " height=" + bm.getHeight() + "   比例前=" + rate + " 比例后=" + rate_result);
						ivBg.setImageBitmap(bm);
						bitmap = bm;
					} else {
						ivBg.setImageBitmap(bitmap);
					}
					// release the camera but keep the picture just taken
					Bitmap taken = bitmap;
					bitmap = null;
					resetCamera();
					bitmap = taken;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	/** Handles data for raw picture */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

		}
	};

	private void saveBitmapToFile(String fileName, Bitmap bitmap){
		BufferedOutputStream bos = null;
		try {
			File file = new File(fileName);
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// Compresses at JPEG quality 80; failures are only logged, and the stream is closed in
			// every case.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(bos!=null){
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private int getOrientation(){
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		return display.getOrientation();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d(TAG, "surfaceChanged\tformat="+format+"\twidth="+w+"\theight="+h);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		// A destroyed surface can no longer show the preview, so the camera is released here.
		resetCamera();
	}

	@Override
	protected void onStop() {
		// Stop and destroy run the same cleanup; destroyBitmap checks for null and for recycling,
		// so running it twice is harmless.
		destroyGifViewer();
		destroyIvBg();
		destroyBitmap();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		destroyGifViewer();
		destroyIvBg();
		destroyBitmap();
		super.onDestroy();
	}

	private void initGifViewer(byte[] data){
		if(gifViewer!=null){
			// The old drawing cache is dropped before the new data is set; WAIT_FINISH is the type
			// set before the data is given to the GifView.
			destroyGifViewer();
			gifViewer.setGifImageType(GifView.GifImageType.WAIT_FINISH);
			gifViewer.setGifImage(data);
		}
	}
	
	private void destroyGifViewer(){
		if(gifViewer!=null){
			gifViewer.destroyDrawingCache();
		}
	}
	
	private void destroyIvBg(){
		if(ivBg!=null){
			ivBg.setImageBitmap(null);
			ivBg.destroyDrawingCache();
		}
	}
	
	private void destroyBitmap(){
		// After recycling, the field is set to null so that later checks see that no photo is
		// held.
		if(bitmap!=null&&!bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}
	}
	
	ProgressDialog decodeProgressDialog = null;
	public final static int WHAT_LOAD_DIY_DECODE = 0x11223345;
	private void showDecodeProgressDialog(String message) {
		if (decodeProgressDialog == null) {
			decodeProgressDialog = new ProgressDialog(this);
			decodeProgressDialog.setCancelable(true);
			decodeProgressDialog.setMax(100);
			decodeProgressDialog.setMessage(message);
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
		// Setting the field to null makes the next showDecodeProgressDialog build a new dialog
		// with its own message.
		decodeProgressDialog = null;
	}
	
	 private void initProgressDiallog(){
    	// Builds the download progress dialog that executeMessage passes to
    	// My.processProgressDialog; it starts at 0 of a maximum of 1, at 0.6 alpha.
    	progressDialog = new ProgressDialog(this);
		progressDialog.getWindow().getAttributes().alpha = 0.6f; // 设置透明度
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("加载中，请稍等...");
		progressDialog.setMax(1);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
    }
}
