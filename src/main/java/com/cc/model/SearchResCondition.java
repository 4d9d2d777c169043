/*
 * Mutable search conditions that can be copied with clone. A copy can then be changed, for example
 * moved to the next page, without altering the original.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * Search conditions for a resource list: page, page size, search type, parameter and key word.
 */
public class SearchResCondition implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private int pageNo;
	private int pageSize;
	private String searchType;
	private String param;
	private String keyWord;

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	/**
	 * Makes a shallow copy through Object.clone; the strings are shared, which is harmless because
	 * String is immutable. The catch never runs, because the class implements Cloneable, so the
	 * method never returns null in practice.
	 */
	@Override
	public SearchResCondition clone() {
		try {
			return (SearchResCondition) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getPageSize() {
		return pageSize;
	}

	public String getSearchType() {
		return searchType;
	}

	public String getParam() {
		return param;
	}

	public String getKeyWord() {
		return keyWord;
	}
}
