/*
 * Empty Serializable base class declaring its own serialVersionUID of 1.
 */
package com.cc.model;

import java.io.Serializable;

public class BaseSerializable implements Serializable {

	/**
	 * 可序列化的基础类
	 */
	private static final long serialVersionUID = 1L;
}
