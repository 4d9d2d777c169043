/*
 * Serializable holder for one page of results, carrying a page index, a type tag that defaults to
 * "MN", and a list of string items.
 */
package com.cc.mtjp.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PageData implements Serializable {

	private static final long serialVersionUID = 1L;

	private int pageIndex;

	private long dt = 0;
 
	private String  type = "MN";
	
	private ArrayList<String> resultItemList = new ArrayList<String>();

	public PageData() {	
		super();
		// Stamps dt with the creation time in milliseconds; there is no setter, so it stays fixed.
		dt = System.currentTimeMillis();
	}


	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public long getDt() {
		return dt;
	}

	/**
	 * Returns the live list, so callers fill or clear it in place.
	 */
	public ArrayList<String> getResultItemList() {
		return resultItemList;
	}


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}
	
}
