/*
 * Reads the installed "com.cc" package's version name and decides whether it counts as new.
 */
package com.cc.mtjp.util;

import android.content.pm.PackageInfo;

import com.cc.Configs;

public class CcUtils {
	
	final static int newVersion = 2024;

	public static boolean isNewCC() {
		boolean result = false;
		try {
			String version = getCcAppVersion();
			if (version != null && Integer.parseInt(version.replace(".", "")) >= newVersion) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns "" when the package is missing or has no version name.
	 */
	public static String getCcAppVersion() {
		String version = "";
		try {
			PackageInfo pi = Configs.getContext().getPackageManager().getPackageInfo("com.cc", 0);
			if (pi.versionName != null && pi.versionName.length() > 0) {
				version = pi.versionName;
			}
		} catch (Exception e) {
		}
		return version;
	}
}
