package com.cc.task;

import android.content.Context;

import com.cc.Configs;
import com.cc.activities.TipsActivity;
import com.cc.model.ActivityMsg;
import com.cc.settings.Notice;
import com.cc.settings.Settings;
import com.cc.utility.DateUtils;
import com.cc.utility.My;
import com.cc.utility.SIUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

/**
 * 取得服务器的活动通知，每条新通知发一个通知栏消息，点击后在TipsActivity中显示。
 * 已发过的通知记在Notice设置的dataMap中（键为通知的内容，值为发出日期），每条只发一次。
 */
public class NoticeTask extends TimerTask {

	/** 通知ID从这里开始，按通知内容区分，避免与12（来电动画）、13（任务）、14（新版本）重复 */
	private static final int NOTIFICATION_ID_BASE = 1000;

	private static boolean noticeLoaded = false;

	@Override
	public void run() {
		// TimerTask抛出异常会终止Timer
		try {
			Context context = Configs.getContext();
			if (context == null || !Configs.isInited() || !My.getPhoneUtils().isNetworkAvailable()) {
				return;
			}
			List<ActivityMsg> list = SIUtil.getActivityMsgList();
			if (list == null) {
				return;
			}
			if (!noticeLoaded) {
				noticeLoaded = true;
				try {
					Settings.loadNotice();
				} catch (IOException e) {
					// 还没有保存过
				}
			}

			HashMap<String, String> shown = Settings.getNotice().getDataMap();
			boolean changed = false;
			Set<String> current = new HashSet<String>();
			for (ActivityMsg am : list) {
				String key = getKey(am);
				current.add(key);
				if (shown.containsKey(key)) {
					continue;
				}
				String text = am.getContent();
				if (text == null || text.length() == 0) {
					text = "点击查看详情";
				}
				My.sendNotification(NOTIFICATION_ID_BASE + (key.hashCode() & 0xFFFF), "CC通知消息", text, am, context,
						TipsActivity.class);
				shown.put(key, DateUtils.formatCurrentDateByYMD());
				changed = true;
			}
			// 服务器不再返回的通知不必再记
			Iterator<String> iter = shown.keySet().iterator();
			while (iter.hasNext()) {
				if (!current.contains(iter.next())) {
					iter.remove();
					changed = true;
				}
			}
			if (changed) {
				Notice.saveNotice();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 区分通知的键：类型、链接和内容
	 */
	private static String getKey(ActivityMsg am) {
		return am.getMsgType() + "\n" + am.getParam() + "\n" + am.getContent();
	}
}
