/*
 * Base for a serializable unit of work that runs on a thread and can be chained into a singly
 * linked list of steps sharing a root id. run() calls the subclass's process() while holding the
 * task's own lock, records the result in status, and reports changes to the listener through
 * sendTaskStatus(). On success it runs the next step on the same thread. The interrupt flag, the
 * listener and deletion are passed down the chain recursively, while the progress and status
 * queries walk the chain to find the first unfinished step. Files for a task are named from its id
 * under the configured task path.
 */
package com.cc.task;

import com.cc.Configs;
import com.cc.utility.IOUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * 通用任务类
 */
public abstract class Task implements Runnable, Serializable {

	private static final long serialVersionUID = 6629833780557175952L;
	// 优先顺序 （大在前）
	public static final int PRIORITY_HIGHEST = 50;
	// 任务状态
	public static final int STATUS_READY = 1;// 任务初始状态 已经创建
	/**
	 * Status codes count up from READY = 1, giving STARTED 2, WAITRETRY 3, STOPING 4, STOPED 5,
	 * FINISHED 6, ERROR 7, DELETING 8, DELETED 9, CHANGED 10 and ALLFINISHED 11.
	 */
	public static final int STATUS_STARTED = STATUS_READY + 1;// 已开始
	public static final int STATUS_WAITRETRY = STATUS_STARTED + 1;// 等待重试
	public static final int STATUS_STOPING = STATUS_WAITRETRY + 1;// 停止中
	public static final int STATUS_STOPED = STATUS_STOPING + 1;// 已停止 可人工继续
	public static final int STATUS_FINISHED = STATUS_STOPED + 1;// 任务完成
	public static final int STATUS_ERROR = STATUS_FINISHED + 1;// 任务没完成 出现异常
	public static final int STATUS_DELETING = STATUS_ERROR + 1;// 任务正在删除
	public static final int STATUS_DELETED = STATUS_DELETING + 1;// 任务已删除
	public static final int STATUS_CHANGED = STATUS_DELETED + 1;// 某一项item任务增长

	public static final int STATUS_ALLFINISHED = STATUS_CHANGED + 1;// 所有任务完成（链表）
	private static Object lock = new Object();
	private int status = STATUS_READY;
	private String id;
	private String name;
	int priority = 0;// 优先级
	/**
	 * Milliseconds after the last live() call during which isAlive() stays true; the default is
	 * 60000.
	 */
	private int aliveDuration = 1000 * 60;// 存活时间
	private int progressCur;// 任务当前进度
	private int progressMax;// 任务最大进度
	private boolean supportControl = false;// 是否支持里停止任务,重试功能

	private boolean supportDetailProgress = false;// 是否支持详细进度
	private boolean autoStart = false;// 是否自动执行
	private boolean autoDelete = false;// 是否成功后自动删除
	private boolean autoRetry = true;// 是否失败后自动重试
	/**
	 * run() skips process() while this is true, so a step that has already completed is not
	 * repeated when the chain runs again.
	 */
	private boolean finished = false;// 是否已经执行完成(在下载类任务用作断点续传)，
	private boolean visible = false;// 是否在界面可见
	private String statusText = "";// 状态详细说明
	private Task nextTask = null;// 下一个任务
	private Task prevTask = null;// 上一个任务
	private String rootTaskId = null;// 根任务 ID
	private long lastLive;// 上次存活时间
	private OnTaskStatusChangedListener onTaskProgressChangedListener;// 任务进度改变事件
	private boolean interrupt = false;// 任务中断
	private Date completeDate = null;// 任务完成时间
	private boolean needNotification=false;//是否需要显示通知
	private int sendGap=5;//每个进度变化对外发送的数量间隔
	/**
	 * 任务类型
	 **/
	private int taskType = 0;

	/**
	 * 初始化
	 */
	public abstract void init();

	/**
	 * Each task gets a 32-character hex id from a random UUID with the dashes removed, and starts
	 * as its own root. init() is called here before any subclass constructor body runs, so
	 * subclass fields still hold their defaults inside init().
	 */
	public Task() {
		status = STATUS_READY;
		id = UUID.randomUUID().toString().replace("-", "");
		rootTaskId = id;
		setCompleteDate(new Date());
		init();
	}

