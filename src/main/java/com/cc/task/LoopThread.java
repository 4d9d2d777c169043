/*
 * Drains the shared command queue each time it runs and executes every command, putting back those
 * that need a network when none is available. Only one instance exists, obtained through
 * getInstance. Its flag makes the commands saved to file load once, before the first drain. After
 * any command has run, the queue is saved again so the file matches the queue.
 */
package com.cc.task;

import android.util.Log;

import com.cc.Configs;
import com.cc.model.Command;
import com.cc.services.Cc;
import com.cc.utility.CommanderUtil;
import com.cc.utility.IOUtils;
import com.cc.utility.My;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * 命令队列的执行者（服务每60秒调度一次，网络连接变化时也执行一次）：取出服务中排队的命令逐个执行。
 * 需要网络的命令在没有网络时放回队列，等网络可用时再执行。
 * 进程启动后第一次执行时，先恢复上次保存到文件的命令（Cc.SaveCommands）。
 */
public class LoopThread extends TimerTask {

	private static final String TAG = LoopThread.class.getSimpleName() + "--->";
	/**
	 * Guards only the creation of the single instance; run itself takes no lock.
	 */
	private static final Object lock = new Object();
	private static LoopThread instance;

	/** 是否已恢复保存的命令 */
	private boolean savedCommandsLoaded = false;

	private LoopThread() {
	}

	public static LoopThread getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new LoopThread();
			}
			return instance;
		}
	}

	@Override
	public void run() {
		// TimerTask抛出异常会终止Timer，所有异常都在这里处理
		try {
			// 服务初始化（My.init）完成前路径和设置都不可用
			if (Configs.getContext() == null || !Configs.isInited()) {
				return;
			}
			// The flag is set before loading, so a failure while loading is not retried on later
			// runs.
			if (!savedCommandsLoaded) {
				savedCommandsLoaded = true;
				loadSavedCommands();
			}

			// 先取出全部命令，执行中新加入的命令留到下次
			List<Command> commands = new ArrayList<Command>();
			Command cmd;
			while ((cmd = Cc.getCommand()) != null) {
				commands.add(cmd);
			}
			if (commands.size() == 0) {
				return;
			}

			boolean networkAvailable = My.getPhoneUtils().isNetworkAvailable();
			List<Command> waiting = new ArrayList<Command>();
			int executed = 0;
			for (Command c : commands) {
				if (c.isNeedConnection() && !networkAvailable) {
					waiting.add(c);
					continue;
				}
				try {
					Log.d(TAG, "execute " + c.getName());
					executed++;
					// Each command runs in its own try, so one failing command does not stop the
					// rest, and a command that fails still counts as executed.
					CommanderUtil.execute(c, null, 0);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			for (Command c : waiting) {
				Cc.addCommand(c);
			}
			// 保存的命令与队列保持一致，已执行的不再恢复
			if (executed > 0) {
				Cc.SaveCommands();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取My.SaveCommandToFile保存的命令（PATH_SETTING/Commands.dat）加入队列
	 */
	private void loadSavedCommands() {
		Object saved = IOUtils.unSerialize(IOUtils.getFile(Configs.getPATH_SETTING() + "Commands.dat"));
		if (saved instanceof List) {
			for (Object o : (List<?>) saved) {
				if (o instanceof Command) {
					Cc.addCommand((Command) o);
				}
			}
		}
	}
}
