/*
 * Serializable phone contact with an id, a display name, a primary number, a registered flag, and
 * a map from each of the contact's numbers to its phone type.
 */
package com.cc.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A phone contact; phoneMap maps each number to its phone type.
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;
	private String cid;
	private String name;
	private String number;
	private boolean registed;
	/**
	 * Starts as an empty map for the first two constructors; the five-argument constructor stores
	 * the caller's map instead, which may be null.
	 */
	private Map<String, String> phoneMap = new HashMap<String, String>();

	public Contact(String cid) {
		this.cid = cid;
	}

	public Contact(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public Contact(String cid, String number, String name, boolean registed, Map<String, String> phoneMap) {
		this.cid = cid;
		this.number = number;
		this.name = name;
		this.registed = registed;
		this.phoneMap = phoneMap;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * Returns false unless the five-argument constructor or setRegisted set it to true.
	 */
	public boolean getRegisted() {
		return registed;
	}

	public void setRegisted(boolean registed) {
		this.registed = registed;
	}

	public Map<String, String> getPhoneMap() {
		return phoneMap;
	}
}