	@Override
	public void run() {
		// Holding this task's monitor keeps two threads from running the same step at once; the
		// next step also runs inside this block.
		synchronized (this) {
			setInterrupt(false);
			setStatus(Task.STATUS_STARTED);
			setStatusText("开始执行");
			sendTaskStatus();
			if (!finished) {
				try {
					setStatus(Task.STATUS_CHANGED);
					sendTaskStatus();
					process();
					setFinished(true);
					setStatus(Task.STATUS_FINISHED);
				} catch (InterruptedException e2) {
					setStatus(Task.STATUS_STOPED);
					setStatusText("暂停执行");
					sendTaskStatus();
					return;
				} catch (Exception e) {
					e.printStackTrace();
					setStatus(Task.STATUS_ERROR);
					sendTaskStatus();
					return;
				}

			}
			if (finished) {
				// 如果完成则执行下一步
				if (getNextTask() != null) {
					getNextTask().run();
				}
				// Only the head of the chain reports ALLFINISHED, and only after every later step
				// has finished too; the completion date is then reset to now.
				if (isRootTask() && isFinished()) {// 所有的任务都完成
					setCompleteDate(new Date());
					setStatus(Task.STATUS_ALLFINISHED);// 如果全部完成则执行完成状态
					sendTaskStatus();// 发送完成消息
				}
			}
		}
	}

	// 程序处理
	public abstract void process() throws Exception;

	/**
	 * 是否中断了
	 */
	public boolean isInterrupted() {
		// Returns true if this step or any later step is flagged. For a three-step chain where
		// only the third is flagged, it recurses twice and returns true.
		if (interrupt) {
			return interrupt;
		} else {
			if (getNextTask() == null) {
				return interrupt;
			} else {
				return getNextTask().isInterrupted();
			}
		}
	}

	public void setInterrupt(boolean interrupt) {
		this.interrupt = interrupt;
		if (getNextTask() != null) {
			getNextTask().setInterrupt(interrupt);
		}
	}

	public boolean isAutoRetry() {
		return autoRetry;
	}

	public void setAutoRetry(boolean autoRetry) {
		this.autoRetry = autoRetry;
	}

	public void destory() {
		setOnTaskStatusChangedListener(null);
	}

	public void pause() {
		setStatus(Task.STATUS_STOPING);
	}

	/**
	 * 删除任务
	 */
	public void delete() {
		// Each step deletes its own .task and .tmp files and then recurses, so only the root sends
		// DELETED, after the whole chain has been handled.
		setStatus(Task.STATUS_DELETING);
		sendTaskStatus();
		IOUtils.delete(getTaskFileName());
		IOUtils.delete(getTmpDataFileName());
		if (nextTask != null) {
			nextTask.delete();
		}
		if (isRootTask()) {
			setStatus(Task.STATUS_DELETED);// 主任务
			sendTaskStatus();
		}
	}

	public void start() {

	}

