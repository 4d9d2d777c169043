/*
 * Base for values that keep their fields in a Bundle and travel through an Android Handler;
 * subclasses copy those fields to and from a Message or a T. send tags a Message with getWhat,
 * fills it through assignTo and posts it, and does nothing when the handler is null.
 */
package com.cc.messages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class HandlerMessage <T>{

	protected Handler	handler;

	private final Bundle	data		= new Bundle ();

	public static final int	WHAT_Progress		= 0x1001;
	public static final int	WHAT_SIMessage	= 0x1002;
	
	public HandlerMessage(Handler handler) {
		this.handler = handler;
	}
	
	public Bundle getData()
	{
		return data;
	}

	public void send()
	{
		if ( handler != null )
		{
			Message message = handler.obtainMessage ( getWhat () );
			assignTo ( message );
			handler.sendMessage ( message );
		}
	}

	public abstract void loadFrom ( T source );

	public abstract void assignTo ( T dest );

	public abstract void loadFrom ( Message msg );

	public abstract void assignTo ( Message msg );

	public abstract int getWhat ();

}
