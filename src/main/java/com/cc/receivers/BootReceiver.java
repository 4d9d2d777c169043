package com.cc.receivers;

import android.content.Context;
import android.content.Intent;

import com.cc.Configs;

public class BootReceiver extends ReceiverBase
{
	@Override
	public void OnReceive(Context context, Intent intent) {
		Intent i = new Intent(Configs.START_SERVICE).setPackage(context.getPackageName());
		context.startService(i);
		
	}
}
