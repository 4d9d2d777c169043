package com.cc.receivers;

import android.content.Context;
import android.content.Intent;

public class BootReceiver extends ReceiverBase
{
	@Override
	public void OnReceive(Context context, Intent intent) {
		Intent i = new Intent("com.cc.service.start.action").setPackage(context.getPackageName());
		context.startService(i);
		
	}
}
