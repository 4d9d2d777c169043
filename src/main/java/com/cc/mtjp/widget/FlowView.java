/*
 * Shows one picture in a multi-column layout. The caller sets the file name, an optional
 * AssetManager, the item width and the handler, then calls LoadImage. LoadImage decodes the
 * picture, sizes the view to the column width while keeping the aspect ratio, and posts a what=1
 * message carrying the view and its height. recycle frees the bitmap but leaves the layout height
 * in place, and Reload decodes the picture again without posting another message.
 */
package com.cc.mtjp.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;

/**
 * 瀑布流中的一张缩略图：按列宽缩放图片，加载后以what=1、arg2=高度通知viewHandler
 */
public class FlowView extends ImageView {
	private AssetManager am;
	private String type;
	private int rowIndex;
	private int columnIndex;
	private String imgId;
	private Handler viewHandler;
	private String fileName;
	private int itemWidth;
	private Bitmap bitmap;

	public FlowView(Context context) {
		super(context);
	}

	/**
	 * 加载图片并通知添加到列中，加载失败时高度为0
	 */
	public void LoadImage() {
		bitmap = decode();
		int height = 0;
		if (bitmap != null) {
			// Scales the height to the column width. Example: a 400 x 600 picture at itemWidth 200
			// gives 600 * 200 / 400 = 300. Math.max keeps a zero-width bitmap from dividing by
			// zero.
			height = bitmap.getHeight() * itemWidth / Math.max(bitmap.getWidth(), 1);
			setLayoutParams(new LinearLayout.LayoutParams(itemWidth, height));
			setImageBitmap(bitmap);
		}
		if (viewHandler != null) {
			Message msg = viewHandler.obtainMessage(1, this);
			msg.arg2 = height;
			viewHandler.sendMessage(msg);
		}
	}

	/**
	 * 重新加载已回收的图片，不再通知添加
	 */
	public void Reload() {
		// Skips decoding while a bitmap is still held, so calling it twice does not decode twice.
		if (bitmap == null) {
			bitmap = decode();
			setImageBitmap(bitmap);
		}
	}

	/**
	 * 回收图片，保留视图高度
	 */
	public void recycle() {
		setImageBitmap(null);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * Reads from assets when an AssetManager is set and otherwise treats fileName as a file path.
	 * A missing name, a read error or an undecodable file all end in null.
	 */
	private Bitmap decode() {
		if (fileName == null)
			return null;
		try {
			if (am != null) {
				InputStream in = am.open(fileName);
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
			return BitmapFactory.decodeFile(fileName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setAm(AssetManager am) {
		this.am = am;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public String getImgId() {
		return imgId;
	}

	public void setImgId(String imgId) {
		this.imgId = imgId;
	}

	public void setViewHandler(Handler viewHandler) {
		this.viewHandler = viewHandler;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setItemWidth(int itemWidth) {
		this.itemWidth = itemWidth;
	}
}
