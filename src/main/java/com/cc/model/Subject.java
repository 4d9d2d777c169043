/*
 * Serializable subject record with an id, type, name, description, creation time, link and icon,
 * all strings set through setters.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * A subject (topic) with its icon, link and type.
 */
public class Subject implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String type;
	private String name;
	private String description;
	private String createTime;
	private String url;
	private String icon;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Description and creation time can be written but have no getters here, so they are only
	 * carried along, for example when the object is serialized.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
