/*
 * A refresh style whose header is a single centred image, swapped for each pull state using three
 * drawable ids set by the caller. The header is built lazily on the first getRefreshHeaderView
 * call, and the state methods write into its ImageView. Because of this the header must be
 * requested before any state change, which BGARefreshLayout.setRefreshViewHolder does before
 * calling changeToIdle.
 */
package com.ralravik.refreshview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralravik.utils.UnitUtil;

/**
 * 美团风格的下拉刷新：头部只有一张图，下拉、可松手、刷新中各换一张
 */
public class BGAMeiTuanRefreshViewHolder extends BGARefreshViewHolder {
    private LinearLayout mRefreshHeaderView;
    private ImageView mImageView;
    private int mPullDownImageResource;
    private int mChangeToReleaseRefreshAnimResId;
    private int mRefreshingAnimResId;

    public BGAMeiTuanRefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        super(context, isLoadingMoreEnabled);
    }

    /**
     * 下拉时的图片
     */
    public void setPullDownImageResource(int resId) {
        mPullDownImageResource = resId;
    }

    /**
     * 拉够了、松手即刷新时的图片
     */
    public void setChangeToReleaseRefreshAnimResId(int resId) {
        mChangeToReleaseRefreshAnimResId = resId;
    }

    /**
     * 正在刷新时的图片
     */
    public void setRefreshingAnimResId(int resId) {
        mRefreshingAnimResId = resId;
    }

    @Override
    public View getRefreshHeaderView() {
        // Created once and reused, so every call returns the same view the layout measured.
        if (mRefreshHeaderView == null) {
            mRefreshHeaderView = new LinearLayout(mContext);
            mRefreshHeaderView.setGravity(Gravity.CENTER);
            // Vertical padding of 10 dp on each side is included in the height the layout measures
            // and hides.
            int padding = UnitUtil.dpToPx(10, mContext.getResources());
            mRefreshHeaderView.setPadding(0, padding, 0, padding);
            mImageView = new ImageView(mContext);
            mRefreshHeaderView.addView(mImageView);
        }
        return mRefreshHeaderView;
    }

    @Override
    public void changeToIdle() {
        // Idle and pull-down share the pull-down image.
        mImageView.setImageResource(mPullDownImageResource);
    }

    @Override
    public void changeToPullDown() {
        mImageView.setImageResource(mPullDownImageResource);
    }

    @Override
    public void changeToReleaseRefresh() {
        // Shown once the header is fully exposed, when releasing starts a refresh.
        mImageView.setImageResource(mChangeToReleaseRefreshAnimResId);
    }

    @Override
    public void changeToRefreshing() {
        // Stays until endRefreshing calls hideHeader, which switches back to idle.
        mImageView.setImageResource(mRefreshingAnimResId);
    }
}
