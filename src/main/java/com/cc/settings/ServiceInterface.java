/*
 * A Cc subclass with no members of its own; its map holds SI values and its path ends in
 * ServiceInterface.cc.
 */
package com.cc.settings;

import com.cc.model.SI;

public class ServiceInterface   extends Cc<SI>{
	private static final long serialVersionUID = 1L;
}