	/**
	 * 中断任务
	 */
	public void interrupt() {
		// Each step in turn is set to STOPING, notified, and then flagged; no thread is
		// interrupted here.
		setStatus(Task.STATUS_STOPING);
		setStatusText("正在停止...");
		sendTaskStatus();
		interrupt = true;
		if (getNextTask() != null) {
			nextTask.interrupt();
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSupportControl() {
		return supportControl;
	}

	public void setSupportControl(boolean supportControl) {
		this.supportControl = supportControl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Task getNextTask() {
		return nextTask;
	}

	/**
	 * A null argument is ignored. The appended task gets this task's root id and a back link, but
	 * its own successors keep their old root ids.
	 */
	public void setNextTask(Task task) {
		if (task != null) {
			task.rootTaskId = rootTaskId;
			task.prevTask = this;
			nextTask = task;
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public Task getPrevTask() {
		return prevTask;
	}

	/**
	 * Counts this task plus all of its successors; a chain of three returns 3.
	 */
	public int getStepCount() {
		int count = 1;
		Task current = this;
		while (current.getNextTask() != null) {
			count++;
			current = current.getNextTask();
		}
		return count;
	}

	/**
	 * Counts steps up to and including the first unfinished one. With three steps where only the
	 * first is finished, it returns 2.
	 */
	public int getCurrentCount() {
		int count = 1;
		Task current = this;
		while (current.getNextTask() != null && current.finished) {
			count++;
			current = current.getNextTask();
		}
		return count;
	}

	/**
	 * Returns the first unfinished step, or the last step if every step has finished.
	 */
	public Task getCurrentTask() {
		Task current = this;
		while (current.getNextTask() != null && current.finished) {
			current = current.getNextTask();
		}
		return current;
	}

	protected void live() {
		lastLive = System.currentTimeMillis();
	}

	/**
	 * lastLive is 0 until live() is first called, so with the default duration isAlive() is false
	 * before then.
	 */
	public boolean isAlive() {
		return System.currentTimeMillis() - lastLive <= aliveDuration;
	}

	public int getProgressCur() {
		return progressCur;
	}

	public void setProgressCur(int progressCur) {
		this.progressCur = progressCur;
	}

	public int getProgressMax() {
		return progressMax;
	}

	public void setProgressMax(int progressMax) {
		this.progressMax = progressMax;
	}

	public int getAliveDuration() {
		return aliveDuration;
	}

	public void setAliveDuration(int aliveDuration) {
		this.aliveDuration = aliveDuration;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public boolean isSupportDetailProgress() {
		return supportDetailProgress;
	}

	public void setSupportDetailProgress(boolean supportDetailProgress) {
		this.supportDetailProgress = supportDetailProgress;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isAutoDelete() {
		return autoDelete;
	}

	public void setAutoDelete(boolean autoDelete) {
		this.autoDelete = autoDelete;
	}

	/**
	 * Skips past finished steps and returns the status of the first unfinished one, or of the last
	 * step. setLastStatus follows the same walk but sets nothing when every step has finished.
	 */
	public int getLastStatus() {
		if (!finished) {
			return status;
		} else if (nextTask != null) {
			return nextTask.getLastStatus();
		} else {
			return status;
		}
	}

	public void setLastStatus(int lastStatus) {
		if (!finished) {
			setStatus(lastStatus);
		} else if (nextTask != null) {
			nextTask.setLastStatus(lastStatus);
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
		System.err.println(this.getName()+"setStatus()&&&&&&&&=====" + status);
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
		System.err.println("setFinished()&&&&&&&&&&&==========" + finished);
	}

	public boolean isFinished() {
		// True only when this step and every later step are finished.
		return finished ? (nextTask == null ? true : (nextTask.isFinished() ? true : false)) : false;
	}

	/**
	 * Unlike isFinished(), this reports only this step's own flag.
	 */
	public boolean getFinishied() {
		return finished;
	}

	public void setCompleteDate(Date completeDate) {
		this.completeDate = completeDate;
	}

	public Date getCompleteDate() {
		return completeDate;
	}

	public String getTmpDataFileName() {
		return Configs.getPATH_TASK() + id + ".tmp";
	}

	public String getTaskFileName() {
		return Configs.getPATH_TASK() + id + ".task";
	}

	/**
	 * Listener exceptions are caught and printed, so a failing listener cannot abort run() or
	 * delete().
	 */
	protected void sendTaskStatus() {
		try {
			if (onTaskProgressChangedListener != null) {
				onTaskProgressChangedListener.StatusChanged(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public OnTaskStatusChangedListener getOnTaskStatusChangedListener() {
		return onTaskProgressChangedListener;
	}

	/**
	 * 设置任务状态监听，并传递给后续任务
	 */
	public void setOnTaskStatusChangedListener(OnTaskStatusChangedListener onTaskProgressChangedListener) {
		// The listener is copied to every step that is already linked; steps appended afterwards
		// do not receive it.
		this.onTaskProgressChangedListener = onTaskProgressChangedListener;
		if (getNextTask() != null) {
			getNextTask().setOnTaskStatusChangedListener(this.onTaskProgressChangedListener);
		}
	}

	public String getRootTaskId() {
		return rootTaskId;
	}

	public boolean isNeedNotification() {
		return needNotification;
	}

	public void setNeedNotification(boolean needNotification) {
		this.needNotification = needNotification;
	}
	/**
	 * A standalone task is its own root, while steps appended through setNextTask take the head's
	 * id as their root and so return false.
	 */
	public boolean isRootTask(){
		return this.getId().equals(this.getRootTaskId());
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public int getSendGap() {
		return sendGap;
	}

	public void setSendGap(int sendGap) {
		this.sendGap = sendGap;
	}
	

}
