package com.cc.model;

/**
 * A name and value pair.
 */
public class NameValue<K, V> {
	private K name;
	private V value;

	public NameValue(K name, V value) {
		this.name = name;
		this.value = value;
	}
}
