/*
 * Carries what a call screen displays. The three-argument constructor leaves msg, who and type
 * null, and extra values travel in the optional data map.
 */
package com.cc.model;

import java.io.Serializable;
import java.util.Map;

/**
 * What a call screen shows: picture and background ids, picture name, message, who and type.
 */
public class CallScreenInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String picID;
	private String bgID;
	private String picName;
	private String msg;
	private String who;
	private String type;
	/**
	 * Null until setData is called; it holds the caller's map itself, so later changes to that map
	 * show here.
	 */
	private Map<String, Serializable> data;

	public CallScreenInfo(String picID, String bgID, String picName) {
		this.picID = picID;
		this.bgID = bgID;
		this.picName = picName;
	}

	/**
	 * Only this constructor sets who and type, and neither has a getter, so they are carried but
	 * never read through this class.
	 */
	public CallScreenInfo(String picID, String bgID, String picName, String msg, String who, String type) {
		this.picID = picID;
		this.bgID = bgID;
		this.picName = picName;
		this.msg = msg;
		this.who = who;
		this.type = type;
	}

	public String getPicID() {
		return picID;
	}

	public String getBgID() {
		return bgID;
	}

	public String getMsg() {
		return msg;
	}

	public Map<String, Serializable> getData() {
		return data;
	}

	public void setData(Map<String, Serializable> data) {
		this.data = data;
	}
}
