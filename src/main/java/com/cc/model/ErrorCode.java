/*
 * Maps string error codes such as "E000001" to user-facing messages. A static initializer fills
 * messageMap once, and getMsgByErrCode() refills it if empty. It then checks the input, swaps in
 * the storage code when external storage is absent and looks the code up. The ERROR_CODE_*
 * constants are separate strings and are not keys in this map.
 */
package com.cc.model;

import android.util.Log;

import com.cc.utility.IOUtils;

import java.util.HashMap;

/**
 * @title 错误码常量类
 * @summary 在此对项应用中定义的所有的错误码进行定义 
 * 错误码定义的规则统一为："ERROR_CODE_" + 方法名
 */
public final class ErrorCode {
	private static final String TAG = "ErrorCode";

	/**
	 * 正常，初始化的错误码
	 */
	public static final String ERROR_CODE_NORMAL = "ERROR_CODE_NORMAL:";
	/**
	 * 应答电话
	 */
	public static final String ERROR_CODE_ANSWER_CALL = "ERROR_CODE_ANSWER_CALL:";
	/**
	 * 挂断电话
	 */
	public static final String ERROR_CODE_HUNGUP_CALL = "ERROR_CODE_HUNGUP_CALL:";
	/**
	 * 不支持的国家的错误码
	 */
	public static final String ERROR_CODE_UNKNOW_AREA = "ERROR_CODE_UNKNOW_AREA:";
	public static final String ERROR_CODE_CLOSE_CALLSCREEN = "ERROR_CODE_CLOSE_CALLSCREEN:";
	/**
	 * 来电图片的处理
	 */
	public static final String ERROR_CODE_SET_CALLPIC = "ERROR_CODE_SET_CALLPIC:";
	public static final String ERROR_CODE_SETRING = "ERROR_CODE_SETRING:";
	public static final String ERROR_CODE_SETSMSRING = "ERROR_CODE_SETSMSRING:";
	public static final String ERROR_CODE_CALL_IN_OUT_NUMBER_IS_NULL = "ERROR_CODE_CALL_IN_OUT_NUMBER_IS_NULL:";
	public static final String ERROR_CODE_RECORD_ADVERT_INFO = "ERROR_CODE_RECORD_ADVERT_INFO:";
	public static final String ERROR_CODE_ROOT_PROCESS = "ERROR_CODE_ROOT_PROCESS:";

	private static HashMap<String, String> messageMap = new HashMap<String, String>();
	static {
		if (messageMap.size() == 0) {
			ErrorCode.initErrorMsgMap();
		}
	}

	private static void initErrorMsgMap() {
			int codes[];
			// Codes are built by concatenation with different zero padding: m=1 gives "E000001"
			// here and m=11 gives "E000011" below, so every code has seven characters.
			for (int m = 1; m <= 8; m++) {
				String errCode = "E00000" + m;
				messageMap.put(errCode, "SD卡数据读取异常(" + errCode
						+ ")，请检查SD卡或者联系我们的客服人员进行解决！");
			}
			
			for (int m = 11; m <= 12; m++) {
				String errCode = "E0000" + m;
				messageMap.put(errCode, "网络通讯异常(" + errCode + ")，请检查网络设置！");
			}
			
			for (int m = 27; m <= 28; m++) {
				String errCode = "E0000" + m;
				messageMap.put(errCode, "动画数据加载异常(" + errCode + ")，已经重新进行了矫正！");
			}
			
			// Codes 25, 26, 29, 32 and 33 share one message; a code not added anywhere here, such
			// as 13, maps to nothing.
			codes = new int[] { 25, 26, 29, 32, 33 };
			for (int m : codes) {
				String errCode = "E0000" + m;
				messageMap
						.put(errCode, "活动通讯录数据异常(" + errCode + "),请联系我们的客服人员进行解决！");
			}
			
			messageMap.put("E999999", "您还没有设置來电动画,请进入CC进行设置！");
			messageMap.put("E999998", "您还没有设置去电动画,请进入CC进行设置！");
	}

	/**
	 * 根据错误码获得配套的错误信息
	 * 
	 * @param errCode 错误码
	 * @return String，具体的错误提示信息
	 */
	public static String getMsgByErrCode(String errCode) {
		String errMsg = "";
		if (messageMap.size() == 0) {
			ErrorCode.initErrorMsgMap();
		}
		// Null or blank codes return "" before the storage check, so they never become "E000001".
		if (errCode == null || errCode.trim().length() == 0) {
			return errMsg;
		}
		boolean isSDCardAvailable = IOUtils.isExternalStorageExist();
		if (!isSDCardAvailable) {
			Log.e(ErrorCode.TAG, "errCode=" + errCode + " sd卡不存在");
			// Without external storage, every non-blank code is reported as the storage read
			// error, whatever was passed in.
			errCode = "E000001";
		}
		errMsg = ErrorCode.messageMap.get(errCode);
		// Unknown codes give "" rather than null.
		if (errMsg == null) {
			errMsg = "";
		} else {
			errMsg = errMsg.trim();
		}

		return errMsg;
	}

}
