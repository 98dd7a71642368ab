package com.ralravik.pillow.view;

/**
 * 自定义graphview的曲线的颜色
 */
public interface ValueDependentColor {

	/**
	 * This method is used to set the color for a specified data point.
	 */
	public int get(GraphViewDataInterface data);

}
