/*
 * Sticker settings group: a list of CallSchema entries that Settings.loadSticker fills in place
 * from the stored copy.
 */
package com.cc.settings;

import com.cc.model.CallSchema;

import java.util.ArrayList;

/**
 * 彩贴设置
 * 
 */
public class Sticker extends Cc<CallSchema> {

	private static final long serialVersionUID = -8453331285615209274L;
	
	// 彩贴列表
	ArrayList<CallSchema> data = new ArrayList<CallSchema>();

	public ArrayList<CallSchema> getData() {
		return data;
	}
	
	
}
