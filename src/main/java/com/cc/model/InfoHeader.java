/*
 * Holds the request header values. Only uid has a setter, so an object made with the no-argument
 * constructor returns null for imei, sid and sim.
 */
package com.cc.model;

/**
 * Values sent as the imei, sid, sim and uid request headers.
 */
public class InfoHeader {
	private String imei;
	private String sid;
	private String sim;
	private String uid;

	public InfoHeader() {
	}

	public String getImei() {
		return imei;
	}

	public String getSid() {
		return sid;
	}

	public String getSim() {
		return sim;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
