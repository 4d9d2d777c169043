/*
 * Immutable-by-default holder for a single picture id string.
 */
package com.cc.mtjp.model;

public class ResultItem {

	private String picId;


	public ResultItem(String picId) {
		super();
		this.picId = picId;
	}

	public String getPicId() {
		return picId;
	}

	public void setPicId(String picId) {
		this.picId = picId;
	}
}
