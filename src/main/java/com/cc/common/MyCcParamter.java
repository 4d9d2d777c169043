/*
 * Holds the settings CcSimpleAdapter reads for every row: the listener to attach to each managed
 * check box, the view id of that box, and a name that CcSimpleAdapter writes to its log output. An
 * id of -1, which is the default, makes the adapter skip check box handling. The id passed to the
 * constructor is stored unchecked.
 */
package com.cc.common;

import android.widget.CompoundButton;

public class MyCcParamter{
private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
private int onCheckedChangeId = -1;
private String name = "default";

public MyCcParamter(CompoundButton.OnCheckedChangeListener onCheckedChangeListener, int onCheckedChangeId) {
	super();
	this.onCheckedChangeListener = onCheckedChangeListener;
	this.onCheckedChangeId = onCheckedChangeId;
}

public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
	return onCheckedChangeListener;
}

public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
	this.onCheckedChangeListener = onCheckedChangeListener;
}

public int getOnCheckedChangeId() {
	return onCheckedChangeId;
}

public void setOnCheckedChangeId(int onCheckedChangeId) {
	this.onCheckedChangeId = onCheckedChangeId;
}

public String getName(){
    return name;
}

public void setName(String name){
    this.name = name;
}

}
