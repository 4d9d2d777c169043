/*
 * Bundles two flags, reload and clear, which the only constructor requires, with an optional
 * Serializable payload. All three fields have setters and getters, and the whole object is
 * Serializable.
 */
package com.cc.model;

import java.io.Serializable;

public class ResultData implements Serializable
{

	private static final long serialVersionUID = -3727862084673939574L;
	private boolean reload;
	private boolean clear;
	/**
	 * Stays null until setData is called, because the constructor sets only the two flags.
	 */
	private Serializable data;

	public boolean isReload()
	{
		return reload;
	}

	public void setReload(boolean reload)
	{
		this.reload = reload;
	}

	public boolean isClear()
	{
		return clear;
	}

	public void setClear(boolean clear)
	{
		this.clear = clear;
	}

	public Serializable getData()
	{
		return data;
	}

	public void setData(Serializable data)
	{
		this.data = data;
	}

	public ResultData(boolean reload, boolean clear)
	{
		this.reload = reload;
		this.clear = clear;
	}
}
