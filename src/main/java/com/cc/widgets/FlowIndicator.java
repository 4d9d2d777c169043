package com.cc.widgets;

/**
 * 跟随ViewFlow切换与滚动的指示器
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	/**
	 * Set the current ViewFlow.
	 * 
	 * @param view the ViewFlow this indicator belongs to
	 */
	public void setViewFlow(ViewFlow view);

	/**
	 * Notifies the indicator about scrolling.
	 * 
	 * @param h current horizontal scroll position
	 * @param v current vertical scroll position
	 * @param oldh previous horizontal scroll position
	 * @param oldv previous vertical scroll position
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);

}
