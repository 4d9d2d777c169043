/*
 * Orders task ids by the completion date of the matching TaskManager task, newest first, reading
 * each id from toString.
 */
package com.cc.activities;

import com.cc.task.TaskManager;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

//任务比较器
class DateComparator implements Comparator {
	static DateComparator instance;
	static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static DateComparator getInstance() {
		return instance != null ? instance
				: (instance = new DateComparator());
	}

	// 降序排序
	public int compare(Object o1, Object o2) {
		// Null arguments or missing dates compare as equal.
		if (o1 == null || o2 == null)
			return 0;
		String s1 = o1.toString(), s2 = o2.toString();
		Date d1 = TaskManager.findTask(s1).getCompleteDate(),
				d2 = TaskManager.findTask(s2).getCompleteDate();
		if (d1 == null || d2 == null)
			return 0;
		// An earlier d1 returns 1, so later dates sort first.
		if (d1.before(d2))
			return 1;
		else if (d1.after(d2))
			return -1;
		else
			return 0;
	}
}
