/*
 * Generic pair whose name and value are fixed at construction, since there are no setters.
 */
package com.cc.model;

import java.io.Serializable;

/**
 * A name and value pair. Serializable so that tasks holding request parameters can be saved.
 */
public class NameValue<K, V> implements Serializable {
	/**
	 * Explicit version: saved objects can be read back only while this number stays the same.
	 */
	private static final long serialVersionUID = -4172336281749362651L;
	private K name;
	private V value;

	public NameValue(K name, V value) {
		this.name = name;
		this.value = value;
	}

	public K getName() {
		return name;
	}

	public V getValue() {
		return value;
	}
}
