package com.cc.widgets;

import android.view.View;

/** 只保留FlowIndicator要用的切换监听接口; ViewFlow视图本身不在本项目中使用。 */
public class ViewFlow {

	/** 视图切换的监听 */
	public interface ViewSwitchListener {
		/**
		 * @param view 切换到的视图
		 * @param position 它的位置
		 */
		void onSwitched(View view, int position);
	}
}
