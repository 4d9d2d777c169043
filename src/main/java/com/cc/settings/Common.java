/*
 * Stores call-screen, ring, picture and update preferences as strings in the map from
 * Settings.getCommon(). Each getter looks up one key and converts it with Boolean.parseBoolean or
 * Integer.parseInt, returning a fixed default when the key is missing. Each setter writes
 * String.valueOf of its argument. Setters touch only the in-memory map, so changes are stored only
 * after saveCommonSettings passes the object to Settings.save, which prints and swallows any
 * exception.
 */
package com.cc.settings;

import com.cc.utility.My;

public class Common extends Cc<String>{

	private static final long serialVersionUID = -2658812013681647764L;

	public static final String KEY_Display_CallOutScreen = "KEY_Display_CallOutScreen";
	public static final String KEY_Display_CallScreen_Type = "KEY_Display_CallScreen_Type";
	public static final String KEY_Display_ItsCall_Screen_Type = "KEY_Display_ItsCall_Screen_Type";
	public static final String KEY_Display_CallInScreen = "KEY_Display_CallInScreen";
	public static final String KEY_Choice_AutoAnswer = "KEY_Choice_AutoAnswer";
	public static final String KEY_Switcher_ShowAreaInfo ="KEY_Switcher_ShowAreaInfo";
	public static final String KEY_New_VersionInfo ="KEY_New_VersionInfo";
	public static final String KEY_New_Version_Noticed="KEY_New_Version_Noticed";
	public static final String KEY_Ring_Preview_Type="KEY_Ring_Preview_Type";
	public static final String KEY_VersionInfo="KEY_VersionInfo";
	public static final String KEY_Picture_Preview_Type="KEY_Picture_Preview_Type";
	public static final String KEY_is_Switcher_AutoUpdate = "KEY_is_Switcher_AutoUpdate";
	public static final String KEY_CcHasRootPermission="KEY_CcHasRootPermission";
	public static final String KEY_IsInstallCcPhone="KEY_IsInstallCcPhone";

	public static final String KEY_IsStartRandomRing="KEY_IsStartRandomRing";
	public static final String KEY_PLAY_RING_TYPE = "KEY_PLAY_RING_TYPE";
	public static final String KEY_SHOW_PICTURE_TYPE = "KEY_SHOW_PICTURE_TYPE";
	/**
	 * 获取是否显示去电屏幕呼叫
	 * @return
	 */
	public static boolean getIsShowDisplayCalloutScreen(){
		// Unset means true. Boolean.parseBoolean gives true only for "true" in any letter case, so
		// any other stored text reads as false.
		String s = Settings.getCommon().getSettings().get(KEY_Display_CallOutScreen);
		if (s == null){
			return true;
		}
		return Boolean.parseBoolean(s);
	}
	/**
	 * 设置是否显示去电图片屏幕
	 * @param isShow
	 */
	public static void setIsShowDisplayCalloutScreen(boolean isShow){
		Settings.getCommon().getSettings().put(KEY_Display_CallOutScreen, String.valueOf(isShow));
	}
	/**
	 * 获取显示接来电图片屏幕类型
	 * @return
	 */
	public static int getDisplayCallScreenType(){
		String s = Settings.getCommon().getSettings().get(KEY_Display_CallScreen_Type);
		if (s == null){
			// Default type 1 when unset; stored text that is not an integer makes Integer.parseInt
			// throw NumberFormatException.
			return 1;
		}
		return Integer.parseInt(s);
	}
	/**
	 * 设置显示接来电图片屏幕类型
	 * @param n
	 */
	public static void setDisplayCallScreenType(int n){
		Settings.getCommon().getSettings().put(KEY_Display_CallScreen_Type, String.valueOf(n));
	}
	
