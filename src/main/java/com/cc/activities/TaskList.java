/*
 * Shows task progress in an expandable list with two groups: group 0 lists root task ids that are
 * still running and group 1 lists finished ones. A handler registered with TaskManager from
 * onStart/onResume until onPause/onStop receives task messages, and executeMessage moves ids
 * between the two adapter lists before redrawing. Group 0 row views are cached per root task id in
 * doingViewMap, so syncTaskView can refresh a row in place without rebuilding the list. A child
 * click stores the group and child positions and opens a context menu, whose item ids map to
 * TaskManager start, stop and delete calls.
 */
package com.cc.activities;

import android.app.Activity;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cc.task.Task;
import com.cc.task.TaskManager;
import com.cc.utility.My;
import com.dalvolia.R;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskList extends Cc implements ExpandableListView.OnChildClickListener {
	private static final String	TAG	= TaskList.class.getSimpleName();

	/**
	 * Declared here but not read by any code in this class.
	 */
	public static final String groupPositionKey = "groupPositionKey";
	public static final String childPositionKey = "childPositionKey";

	ExpandableListView			lv;
	ExpandableAdapter			adapter;

	@Override
	protected int getContentView() {
		return R.layout.tasklist;
	}

	@Override
	protected void initViews() throws Throwable {
		adapter = new ExpandableAdapter(this);

		try {
			setTitle(getResources().getString(R.string.app_name) + " －任务管理");
			lv = (ExpandableListView) findViewById(R.id.tasklist_download_task_view);
			lv.setAdapter(adapter);
			lv.expandGroup(0);
			lv.expandGroup(1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (lv != null) {
			lv.setOnChildClickListener(this);
			lv.setOnCreateContextMenuListener(this);
		}
	}

	@Override
	protected void create() throws Throwable {
		// 取消下载提示
		cancelNotifycation();
	}

	@Override
	protected void executeLocalMessage(String command, Serializable data) {
	}

	@Override
	protected void executeMessage(Message msg) throws Throwable {
		super.executeMessage(msg);

		int msgWhat = msg.what;
		// The branches below test only the local copy, so zeroing msg.what after the base class
		// has handled the message does not change which branch runs.
		msg.what = 0;

		if (msgWhat == TaskManager.MSG_TASK_CHANGED) {
			// update doingTaskList
			Task task = this.getMsgTask(msg);
			if (task != null) {
				syncTaskView(task); // refresh UI
			}
		} else if (msgWhat == TaskManager.MSG_TASK_ADDED) {
			// update doingTaskList
			String taskId = this.getMsgTaskID(msg);
			// A null or blank task id is treated as a global message and empties the running
			// group.
			if (taskId == null || taskId.trim().equals("")) { // global msg
				// stopAll tasks
				List<String> doingTaskIdList = adapter.getDoingTaskIdList();
				if (doingTaskIdList == null || doingTaskIdList.size() == 0) {
					return;// none tasks
				}
				// The loop iterates a copy because removeDoingTask removes from the same list, and
				// changing that list while iterating it would throw
				// ConcurrentModificationException.
				List<String> doingTaskIdList2 = (List<String>) ((ArrayList<String>) adapter.getDoingTaskIdList())
						.clone();
				for (String tid : doingTaskIdList2) {
					adapter.removeDoingTask(tid);
				}
				adapter.notifyDataSetChanged();
			} else {
				Task task = this.getMsgTask(msg);
				// Unfinished tasks are added to group 0, and adding is idempotent. Finished tasks
				// move to group 1. Only visible tasks are listed, as in the replay of addHandler.
				if (task != null && task.isVisible()) {
					// update doingTaskList
					if (!task.isFinished())
						adapter.addDoingTask(task.getRootTaskId());
					else {
						// update doneTaskList
						adapter.addDoneTask(task.getRootTaskId());
						// A finished task must not appear in both groups, so its id leaves group 0
						// once it is added to group 1.
						if (adapter.getDoingTaskIdList().contains(task.getRootTaskId())) {
							adapter.removeDoingTask(task.getRootTaskId());
						}
					}
					// refresh UI
					syncTaskView(task); // refresh UI
					adapter.notifyDataSetChanged();
				}
			}

		} else if (msgWhat == TaskManager.MSG_TASK_ALLFINISHED) {
			Task task = this.getMsgTask(msg);
			if (task != null) {
				// The id moves to group 1 only when it is currently in group 0. A finished task
				// that was never listed as running is not added here, but its row still gets
				// refreshed.
				if (adapter.getDoingTaskIdList().contains(task.getRootTaskId())) {
					// update doingTaskList
					adapter.removeDoingTask(task.getRootTaskId());
					// update doneTaskList
					adapter.addDoneTask(task.getRootTaskId());
				}

				// refresh UI
				syncTaskView(task); // refresh UI
				adapter.notifyDataSetChanged();
			}

		} else if (msgWhat == TaskManager.MSG_TASK_DELETED) {
			// update doingTaskList,doneTaskList
			String tid = this.getMsgTaskID(msg);
			// Deletion clears the id from both groups and drops any cached row view. Both remove
			// methods ignore a null id.
			adapter.removeDoingTask(tid);
			adapter.removeDoneTask(tid);
			// refresh UI
			adapter.notifyDataSetChanged();
		} else if (msgWhat == TaskManager.MSG_TASK_PAUSED) {

		} else if (msgWhat == TaskManager.MSG_TASK_STOPED) {
			Task task = this.getMsgTask(msg);
			if (task != null) {
				syncTaskView(task);
			}
		} else if (msgWhat == TaskManager.MSG_TASK_STOPING) {
			Task task = this.getMsgTask(msg);
			if (task != null) {
				syncTaskView(task); // refresh UI
			}
		} else if (msgWhat == TaskManager.MSG_TASK_ERROR) {
			Task task = this.getMsgTask(msg);
			if (task != null) {
				syncTaskView(task); // refresh UI
			}
		} else if (msgWhat == TaskManager.MSG_TASK_WAITRETRY) {
			Task task = this.getMsgTask(msg);
			if (task != null) {
				syncTaskView(task); // refresh UI
			}
		} else if (msgWhat == TaskManager.MSG_TASK_STARTED) {
			Task task = this.getMsgTask(msg);
			if (task != null) {
				syncTaskView(task); // refresh UI
			}
		} else if (msgWhat == TaskManager.MSG_TASK_DELETING) {
			Task task = this.getMsgTask(msg);
			if (task != null) {
				syncTaskView(task); // refresh UI
			}
		} else if (TaskManager.MSG_TASK_ADDED_FINISHED == msgWhat) {
			// Sorts the finished ids in place with DateComparator, so group 1 is redrawn in that
			// comparator's order.
			Collections.sort(adapter.getDoneTaskIdList(), DateComparator.getInstance());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * [ 操作 ] 右键菜单
	 */
	@Override
	public void OnCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) throws Throwable {
		if (v instanceof ExpandableListView) {
			// The positions come from the last onChildClick, not from menuInfo. getChild returns
			// null for a stale or out-of-range position, and then no menu is built.
			String tid = (String) adapter.getChild(groupPosition, childPosition);
			if (tid != null) {
				Task task = TaskManager.findTask(tid);
				menu.clear();
				// In group 0, item 10 (start) appears when TaskManager reports the task as not
				// running and item 30 (pause) when it is running. Neither appears if the id no
				// longer resolves to a task. Delete (100) and cancel (1000) are always offered.
				if (groupPosition == 0 && childPosition >= 0) {
					if (task != null) {
						if (!TaskManager.isTaskRunning(task.getRootTaskId())) {
							menu.add(0, 10, 10, "开始");
						} else {

							menu.add(0, 30, 30, "暂停");
						}
					}
					menu.add(0, 100, 100, "删除");
					menu.add(0, 1000, 1000, "取消");
				} else if (groupPosition == 1 && childPosition >= 0) {
					menu.add(0, 100, 100, "删除");
					menu.add(0, 1000, 1000, "取消");
				}

				// The base class receives the menu only after this method has added its items.
				super.OnCreateContextMenu(menu, v, menuInfo);
			}
		}
	}

	@Override
	public boolean OnContextItemSelected(MenuItem item) throws Throwable {
		int id = item.getItemId();
		// The item ids match those added in OnCreateContextMenu: 10 starts, 30 stops and 100
		// deletes the selected task id. 1000 (cancel) takes the default branch and does nothing
		// here.
		if (childPosition >= 0) {
			String tid = (String) adapter.getChild(groupPosition, childPosition);
			if (tid != null) {
				switch (id) {
					case 10:
						TaskManager.startTask(tid);
						break;
					case 30:
						TaskManager.stopTask(tid);
						break;
					case 100:
						TaskManager.deleteTask(tid);
						break;
					default:
						;
				}

				return super.OnContextItemSelected(item);
			}
		}
		return false;
	}

	/** [ 操作 ] 点击时记录当前选中的item */
	int	groupPosition;
	/**
	 * Written by onChildClick and read by both context menu callbacks, so the menu acts on the row
	 * that was clicked last.
	 */
	int	childPosition;

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		this.childPosition = childPosition;
		this.groupPosition = groupPosition;
		Log.d(TAG, "onChildClick : gp=" + groupPosition + ",cp=" + childPosition);
		// Opens the same menu that a long press would, so a plain tap also offers the task
		// actions. Returning false leaves the click unhandled for the list view.
		lv.showContextMenu();
		return false;
	}

	public void cancelNotifycation() {
		// MessageID defaults to 0 when the intent lacks it. The shared TaskManager notification is
		// cancelled in every case.
		int messageId = getIntent().getIntExtra("MessageID", 0);
		My.cancelNotification(messageId);
		My.cancelNotification(TaskManager.NOTIFICATION_ID);
	}

	@Override
	protected void onStart() {
		// Registration happens in both onStart and onResume and is undone in both onPause and
		// onStop. Task messages are therefore handled only while the activity is in the
		// foreground.
		TaskManager.addHandler(getHandler());
		super.onStart();
	}

	@Override
	protected void onResume() {
		TaskManager.addHandler(getHandler());
		super.onResume();
	}

	@Override
	protected void onPause() {
		TaskManager.removeHandler(getHandler());
		super.onPause();
	}

	@Override
	protected void onStop() {
		TaskManager.removeHandler(getHandler());
		super.onStop();
	}

	private String getMsgTaskID(Message msg) {
		// Every task message carries its id in the "taskId" entry of the message bundle.
		return msg.getData() == null ? null : msg.getData().getString("taskId");
	}

	private Task getMsgTask(Message msg) {
		String taskid = getMsgTaskID(msg);
		// Returns null when the message has no id or TaskManager no longer knows that id.
		return taskid == null ? null : TaskManager.findTask(taskid);
	}

	/**
	 * 更新识别单播消息的View 【不能同步创建Task对应的View】
	 */
	private void syncTaskView(Task task) {
		// Only a group 0 row whose view getChildView has already created and cached is refreshed.
		// Tasks that are not running, or whose row has not been drawn yet, are skipped, and their
		// view is built later on the next getChildView call.
		if (task != null && adapter.getDoingTaskIdList().contains(task.getRootTaskId())) {
			// update DoingTaskList UI
			if (adapter.getDoingViewMap().containsKey(task.getRootTaskId())) {
				// find old View
				View v = adapter.getDoingViewMap().get(task.getRootTaskId());
				if (v != null) {
					// refresh UI
					adapter.fillData(v, task);
				}
			}
		}
	}

	/**
	 * Group index 0 maps to the running list and group index 1 to the finished list. childArray
	 * holds these two list objects themselves, so any change to an id list shows up on the next
	 * notifyDataSetChanged. All mutators lock the adapter instance.
	 */
	public class ExpandableAdapter extends BaseExpandableListAdapter {
		/**
		 * Not used by any method in this class.
		 */
		DecimalFormat						df				= new DecimalFormat("#0.00");
		private final SimpleDateFormat		sdf				= new SimpleDateFormat("yyyy-MM-dd HH:mm");
		private final List<String>			groupArray		= new ArrayList<String>();
		private final List<List<String>>	childArray		= new ArrayList<List<String>>();
		private final List<String>			doingTaskIdList	= new ArrayList<String>(); // doingTasks
		private final List<String>			doneTaskIdList	= new ArrayList<String>(); // doneTasks
		/**
		 * Keyed by root task id. An entry is created by getChildView for group 0 only and removed
		 * together with its id.
		 */
		Map<String, View>					doingViewMap	= new HashMap<String, View>(); // task (child view) bind
		Activity							activity;

		public ExpandableAdapter(Activity a) {
			activity = a;
			groupArray.add("正在处理");
			groupArray.add("已完成处理");
			childArray.add(doingTaskIdList);
			childArray.add(doneTaskIdList);
		}

		public List<String> getDoingTaskIdList() {
			return doingTaskIdList;
		}

		public List<String> getDoneTaskIdList() {
			return doneTaskIdList;
		}

		public Map<String, View> getDoingViewMap() {
			return doingViewMap;
		}

		/**
		 * 向正在下载的Task中添加TaskViews
		 */
		public void addDoingTask(String taskId) {
			synchronized (this) {
				// Adding is idempotent: a null id or an id that is already listed is ignored.
				if (taskId != null && !doingTaskIdList.contains(taskId)) {
					doingTaskIdList.add(taskId);
				}
			}
		}

		public void removeDoingTask(String taskId) {
			synchronized (this) {
				if (taskId != null) {
					if (doingTaskIdList.contains(taskId)) {
						doingTaskIdList.remove(taskId);
					}
					if (doingViewMap.containsKey(taskId)) {
						doingViewMap.remove(taskId);
					}
				}
			}
		}

		public void removeAllDoingTask() {
			synchronized (this) {
				// Each cached view is dropped before the ids are cleared, because clearing first
				// would lose the keys needed to find them.
				for (String id : doingTaskIdList) {
					doingViewMap.remove(id);
				}
				doingTaskIdList.clear();
			}
		}

		public void addDoneTask(String taskId) {
			synchronized (this) {
				if (taskId != null && !doneTaskIdList.contains(taskId)) {
					doneTaskIdList.add(taskId); // save taskId for sort
				}
			}
		}

		public void removeDoneTask(String taskId) {
			synchronized (this) {
				if (taskId != null) {
					doneTaskIdList.remove(taskId);
				}
			}
		}

		public void removeAllDoneTask() {
			synchronized (this) {
				doneTaskIdList.clear();
			}
		}

		/**
		 * Adds the id before removing it, so the task is never absent from both lists. The nested
		 * synchronized calls re-enter the same lock.
		 */
		public void moveToDoneTask(String taskId) {
			synchronized (this) {
				try {
					addDoneTask(taskId);
					removeDoingTask(taskId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object o = null;
			try {
				// Any bad index is caught, and null is returned instead of an exception.
				o = childArray.get(groupPosition).get(childPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The child position is also the id. hasStableIds returns false, so the list does not
			// rely on these ids staying fixed for a given task.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int size = 0;
			try {
				size = childArray.get(groupPosition).size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return size;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			Log.d(TAG, "getChildView : g,p=" + groupPosition + "," + childPosition);
			View v = null;
			String tid = (String) getChild(groupPosition, childPosition);
			LayoutInflater li = activity.getLayoutInflater();
			Task task = TaskManager.findTask(tid);
			// An id with no live task yields an empty hidden placeholder rather than a null view.
			if (task == null) { //
				v = new LinearLayout(activity); // dummy View
				v.setVisibility(View.GONE);
			} else {
				if (groupPosition == 0) {
					// convertView is ignored. Group 0 reuses the cached view for each task id,
					// which keeps the view that syncTaskView refreshes the same as the one on
					// screen.
					if (doingViewMap.containsKey(tid)) { // find old View
						v = doingViewMap.get(tid);
						Log.d(TAG, "getChildView : g,p=" + groupPosition + "," + childPosition + " : " + tid + "FindOldView");
					} else { // create new View
						v = li.inflate(R.layout.tasklist_item_procressing, null);
						doingViewMap.put(tid, v);
						Log.d(TAG,
							"getChildView : g,p=" + groupPosition + "," + childPosition + " : " + tid + "CreateNewView");
					}

					fillData(v, task);
				} else if (groupPosition == 1) {
					if (task == null) { // dummy View
						v = li.inflate(R.layout.tasklist_item_procressed, null);
						v.setVisibility(View.GONE);
					} else {
						// Finished rows are not cached. A new view is inflated on each call and
						// filled once.
						v = li.inflate(R.layout.tasklist_item_procressed, null);
						fillDataForDoneTaskList(v, task);
					}
				}
			}
			return v;
		}

		private void fillData(View v, Task task) {
			if (v == null || task == null || !task.isVisible()) {
				return;
			}

			Task rootTask;
			if (task.isRootTask()) {
				rootTask = task;
			} else {
				// A child task is displayed through its root task, so the row reflects the root's
				// current step.
				rootTask = TaskManager.findTask(task.getRootTaskId());
			}

			if (rootTask != null) {
				// name
				TextView taskName = (TextView) v.findViewById(R.id.task_item_procressing_taskName);
				int total = rootTask.getStepCount();
				int cur = rootTask.getCurrentCount();
				Task currentTask = rootTask.getCurrentTask();
				// For example, a root task with 5 steps currently on its second step shows "<step
				// name>  2/5".
				taskName.setText(currentTask.getName() + "  " + cur + "/" + total);
				// Status
				TextView taskStatus = (TextView) v.findViewById(R.id.task_item_procressing_taskStatus);
				taskStatus.setText(getStatusString(currentTask.getStatus()));

				// process
				ProgressBar proBar = (ProgressBar) v.findViewById(R.id.task_item_procressing_processBar);
				TextView taskProcress = (TextView) v.findViewById(R.id.task_item_procressing_procress);

				int proCur = currentTask.getProgressCur();
				int proMax = currentTask.getProgressMax();
				if (currentTask.isSupportDetailProgress()) {
					proBar.setIndeterminate(false); // 确定进度状态
					// This uses integer percent. For example, proCur 37 and proMax 120 give 3700 /
					// 120 = 30, which is shown as "30%". A negative result is shown as 0.
					int procress = proCur * 100 / proMax; // 计算百分比
					if (procress < 0)
						procress = 0;
					proBar.setProgress(procress);
					taskProcress.setText(procress + "%");
				} else {
					// A task without detailed progress gets an animated indeterminate bar and an
					// empty percent label.
					proBar.setIndeterminate(true); // 不确定的进度显示
					taskProcress.setText("");
				}
				// process message
				TextView taskState = (TextView) v.findViewById(R.id.task_item_procressing_taskState);
				taskState.setText(currentTask.getStatusText());
			}
		}

		/** 已完成下载的任务 数据显示 */
		public void fillDataForDoneTaskList(View v, Task task) {
			if (task == null || !task.isVisible()) {
				return;
			}

			// The root is always looked up by id, even when the task passed in is already the
			// root.
			Task rootTask = TaskManager.findTask(task.getRootTaskId());

			if (rootTask != null) {
				TextView taskName = (TextView) v.findViewById(R.id.task_item_procressed_taskName);
				taskName.setText(rootTask.getName());

				// The date label is set only when a completion date exists. Otherwise it keeps
				// whatever text the layout gives it.
				if (rootTask.getCompleteDate() != null) {
					TextView completeDate = (TextView) v.findViewById(R.id.task_item_procressed_download_date);
					String dat = sdf.format(rootTask.getCompleteDate());
					completeDate.setText(dat);
				}
			}
		}

		@Override
		public Object getGroup(int groupPosition) {
			Object o = null;
			try {
				o = groupArray.get(groupPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public int getGroupCount() {
			int size = 0;
			try {
				size = groupArray.size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return size;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			TextView tv = null;
			try {
				String group = groupArray.get(groupPosition);
				tv = getGenericView(group);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return tv;
		}

		public TextView getGenericView(String string) {
			TextView textView = null;
			try {
				// The height (64) and the left padding (50) are raw pixels, not density-scaled
				// units.
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					64);
				textView = new TextView(activity);
				textView.setLayoutParams(layoutParams);
				textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				textView.setPadding(50, 0, 0, 0);
				textView.setText(string);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return textView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Maps a Task status constant to its display label. STATUS_CHANGED reuses the label for
	 * running and STATUS_ALLFINISHED reuses the label for finished. Unknown codes give an empty
	 * string.
	 */
	public String getStatusString(int status) {
		String text = "";
		switch (status) {
			case Task.STATUS_READY:
				text = "准备就绪";
				break;
			case Task.STATUS_STARTED:
				text = "正在执行";
				break;
			case Task.STATUS_WAITRETRY:
				text = "等待重试";
				break;
			case Task.STATUS_STOPING:
				text = "正在停止";
				break;
			case Task.STATUS_STOPED:
				text = "停止";
				break;
			case Task.STATUS_FINISHED:
				text = "完成";
				break;
			case Task.STATUS_ERROR:
				text = "出错";
				break;
			case Task.STATUS_DELETING:
				text = "正在删除";
				break;
			case Task.STATUS_DELETED:
				text = "删除";
				break;
			case Task.STATUS_CHANGED:
				text = "正在执行";
				break;
			case Task.STATUS_ALLFINISHED:
				text = "完成";
				break;
		}
		return text;
	}
}
