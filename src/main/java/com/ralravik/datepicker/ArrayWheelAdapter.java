/*
 * Serves a list of strings to a WheelView. A null list counts as empty, and any index outside the
 * list returns null, which the wheel leaves blank.
 */
package com.ralravik.datepicker;

import android.content.Context;

import java.util.List;

/**
 * 文字列表滚轮（省、市、区）
 */
public class ArrayWheelAdapter extends AbstractWheelTextAdapter {

    private List<String> items;

    public ArrayWheelAdapter(Context context, List<String> items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return items.get(index);
    }
}
