/*
 * Fetches advert items at most once per calendar day and then queues a hidden task that uploads
 * impression details. It compares today's date string with the stored date of the last fetch and
 * returns when they match. Otherwise it stores the new date, then calls SIUtil.getAdvertItems and
 * hands a SendImpressionDetailTask to TaskManager.
 */
package com.cc.task;

import android.util.Log;

import com.cc.settings.Advert;
import com.cc.utility.DateUtils;
import com.cc.utility.SIUtil;

import java.util.TimerTask;

public class GetAdvertItemTask extends TimerTask {
	
	private final static String TAG = GetAdvertItemTask.class.getSimpleName()+"--->";
	
	/**
	 * Created lazily by getInstance, which does no locking.
	 */
	public static GetAdvertItemTask gait;

	private static final long serialVersionUID = 5512880564226664118L;
	
	public static GetAdvertItemTask getInstance(){
		if(gait == null){
			gait = new GetAdvertItemTask();
		}
		return gait;
	}

	@Override
	public void run() {
		String thisYmd = DateUtils.formatCurrentDateByYMD();
		String lastYmd = Advert.getLastGetAdvertDate();
		if(thisYmd.equalsIgnoreCase(lastYmd)){
			Log.d(TAG,thisYmd+" == "+lastYmd);
		}else{
			// The date is saved before the fetch, so a fetch that throws is not retried until the
			// next day.
			Advert.setLastGetAdvertDate(thisYmd);
			Advert.saveAdvertSettings();
			try {
				SIUtil.getAdvertItems(null, 0);
				// Starts by itself, stays hidden with no notification, and is deleted when it
				// finishes.
				SendImpressionDetailTask task = new SendImpressionDetailTask();
				task.setAutoStart(true);
				task.setVisible(false);
				task.setName("upload impressionDetai");
				task.setNeedNotification(false);
				task.setSupportDetailProgress(false);
				task.setAutoDelete(true);
				TaskManager.createTask(task);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
