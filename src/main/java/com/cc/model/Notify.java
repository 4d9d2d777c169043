/*
 * Serializable server notification that carries a command string and its extra info; both are null
 * until their setters are called.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * A notification from the server: a command and its extra info.
 */
public class Notify implements Serializable {
	private static final long serialVersionUID = 1L;
	private String cmd;
	private String extInfo;

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}

	public String getCmd() {
		return cmd;
	}

	public String getExtInfo() {
		return extInfo;
	}
}
