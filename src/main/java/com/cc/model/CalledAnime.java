/*
 * Serializable record of a call animation that another user set for this phone: who set it, a
 * title and message, start and end dates, and the picture and background resource ids and names.
 * All fields are filled through setters. pName, bgName and uid can be written but not read, while
 * cid can be read but has no setter, so it stays null for an object filled only through the
 * setters.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * A call animation set by another user for this phone.
 */
public class CalledAnime implements Serializable {
	private static final long serialVersionUID = 1L;
	private String whoset;
	private String type;
	private String title;
	private String msg;
	/**
	 * Start and end dates are stored as given; nothing here checks their format or that start
	 * comes before end.
	 */
	private String startDate;
	private String endDate;
	private String resID;
	private String pName;
	private String bgResID;
	private String bgName;
	private String uid;
	private String cid;

	public String getWhoset() {
		return whoset;
	}

	public void setWhoset(String whoset) {
		this.whoset = whoset;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getResID() {
		return resID;
	}

	public void setResID(String resID) {
		this.resID = resID;
	}

	public void setpName(String pName) {
		this.pName = pName;
	}

	public String getBgResID() {
		return bgResID;
	}

	public void setBgResID(String bgResID) {
		this.bgResID = bgResID;
	}

	public void setBgName(String bgName) {
		this.bgName = bgName;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getCid() {
		return cid;
	}
}
