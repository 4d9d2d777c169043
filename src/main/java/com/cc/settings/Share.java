/*
 * Feature-setting group backed by a string map, with ID and STATE value constants. Two static
 * flags are shared across all instances: load, set by Settings.loadShare after its first read, and
 * noPrompt.
 */
package com.cc.settings;

/**
 * 功能设置
 * 
 */
public class Share extends Cc<String> {

	private static final long serialVersionUID = 5469382600193171427L;
	
	private static boolean noPrompt = false;
	private static boolean load = false;
	public static boolean isNoPrompt() {
		return noPrompt;
	}

	public static void setNoPrompt(boolean noPrompt) {
		Share.noPrompt = noPrompt;
	}

	public static boolean isLoad() {
		return load;
	}

	public static void setLoad(boolean load) {
		Share.load = load;
	}
	
	/** 振铃带图 */
	public static final String ID_TX = "2";
	
	/** 振铃悬浮 */
	public static final String ID_XL = "1";
	
	/** 关闭 */
	public static final String STATE_DISABLE = "0";
	
	/** 打开 */
	public static final String STATE_ENABLE = "1";
}
