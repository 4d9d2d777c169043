package com.cc.receivers;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cc.Configs;
import com.cc.services.Cc;
import com.cc.utility.AdvertUtils;
import com.cc.utility.My;
import com.cc.utility.StringUtil;

public class CallReceiver extends ReceiverBase {

	private static final String TAG = CallReceiver.class.getName();
	PhoneStateListener stateListener;
	
	/**
	 * 通知更新电话风暴
	 */
	public static final String set_pic_action="com.assistant.impl.SET_PIC.Action";
	public static final String change_pic_state_action="com.assistant.impl.CHANGE_PIC_STATE.Action";
	public static final String change_pic_play_type_action="com.assistant.impl.CHANGE_PLAY_TYPE.Action";
	public static final String del_pic_action="com.assistant.impl.DEL_PIC.Action";

	public static final String cc_phone_action="cc_phone.intent.action.STATUS";
	@Override
	public void OnReceive(Context context, Intent intent) {

		Log.d(TAG, " -> onReceive :: "+intent.getAction());
		String action = intent.getAction();
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		Log.d(TAG, " -> action="+action+"\tstate="+state);
		
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL))
		{
			//记录拨出的手机号码
			String num = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			//显示出拨叫的手机号码
			Log.d(TAG, "callOut----------------"+num+" state="+state+" time="+System.currentTimeMillis());

			Cc.setOutCallingNumber(StringUtil.replaceIP(num));

			AdvertUtils.addCallOutCount();
		} else if (intent.getAction().equalsIgnoreCase(
				TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			
			String phoneNr = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
			Log.d(TAG, "callIn---------------"+phoneNr+"  state="+state+" time="+System.currentTimeMillis());
			if(phoneNr!= null && phoneNr.trim().length()>0)
				Cc.setInCallingNumber(phoneNr.trim());
		} else if(intent.getAction().equals(set_pic_action)){
			My.LoadCallSchemas(null);
			System.err.println("Utils.LoadCallSchemas() is invoked");
		}
		else if(intent.getAction().equals(change_pic_state_action)){
			My.LoadCallSchemas(null);
		}
		else if(intent.getAction().equals(change_pic_play_type_action)){
			My.LoadCallSchemas(null);
		}
		else if(intent.getAction().equals(del_pic_action)){
			My.LoadCallSchemas(null);
		}
		
		Intent i = new Intent(Configs.START_SERVICE).setPackage(context.getPackageName());
		context.startService(i);
	}

}
