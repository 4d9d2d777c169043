/*
 * Serializable bean of string fields for one resource: download, background resource id, main
 * picture, resource id, pname, author, title and mmsAlert. Every field except mmsAlert starts as
 * null, and no setter checks its input.
 */
package com.cc.model;

import java.io.Serializable;

public class ResItem implements Serializable {
	private static final long serialVersionUID = 1L;
	String download;
	String bgResId;
	public String getBgResId() {
		return bgResId;
	}
	public void setBgResId(String bgResId) {
		this.bgResId = bgResId;
	}
	public void setDownload(String download) {
		this.download = download;
	}
	public void setMainPic(String mainPic) {
		this.mainPic = mainPic;
	}
	public void setResId(String resId) {
		this.resId = resId;
	}
	public void setPname(String pname) {
		this.pname = pname;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDownload() {
		return download;
	}
	String mainPic;
	public String getMainPic() {
		return mainPic;
	}
	public String getResId() {
		return resId;
	}
	public String getPname() {
		return pname;
	}
	public String getAuthor() {
		return author;
	}
	public String getTitle() {
		return title;
	}
	String resId;
	String pname;
	String author;
	String title;
	/**
	 * getMmsAlert() returns this "0" until setMmsAlert() is called; other values are not checked
	 * here.
	 */
	String mmsAlert = "0";//默认为不提示是流量还是wifi网络下载用户
	public String getMmsAlert() {
		return mmsAlert;
	}
	public void setMmsAlert(String mmsAlert) {
		this.mmsAlert = mmsAlert;
	}
}
