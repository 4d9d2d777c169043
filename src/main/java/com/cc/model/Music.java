/*
 * Serializable ring tone entry. The id, title and path are fixed at construction, while the type
 * code and the status can change later.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * A ring tone entry; new entries start with status 1, like CallSchema.
 */
public class Music implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String path;
	/**
	 * Starts at 0 and changes only through setType.
	 */
	private int type;
	private int status = 1;

	public Music(String id, String title, String path) {
		this.id = id;
		this.title = title;
		this.path = path;
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
