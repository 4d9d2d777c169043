package com.cc.utility;

import java.security.MessageDigest;

/**
 * 摘要工具
 */
public class SecurityUtil {
	/**
	 * @return 字符串UTF-8编码的MD5，32位小写十六进制
	 */
	public static String md5s(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
