/*
 * Holds a CallSchema list beside the inherited map; getData returns that live list.
 */
package com.cc.settings;

import com.cc.model.CallSchema;

import java.util.ArrayList;

public class CallPic  extends Cc<CallSchema>{
	 ArrayList<CallSchema> data = new ArrayList<CallSchema>();

	public ArrayList<CallSchema> getData() {
		return data;
	}
}
