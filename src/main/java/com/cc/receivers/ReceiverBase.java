package com.cc.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverBase extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			OnReceive(context, intent);
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	public void OnReceive(Context context, Intent intent) {

    	
    }
}
