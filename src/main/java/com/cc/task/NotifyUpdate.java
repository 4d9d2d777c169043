package com.cc.task;

import com.cc.Configs;
import com.cc.model.Command;
import com.cc.services.Cc;
import com.cc.utility.CommanderUtil;
import com.cc.utility.My;

import java.util.TimerTask;

/**
 * 每天检查一次新版本，与UPDATE命令相同（CommanderUtil.cmdUPDATE）。
 * 没有网络或服务尚未初始化时把UPDATE命令放入命令队列，由LoopThread在条件满足时执行。
 */
public class NotifyUpdate extends TimerTask {

	private static final Object lock = new Object();
	private static NotifyUpdate instance;

	private NotifyUpdate() {
	}

	public static NotifyUpdate getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new NotifyUpdate();
			}
			return instance;
		}
	}

	@Override
	public void run() {
		// TimerTask抛出异常会终止Timer
		try {
			Command cmd = new Command(CommanderUtil.UPDATE, NotifyUpdate.class.getName(), true);
			if (Configs.getContext() != null && Configs.isInited() && My.getPhoneUtils().isNetworkAvailable()) {
				CommanderUtil.cmdUPDATE(cmd, null, 0);
			} else {
				Cc.addCommand(cmd);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
