/*
 * A vertical LinearLayout that adds pull-to-refresh and load-more around its single inflated
 * child. dispatchTouchEvent records the down position and, when the content is at its bottom and
 * the finger moves up, asks the delegate for more data. onInterceptTouchEvent takes over the
 * gesture once a downward pull starts with the content at its top. onTouchEvent then reveals the
 * header by changing its wrapper's top padding, and on release either refreshes or collapses it. A
 * pull cannot start while loading more, load-more is not asked while refreshing, and only
 * endRefreshing and endLoadingMore clear those states.
 */
package com.ralravik.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 下拉刷新、上拉加载更多的布局。布局文件里只放一个子View（列表等）作为内容；
 * setRefreshViewHolder 之后，上面是刷新头部（平时收起），下面是"加载中"底部（平时隐藏）。
 * 内容到顶时下拉，拉够松手即刷新；内容到底时上拉，交给代理加载更多。
 */
public class BGARefreshLayout extends LinearLayout {
    /**
     * 手指移动的距离乘以这个比例，才是头部露出的距离
     */
    private static final float PULL_RATIO = 0.5f;

    private BGARefreshLayoutDelegate mDelegate;
    private BGARefreshViewHolder mRefreshViewHolder;
    /**
     * 包着刷新头部，用它的 paddingTop 控制头部露出多少
     */
    private LinearLayout mWholeHeaderView;
    /**
     * Measured in setRefreshViewHolder; a top padding of -mHeaderHeight hides the header fully and
     * 0 shows it fully.
     */
    private int mHeaderHeight;
    private View mContentView;
    private View mLoadMoreFooterView;
    private boolean mIsRefreshing;
    private boolean mIsLoadingMore;
    /**
     * 这次手势是否在下拉
     */
    private boolean mIsPulling;
    /**
     * 这次手势是否已经让代理加载过更多
     */
    private boolean mLoadMoreAsked;
    private float mDownY;
    /**
     * Minimum finger travel, taken from the system touch slop, before a move counts as a pull or a
     * push.
     */
    private final int mTouchSlop;

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only child 0 is used as the content; this runs before setRefreshViewHolder can insert
        // the header at index 0.
        mContentView = getChildAt(0);
        // 内容占满头部和底部以外的地方，底部出现时才不会被挤出去
        LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
        lp.height = 0;
        lp.weight = 1;
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        mDelegate = delegate;
    }

    public void setRefreshViewHolder(BGARefreshViewHolder refreshViewHolder) {
        // Removing the old header and footer lets the holder be replaced without stacking views.
        if (mWholeHeaderView != null) {
            removeView(mWholeHeaderView);
        }
        if (mLoadMoreFooterView != null) {
            removeView(mLoadMoreFooterView);
        }
        mRefreshViewHolder = refreshViewHolder;
        mWholeHeaderView = new LinearLayout(getContext());
        mWholeHeaderView.setOrientation(VERTICAL);
        mWholeHeaderView.addView(refreshViewHolder.getRefreshHeaderView(),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The idle image is set before measuring so the measured height reflects what the header
        // will show.
        refreshViewHolder.changeToIdle();
        // measure(0, 0) passes UNSPECIFIED specs, giving the header's natural height before it is
        // attached.
        mWholeHeaderView.measure(0, 0);
        mHeaderHeight = mWholeHeaderView.getMeasuredHeight();
        addView(mWholeHeaderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Starts fully hidden above the content.
        setHeaderPadding(-mHeaderHeight);

        mLoadMoreFooterView = refreshViewHolder.getLoadMoreFooterView();
        if (mLoadMoreFooterView != null) {
            mLoadMoreFooterView.setVisibility(GONE);
            // Added after the content so it sits below it; it stays GONE until load-more begins.
            addView(mLoadMoreFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * 进入刷新状态：露出头部并通知代理刷新
     */
    public void beginRefreshing() {
        // Ignored while already refreshing, or before a holder is set, when no header exists yet.
        if (mIsRefreshing || mRefreshViewHolder == null) {
            return;
        }
        mIsRefreshing = true;
        setHeaderPadding(0);
        mRefreshViewHolder.changeToRefreshing();
        if (mDelegate != null) {
            mDelegate.onBGARefreshLayoutBeginRefreshing(this);
        }
    }

    /**
     * 结束刷新，收起头部
     */
    public void endRefreshing() {
        if (!mIsRefreshing) {
            return;
        }
        mIsRefreshing = false;
        hideHeader();
    }

    /**
     * 结束加载更多，隐藏底部
     */
    public void endLoadingMore() {
        if (!mIsLoadingMore) {
            return;
        }
        mIsLoadingMore = false;
        // mIsLoadingMore only becomes true when the holder enables load-more, which is also when
        // the footer exists.
        mLoadMoreFooterView.setVisibility(GONE);
    }

    /**
     * 每个事件都先经过这里（内容滚动时也一样）：记下按下的位置；内容到底后再往上推，就让代理加载更多，一次手势只问一次
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every gesture resets the pull flag and the one-ask guard; moves are measured
                // from this y.
                mDownY = ev.getY();
                mIsPulling = false;
                mLoadMoreAsked = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A negative difference means the finger moved up. With slop 24 and a down at 800,
                // a move to 770 qualifies if the content cannot scroll further down.
                if (ev.getY() - mDownY < -mTouchSlop && !mLoadMoreAsked && canLoadMore()) {
                    mLoadMoreAsked = true;
                    // 代理返回false表示不进入加载更多状态
                    if (mDelegate.onBGARefreshLayoutBeginLoadingMore(this)) {
                        mIsLoadingMore = true;
                        mLoadMoreFooterView.setVisibility(VISIBLE);
                    }
                }
                break;
        }
        // Events still reach the children normally, so the content keeps scrolling.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 内容到顶时往下拉，由这里接管后面的事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the rest of the gesture to onTouchEvent instead of the content.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startPull(ev.getY() - mDownY)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 内容没接的事件（或下拉时拦下来的事件）都到这里
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claims the down so later moves still arrive when the content does not handle
                // touches.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                // Until a pull starts, the move is consumed without effect.
                if (!mIsPulling && !startPull(dy)) {
                    return true;
                }
                // The header shows half the finger travel. With a height of 100, dy 300 gives
                // padding 50 (fully out, 50 px extra), dy 100 gives -50 (half shown), and any
                // smaller dy clamps at -100.
                int padding = Math.max((int) (dy * PULL_RATIO) - mHeaderHeight, -mHeaderHeight);
                setHeaderPadding(padding);
                if (padding >= 0) {
                    mRefreshViewHolder.changeToReleaseRefresh();
                } else {
                    mRefreshViewHolder.changeToPullDown();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsPulling) {
                    mIsPulling = false;
                    // A cancel, or a release before the header is fully out, collapses instead of
                    // refreshing.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && mWholeHeaderView.getPaddingTop() >= 0) {
                        beginRefreshing();
                    } else {
                        hideHeader();
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 内容到顶、手指往下移动超过一点时开始下拉
     */
    private boolean startPull(float dy) {
        // canScrollVertically(-1) being false means the content is at its top. Once set,
        // mIsPulling stays true until up, cancel or the next down, whatever dy does later.
        if (mRefreshViewHolder != null && !mIsRefreshing && !mIsLoadingMore
                && dy > mTouchSlop && !mContentView.canScrollVertically(-1)) {
            mIsPulling = true;
        }
        return mIsPulling;
    }

    private boolean canLoadMore() {
        // canScrollVertically(1) being false means the content is at its bottom.
        return mRefreshViewHolder != null && mRefreshViewHolder.isLoadingMoreEnabled() && mDelegate != null
                && !mIsRefreshing && !mIsLoadingMore && !mContentView.canScrollVertically(1);
    }

    private void hideHeader() {
        setHeaderPadding(-mHeaderHeight);
        mRefreshViewHolder.changeToIdle();
    }

    /**
     * Only the top padding changes; a negative value pushes the header above the layout's top
     * edge.
     */
    private void setHeaderPadding(int top) {
        mWholeHeaderView.setPadding(0, top, 0, 0);
    }

    public interface BGARefreshLayoutDelegate {
        /**
         * 开始刷新
         */
        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);

        /**
         * 开始加载更多；返回false表示不进入加载更多状态（不显示底部）
         */
        boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout);
    }
}
