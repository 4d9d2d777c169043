package com.cc.receivers;

import android.content.Context;
import android.content.Intent;

import com.cc.utility.My;

import java.io.IOException;

public class SdcardRecevier extends ReceiverBase
{
	@Override
	public void OnReceive(Context context, Intent it) {
		super.OnReceive(context, it);

		System.err.println("it.getAction()="+it.getAction());
		if(Intent.ACTION_MEDIA_MOUNTED.equals(it.getAction())){
			try {
				My.init(context);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				My.LoadCallSchemas(null);
			}catch(Exception e){
				e.printStackTrace();
			}	
		}
	}
	
}
