/*
 * Serializable advert record with an id, a category, a date range and a daily show limit, built
 * with the no-argument constructor and setters.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * An advert; dates are yyyyMMdd strings and maxShow is the daily show limit.
 */
public class AdvertItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String categoryId;
	/**
	 * Both dates stay plain strings; nothing here parses, compares or checks their yyyyMMdd form.
	 */
	private String startDate;
	private String endDate;
	/**
	 * Stays 0 until setMaxShow is called.
	 */
	private int maxShow;

	public AdvertItem() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public int getMaxShow() {
		return maxShow;
	}

	public void setMaxShow(int maxShow) {
		this.maxShow = maxShow;
	}
}
