package com.cc.task;

import java.io.Serializable;

/**
 * 任务状态改变监听
 */
public interface OnTaskStatusChangedListener extends Serializable {
	void StatusChanged(Task t);
}
