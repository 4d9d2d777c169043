package com.cc.utility;

import android.os.Handler;

/**
 * 计时器：每隔interval毫秒发送what=4098；设置了总时长时，到时发送what=4099后结束
 */
public class Timer implements Runnable {
	public static final int WHAT_TICK = 4098;
	public static final int WHAT_END = 4099;
	private final int interval;
	private final int endTime;
	private final Handler handler;
	private volatile boolean stopped = false;

	public Timer(int interval, Handler handler) {
		this(interval, -1, handler);
	}

	public Timer(int interval, int endTime, Handler handler) {
		this.interval = interval;
		this.endTime = endTime;
		this.handler = handler;
	}

	public void Stop() {
		stopped = true;
	}

	public void run() {
		int elapsed = 0;
		while (!stopped) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
			if (stopped)
				return;
			elapsed += interval;
			if (endTime >= 0 && elapsed >= endTime) {
				handler.sendEmptyMessage(WHAT_END);
				return;
			}
			handler.sendEmptyMessage(WHAT_TICK);
		}
	}
}
