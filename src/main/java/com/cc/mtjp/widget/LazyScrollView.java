/*
 * Reports scrolling to an OnScrollListener. Every change goes to onAutoScroll, and each vertical
 * move is then classed as reaching the bottom, the top or somewhere in between. The bottom test
 * needs the content view, and only getView fills it in, so getView must be called before moves are
 * classified.
 */
package com.cc.mtjp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 瀑布流滚动视图：滚动到顶部、底部或中间时通知监听器
 */
public class LazyScrollView extends ScrollView {
	private View view;
	private OnScrollListener onScrollListener;

	public LazyScrollView(Context context) {
		super(context);
	}

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LazyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 取得滚动内容视图，用于判断是否到达底部
	 */
	public View getView() {
		view = getChildAt(0);
		return view;
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener == null)
			return;
		onScrollListener.onAutoScroll(l, t, oldl, oldt);
		if (t == oldt || view == null)
			return;
		// The bottom is reached when moving down and the content height is no more than the offset
		// plus the view height. Example: content 2000, view height 800 and t 1200 gives 2000 <=
		// 2000, so onBottom is called.
		if (t > oldt && view.getMeasuredHeight() <= t + getHeight()) {
			onScrollListener.onBottom();
		} else if (t == 0) {
			onScrollListener.onTop();
		} else {
			onScrollListener.onScroll();
		}
	}

	public interface OnScrollListener {
		void onTop();

		void onScroll();

		void onBottom();

		void onAutoScroll(int l, int t, int oldl, int oldt);
	}
}
