/*
 * Serializable, cloneable record of six strings about one display: category id, advert id, show
 * time, show length, call method and a guid. No field is parsed or checked here.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * 印象详细信息
 *
 */
public class ImpressionDetail implements Cloneable, Serializable {
    private static final long serialVersionUID = 9198264348363254011L;
    /** 印象id */
	private String categoryId;
    /** 广告id */
	private String advertId;
    /** 展示时间 */
	private String showTime;
    /** 展示时长 */
	private String showTimeLength; 
	/** 呼叫方式 */
	private String callMethod;
    /** 广告推送记录guid */
    private String guid;
	
	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	public String getAdvertId() {
		return advertId;
	}
	public void setAdvertId(String advertId) {
		this.advertId = advertId;
	}
	public String getShowTime() {
		return showTime;
	}
	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}
	public String getShowTimeLength() {
		return showTimeLength;
	}
	public void setShowTimeLength(String showTimeLength) {
		this.showTimeLength = showTimeLength;
	}
	public String getCallMethod() {
		return callMethod;
	}
	public void setCallMethod(String callMethod) {
		this.callMethod = callMethod;
	}
    
    public String getGuid() {
        return guid;
    }
    
    public void setGuid(String guid) {
        this.guid = guid;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        ImpressionDetail ipd=null;
        try {
            ipd=(ImpressionDetail)super.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ipd;
    }
}
