/*
 * Holds view options: the flags showAll and showNone, an int array showPart that defaults to null,
 * and checkedId, which defaults to -1. Turning either flag on turns the other off, so the setters
 * never leave both true. Setting a flag to false leaves the other one unchanged, and neither flag
 * setter touches showPart.
 */
package com.cc.model;

import java.io.Serializable;

public class ShowViewParam implements Serializable
{

	private boolean showAll = false;
	private boolean showNone = false;
	private int[] showPart = null;
	private int checkedId = -1;

	public ShowViewParam()
	{
	}

	public boolean isShowAll()
	{
		return showAll;
	}

	public void setShowAll(boolean showAll)
	{
		this.showAll = showAll;
		if (showAll)
			showNone = false;
	}

	public boolean isShowNone()
	{
		return showNone;
	}

	public void setShowNone(boolean showNone)
	{
		this.showNone = showNone;
		if (showNone)
			showAll = false;
	}

	public int[] getShowPart()
	{
		return showPart;
	}

	public void setShowPart(int[] showPart)
	{
		// Stores the caller's array reference, so later changes to that array show through
		// getShowPart.
		this.showPart = showPart;
	}

	public int getCheckedId()
	{
		return checkedId;
	}

	public void setCheckedId(int checkedId)
	{
		this.checkedId = checkedId;
	}
}
