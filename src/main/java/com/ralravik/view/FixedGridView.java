/*
 * Adds nothing to MyGridView: both constructors pass straight through, so it measures to full
 * height the same way.
 */
package com.ralravik.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 放在列表头部的 GridView：和 MyGridView 一样按内容全部展开，自己不滚动
 */
public class FixedGridView extends MyGridView {

    public FixedGridView(Context context) {
        super(context);
    }

    public FixedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
