/*
 * Serializable, cloneable record of a call plan between a caller and a callee. It holds a
 * priority, start and end times, a status that starts at 1, and an arbitrary Serializable payload.
 */
package com.cc.model;

import java.io.Serializable;

public class CallSchema implements Serializable, Cloneable {
	/**
	 * 呼叫方案模型
	 */
	private static final long serialVersionUID = -6511783847843644739L;
	String src;// 主叫
	String dst;// 被叫
	String ID;
	int prio;// 优先级
	long dt;// 创建时间
	long dts;// 开始时间
	long dte;// 结束时间
	int status = 1;
	Serializable data;// 呼叫方案对象

	public CallSchema(String src, String dst, long dts, long dte, int prio,
			String ID, Serializable data) {
		this.src = src;
		this.dst = dst;
		this.ID = ID;
		this.data = data;
		this.prio = prio;
		this.dts = dts;
		this.dte = dte;
		// dt is stamped with the current time at construction and has no setter, so it keeps the
		// creation time.
		dt = System.currentTimeMillis();
	}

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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	@Override
	public Object clone() {
		CallSchema cs = null;
		try {
			cs = (CallSchema) super.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cs;
	}

}
