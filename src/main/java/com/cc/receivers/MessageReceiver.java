package com.cc.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.cc.Configs;
import com.cc.activities.TipsActivity;
import com.cc.model.Command;
import com.cc.services.Cc;
import com.cc.utility.My;
import com.cc.utility.CommanderUtil;
import com.cc.utility.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageReceiver extends ReceiverBase {

	private static final String TAG = MessageReceiver.class.getSimpleName() + "--->";
	@Override
	public void OnReceive(Context context, Intent intent) {
		Log.d(TAG,"---onReceive---");
		
		Intent service = new Intent(Configs.START_SERVICE).setPackage(context.getPackageName());
		context.startService(service);

		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
		{
			Bundle bundle = intent.getExtras();

			if(bundle != null)
			{
				List<String> cmds = new ArrayList<String>();
				Object[] pdus = (Object[]) bundle.get("pdus");
				SmsMessage[] smsMessage = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++) {
					smsMessage[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					String phoneNumber = smsMessage[i].getOriginatingAddress();
					if(phoneNumber != null)
						phoneNumber = StringUtil.replaceIP(phoneNumber);
					String value = smsMessage[i].getDisplayMessageBody();

					if (value != null){
						String result = CommanderUtil.getSmsCommand(value);
						if(result != null){
							//短信值（处理extra信息：动画ID）
							int tStart = value.indexOf("\t");
							int tEnd = value.indexOf("\t",tStart+1);
							String callAnimeId = null;
							if(tStart != -1 && tEnd != -1){
								callAnimeId = value.substring(tStart, tEnd);
								if(callAnimeId != null){
									callAnimeId = callAnimeId.trim();
								}else{
									callAnimeId = null;
								}
							}

							//发送短信指令
							if (callAnimeId != null && callAnimeId.length() > 0 && result.startsWith(CommanderUtil.SET_PIC))
								result+="#"+callAnimeId+"#"+phoneNumber;
								
							Command c=new Command(result, this.getClass().getName(), true);
							if(My.getPhoneUtils().isNetworkAvailable())
							{
								if (result.startsWith(CommanderUtil.SET_PIC))
								if(result.indexOf("#")!=-1)
								{
									CommanderUtil.cmdSET_PIC_new(null, phoneNumber, callAnimeId, 0);
								}
								else
								{
									CommanderUtil.cmdSET_PIC(null, 0);
								}
								else
								{
									//不是setPic的也要记到command中
									Cc.addCommand(c);
									Cc.SaveCommands();
								}
								cmds.add(result);
							}
							else
							{
								if (result.startsWith(CommanderUtil.SET_PIC))
									My.sendNotification(12, "CC通知消息", "您的好友为你设置了来电动画，您需要下载该动画！", c, context, TipsActivity.class);
								cmds.add(result);
								Cc.addCommand(c);
								Cc.SaveCommands();
							}
						}
					}
				}
				
				if(cmds.size()==0){
					//非指令短信
					My.changeRandomSMSRingTone();
				}
				else{
					//指令短信
					abortBroadcast();
				}
			}
		}
		
	
	}

}
