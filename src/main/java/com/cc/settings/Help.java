/*
 * Adds a String-to-Boolean map, isShowMap, beside the inherited String map; getIsShowMap returns
 * it live.
 */
package com.cc.settings;

import java.util.HashMap;

public class Help    extends Cc<String> {
	private static final long serialVersionUID = -50015749210970747L;
	 private HashMap<String, Boolean> isShowMap = new HashMap<String, Boolean>();

	public HashMap<String, Boolean> getIsShowMap() {
		return isShowMap;
	}
}
