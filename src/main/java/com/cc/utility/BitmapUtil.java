package com.cc.utility;

import android.graphics.Bitmap;

/**
 * 位图工具
 */
public class BitmapUtil {

	/**
	 * 把位图缩放成width x height(列表缩略图用)。得到新位图后原位图即被回收, 调用者不要再用它。
	 * 
	 * @return 缩放后的位图; bitmap为null时返回null
	 */
	public static Bitmap narrowBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		Bitmap bm = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (bm != bitmap) {
			bitmap.recycle();
		}
		return bm;
	}
}
