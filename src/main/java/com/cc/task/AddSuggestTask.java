/*
 * Sends the stored text through SIUtil.addClientMsg, with a message type of 3 unless the second
 * constructor supplies another.
 */
package com.cc.task;

import com.cc.utility.SIUtil;

public class AddSuggestTask extends Task {
	private static final long serialVersionUID = -1703149146837456488L;
	String content;
	int type = 3;
	public AddSuggestTask(String content){
		this.content = content;
	}
	
	public AddSuggestTask(String content, int type) {
		this.content = content;
		this.type = type;
	}


	@Override
	public void init() {
		
	}

	@Override
	public void process() throws Exception {
		SIUtil.addClientMsg(type, content, null,0);
	}

}
