/*
 * Serializable paging data. The page number and page count are ints, while the page size and the
 * row count stay strings.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * Paging attributes (pno, psize, pages, rows) of a result list.
 */
public class PageInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int pno;
	private String psize;
	private int pages;
	private String rows;

	public int getPno() {
		return pno;
	}

	/**
	 * Takes an Integer and unboxes it into an int, so passing null throws NullPointerException.
	 */
	public void setPno(Integer pno) {
		this.pno = pno;
	}

	public void setPsize(String psize) {
		this.psize = psize;
	}

	public int getPages() {
		return pages;
	}

	public void setPages(Integer pages) {
		this.pages = pages;
	}

	public void setRows(String rows) {
		this.rows = rows;
	}
}
