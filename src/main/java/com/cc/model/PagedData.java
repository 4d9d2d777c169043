/*
 * Serializable page of results: a list of T items that starts empty, a PageInfo, an optional extra
 * payload and a timestamp.
 */
package com.cc.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分页返回结果
 * @param <T> 数据项类型
 */
public class PagedData<T> implements Serializable {
	private static final long serialVersionUID = 1L;
    Serializable extData;
    public PagedData(){
    	
    }
    /**
     * Passing false sets dt to 0; passing true, or using the no-argument constructor, keeps the
     * creation time.
     */
    public PagedData(boolean expire){
    	if(!expire)
    		dt=0;
    }
	public Serializable getExtData() {
		return extData;
	}
	public void setExtData(Serializable extData) {
		this.extData = extData;
	}
	public List<T> getData() {
		return Data;
	}
	public void setData(List<T> data) {
		Data = data;
	}
	public long getDt() {
		return dt;
	}
	public void setDt(long dt) {
		this.dt = dt;
	}
	List<T> Data = new ArrayList<T>();
	long dt=System.currentTimeMillis();
	public PageInfo getPageInfo() {
		return pageInfo;
	}
	public void setPageInfo(PageInfo pageInfo) {
		this.pageInfo = pageInfo;
	}
	PageInfo pageInfo;
}
