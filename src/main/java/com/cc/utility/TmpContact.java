package com.cc.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact id, name and numbers, gathered while loading contacts.
 */
public class TmpContact {
	private String cid;
	private String name;
	private final List<String> numberList = new ArrayList<String>();

	public TmpContact() {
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

	public List<String> getNumberList() {
		return numberList;
	}
}
