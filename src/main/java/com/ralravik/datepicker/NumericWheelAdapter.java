/*
 * Maps a wheel index to the integer minValue plus index, formatted and followed by the label, so
 * the wheel has maxValue minus minValue plus one rows.
 */
package com.ralravik.datepicker;

import android.content.Context;

/**
 * 数字滚轮：从 minValue 到 maxValue，按 format 显示（如 "%02d"），后面接上 label
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private int minValue;
    private int maxValue;
    private String format;
    private String label = "";

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = minValue + index;
        // A null format falls back to the plain decimal number. For example, with minValue 1,
        // format "%02d" and label 月, index 2 gives "03月".
        String text = format != null ? String.format(format, value) : Integer.toString(value);
        return text + label;
    }
}
