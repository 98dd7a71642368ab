/*
 * A custom View that draws a vertical wheel of text rows from an AbstractWheelTextAdapter and lets
 * the user drag or fling it to pick a row. Its state is the pair currentItem and scrollingOffset:
 * doScroll moves the offset and shifts currentItem by whole rows, and onDraw paints rows around
 * currentItem shifted by that offset. Drags call doScroll directly, while flings and the settling
 * step run a Scroller that a main-thread Handler advances frame by frame. A fling ends in justify,
 * and justify ends in finishScrolling, which tells the listeners that scrolling has stopped.
 */
package com.ralravik.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：上下拖动或甩动选项，松手后停在最近的一项；可循环
 */
public class WheelView extends View {

    /** 可见的行数，当前项在正中 */
    private static final int VISIBLE_ITEMS = 5;
    /** 松手后归位的时长 */
    private static final int JUSTIFY_DURATION = 300;
    /** 动画一帧的间隔 */
    private static final int FRAME_DELAY = 16;
    /**
     * These message codes decide what happens when the Scroller finishes: MESSAGE_SCROLL goes on
     * to justify, and MESSAGE_JUSTIFY ends scrolling.
     */
    private static final int MESSAGE_SCROLL = 0;
    private static final int MESSAGE_JUSTIFY = 1;