	public static boolean getIsShowDisplayItsCallScreenType(){
		// Reads a boolean even though the key name ends in Type; unset means true.
		String s = Settings.getCommon().getSettings().get(KEY_Display_ItsCall_Screen_Type);
		if (s == null){
			return true;
		}
		return Boolean.parseBoolean(s);
	}
	/**
	 * 是否显示ItsCall
	 * @param isShow
	 */
	public static void setIsShowDisplayItsCallScreenType(boolean isShow){
		Settings.getCommon().getSettings().put(KEY_Display_ItsCall_Screen_Type, String.valueOf(isShow));
	}
	/**
	 * 获取是否显示来电图片屏幕
	 * @return
	 */
	public static boolean getIsDisplayCallInScreen(){
		String s = Settings.getCommon().getSettings().get(KEY_Display_CallInScreen);
		if (s == null){
			return true;
		}
		return Boolean.parseBoolean(s);
	}
	/**
	 * 设置是否显示来电图片屏幕
	 * @param isShow
	 */
	public static void setIsDisplayCallInScreen(boolean isShow){
		Settings.getCommon().getSettings().put(KEY_Display_CallInScreen,String.valueOf(isShow));
	}
	/**
	 * 获取 自动接听选择
	 * @return
	 */
	public static int getChoiceAutoAnswer(){
		String s = Settings.getCommon().getSettings().get(KEY_Choice_AutoAnswer);
		if (s == null){
			// Unset means 0.
			return 0;
		}
		return Integer.parseInt(s);
	}
	/**
	 * 设置 自动接听选择
	 * @param n
	 */
	public static void setChoiceAutoAnswer(int n){
		Settings.getCommon().getSettings().put(KEY_Choice_AutoAnswer, String.valueOf(n));
	}

	/**
	 * 获取显示地区信息开关
	 * @return
	 */
	public static Boolean getSwitcherShowAreaInfo(){
		// Returns a boxed Boolean, but never null, because a missing key gives true.
		String s =Settings.getCommon().getSettings().get(KEY_Switcher_ShowAreaInfo);
		if(s == null){
			return true;
		}
		else{
			return Boolean.parseBoolean(s);
		}
	}
	/** 
	 * 设置显示地区信息开关
	 * @param isShow
	 */
	public static void setSwithcerShowAreaInfo(boolean isShow){
		Settings.getCommon().getSettings().put(KEY_Switcher_ShowAreaInfo, String.valueOf(isShow));	}
	/**
	 * 获取更新程序的版本信息
	 * @return
	 */
	public static String getNewVersionInfo(){
		String s =Settings.getCommon().getSettings().get(KEY_New_VersionInfo);
		if(s == null){
			// With no stored value, the result of My.getAppVersion() is returned instead of null.
			return  My.getAppVersion();
		}
		else{
			return  s;
		}
	}
	/**
	 *  设置更新程序的版本信息
	 * @param version
	 */
	public static void setNewVersionInfo(String version){
		Settings.getCommon().getSettings().put(KEY_New_VersionInfo, version);
	}
	/**
	 * 获取是否已经提示过更新程序的信息
	 * @return
	 */
	public static boolean getNewVersionNoticed(){
		String s =Settings.getCommon().getSettings().get(KEY_New_Version_Noticed);
		if(s == null){
			// Unset means false, so a flag that was never written counts as not yet noticed.
			return  false;
		}
		else{
			return  Boolean.parseBoolean(s);
		}
	}
	/**
	 * 设置是否已经提示过更新程序的信息
	 * @param bool
	 */
	public static void setNewVersionNoticed(boolean bool){
		Settings.getCommon().getSettings().put(KEY_New_Version_Noticed, String.valueOf(bool));
	}
	/**
	 * 获取铃声试听方式
	 * @return
	 */
	public static int  getRingPreviewType(){
		String s =Settings.getCommon().getSettings().get(KEY_Ring_Preview_Type);
		if(s == null){
			// Default 1 when unset.
			return  1;
		}
		else{
			return Integer.parseInt(s);
		}
	}
	/**
	 * 设置铃声试听方式
	 * @param type
	 */
	public static void setRingPreviewType(int type){
		Settings.getCommon().getSettings().put(KEY_Ring_Preview_Type, String.valueOf(type));

	}
	
