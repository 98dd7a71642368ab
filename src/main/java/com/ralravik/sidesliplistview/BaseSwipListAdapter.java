package com.ralravik.sidesliplistview;

import android.widget.BaseAdapter;

/**
 * A simple helper adapter to build swipe list view.
 * Override getSwipEnableByPosition to keep the swipe menu of some items hidden.
 */
public abstract class BaseSwipListAdapter extends BaseAdapter {

    /**
     * Returns true for every position; override and return false where the swipe menu must stay
     * hidden.
     */
    public boolean getSwipEnableByPosition(int position){
        return true;
    }

}
