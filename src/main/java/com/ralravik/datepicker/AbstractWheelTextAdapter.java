/*
 * Base for the data a WheelView draws: subclasses supply the item count and the text at an index,
 * and this class holds the text colour and size that the wheel reads each time it measures or
 * draws.
 */
package com.ralravik.datepicker;

import android.content.Context;

/**
 * 滚轮的数据：项数、每项的文字，以及文字的颜色和大小
 */
public abstract class AbstractWheelTextAdapter {

    public static final int DEFAULT_TEXT_COLOR = 0xFF585858;
    public static final int DEFAULT_TEXT_SIZE = 18;

    protected Context context;
    private int textColor = DEFAULT_TEXT_COLOR;
    private int textSize = DEFAULT_TEXT_SIZE;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public abstract int getItemsCount();

    /**
     * Subclasses here return null for an index outside 0 to getItemsCount()-1, and WheelView
     * leaves such rows blank.
     */
    public abstract CharSequence getItemText(int index);

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * 文字大小，单位 sp
     */
    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}
