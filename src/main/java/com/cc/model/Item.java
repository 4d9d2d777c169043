/*
 * Serializable wrapper around one string value, which is null until setValue is called.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * A single value, such as one registered number.
 */
public class Item implements Serializable {
	private static final long serialVersionUID = 1L;
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
