package com.cc.utility;

import java.util.UUID;

/**
 * 字符串工具
 */
public class StringUtil {
	/**
	 * IP长途拨号前缀
	 */
	private static final String[] IP_PREFIXES = { "17951", "17911", "17909", "17908", "12593", "10193", "11808" };

	/**
	 * 去掉号码中的空格、"-"、国家码和IP长途前缀，如"+86 139-1234-5678"为"13912345678"
	 * 
	 * @return 处理后的号码，null时为null
	 */
	public static String replaceIP(String number) {
		if (number == null)
			return null;
		String n = number.replace(" ", "").replace("-", "");
		if (n.startsWith("+86"))
			n = n.substring(3);
		else if (n.startsWith("0086"))
			n = n.substring(4);
		for (String prefix : IP_PREFIXES) {
			if (n.startsWith(prefix) && n.length() > prefix.length() + 6) {
				n = n.substring(prefix.length());
				break;
			}
		}
		return n;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
}
