package com.cc.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * 显示GIF动画的View。
 * <p>
 * 图片在后台线程(GifDecoder)解码, 各帧按自己的延时循环播放。wrap_content时View取图片大小;
 * 画面按原大小居中, 放不下时保持比例缩小(与My.mergeBitmap把前景居中合成到背景上一致)。
 * 不是GIF的图片(jpg、png等)当作一帧的静态图显示。解码结束(不论成败)时向gifViewHandler
 * 发送what=3282209的消息。destroyDrawingCache()同时停止动画并回收各帧位图
 * (View被设为GONE或从窗口移除时系统也会调用它)。
 */
public class GifView extends View {

	/** 解码结束时发给gifViewHandler的消息 */
	private static final int MSG_DECODE_FINISHED = 3282209;

	/** 显示方式 */
	public enum GifImageType {
		/** 全部帧解码完再显示; 未设置时解出一帧就显示一帧 */
		WAIT_FINISH
	}

	private GifImageType imageType;
	private Handler gifViewHandler;
	/** 解码回调与动画都在主线程上处理 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect dst = new Rect();

	/** 当前的解码器; 别的解码器的回调一律忽略 */
	private GifDecoder decoder;
	/** 可以显示的帧数 */
	private int available;
	private boolean finished;
	private int index;
	private GifFrame current;

	private final GifAction action = new GifAction() {
		@Override
		public void parseOk(boolean parseStatus, final int frameIndex, final GifDecoder frameDecoder) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					onParsed(frameIndex, frameDecoder);
				}
			});
		}
	};

	private final Runnable animator = new Runnable() {
		@Override
		public void run() {
			if (index + 1 < available) {
				showFrame(index + 1);
			} else if (finished) {
				showFrame(0);
			} else {
				// 下一帧还没解出来, 稍后再看
				uiHandler.postDelayed(this, delayOf(current));
			}
		}
	};

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImageType(GifImageType type) {
		imageType = type;
	}

	public void setGifViewHandler(Handler handler) {
		gifViewHandler = handler;
	}

	public Handler getGifViewHandler() {
		return gifViewHandler;
	}

	/** 显示GIF或其它格式的图片数据, 替换原来的图片 */
	public void setGifImage(byte[] data) {
		start(new GifDecoder(data, action));
	}

	/** 同setGifImage(byte[]); 流在解码线程里读完后关闭 */
	public void setGifImage(InputStream is) {
		start(new GifDecoder(is, action));
	}

	private void start(GifDecoder d) {
		release();
		decoder = d;
		d.start();
	}

	private void onParsed(int frameIndex, GifDecoder d) {
		if (d != decoder) {
			return;
		}
		if (frameIndex > 0) {
			if (imageType != GifImageType.WAIT_FINISH) {
				available = frameIndex;
				if (current == null) {
					showFrame(0);
				}
			}
			return;
		}
		finished = true;
		available = d.getFrameCount();
		if (current == null && available > 0) {
			showFrame(0);
		}
		if (gifViewHandler != null) {
			gifViewHandler.sendEmptyMessage(MSG_DECODE_FINISHED);
		}
	}

	private void showFrame(int i) {
		if (current == null) {
			requestLayout(); // 第一帧: 按图片大小重新测量
		}
		index = i;
		current = decoder.getFrame(i);
		invalidate();
		uiHandler.removeCallbacks(animator);
		if (!finished || available > 1) {
			uiHandler.postDelayed(animator, delayOf(current));
		}
	}

	/** 帧延时(毫秒); 0或过短的延时按浏览器的习惯当作100 */
	private static int delayOf(GifFrame frame) {
		return frame.delay > 10 ? frame.delay : 100;
	}

	/** 停止解码和动画, 回收已解出的帧 */
	private void release() {
		if (decoder == null) {
			return;
		}
		uiHandler.removeCallbacks(animator);
		decoder.interrupt();
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			Bitmap bm = decoder.getFrame(i).image;
			if (bm != null) {
				bm.recycle();
			}
		}
		decoder = null;
		current = null;
		available = 0;
		finished = false;
		index = 0;
		requestLayout();
		invalidate();
	}

	@Override
	public void destroyDrawingCache() {
		// View的构造方法里也会调到这里, 那时字段还未初始化(decoder为null, release直接返回)
		release();
		super.destroyDrawingCache();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getPaddingLeft() + getPaddingRight();
		int h = getPaddingTop() + getPaddingBottom();
		if (current != null) {
			w += current.image.getWidth();
			h += current.image.getHeight();
		}
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (current == null || current.image.isRecycled()) {
			return;
		}
		Bitmap bm = current.image;
		int cw = getWidth() - getPaddingLeft() - getPaddingRight();
		int ch = getHeight() - getPaddingTop() - getPaddingBottom();
		float scale = Math.min(1f, Math.min((float) cw / bm.getWidth(), (float) ch / bm.getHeight()));
		int w = Math.round(bm.getWidth() * scale);
		int h = Math.round(bm.getHeight() * scale);
		int left = getPaddingLeft() + (cw - w) / 2;
		int top = getPaddingTop() + (ch - h) / 2;
		dst.set(left, top, left + w, top + h);
		canvas.drawBitmap(bm, null, dst, paint);
	}
}
