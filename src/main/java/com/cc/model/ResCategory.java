/*
 * Serializable resource category. The id and name can be read back, but the parent id fid can only
 * be written through setFid and has no getter.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * A resource category: its id, name and parent id (fid).
 */
public class ResCategory implements Serializable {
	private static final long serialVersionUID = 1L;
	private String ID;
	private String name;
	private String fid;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		this.ID = iD;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}
}
