/*
 * Serializable picture search parameters: a page index and a type string. Both have setters, so
 * one object can be reused as the search moves from page to page.
 */
package com.cc.mtjp.model;

import java.io.Serializable;

/**
 * A picture search: page index and type.
 */
public class SearchParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private int pageIndex;
	private String type;

	public SearchParam(int pageIndex, String type) {
		this.pageIndex = pageIndex;
		this.type = type;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
