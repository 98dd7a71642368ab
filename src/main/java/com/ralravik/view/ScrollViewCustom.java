/*
 * Detects the end of a scroll by polling. startScrollerTask records scrollX, and every NEW_CHECK
 * ms the task compares it with the current value until two readings agree. It then reports the
 * stop and where it stopped, judged against the first child's width.
 */
package com.ralravik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 横向滚动视图：手指抬起后调用 startScrollerTask，滚动停下时回调停止以及停在左边、右边还是中间
 */
public class ScrollViewCustom extends HorizontalScrollView {

    private static final int NEW_CHECK = 100;// 检查间隔，毫秒
    private int initialPosition;
    private Runnable scrollerTask;
    private OnScrollStopListner onScrollStopListner;

    public ScrollViewCustom(Context context) {
        super(context);
        init();
    }

    public ScrollViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        scrollerTask = new Runnable() {
            @Override
            public void run() {
                int newPosition = getScrollX();
                if (initialPosition != newPosition) {
                    // 还在滚动，过一会再看
                    initialPosition = newPosition;
                    postDelayed(scrollerTask, NEW_CHECK);
                    return;
                }
                // Without a listener the polling simply ends.
                if (onScrollStopListner == null) {
                    return;
                }
                // onScrollStoped always comes before the edge callback.
                onScrollStopListner.onScrollStoped();
                View child = getChildAt(0);
                if (newPosition == 0) {
                    onScrollStopListner.onScrollToLeftEdge();
                } else if (child != null && newPosition + getWidth() >= child.getWidth()) {
                    onScrollStopListner.onScrollToRightEdge();
                } else {
                    onScrollStopListner.onScrollToMiddle();
                }
            }
        };
    }

    public void startScrollerTask() {
        initialPosition = getScrollX();
        // Removing first keeps a repeat call from running two polling loops.
        removeCallbacks(scrollerTask);
        postDelayed(scrollerTask, NEW_CHECK);
    }

    public void setOnScrollStopListner(OnScrollStopListner listner) {
        onScrollStopListner = listner;
    }

    public interface OnScrollStopListner {
        void onScrollStoped();

        void onScrollToLeftEdge();

        void onScrollToRightEdge();

        void onScrollToMiddle();
    }
}
