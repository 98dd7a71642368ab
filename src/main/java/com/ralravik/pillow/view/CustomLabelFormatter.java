package com.ralravik.pillow.view;

/**
 * 自定义graphview的坐标格式
 */
public interface CustomLabelFormatter {

	/**
	 * formats the label
	 * @param value the raw value
	 * @param isValueX true if it is a value for the X axis, false if it is a value for the Y axis
	 * @return formatted label or null to use the default formatter
	 */
	public String formatLabel(double value, boolean isValueX);
	
}
