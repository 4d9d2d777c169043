/*
 * Wraps a String-keyed map of Serializable values; getSettings returns the field itself, so
 * callers change the stored map directly.
 */
package com.cc.model;

import java.io.Serializable;
import java.util.HashMap;

public class Setting implements Serializable
{
	HashMap<String, Serializable> settings = new HashMap<String, Serializable>();

	public HashMap<String, Serializable> getSettings()
	{
		return settings;
	}

}
