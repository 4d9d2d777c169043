/*
 * Serializable service interface entry holding a name, a uri and a uid as plain strings. Every
 * field has a getter and a setter, and nothing is validated.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * One service interface entry (name, uri, uid) read from the SI list.
 */
public class SI implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String uri;
	private String uid;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
