/*
 * Chooses camera preview and picture sizes whose aspect ratio matches the screen and writes them
 * into the given Camera.Parameters. setCameraParameters tries a fixed series of strategies and
 * returns as soon as one succeeds: exact ratio matches in the camera's supported lists, then
 * entries from the built-in sizeMap table that the camera accepts, then the closest
 * preview/picture pair with equal ratios, then fallbacks that keep the preview and look for a
 * picture size with the same ratio. Every ratio is formatted through df and parsed back, so ==
 * compares values rounded to at most five decimals. sizeMap is filled once in the static
 * initializer and only read afterwards.
 */
package com.cc.utility;

import android.hardware.Camera;
import android.util.Log;

import com.cc.model.CameraSize;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CameraUtil
{
	
	/**
	 * 设置相机的预览和图片尺寸
	 * @param camera
	 * @param param
	 * @param screenWidth
	 * @param screenHeight
	 * @return 如果设置了合适的尺寸则返回true
	 */
	public static boolean setCameraParameters(Camera camera, Camera.Parameters param, int screenWidth, int screenHeight)
	{
		//屏幕的宽一定要大于高
		if (screenHeight > screenWidth)
		{
			// The width is made the longer side because the camera lists its sizes in landscape
			// form; for example 540x960 becomes 960x540, giving a target ratio of 1.77778.
			int tmp = screenWidth;
			screenWidth = screenHeight;
			screenHeight = tmp;
		}
		
		boolean isSet = false;
		
		// Both supported lists are obtained through ReflexUtil and cast unchecked; the loops below
		// iterate them directly.
		List<Camera.Size> preiewSizeList = (List<Camera.Size>)ReflexUtil.invokeMethod(param, "getSupportedPreviewSizes", new Class[]{}, new Object[]{});
		List<Camera.Size> pictureSizeList = (List<Camera.Size>)ReflexUtil.invokeMethod(param, "getSupportedPictureSizes", new Class[]{}, new Object[]{});

		// The starting preview size is kept so that strategy 4 can restore it when a custom size
		// is rejected.
		int tmpPreW = param.getPreviewSize().width;
		int tmpPreH = param.getPreviewSize().height;
		
		/**
		 * 相机预览尺寸默认是以宽>高设置的，而屏幕尺寸的宽可能小于高，所以前面交换了他们2个值
		 */
		double targetRatio = Double.parseDouble(df.format(screenWidth * 1.0 / screenHeight));
		// Every supported preview size with exactly the target ratio is applied in turn, so the
		// last match in list order is the one left in param.
		for (Camera.Size size : preiewSizeList)//在预览中找到了合适的宽高
		{
			double sizeRatio = Double.parseDouble(df.format(size.width * 1.0 / size.height));
			if (sizeRatio == targetRatio)
			{
				param.setPreviewSize(size.width, size.height);
			}
		}
		
		// These sizes, taken after the first pass, are what strategy 0 at the end compares against
		// and restores.
		int defaultPreWidth = param.getPreviewSize().width;
		int defaultPreHeight = param.getPreviewSize().height;
		int defaultPicWidth = param.getPictureSize().width;
		int defaultPicHeight = param.getPictureSize().height;
		
		//设置方式1:如果在预览列表中找到了与屏幕比例相同的,则设置为预览尺寸,同时在图片尺寸中也找到了与屏幕比例相同的,设置为图片尺寸
		for (Camera.Size pre : preiewSizeList)
		{
			// Strategy 1 needs both a preview and a picture size with exactly the target ratio;
			// the first such pair in list order is applied and the method returns true.
			double previewRatio = Double.parseDouble(df.format(pre.width * 1.0 / pre.height));
			if (previewRatio == targetRatio)//在预览中找到了合适的宽高
			{
				for (Camera.Size pic : pictureSizeList)
				{
					double pictureRatio = Double.parseDouble(df.format(pic.width * 1.0 / pic.height));
					if (pictureRatio == targetRatio)//图片中也找到了合适的宽高，现在都设置为预览和图片的大小了
					{
						param.setPreviewSize(pre.width, pre.height);
						param.setPictureSize(pic.width, pic.height);
						Log.e(tag, "设置方式为(1)," +
								"pre.width=" + pre.width + "  pre.height=" + pre.height + 
								"  pic.width=" + pic.width + "  pic.height=" + pic.height);
						isSet = true;
						return isSet;
					}
				}
			}
		}

		//设置方式2：在自定义的预览和图片尺寸列表中比屏幕比例相等的预览和图片都存在
		String key = screenWidth + "x" + screenHeight;
		// Strategy 2 runs only for screen sizes that have their own entry in sizeMap, such as
		// "960x540".
		if (sizeMap.containsKey(key))
		{
			// A candidate must be within minProportion_01 (0.1) of the target and strictly closer
			// than the last accepted one; the 0.5 start only bounds the first comparison.
			double minPreviewDiff = 0.5;
			double minPictureDiff = minPreviewDiff;
			int previewFound = 0;
			int pictureFound = previewFound;
			//先在预览尺寸中找一个合适的
			ArrayList<CameraSize> preViewList = sizeMap.get(key);
			for (CameraSize pre : preViewList)
			{
				double previewRatio = Double.parseDouble(df.format(pre.getWidth() * 1.0 / pre.getHeight()));
				double tmpAbs = Math.abs(previewRatio - targetRatio);
				if (tmpAbs <= minProportion_01 && tmpAbs < minPreviewDiff)
				{
					// The current size is kept so the catch block can roll param back;
					// camera.setParameters decides acceptance. For 960x540, 1280x720 gives 1.77778
					// with difference 0 and is accepted, while 1920x1080 (also 0) and 800x448
					// (1.78571) are not strictly closer and are skipped.
					Camera.Size kept = param.getPreviewSize();
					try
					{
						param.setPreviewSize(pre.getWidth(), pre.getHeight());
						camera.setParameters(param); // throws for a size the camera does not support
						previewFound = 1;
						minPreviewDiff = tmpAbs;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Log.e(tag, "自定义的预览尺寸 width=" + pre.getWidth() + "  height=" + pre.getHeight() + "  不受支持" + e.getMessage());
						param.setPreviewSize(kept.width, kept.height);
					}
				}
			}

			//找到了合适的预览尺寸，直接看看图片中是否存在合适的尺寸
			if (previewFound == 1)
			{
				// Picture candidates come from the shared "sizeList_pic" entry rather than the
				// per-screen list, using the same tolerance and rollback as the previews.
				ArrayList<CameraSize> sizeList_pic = sizeMap.get("sizeList_pic");
				for (CameraSize pic : sizeList_pic)
				{
					double pictureRatio = Double.parseDouble(df.format(pic.getWidth() * 1.0 / pic.getHeight()));
					double tmpAbs = Math.abs(pictureRatio - targetRatio);
					if (tmpAbs <= minProportion_01 && tmpAbs < minPictureDiff)
					{
						Camera.Size kept = param.getPictureSize();
						try
						{
							param.setPictureSize(pic.getWidth(), pic.getHeight());
							camera.setParameters(param); // throws for a size the camera does not support
							pictureFound = 1;
							minPictureDiff = tmpAbs;
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Log.e(tag, "自定义的图片尺寸 width=" + pic.getWidth() + "  height=" + pic.getHeight() + "  不受支持" + e.getMessage());
							param.setPictureSize(kept.width, kept.height);
						}
					}
				}	
			}

			// Both sizes must have been accepted; otherwise execution falls through with any
			// accepted custom preview still set in param and on the camera.
			if (previewFound == 1 && pictureFound == 1)
			{
				isSet = true;
				Log.e(tag, "设置方式为(2)," +
						"pre.width=" + param.getPreviewSize().width + "  pre.height=" + param.getPreviewSize().height + 
						"  pic.width=" + param.getPictureSize().width + "  pic.height=" + param.getPictureSize().height);
				return isSet;
			}
		}

		//设置方式3:在系统的预览列表或图片列表 ，逐个写较就可以了（不在自定义列表中的预览和图片比较）
		double m = 0.5;
		// Strategy 3 considers every preview/picture pair with identical ratios lying within m of
		// the target, narrowing m to each accepted distance; the 50000 starting values are larger
		// than any real width, so the first accepted pair always replaces them.
		int minPrewWidth = 50000, minPrewHeight = 50000;
		int minPicWidth = 50000, minPicHeight = 50000;
		{
			for (Camera.Size pre : preiewSizeList)//在预览中找到了合适的宽高
			{
				double previewRatio = Double.parseDouble(df.format(pre.width * 1.0 / pre.height));
				for (Camera.Size pic : pictureSizeList)
				{
					double pictureRatio = Double.parseDouble(df.format(pic.width * 1.0 / pic.height));
					if (previewRatio == pictureRatio)//预览和图片的比例相同
					{
						double tmp1 = Math.abs(previewRatio - targetRatio);
						Log.e(tag, "tmp1=" + tmp1 + "  m=" + m);
						if (tmp1 <= m)//在系统的尺寸中找到了一个更合适的
						{
							// A strictly closer ratio replaces both sizes; on a tie only a smaller
							// width replaces, and preview and picture are checked separately, so
							// the kept preview and picture may come from different pairs.
							if (tmp1 < m || pre.width < minPrewWidth)//比例更接近，或比例一样而更小，就赋值
							{
								minPrewWidth = pre.width;
								minPrewHeight = pre.height;
							}
							if (tmp1 < m || pic.width < minPicWidth)
							{
								minPicWidth = pic.width;
								minPicHeight = pic.height;
							}
							m = tmp1;
							// param is rewritten on each accepted pair, so after the loops it
							// holds the final minimums.
							param.setPreviewSize(minPrewWidth, minPrewHeight);
							param.setPictureSize(minPicWidth, minPicHeight);
							Log.e(tag, "设置方式为(3),pre.width=" + minPrewWidth + "  pre.height=" + minPrewHeight + 
									"  pic.width=" + minPicWidth + "  pic.height=" + minPicHeight);
							isSet = true;
						}
					}
				}
			}
			
			if (isSet)
			{
				return isSet;
			}
		}
		
		// At this point no preview/picture pair shared a ratio within 0.5 of the target.
		if (isSet == false)
		{
			//设置方式4:前面几种设置方式都失败后在自定义的列表中逐个比较设置预览屏幕尽量大
			if (sizeMap.containsKey(key))
			{
				// Strategy 4 keeps the first custom preview whose getProportion equals the target
				// and that the camera accepts; a rejected one is undone by writing the starting
				// preview size back to param and the camera.
				ArrayList<CameraSize> cameraSizeList = sizeMap.get(key);
				for (CameraSize cameraSize : cameraSizeList)
				{
					if (cameraSize.getProportion() == targetRatio)
					{
						param.setPreviewSize(cameraSize.getWidth(), cameraSize.getHeight());
						Log.e(tag, "设置方式为(4-0)," + "pre.width=" + cameraSize.getWidth() + "  pre.height=" + cameraSize.getHeight());
						try
						{
							camera.setParameters(param);
							tmpPreW = cameraSize.getWidth();
							tmpPreH = cameraSize.getHeight();
							break;
						}
						catch (Exception e)
						{
							Log.e(tag, "自定义的预览尺不支持"+ e.getMessage());
							param.setPreviewSize(tmpPreW, tmpPreH);
							camera.setParameters(param);
						}
					}
				}
			}

			if (isSet == false)
			{
				//设置方式5：分析系统图片尺寸的最大值然后当做图片尺寸大小（前提是预览已经设置成功了）
				int tmpWidth = 0;
				// Strategy 5 looks for a picture size with the current preview's ratio; tmpWidth
				// holds the widest match seen so far, and the first match that is wider than all
				// earlier ones and fits within 3000x2000 is applied, ending the loop.
				Camera.Size tmpSize = param.getPreviewSize();
				double tmpPreviewNumber = Double.parseDouble(df.format(tmpSize.width * 1.0 / tmpSize.height));
				for (Camera.Size pic : pictureSizeList)
				{
					double sizeRatio = Double.parseDouble(df.format(pic.width * 1.0 / pic.height));
					if (tmpPreviewNumber == sizeRatio)
					{
						if (pic.width > tmpWidth)
						{
							tmpWidth = pic.width;
							if (pic.width <= 3000 && pic.height <= 2000)//限制图片尺寸不超过3000x2000
							{
								param.setPictureSize(pic.width, pic.height);
								Log.e(tag, "设置方式为(4-1)," +
										"pre.width=" + tmpSize.width + "  pre.height=" + tmpSize.height + 
										"  pic.width=" + pic.width + "  pic.height=" + pic.height);
								isSet = true;
								break;
							}
						}
					}
				}
				// Returns true as soon as any same-ratio picture size was seen, including when
				// every one exceeded the limit and param was not changed.
				if (tmpWidth > 0)
				{
				    return true;
				}
				
				//设置方式6：在自定义的图片尺寸中进行最后的尝试
				double previewRatio = Double.parseDouble(df.format(param.getPreviewSize().width * 1.0 / param.getPreviewSize().height));
				// Strategy 6 applies the first custom picture size with the preview's ratio that
				// the camera accepts and returns true.
				ArrayList<CameraSize> picSizeList = sizeMap.get("sizeList_pic");
				for (CameraSize cs : picSizeList)
				{
					double pictureRatio = Double.parseDouble(df.format(cs.getWidth() * 1.0 / cs.getHeight()));
					if (previewRatio == pictureRatio)
					{
						Log.e(tag, "设置方式为(4-2)"+ " pic.width=" + cs.getWidth() + "  pic.height=" + cs.getHeight());
						try
						{
							param.setPictureSize(cs.getWidth(), cs.getHeight());
							camera.setParameters(param);
							isSet = true;
							return isSet;
						}
						catch (Exception e)
						{
							Log.e(tag, "自定义的图片尺不支持"+ e.getMessage());
						}
					}
				}
				
				//设置方式0:前面设置失败，但还没有走到设置方式4 和 5中(即没有对默认的参数进行设置,默认的参数可以支持)
				double curPrew = Double.parseDouble(df.format(param.getPreviewSize().width * 1.0 / param.getPreviewSize().height));
				// Strategy 0: when the current preview and picture ratios equal those taken after
				// the first pass, those sizes are written back, and the method still returns
				// false.
				double curPic = Double.parseDouble(df.format(param.getPictureSize().width * 1.0 / param.getPictureSize().height));
				double oldPrew = Double.parseDouble(df.format((defaultPreWidth * 1.0 / defaultPreHeight)));
				double oldPic = Double.parseDouble(df.format((defaultPicWidth * 1.0 / defaultPicHeight)));
				if (curPrew == oldPrew && curPic == oldPic)
				{
					Log.e(tag, "设置前和设置后一样了");
					param.setPreviewSize(defaultPreWidth, defaultPreHeight);
					param.setPictureSize(defaultPicWidth, defaultPicHeight);
				}
			}
		}
		
		return isSet;
	}
	
	/**
	 * Tolerance used by strategy 2 for custom preview and picture ratios.
	 */
	static final double minProportion_01 = 0.1;
	static final double minProportion_02 = 0.2;
	private static final String tag = "CameraUtil--->";
	//设置图片比例小数点格式
	public static final DecimalFormat df = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US)); // parsed back by Double
	/**
	 * Keys are landscape screen sizes in "WxH" form, plus the special key "sizeList_pic" holding
	 * the custom picture sizes used by strategies 2 and 6.
	 */
	private static final HashMap<String, ArrayList<CameraSize>> sizeMap = new HashMap<String, ArrayList<CameraSize>>();
	static
	{
		final String s1 = "960x540";
		ArrayList<CameraSize> sizeList_960x540 = new ArrayList<CameraSize>();
		sizeList_960x540.add(new CameraSize(1280, 720));
		sizeList_960x540.add(new CameraSize(1920, 1080));
		sizeList_960x540.add(new CameraSize(800, 448));
		sizeMap.put(s1, sizeList_960x540);
		
		ArrayList<CameraSize> sizeList_pic = new ArrayList<CameraSize>();
		sizeList_pic.add(new CameraSize(1280, 720));
		sizeList_pic.add(new CameraSize(2048, 1152));
		sizeList_pic.add(new CameraSize(960, 540));
		sizeList_pic.add(new CameraSize(1280, 768));
		sizeList_pic.add(new CameraSize(800, 480));
		sizeList_pic.add(new CameraSize(1280, 960));
		sizeList_pic.add(new CameraSize(2592, 1456));
		sizeMap.put("sizeList_pic", sizeList_pic);
	}
	
	/**
	 * Rounded with df like every ratio in setCameraParameters, so they can be compared with ==.
	 */
	static final double b_960x540 = Double.parseDouble(df.format(960.0/540.0));//1.7777
	static final double b_854x480 = Double.parseDouble(df.format(854.0/480.0));//1.7791
}
