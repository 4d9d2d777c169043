/*
 * Keeps advert display settings as strings in the map that Settings.getAdvert() returns. Each
 * static getter reads one key and returns a date string, a float or an int, with a default when
 * the key is absent. Each setter stores String.valueOf of its argument. Setters change only that
 * in-memory map, so saveAdvertSettings must be called afterwards to hand it to Settings.save. Any
 * exception there is printed and dropped, leaving the map changed but unsaved.
 */
package com.cc.settings;

public class Advert  extends Cc<String>{
	private static final long serialVersionUID = 4535939219714525571L;
	public static final String KEY_Advert_ShowRate = "KEY_Advert_ShowRate";
	public static final String KEY_Advert_ShowLast_Number = "KEY_Advert_ShowLast_Number";
	public static final String KEY_Advert_LastGetDate = "KEY_Advert_LastGetDate";
	public static final String KEY_Advert_CallOut_IsShow = "KEY_Advert_CallOut_IsShow";

	/**
	 * 获取最后获取广告日期
	 * @return
	 */
	public static String getLastGetAdvertDate(){
		// Returns null when no date has been stored; the text comes back exactly as the setter
		// received it, with no format check.
		String s = Settings.getAdvert().getSettings().get(KEY_Advert_LastGetDate);
		return s;
	}
	/**
	 * 设置最后获取广告日期
	 * @param date
	 */
	public static void setLastGetAdvertDate(String date){
		Settings.getAdvert().getSettings().put(KEY_Advert_LastGetDate, date);
	}
	/**
	 * 获取显示广告百分比
	 * @return
	 */
	public static float getShowRate(){
		String s = Settings.getAdvert().getSettings().get(KEY_Advert_ShowRate);
		if (s == null){
			// Defaults to 50 when unset. setShowRate(30f) stores "30.0", which parses back to
			// 30.0, while text that is not a number makes Float.parseFloat throw
			// NumberFormatException.
			return 50f;
		}
		return Float.parseFloat(s);
	}
	/**
	 * 设置显示广告百分比
	 * @param rate
	 */
	public static void setShowRate(float rate){
		Settings.getAdvert().getSettings().put(KEY_Advert_ShowRate, String.valueOf(rate));
	}
	/**
	 * 获取显示广告连续次数
	 * @return
	 */
	public static int getShowLastNumber(){
		String strTmpNum = Settings.getAdvert().getSettings().get(KEY_Advert_ShowLast_Number);
		if (strTmpNum == null){
			// Defaults to 1 when unset; setShowLastNumber(3) stores "3", which Integer.parseInt
			// turns back into 3.
			return 1;
		}
		return Integer.parseInt(strTmpNum);
	}
	/**
	 * 设置显示广告连续次数
	 * @param num
	 */
	public static void setShowLastNumber(int num){
		Settings.getAdvert().getSettings().put(KEY_Advert_ShowLast_Number, String.valueOf(num));
	}
	/**
	 * 保存设置 
	 */
	public  static void   saveAdvertSettings(){
		try {
			Settings.save( Settings.getAdvert());
		} catch (Exception e) {
			e.printStackTrace();;
		} 
	}
}
