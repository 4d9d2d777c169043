/*
 * Mutable holder for a layout id, an activity root id, a width and height, a tag string and a root
 * id; the int fields start at 0 and the tag at "".
 */
package com.cc.model;

/**
 * 帮助参数对象
 */
public class HelpParamter {
	private int popLayout=0;
	private int activityRootId=0;
	private int width=0,height=0;
	private String tag="";
	private int popRootId=0;
	
	public HelpParamter(){
	}
	public HelpParamter(int popLayout,int activityRootId,int width,int height,String tag,int popRootId){
		this.popLayout=popLayout;
		this.activityRootId=activityRootId;
		this.width=width;
		this.height=height;
		this.tag=tag;
		this.popRootId=popRootId;
	}
	public int getPopLayout() {
		return popLayout;
	}
	public void setPopLayout(int popLayout) {
		this.popLayout = popLayout;
	}
	public int getActivityRootId() {
		return activityRootId;
	}
	public void setActivityRootId(int activityRootId) {
		this.activityRootId = activityRootId;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public int getPopRootId() {
		return popRootId;
	}
	public void setPopRootId(int popRootId) {
		this.popRootId = popRootId;
	}
	/**
	 * Returns a new instance on every call, not a shared one, with every field at its default.
	 */
	public static HelpParamter getInstance(){
		return new HelpParamter();
	}
}
