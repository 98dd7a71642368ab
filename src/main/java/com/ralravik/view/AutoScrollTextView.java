/*
 * A TextSwitcher that cycles through a list of strings on a Handler timer. On each tick the next
 * string is written into the hidden TextView, which then slides up into view. startAutoScroll
 * shows the first string at once and then one more every SCROLL_TIME, and stopAutoScroll removes
 * the pending tick. currentId tracks the string on screen, so a click can report its index.
 */
package com.ralravik.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralravik.R;

import java.util.ArrayList;

/**
 * 上下滚动的头条：按顺序轮流显示 setTextList 给的文字，点击回调当前显示的是第几条
 */
public class AutoScrollTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {

    private static final int SCROLL_TIME = 3000;// 每条停留的时间，毫秒
    private ArrayList<String> textList = new ArrayList<String>();
    /**
     * -1 means nothing shown yet; the first tick moves it to 0.
     */
    private int currentId = -1;
    private Handler handler = new Handler();
    private OnItemClickListener itemClickListener;

    private Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            if (textList.size() > 0) {
                // Wraps around: with 3 strings the ids go 0, 1, 2, 0.
                currentId = (currentId + 1) % textList.size();
                // 下一条写到没在显示的那个 TextView 上，再切过去
                TextView next = (TextView) getChildAt(getDisplayedChild() == 0 ? 1 : 0);
                next.setText(textList.get(currentId));
                showNext();
            }
            // The task reposts itself even with an empty list, so it keeps running until
            // stopAutoScroll removes it.
            handler.postDelayed(this, SCROLL_TIME);
        }
    };

    public AutoScrollTextView(Context context) {
        this(context, null);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFactory(this);
        // 新的一条从下面移进来，旧的往上移出去
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        in.setDuration(300);
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        out.setDuration(300);
        setInAnimation(in);
        setOutAnimation(out);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounds check ignores clicks before a string has been shown, including right
                // after setTextList.
                if (itemClickListener != null && currentId >= 0 && currentId < textList.size()) {
                    itemClickListener.onItemClick(currentId);
                }
            }
        });
    }

    @Override
    public View makeView() {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setSingleLine(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setTextColor(getResources().getColor(R.color.text_dark));
        textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return textView;
    }

    /**
     * 换一组文字，从第一条重新开始
     */
    public void setTextList(ArrayList<String> titles) {
        // The list is kept rather than copied, and the text on screen changes only at the next
        // tick.
        textList = titles;
        currentId = -1;
    }

    public void startAutoScroll() {
        // Removing first keeps repeated starts from running two loops; run() then shows the first
        // string immediately.
        handler.removeCallbacks(scrollTask);
        scrollTask.run();
    }

    public void stopAutoScroll() {
        handler.removeCallbacks(scrollTask);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
