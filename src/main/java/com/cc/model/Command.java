/*
 * Serializable record of a command: its name, its source, whether it needs a connection, an
 * optional Serializable parameter and its creation time in milliseconds.
 */
package com.cc.model;

import java.io.Serializable;

public class Command implements Serializable {
	public Command(String name,String from,boolean needConnection){
		this.name=name;
		this.from=from;
		this.needConnection=needConnection;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public boolean isNeedConnection() {
		return needConnection;
	}
	public void setNeedConnection(boolean needConnection) {
		this.needConnection = needConnection;
	}
	public long getDt() {
		return dt;
	}
	String name;
	String from=null;
	boolean needConnection=false;
	/**
	 * Set once when the object is built and has no setter, so it keeps the creation time.
	 */
	long dt=System.currentTimeMillis();
	public Serializable getParam() {
		return param;
	}
	public void setParam(Serializable param) {
		this.param = param;
	}
	Serializable param;
}
