/*
 * Holds one activity message pushed by the server as plain string fields filled through setters.
 * Only content, param and msgType can be read back through getters, and because the class is
 * Serializable the whole message can be stored or passed on.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * An activity message pushed by the server.
 */
public class ActivityMsg implements Serializable {
	/**
	 * Fixed serialization version, so stored instances stay readable only while this number and
	 * the field layout match.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String content;
	private String param;
	private String startTime;
	private String endTime;
	private String status;
	private String createTime;
	private String msgType;

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
}
