/*
 * Formats and parses dates with SimpleDateFormat. Parse builds a formatter from the caller's
 * pattern on every call. The current-time helpers use shared static formatters and are
 * synchronized on the class.
 */
package com.cc.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	public static final String pattern = "yyyy-MM-dd HH:mm:ss";
	public static final String pattern2 = "yyyyMMddHHmmss";
	public static final String pattern3 = "yyyyMMdd";
	/**
	 * The current-time helpers below reuse these shared formatters, one call at a time. Parse
	 * builds a new formatter on every call.
	 */
	private final static SimpleDateFormat sdf = new SimpleDateFormat(pattern);
	private final static SimpleDateFormat sdf2 = new SimpleDateFormat(pattern2);
	private final static SimpleDateFormat sdf3 = new SimpleDateFormat(pattern3);

	/**
	 * Returns null for a null text or pattern, or when the text does not match the pattern.
	 */
	public static Date Parse(String dt, String fs) {
		Date d;
		if (dt == null || fs == null)
			return null;

		SimpleDateFormat sd = new SimpleDateFormat(fs);

		try {
			d = sd.parse(dt);
		} catch (ParseException e) {
			d = null;
		}
		return d;
	}

	/**
	 * Formats with the given pattern; returns null if either argument is null.
	 */
	public static String Parse(Date dt, String fs) {
		if (dt == null || fs == null)
			return null;
		String s;
		SimpleDateFormat sd = new SimpleDateFormat(fs);
		s = sd.format(dt);
		return s;
	}

	/******** 得到默认格式的当前时间字符串 ************/
	public static synchronized String formatCurrentDate() {
		// Uses the yyyy-MM-dd HH:mm:ss pattern.
		return sdf.format(new Date());
	}

	/********
	 * 得到当前时间字符串 格式（yyyyMMddHHmmss）
	 ************/
	public static synchronized String getCurrentDateStr() {
		return sdf2.format(new Date());
	}

	/******** 得到yyyyMMdd格式的当前日期 ************/
	public static synchronized String formatCurrentDateByYMD() {
		return sdf3.format(new Date());
	}
}
