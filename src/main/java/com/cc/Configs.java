/*
 * Holds process-wide settings: fixed constants for the default channel, video id, P2P server and
 * service endpoint, plus static paths, flags, screen size and the application Context that other
 * code sets and reads later. The paths start empty and the flags false until their setters run.
 * Screen size is read from the device on first use, and service interface URIs come from the
 * stored settings, with one refresh attempt when a name is missing.
 */
package com.cc;

import android.content.Context;

import com.cc.model.SI;
import com.cc.settings.Settings;
import com.cc.utility.My;
import com.cc.utility.SIUtil;

public class Configs {

	//广告显示方式
	public final static ADVERT_SHOW_TYPE advert_show_type = ADVERT_SHOW_TYPE.Mini;
	//默认频道
	public final static String ChannelID="0";
	//默认虚拟视频ID
	public final static String VID="6330";
	//P2P服务器地址
	public static final String ccp2pServer="mt.videohub.example";
	//P2P服务器端口
	public static final int ccp2pPort=999;
	//服务接口
	public static final String SI_getSI="http://si.videohub.example/getSI.do";
	//广播action-启动服务
	public static final String START_SERVICE="com.cc.service.start.action";
	//广播action-启动应用
	public static final String START_CC_ACTION="cc.intent.action.Boot_COMPLETED";
	//sdcard 路径
	private static String PATH_SDCARD = "";
	//sdcard 应用根目录路径
	private static String PATH_APP = "";
	//sdcard 应用根目录缓存目录
	private static String PATH_CACHE = "";
	//sdcard 应用根目录资源目录
	private static String PATH_RES = "";
	//sdcard 应用根目录设置目录
	private static String PATH_SETTING = "";
	//sdcard 应用根目录下载目录
	private static String PATH_TASK = "";
	//sdcard 应用根目录推送路径
	private static String PATH_PUSH="";
	private static boolean isInited = false;
	private static boolean needRegist = false;
	private static int SCREEN_WIDTH = 0;
	private static int SCREEN_HEIGHT = 0;
	private static Context context = null;
	/**
	 * Guards only the context field; the paths, flags and screen size are read and written without
	 * it.
	 */
	private static Object lock = new Object(); 
	
	/**
	 * 应用程序Context
	 */
	public static Context getContext() {
		synchronized (lock) {
			return context;
		}
	}

	public static void setContext(Context context) {
		synchronized (lock) {
			Configs.context = context;
		}
	}

	public static String getPATH_SDCARD() {
		return PATH_SDCARD;
	}

	public static void setPATH_SDCARD(String pATH_SDCARD) {
		PATH_SDCARD = pATH_SDCARD;
	} 

	public static String getPATH_APP() {
		return PATH_APP;
	}

	public static void setPATH_APP(String pATH_APP) {
		PATH_APP = pATH_APP;
	}

	public static String getPATH_CACHE() {
		return PATH_CACHE;
	}

	public static void setPATH_CACHE(String pATH_CACHE) {
		PATH_CACHE = pATH_CACHE;
	}

	public static String getPATH_RES() {
		return PATH_RES;
	}

	public static void setPATH_RES(String pATH_RES) {
		PATH_RES = pATH_RES;
	}

	public static String getPATH_SETTING() {
		return PATH_SETTING;
	}

	public static void setPATH_SETTING(String pATH_SETTING) {
		PATH_SETTING = pATH_SETTING;
	}

	public static String getPATH_TASK() {
		return PATH_TASK;
	}

	public static void setPATH_TASK(String pATH_TASK) {
		PATH_TASK = pATH_TASK;
	}

	public static String getPATH_PUSH() {
		return PATH_PUSH;
	}
	public static void setPATH_PUSH(String pATH_PUSH) {
		PATH_PUSH = pATH_PUSH;
	}
	public static boolean isInited() {
		return Configs.isInited;
	}

	public static void setInited(boolean isInited) {
		Configs.isInited = isInited;
	}

	/**
	 * Read-and-clear: after setNeedRegist(true), the first call returns true and every later call
	 * returns false until the flag is set again.
	 */
	public static boolean needRegist() {
		boolean needRegist = Configs.needRegist;
		Configs.needRegist = false;
		return needRegist;
	}

	public static void setNeedRegist(boolean needRegist) {
		Configs.needRegist = needRegist;
	}

	/**
	 * Returns the URI of the named service interface, or null. If the name is missing from the
	 * stored settings, SIUtil.getSI() is called once and the settings are checked again; a name
	 * that is still missing, or that maps to a null entry, yields null.
	 */
	public static String getServiceInterfaceUri(String siName) {
		String uri = null;
		if (!Settings.getServiceInterface().getSettings()
				.containsKey(siName)) {
			SIUtil.getSI();
		}
		if (Settings.getServiceInterface().getSettings()
				.containsKey(siName)) {
			SI si = Settings.getServiceInterface().getSettings()
					.get(siName);
			// A key can be present with a null value, so the entry is checked before use.
			if (si != null) {
				uri = si.getUri();
			}
		}
		return uri;
	}

	
	/**
	 * Queries the device only while the cached width is zero or negative; once a positive value is
	 * stored, for example 720, later calls return 720 without a query.
	 */
	public static int getScreenWidth() {
		if(SCREEN_WIDTH<=0){
			SCREEN_WIDTH = My.getPhoneUtils().getScreenPixSize().getWidth();
		}
		return SCREEN_WIDTH;
	}

	public static int getScreenHeight() {
		if(SCREEN_HEIGHT<=0){
			SCREEN_HEIGHT = My.getPhoneUtils().getScreenPixSize().getHeight();
		}
		return  SCREEN_HEIGHT;
	}

	/**
	 * Overrides the cached width; 0 or a negative value makes the next getScreenWidth() query the
	 * device again.
	 */
	public static void setSCREEN_WIDTH(int sCREEN_WIDTH) {
		SCREEN_WIDTH = sCREEN_WIDTH;
	}

	public static void setSCREEN_HEIGHT(int sCREEN_HEIGHT) {
		SCREEN_HEIGHT = sCREEN_HEIGHT;
	}

	public enum ADVERT_SHOW_TYPE{
		Interaction,//弹窗广告
		Mini,//页泡广告
		Custom//自定义广告
	}
	
	public final static String LOG_TAG="com.cc";
	public final static String DELIMITER = "\t";
	public final static String STAR = "*";
	public final static boolean isFirst = false;
	public final static boolean isBiBei = false;
}