	public static String getVersionInfo(){
		String s =Settings.getCommon().getSettings().get(KEY_VersionInfo);
		// No default: returns null until setVersionInfo has stored a value.
		return  s;
	}
	public static void setVersionInfo(String versionInfo){
		Settings.getCommon().getSettings().put(KEY_VersionInfo,versionInfo);
	}
	/**
	 * 获取图片预览类型
	 * @return
	 */
	public static int getChoicePicPreviewType(){
		String s = Settings.getCommon().getSettings().get(KEY_Picture_Preview_Type);
		if (s==null){
			// Default 0 when unset.
			return 0;
		}
		return Integer.parseInt(s);
	}
	/**
	 * 设置图片预览类型
	 * @param type
	 */
	public static void setChoicePicPreviewType(int type){
		Settings.getCommon().getSettings().put(KEY_Picture_Preview_Type, String.valueOf(type));
	}
	/**
	 * 是否自动更新
	 * @return
	 */
	public static boolean getIsAutoUpdate(){
		String s = Settings.getCommon().getSettings().get(KEY_is_Switcher_AutoUpdate);
		if (s == null){
			// Unset means true.
			return true;
		}
		return Boolean.parseBoolean(s);
	}
	
	public static void setIsAutoUpdate(boolean b){
		Settings.getCommon().getSettings().put(KEY_is_Switcher_AutoUpdate, String.valueOf(b));
	}
	/**
	 * CcPhone是否有ROOT权限
	 * @return
	 */
	public static String getCcHasRootPermission(){
		// Returns text, not a boolean. It is "" when never set, otherwise "true" or "false" as the
		// setter wrote it, so callers can tell an unknown state from a stored false.
		String s = Settings.getCommon().getSettings().get(KEY_CcHasRootPermission);
		if (s == null){
			return "";
		}
		return s;
	}
	/**
	 * 设置CcPhone是否有ROOT权限
	 * @param b
	 */
	public static void setCcHasRootPermission(boolean b){
		Settings.getCommon().getSettings().put(KEY_CcHasRootPermission, String.valueOf(b));
	}
	/**
	 * 是否安装了CcPhone
	 * @return
	 */
	public static boolean getIsInstallCcPhone(){
		String s = Settings.getCommon().getSettings().get(KEY_IsInstallCcPhone);
		if (s == null){
			// Unset means false.
			return false;
		}
		return Boolean.parseBoolean(s);
	}
	/**
	 * 设置是否安装了CcPhone
	 * @param b
	 */
	public static void setIsInstallCcPhone(boolean b){
		Settings.getCommon().getSettings().put(KEY_IsInstallCcPhone,String.valueOf(b));
	}

	/**
	 * 是否开启随机铃声
	 * @return
	 */
	public static boolean getIsStartRandomRing(){
		String s = Settings.getCommon().getSettings().get(KEY_IsStartRandomRing);
		// Unset means false; otherwise parsed the same way as the other boolean getters.
		return s==null ? false : Boolean.parseBoolean(s);
	}

	/**
	 * 设置随机铃声开关
	 */
	public static void setIsStartRandomRing(boolean b){
		Settings.getCommon().getSettings().put(KEY_IsStartRandomRing, String.valueOf(b));
	}
	public static int getPlayRingType(){
		String s = Settings.getCommon().getSettings().get(KEY_PLAY_RING_TYPE);
		// Default 0 when unset; setPlayRingType(2) stores "2", and this then returns 2.
		return s == null ? 0 :Integer.parseInt(s);
	}

	public static void setPlayRingType(int palyRingType){
		Settings.getCommon().getSettings().put(KEY_PLAY_RING_TYPE, String.valueOf(palyRingType));
	}

	public static int getShowPictureType(){
		String s = Settings.getCommon().getSettings().get(KEY_SHOW_PICTURE_TYPE);
		// Default 0 when unset.
		return s == null ? 0 :Integer.parseInt(s);
	}

	public static void setShowPictureType(int showPictureType){
		Settings.getCommon().getSettings().put(KEY_SHOW_PICTURE_TYPE, String.valueOf(showPictureType));
	}
	
	/**
	 * 保存设置
	 */
	public static void saveCommonSettings(){
		try {
			// Hands the whole Common object to Settings.save, so every setter change made since
			// the last save goes out in one call.
			Settings.save(Settings.getCommon());
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}
