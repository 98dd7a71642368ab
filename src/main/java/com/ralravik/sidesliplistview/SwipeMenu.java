/*
 * Keeps the ordered list of buttons for one row's menu; SwipeMenuListView passes a fresh one to
 * its menu creator for each new row.
 */
package com.ralravik.sidesliplistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单，按加入的顺序从左到右排列；按钮的序号就是 onMenuItemClick 的 index
 */
public class SwipeMenu {
    private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    /**
     * 按钮由列表自己画，context 用不到
     */
    public SwipeMenu(Context context) {
    }

    /**
     * Duplicates are kept, so an item added twice becomes two buttons.
     */
    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
