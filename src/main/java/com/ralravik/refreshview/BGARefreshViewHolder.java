/*
 * Base class for the refresh styles used by BGARefreshLayout. Subclasses supply the header view
 * and react to the four state calls, while this class builds a shared load-more footer when that
 * feature is enabled. The layout requests the header once in each setRefreshViewHolder call, then
 * drives changeToIdle, changeToPullDown, changeToReleaseRefresh and changeToRefreshing as the pull
 * progresses.
 */
package com.ralravik.refreshview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.utils.UnitUtil;

/**
 * BGARefreshLayout 的刷新风格：提供下拉刷新的头部视图，并随下拉状态改变它的样子；
 * 开启加载更多时还提供底部的"加载中"视图
 */
public abstract class BGARefreshViewHolder {
    protected Context mContext;
    private boolean mIsLoadingMoreEnabled;
    private View mLoadMoreFooterView;

    public BGARefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        mContext = context;
        mIsLoadingMoreEnabled = isLoadingMoreEnabled;
    }

    public boolean isLoadingMoreEnabled() {
        return mIsLoadingMoreEnabled;
    }

    /**
     * 上拉加载更多时显示在内容下面的视图，没开启加载更多时为null
     */
    public View getLoadMoreFooterView() {
        // The footer is built on the first request and cached, so later calls return the same
        // TextView. A holder with load-more disabled returns null, and the layout then adds no
        // footer.
        if (mIsLoadingMoreEnabled && mLoadMoreFooterView == null) {
            TextView footer = new TextView(mContext);
            int padding = UnitUtil.dpToPx(10, mContext.getResources());
            // Vertical padding of 10 dp frames the loading text.
            footer.setPadding(0, padding, 0, padding);
            footer.setGravity(Gravity.CENTER);
            footer.setTextColor(mContext.getResources().getColor(R.color.text_gray));
            footer.setText(R.string.loading);
            mLoadMoreFooterView = footer;
        }
        return mLoadMoreFooterView;
    }

    /**
     * 下拉刷新的头部视图
     */
    public abstract View getRefreshHeaderView();

    /**
     * 头部完全收起
     */
    public abstract void changeToIdle();

    /**
     * 正在下拉，还没拉够
     */
    public abstract void changeToPullDown();

    /**
     * 已拉够，松手即刷新
     */
    public abstract void changeToReleaseRefresh();

    /**
     * 正在刷新
     */
    public abstract void changeToRefreshing();
}