    private AbstractWheelTextAdapter viewAdapter;
    /**
     * Kept within 0 to count-1 while the adapter has rows, and 0 when it is empty.
     */
    private int currentItem = 0;
    private boolean isCyclic = false;
    /** 内容相对当前项的偏移，向下为正，绝对值不超过一行（两端除外） */
    private int scrollingOffset = 0;
    /**
     * Set by the first drag move and cleared in finishScrolling, so each gesture fires one start
     * and one finish; stopScrolling clears it without notifying anyone.
     */
    private boolean isScrollingPerformed = false;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;

    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * Scroller position at the previous frame. Each frame applies only the difference, so it is
     * reset to 0 whenever a fling or justify starts from 0.
     */
    private int lastScrollY;
    private float lastTouchedY;

    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    /**
     * Bound to the main looper, so doScroll and invalidate run on the UI thread. Each message
     * advances the Scroller one frame and posts itself again with the same what until the Scroller
     * finishes.
     */
    private final Handler animationHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            int delta = currY - lastScrollY;
            lastScrollY = currY;
            if (delta != 0) {
                doScroll(delta);
            }
            if (!scroller.isFinished()) {
                sendEmptyMessageDelayed(msg.what, FRAME_DELAY);
            } else if (msg.what == MESSAGE_SCROLL) {
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context, new DecelerateInterpolator());
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollY = 0;
                // The fling runs on a virtual axis that starts at 0 with practically no bounds;
                // only the change per frame matters, and doScroll handles the ends or the
                // wrapping.
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
                animationHandler.removeCallbacksAndMessages(null);
                animationHandler.sendEmptyMessage(MESSAGE_SCROLL);
                return true;
            }
        });
        // With long press off, holding the finger still before moving doesn't stop the detector
        // from reporting a later fling.
        gestureDetector.setIsLongpressEnabled(false);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xFFC8C8C8);
        linePaint.setStrokeWidth(dp(1));
        setShadowColor(0xF0FFFFFF, 0x80FFFFFF, 0x00FFFFFF);
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        stopScrolling();
        int count = itemsCount();
        // The old index is kept if it still fits, otherwise the last row is used, or 0 when empty.
        // Day 31, index 30, becomes index 29 after switching to a 30-day month.
        if (currentItem >= count) {
            currentItem = Math.max(count - 1, 0);
        }
        requestLayout();
        invalidate();
    }

    public AbstractWheelTextAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public boolean isCyclic() {
        return isCyclic;
    }

    /**
     * 直接跳到某一项（不通知滚动监听）；循环时超出范围的下标折回，否则取最近的一端
     */
    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        if (isCyclic) {
            // The double modulo brings negatives into range: with count 12, index -1 gives ((-1 %
            // 12) + 12) % 12 = 11.
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(index, count - 1));
        }
        stopScrolling();
        currentItem = index;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    /**
     * 上下两端渐隐阴影的颜色：由外向里 start、middle、end
     */
    public void setShadowColor(int start, int middle, int end) {
        int[] colors = new int[]{start, middle, end};
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /**
     * 一行的高度，由文字大小决定
     */
    public int getItemHeight() {
        // The paint is styled from the adapter first, because the text size sets the height:
        // ascent-to-descent span plus 10 dp above and below.
        applyTextStyle();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent) + 2 * dp(10);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = itemsCount();
        int itemHeight = getItemHeight();
        int width = getWidth();
        int centerY = getHeight() / 2;
        if (count > 0) {
            applyTextStyle();
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float baseline = -(fm.ascent + fm.descent) / 2;
            // half is 3, so seven rows are drawn: one more past each visible edge, so a row
            // sliding in during a scroll is already painted.
            int half = VISIBLE_ITEMS / 2 + 1;
            for (int i = -half; i <= half; i++) {
                CharSequence text = itemText(currentItem + i);
                if (text == null) {
                    continue;
                }
                // Row i sits i row heights from the centre, moved by scrollingOffset: with offset
                // 30 and height 60, the centre row is drawn half a row lower.
                float y = centerY + i * itemHeight + scrollingOffset + baseline;
                canvas.drawText(text.toString(), width / 2f, y, textPaint);
            }
        }
        // 选中行的上下两条线
        canvas.drawLine(0, centerY - itemHeight / 2, width, centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, width, centerY + itemHeight / 2, linePaint);
        // The shadows cover the two rows above and below the centre row and leave the centre row
        // unshaded.
        int shadowHeight = itemHeight * (VISIBLE_ITEMS / 2);
        topShadow.setBounds(0, 0, width, shadowHeight);
        topShadow.draw(canvas);
        bottomShadow.setBounds(0, getHeight() - shadowHeight, width, getHeight());
        bottomShadow.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchedY = event.getY();
                // A touch stops any running fling or justify where it is, so the user can catch a
                // moving wheel.
                scroller.forceFinished(true);
                animationHandler.removeCallbacksAndMessages(null);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int distance = (int) (event.getY() - lastTouchedY);
                if (distance != 0) {
                    startScrolling();
                    doScroll(distance);
                    // Only the whole pixels used are added, so the fraction dropped by the cast
                    // carries over to the next move.
                    lastTouchedY += distance;
                }
                break;
            default:
                break;
        }
        boolean flung = gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        // A fling starts its own animation, which ends in justify, so only a release without a
        // fling, or a cancel, settles here.
        if ((action == MotionEvent.ACTION_UP && !flung) || action == MotionEvent.ACTION_CANCEL) {
            justify();
        }
        return true;
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            // Iterating over a copy lets a listener add or remove listeners inside the callback.
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }

    private void stopScrolling() {
        scroller.forceFinished(true);
        animationHandler.removeCallbacksAndMessages(null);
        scrollingOffset = 0;
        isScrollingPerformed = false;
    }

    /**
     * 内容移动 delta 像素：每移过一整行，当前项跟着变一项；不循环时停在两端，最多多拉出一行
     */
    private void doScroll(int delta) {
        int itemHeight = getItemHeight();
        int count = itemsCount();
        scrollingOffset += delta;
        // Integer division counts whole rows passed, toward zero, and the offset keeps the rest.
        // With height 60, offset 130 and currentItem 5, moved is 2, the item becomes 3 and the
        // offset 10. A positive offset brings earlier items to the centre.
        int moved = scrollingOffset / itemHeight;
        int pos = currentItem - moved;
        if (isCyclic) {
            pos = ((pos % count) + count) % count;
        } else if (pos < 0) {
            moved = currentItem;
            pos = 0;
        } else if (pos >= count) {
            moved = currentItem - count + 1;
            pos = count - 1;
        }
        scrollingOffset -= moved * itemHeight;
        currentItem = pos;
        if (!isCyclic) {
            if (currentItem == 0 && scrollingOffset > itemHeight) {
                scrollingOffset = itemHeight;
            }
            if (currentItem == count - 1 && scrollingOffset < -itemHeight) {
                scrollingOffset = -itemHeight;
            }
        }
        invalidate();
    }

    /**
     * 归位：偏移过半行就滚到相邻的一项，否则退回当前项
     */
    private void justify() {
        int itemHeight = getItemHeight();
        int target = 0;
        // Past half a row, the target is the next row in the offset's direction, unless a
        // non-cyclic end forbids it. With height 60, offset 35 animates to 60, where doScroll
        // turns it into the previous item with offset 0.
        if (scrollingOffset > itemHeight / 2 && (isCyclic || currentItem > 0)) {
            target = itemHeight;
        } else if (scrollingOffset < -itemHeight / 2 && (isCyclic || currentItem < itemsCount() - 1)) {
            target = -itemHeight;
        }
        int distance = target - scrollingOffset;
        // Already aligned, so there is no animation and listeners are told at once.
        if (distance == 0) {
            finishScrolling();
            return;
        }
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
        animationHandler.removeCallbacksAndMessages(null);
        animationHandler.sendEmptyMessage(MESSAGE_JUSTIFY);
    }

    private CharSequence itemText(int index) {
        int count = itemsCount();
        if (isCyclic) {
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            return null;
        }
        return viewAdapter.getItemText(index);
    }

    private int itemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private void applyTextStyle() {
        int size = viewAdapter == null ? AbstractWheelTextAdapter.DEFAULT_TEXT_SIZE : viewAdapter.getTextSize();
        int color = viewAdapter == null ? AbstractWheelTextAdapter.DEFAULT_TEXT_COLOR : viewAdapter.getTextColor();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        textPaint.setColor(color);
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
