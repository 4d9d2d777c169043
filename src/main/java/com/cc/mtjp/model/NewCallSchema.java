/*
 * Plain data holder for one record: string, int and long fields, each exposed through a matching
 * getter and setter, with no checks or logic between them. Fields that are never set stay null or
 * zero, except msg, which starts as an empty string.
 */
package com.cc.mtjp.model;

public class NewCallSchema {
	
	String src;
	
	String dst;
	
	String ID;
	
	int prio;
	
	/**
	 * The three long fields dts, dte and dt are plain values with no link between them in this
	 * class.
	 */
	long dts;
	
	long dte;
	
	long dt;
	
	String picID;
	
	String bgID;
	
	/**
	 * Defaults to an empty string, so getMsg returns "" rather than null until a setter call
	 * overrides it; setMsg(null) can still make it null.
	 */
	String msg="";
	
	String picName;
	
	String who;
	
	
	String type;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getDst() {
		return dst;
	}

	public void setDst(String dst) {
		this.dst = dst;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public int getPrio() {
		return prio;
	}

	public void setPrio(int prio) {
		this.prio = prio;
	}

	public long getDts() {
		return dts;
	}

	public void setDts(long dts) {
		this.dts = dts;
	}

	public long getDte() {
		return dte;
	}

	public void setDte(long dte) {
		this.dte = dte;
	}

	public long getDt() {
		return dt;
	}

	public void setDt(long dt) {
		this.dt = dt;
	}

	public String getPicID() {
		return picID;
	}

	public void setPicID(String picID) {
		this.picID = picID;
	}

	public String getBgID() {
		return bgID;
	}

	public void setBgID(String bgID) {
		this.bgID = bgID;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	
	public String getPicName() {
		return picName;
	}

	public void setPicName(String picName) {
		this.picName = picName;
	}

	public String getWho() {
		return who;
	}

	public void setWho(String who) {
		this.who = who;
	}


	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
}
