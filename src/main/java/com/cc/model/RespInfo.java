/*
 * Serializable server response made of a code, a message and extra info. Each is a plain string
 * set and read through its accessors, and nothing is checked or parsed here.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * A server response: code, message and extra info.
 */
public class RespInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String respCode;
	private String respMessage;
	private String extInfo;

	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public String getRespMessage() {
		return respMessage;
	}

	public void setRespMessage(String respMessage) {
		this.respMessage = respMessage;
	}

	public String getExtInfo() {
		return extInfo;
	}

	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}
}
