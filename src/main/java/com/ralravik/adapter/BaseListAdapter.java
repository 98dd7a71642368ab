/*
 * Keeps adapter rows in one private list that getCount and getItem read and that only clearAll and
 * addALL change. A full refresh is therefore clearAll, then addALL, then notifyDataSetChanged.
 */
package com.ralravik.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表Adapter的基类：持有数据列表，子类只需写 getItemId 和 getView。
 * clearAll、addALL 不刷新界面，调用方自己 notifyDataSetChanged。
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context mContext;
    /**
     * Final, so subclasses can't replace the list and reach rows only through getItem.
     */
    private final List<T> mList = new ArrayList<T>();

    public BaseListAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount()-1, as
        // ArrayList.get does.
        return mList.get(position);
    }

    /**
     * 清空数据
     */
    public void clearAll() {
        mList.clear();
    }

    /**
     * 追加数据，服务器给的列表可能为null，为null时什么也不加
     */
    public void addALL(List<T> list) {
        if (list != null) {
            mList.addAll(list);
        }
    }
}
