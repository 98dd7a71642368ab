/*
 * Turns horizontal drags on list rows into a sideways scroll that reveals a button menu. Each
 * non-null adapter is wrapped so that every row becomes a SwipeMenuLayout: the caller's view, with
 * a menu strip laid out past its right edge. onInterceptTouchEvent records the down point and the
 * touched row, and claims the gesture once a swipe is recognised. onTouchEvent then moves the row
 * and, on lift, snaps it open or shut, keeping the one open row in mOpenView.
 */
package com.ralravik.sidesliplistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * 可侧滑的ListView：每一行左滑露出 SwipeMenuCreator 建的菜单，点菜单按钮回调 OnMenuItemClickListener。
 * 任何 ListAdapter 都可以用；是 BaseSwipListAdapter 时，getSwipEnableByPosition 为false的行不能滑。
 */
public class SwipeMenuListView extends ListView {

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * 这次手势按下的那一行
     */
    private SwipeMenuLayout mTouchView;
    /**
     * 菜单开着的那一行
     */
    private SwipeMenuLayout mOpenView;
    private float mDownX;
    private float mDownY;
    /**
     * Row offset at down, so dragging an open row continues from its open position rather than
     * from 0.
     */
    private int mStartOffset;
    /**
     * Once true it stays true until up or cancel, so later moves keep swiping even if they turn
     * vertical.
     */
    private boolean mSwiping;
    /**
     * 这次手势只用来收起开着的菜单
     */
    private boolean mSwallow;
    private final int mTouchSlop;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Null is passed on unwrapped; any other adapter is wrapped so its rows come back as
        // SwipeMenuLayout.
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mSwallow = false;
                mTouchView = rowAt(ev.getX(), ev.getY());
                // 有菜单开着时，按在它的菜单以外的地方只把它收起
                if (mOpenView != null && (mTouchView != mOpenView
                        || ev.getX() < mOpenView.getWidth() - mOpenView.mOffset)) {
                    // The visible menu starts at getWidth() - mOffset: on a 1080 px row opened 300
                    // px, a down at x 500 closes the row.
                    mOpenView.close();
                    mSwallow = true;
                    // Once the down is taken, mSwallow makes onTouchEvent consume the rest of this
                    // gesture, so no click or swipe follows.
                    return true;
                }
                mStartOffset = mTouchView == null ? 0 : mTouchView.mOffset;
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepting on a move sends a cancel to the row's children, so a button or row
                // press does not fire.
                if (startSwipe(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mSwallow) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // When no child consumed the down, later moves reach here without passing
                // onInterceptTouchEvent, so the swipe test runs here as well.
                if (mSwiping || startSwipe(ev)) {
                    // Dragging left raises the offset: from 0, a down at x 600 and a move to x 450
                    // give 150, clamped to 0..menu width.
                    int offset = (int) (mStartOffset + mDownX - ev.getX());
                    mTouchView.setOffset(Math.max(0, Math.min(offset, mTouchView.menuWidth())));
                    // Returning without super keeps the list from scrolling vertically while the
                    // row moves.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    // 滑过菜单一半就打开，否则收回
                    if (mTouchView.mOffset > mTouchView.menuWidth() / 2) {
                        mTouchView.setOffset(mTouchView.menuWidth());
                        // At most one row is open, since while one is, any down outside its menu
                        // closes it and swallows the gesture.
                        mOpenView = mTouchView;
                    } else {
                        // close also clears mOpenView when the open row was dragged back.
                        mTouchView.close();
                    }
                    // 滑动不算点击：让ListView取消它的按下状态
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 横向移动超过一点且多于纵向时，开始滑按下的那一行（该行允许滑动时）
     */
    private boolean startSwipe(MotionEvent ev) {
        // Only the size of dx is tested, so a rightward drag also starts a swipe; the clamp keeps
        // a closed row at 0.
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (!mSwiping && mTouchView != null && mTouchView.mSwipEnable
                && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mSwiping = true;
        }
        return mSwiping;
    }

    private SwipeMenuLayout rowAt(float x, float y) {
        // pointToPosition counts headers too, so subtracting the first visible position gives the
        // child index.
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        // Header and footer views are not wrapped, so they give null and never swipe.
        return row instanceof SwipeMenuLayout ? (SwipeMenuLayout) row : null;
    }

    public interface OnMenuItemClickListener {
        /**
         * position 是该行在adapter中的位置，index 是按钮在菜单中的序号；返回false时菜单收起
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * 包住调用方的adapter，把每一行放进带菜单的 SwipeMenuLayout
     */
    private class SwipeMenuAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        SwipeMenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only wrappers made here are reused; their content view is offered to the wrapped
            // adapter as its convertView.
            SwipeMenuLayout row = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
            View content = mAdapter.getView(position, row == null ? null : row.mContentView, parent);
            // A new wrapper with a fresh menu is built when nothing is reused or the adapter
            // returned a different view.
            if (row == null || row.mContentView != content) {
                SwipeMenu menu = new SwipeMenu(getContext());
                // Without a creator the menu is empty and measures 0 wide, so any swipe clamps
                // back to 0.
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new SwipeMenuLayout(content, menu);
            }
            row.mPosition = position;
            row.mSwipEnable = !(mAdapter instanceof BaseSwipListAdapter)
                    || ((BaseSwipListAdapter) mAdapter).getSwipEnableByPosition(position);
            // Closing on bind keeps a recycled row from showing a menu left open at its old
            // position, and clears mOpenView if it was that row.
            row.close();
            return row;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }

    /**
     * 一行：内容占满宽度，菜单排在内容右边；左滑就是把整行向左滚 mOffset
     */
    private class SwipeMenuLayout extends ViewGroup {
        final View mContentView;
        private final LinearLayout mMenuView;
        int mPosition;
        boolean mSwipEnable;
        int mOffset;

        SwipeMenuLayout(View contentView, final SwipeMenu menu) {
            super(SwipeMenuListView.this.getContext());
            mContentView = contentView;
            mMenuView = new LinearLayout(getContext());
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView button = new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.getBackground());
                button.setText(item.getTitle());
                button.setTextSize(item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnMenuItemClickListener == null
                                || !mOnMenuItemClickListener.onMenuItemClick(mPosition, menu, index)) {
                            close();
                        }
                    }
                });
                // Item width is the exact button width; MATCH_PARENT takes the height that
                // onMeasure gives the menu strip.
                mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            }
            addView(contentView);
            addView(mMenuView);
        }

        int menuWidth() {
            return mMenuView.getMeasuredWidth();
        }

        void setOffset(int offset) {
            mOffset = offset;
            // Scrolling the wrapper moves content and menu together, bringing the menu in from
            // past the right edge.
            scrollTo(offset, 0);
        }

        void close() {
            setOffset(0);
            if (mOpenView == this) {
                mOpenView = null;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Content is forced to the offered width and sets the row's height; the menu is
            // measured at its natural width and exactly that height.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, mContentView.getLayoutParams().height));
            int height = mContentView.getMeasuredHeight();
            mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            mContentView.layout(0, 0, width, mContentView.getMeasuredHeight());
            // The menu lies outside the row's bounds and shows only by scrolling: a 1080 px row
            // with a 300 px menu puts it at 1080..1380.
            mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), mMenuView.getMeasuredHeight());
        }
    }
}
