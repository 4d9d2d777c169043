/*
 * Keeps an in-memory registry of root tasks and their chained follow-on tasks, saves and loads
 * them as serialized files under the task directory, runs root tasks on a two-thread pool, and
 * sends status changes to registered Android handlers. When run as a timer task, it reloads the
 * task files and offers each loaded root task to the pool; tasks added with auto-start are offered
 * at once. Registered tasks report back through one shared status listener, which messages every
 * handler, saves the task, and releases its pool slot when it finishes, errs, stops or is deleted.
 * Most methods first resolve any id to its root task and hold one shared lock.
 */
package com.cc.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cc.Configs;
import com.cc.activities.TaskList;
import com.cc.utility.IOUtils;
import com.cc.utility.My;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager extends TimerTask {

	private static TaskManager taskManager;

	/**
	 * Root tasks keyed by id; addTask only stores tasks that report themselves as root and have no
	 * previous task.
	 */
	public final static Map<String, Task> tasks = new ConcurrentHashMap<String, Task>();
	/**
	 * Each task reachable through a root's next-task chain, keyed by its own id, so findTask can
	 * resolve a child id and callers can then walk to the root.
	 */
	public final static Map<String, Task> childTasks = new HashMap<String, Task>();

	private static final long serialVersionUID = 2484648160789680405L;

	public static final int MSG_TASK_CHANGED = 0x9001;
	public static final int MSG_TASK_ADDED = 0x9002;
	public static final int MSG_TASK_FINISHED = 0x9003;
	public static final int MSG_TASK_DELETED = 0x9004;
	public static final int MSG_TASK_PAUSED = 0x9005;
	public static final int MSG_TASK_STOPED = 0x9006;
	public static final int MSG_TASK_STOPING = 0x9007;
	public static final int MSG_TASK_ERROR = 0x9008;
	public static final int MSG_TASK_WAITRETRY = 0x9009;
	public static final int MSG_TASK_ALLFINISHED = 0x9012;
	public static final int MSG_TASK_STARTED = 0x9010;
	public static final int MSG_TASK_DELETING = 0x9011;
	public static final int MSG_TASK_ADDED_FINISHED = 0x9013;

	public final static int NOTIFICATION_ID = 13;

	private final static Object lock = new Object();
	/**
	 * The copy-on-write list lets sendMsg iterate without the lock while handlers are added or
	 * removed.
	 */
	private final static List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
	private static int maxRunningTaskCount = 2;

	/**
	 * Root ids submitted to the executor and not yet released; addTaskToThreadPool checks it to
	 * avoid submitting a root twice, and isTaskRunning reads it.
	 */
	private static final ConcurrentHashMap<String, Task> pooledTaskMap = new ConcurrentHashMap<String, Task>();
	/**
	 * The pool size is read from maxRunningTaskCount once, at class initialization, so changing
	 * that field later does not resize the pool.
	 */
	private final static ExecutorService executorService = Executors.newFixedThreadPool(maxRunningTaskCount);

	/**
	 * Shared listener attached to each registered root task; it turns the task's new status into a
	 * handler message and, for most statuses, a save.
	 */
	private final static OnTaskStatusChangedListener onTaskStatusChangedListener = new OnTaskStatusChangedListener() {

		private static final long serialVersionUID = -9105235962982273521L;

		@Override
		public void StatusChanged(Task task) {
			try {
				if (task != null) {
					Log.e("TaskManager=" + task, "findTask(task.getRootTaskId()).getStatus()=" + findTask(task.getRootTaskId()).getStatus());
					// Only a root reaching all-finished is handled; a child reporting that status
					// matches no branch and is ignored.
					if (task.isRootTask() && task.getStatus() == Task.STATUS_ALLFINISHED) {
						removeTaskFromThreadPool(task.getId());
						sendMsg(MSG_TASK_ALLFINISHED, task.getRootTaskId());
						saveTask(task);
						if (task.isAutoDelete()) {
							// The root is saved and announced before it is auto-deleted.
							deleteTask(task.getId());
						}
					} else if (task.getStatus() == Task.STATUS_STARTED) {
						sendMsg(MSG_TASK_STARTED, task.getRootTaskId());
					} else if (task.getStatus() == Task.STATUS_WAITRETRY) {
						sendMsg(MSG_TASK_WAITRETRY, task.getRootTaskId());
						saveTask(task);
					} else if (task.getStatus() == Task.STATUS_ERROR) {
						removeTaskFromThreadPool(task.getRootTaskId());
						sendMsg(MSG_TASK_ERROR, task.getId());
						// An auto-retry task is switched to wait-retry in place, so the save below
						// stores it with that status.
						if (task.isAutoRetry()) {
							task.setStatus(Task.STATUS_WAITRETRY);
							sendMsg(MSG_TASK_WAITRETRY, task.getId());
						}
						saveTask(task);
					} else if (task.getStatus() == Task.STATUS_STOPED) {
						removeTaskFromThreadPool(task.getRootTaskId());
						sendMsg(MSG_TASK_STOPED, task.getId());
						saveTask(task);
					} else if (task.getStatus() == Task.STATUS_STOPING) {
						sendMsg(MSG_TASK_STOPING, task.getId());
						saveTask(task);
					} else if (task.getStatus() == Task.STATUS_CHANGED) {
						sendMsg(MSG_TASK_CHANGED, task.getId());
					} else if (task.getStatus() == Task.STATUS_DELETING) {
						sendMsg(MSG_TASK_DELETING, task.getId());
					} else if (task.getStatus() == Task.STATUS_DELETED) {
						// The root and all its chained children leave the registry; the saved file
						// is not removed here.
						sendMsg(MSG_TASK_DELETED, task.getRootTaskId());
						removeTaskFromThreadPool(task.getRootTaskId());
						removeTask(task.getRootTaskId());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private TaskManager() {

	}

	/**
	 * Lazy singleton created under the shared lock; every other member is static, so the instance
	 * only supplies run().
	 */
	public static TaskManager getInstance() {
		synchronized (lock) {
			if (taskManager == null) {
				taskManager = new TaskManager();
			}
			return taskManager;
		}
	}

	@Override
	public void run() {
		try {
			listTasks();
			if (tasks != null) {
				Iterator<String> iter = tasks.keySet().iterator();
				while (iter.hasNext()) {
					String taskId = iter.next();
					addTaskToThreadPool(taskId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the id to its root and submits that root only if it is unfinished, its last status
	 * is ready or wait-retry, and its id is not already pooled.
	 */
	private static void addTaskToThreadPool(String id) {
		synchronized (lock) {
			if (id != null) {
				Task task = findTask(id);
				if (task != null) {
					if (!task.isRootTask()) {
						task = findTask(task.getRootTaskId());
					}
					if (task != null && !task.isFinished()) {
						// only tasks waiting to start or waiting to retry are started
						if (task.getLastStatus() == Task.STATUS_READY || task.getLastStatus() == Task.STATUS_WAITRETRY) {
							Log.e("TaskManager", "addTaskToThreadPool : " + task.getId() + " (" + task.toString() + ") prepair to start ...");
							if (!pooledTaskMap.containsKey(task.getId())) {
								// A notification is posted only while no handler is registered.
								if (task.isNeedNotification() && handlers.size() == 0) {
									My.sendNotification(TaskManager.NOTIFICATION_ID, "CC通知消息", "CC正在执行任务...", null, Configs.getContext(), TaskList.class);
								}
								executorService.execute(task);
								// The root id stays recorded until a status callback releases it.
								pooledTaskMap.put(task.getId(), task);
								Log.e("TaskManager", "addTaskToThreadPool : " + task.getId());
							}
						} else {
							Log.e("TaskManager", "Can't start task(" + task.toString() + " " + task.getId() + ") with status " + task.getLastStatus());
						}
					}
				}
			}
		}
	}

	/**
	 * The slot is looked up by root id, so passing a child id releases the whole chain's slot.
	 */
	private static void removeTaskFromThreadPool(String id) {
		synchronized (lock) {
			if (id != null) {
				Task task = findTask(id);
				if (task != null && pooledTaskMap.containsKey(task.getRootTaskId())) {
					pooledTaskMap.remove(task.getRootTaskId());
				}
			}
		}
	}

	public static void startTask(String taskID) {
		synchronized (lock) {
			Task task = findTask(taskID);
			if (task != null) {
				if (!task.isRootTask()) {
					task = findTask(task.getRootTaskId());
				}
				if (task != null) {
					// Wait-retry is kept as it is; any other last status is reset to ready so
					// addTaskToThreadPool accepts it. For example, a stopped task gets last status
					// ready and is resubmitted.
					if (task.getLastStatus() != Task.STATUS_WAITRETRY) {
						task.setLastStatus(Task.STATUS_READY);
					}
					// The original id is passed on; addTaskToThreadPool resolves it to the same
					// root again.
					addTaskToThreadPool(taskID);
				}
			}
		}
	}

	public static void pauseTask(String taskID) {
		synchronized (lock) {
		}
	}

	public static void deleteTask(String taskID) {
		synchronized (lock) {
			Task task = findTask(taskID);
			if (task == null) {
				// An unknown id still gets a deleted message, so handlers can drop a stale entry.
				sendMsg(MSG_TASK_DELETED, taskID);
			} else {
				if (!task.isRootTask()) {
					task = findTask(task.getRootTaskId());
				}
				if (task == null) {
					sendMsg(MSG_TASK_DELETED, taskID);
				} else {
					task.delete();
					Log.e("TaskManager", "deleteTask");
				}
			}
		}
	}

	public static void stopTask(String taskID) {
		synchronized (lock) {
			if (taskID != null) {
				Log.e("TaskManager", "stopTask : " + taskID);
				Task task = findTask(taskID);
				if (task != null) {
					if (!task.isRootTask()) {
						task = findTask(task.getRootTaskId());
					}
					if (task != null) {
						task.interrupt();
					}
				}
			}
		}
	}

	public static void saveTask(Task task) {
		synchronized (lock) {
			if (task != null) {
				if (!task.isRootTask()) {
					task = findTask(task.getRootTaskId());
				}
				if (task != null) {
					// Only the head of a chain is written, as one file named by its id plus .task
					// under the task path.
					if (task.getPrevTask() == null) {
						Log.e("TaskManager", "saveTask");
						// the listener is detached so it is not serialized with the task
						OnTaskStatusChangedListener onTaskStatusChangedListener = task.getOnTaskStatusChangedListener();
						task.setOnTaskStatusChangedListener(null);
						String filename = Configs.getPATH_TASK() + task.getId() + ".task";
						try {
							IOUtils.saveFile(filename, IOUtils.serialize(task));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The listener is restored even when saving fails, because the exception
						// is caught above.
						task.setOnTaskStatusChangedListener(onTaskStatusChangedListener);
					}
				}
			}
		}
	}

	/**
	 * The root map is checked first, then the child map; a null or unknown id gives null.
	 */
	public static Task findTask(String id) {
		synchronized (lock) {
			if (id != null) {
				if (tasks.containsKey(id)) {
					return tasks.get(id);
				} else if (childTasks.containsKey(id)) {
					return childTasks.get(id);
				}
			}
			return null;
		}
	}

	public static boolean isTaskRunning(String taskID) {
		synchronized (lock) {
			boolean running = false;
			if (taskID != null) {
				Task task = findTask(taskID);
				if (task != null) {
					if (pooledTaskMap.containsKey(task.getRootTaskId())) {
						running = true;
					}
				}
			}
			return running;
		}
	}

	/**
	 * Saving comes before registering, so the file already exists when the next listTasks pass
	 * checks it.
	 */
	public static void createTask(Task task) {
		synchronized (lock) {
			Log.e("TaskManager", "createTask");
			saveTask(task);
			addTask(task);
		}
	}

	private static void addTask(Task task) {
		synchronized (lock) {
			if (task != null) {
				// Already registered ids are ignored, so reloading the same file in listTasks
				// keeps the live object.
				if (task.isRootTask() && task.getPrevTask() == null) {
					if (!tasks.containsKey(task.getId())) {
						Log.e("TaskManager", "addTask");
						task.setOnTaskStatusChangedListener(onTaskStatusChangedListener);
						tasks.put(task.getId(), task);
						addChildTask(task);
						sendMsg(MSG_TASK_ADDED, task.getId());
						if (task.isAutoStart()) {
							addTaskToThreadPool(task.getId());
						}
					}
				}
			}
		}

	}

	/**
	 * First drops each registered root whose file is gone, then deserializes every .task file and
	 * registers it; addTask skips ids already present. Nothing happens if the directory is
	 * missing.
	 */
	private static void listTasks() {
		synchronized (lock) {
			File finder = new File(Configs.getPATH_TASK());
			if (finder.isDirectory()) {
				List<String> deletedTaskIds = new ArrayList<String>();
				for (String key : tasks.keySet()) {
					String filename = Configs.getPATH_TASK() + key + ".task";
					if (!IOUtils.fileExist(filename)) {
						deletedTaskIds.add(key);
					}
				}
				for (String key : deletedTaskIds) {
					removeTask(key);
				}
				String[] finderFiles = finder.list();
				for (String file : finderFiles) {
					if (file.endsWith(".task")) {
						Task task = (Task) IOUtils.unSerialize(IOUtils.getFile(Configs.getPATH_TASK() + file));
						if (task != null) {
							addTask(task);
						}
					}
				}
			}
		}
	}

	/**
	 * Reloads from disk, then returns the ids of visible roots in map iteration order.
	 */
	private static List<String> listVisableTasks() {
		synchronized (lock) {
			listTasks();
			List<String> ids = new ArrayList<String>();
			for (Task task : tasks.values()) {
				if (task.isVisible()) {
					ids.add(task.getId());
				}
			}
			return ids;
		}

	}

	private static void removeTask(String id) {
		synchronized (lock) {
			if (id != null) {
				Task task = findTask(id);
				if (task != null) {
					if (!task.isRootTask()) {
						task = findTask(task.getRootTaskId());
					}
					if (task != null) {
						removeChildTask(task);
						tasks.remove(task.getId());
					}
				}
			}
		}
	}

	/**
	 * Walks the next-task chain recursively and registers each link; for A→B→C it adds B and C,
	 * not A.
	 */
	private static void addChildTask(Task task) {
		synchronized (lock) {
			if (task != null) {
				if (task.getNextTask() != null) {
					if (!childTasks.containsKey(task.getNextTask().getId())) {
						childTasks.put(task.getNextTask().getId(), task.getNextTask());
					}
					addChildTask(task.getNextTask());
				}
			}
		}
	}

	/**
	 * Mirrors addChildTask, removing every link after the given task.
	 */
	private static void removeChildTask(Task task) {
		synchronized (lock) {
			if (task != null) {
				if (task.getNextTask() != null) {
					if (childTasks.containsKey(task.getNextTask().getId())) {
						childTasks.remove(task.getNextTask().getId());
					}
					removeChildTask(task.getNextTask());
				}
			}
		}
	}

	/**
	 * A new handler triggers a replay: an added message with an empty id, one added message per
	 * visible task, then added-finished. sendMsg goes to every handler, so handlers already
	 * registered receive the replay too.
	 */
	public static void addHandler(Handler handler) {
		if (handler != null) {
			if (!handlers.contains(handler)) {
				handlers.add(handler);
				Log.e("TaskManager", "addHandler : " + handler);
				synchronized (lock) {
					List<String> ids = listVisableTasks();
					sendMsg(MSG_TASK_ADDED, "");
					for (String id : ids) {
						sendMsg(MSG_TASK_ADDED, id);
					}
					sendMsg(MSG_TASK_ADDED_FINISHED, "");
				}
			}
		}
	}

	public static void removeHandler(Handler handler) {
		if (handler != null) {
			if (handlers.contains(handler)) {
				handlers.remove(handler);
				Log.e("TaskManager", "removeHandler : " + handler);
			}
		}
	}

	/**
	 * The id is carried in the bundle under the key taskId.
	 */
	private static void sendMsg(int type, String id) {
		Bundle data = new Bundle();
		data.putSerializable("taskId", id);
		sendMsg(type, data);
	}

	private static void sendMsg(int type, Bundle data) {
		for (Handler handler : handlers) {
			if (handler != null) {
				// Each handler gets a fresh Message, because a Message can be queued only once;
				// all of them share the same Bundle.
				Message msg = Message.obtain();
				msg.what = type;
				if (data != null) {
					msg.setData(data);
				}
				handler.sendMessage(msg);
			}
		}
	}

}
