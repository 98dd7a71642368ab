/*
 * Shows a bottom dialog with year, month and day wheels and reports the picked date as a
 * zero-padded year-month-day string. The year range and initial date may be set before show, which
 * reads them once. After that the date lives only in the wheels' current items. Each finished
 * scroll re-reads the wheels, rebuilds the day wheel if the year or month moved, and calls
 * dateChange; confirm calls finish with the same format.
 */
package com.ralravik.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ralravik.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 日期选择：底部弹出年、月、日三个滚轮，确定后返回 "yyyy-MM-dd"
 */
public class DatePickerView {

    public interface DatePickerListener {
        /**
         * 滚轮停下后的日期
         */
        void dateChange(String date);

        /**
         * 点确定时选中的日期
         */
        void finish(String date);
    }

    private Context context;
    private DatePickerListener listener;
    /**
     * By default the years run from 1900 to the current year, and the picker opens on January 1 of
     * the current year.
     */
    private int fromYear = 1900;
    private int toYear = Calendar.getInstance().get(Calendar.YEAR);
    private int year = toYear;
    private int month = 1;
    private int day = 1;

    private Dialog dialog;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;

    public DatePickerView(Context context, DatePickerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * 可选的年份范围（含两端）
     */
    public void setFromYearAndToYear(int fromYear, int toYear) {
        // Must be called before show, because the year wheel is built once from these values.
        this.fromYear = fromYear;
        this.toYear = toYear;
    }

    /**
     * 打开时选中的日期，month 为 1-12
     */
    public void initDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void show(String title) {
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(R.layout.dialog_wheel_picker);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) dialog.findViewById(R.id.picker_title)).setText(title);
        yearWheel = (WheelView) dialog.findViewById(R.id.wheel_first);
        monthWheel = (WheelView) dialog.findViewById(R.id.wheel_second);
        dayWheel = (WheelView) dialog.findViewById(R.id.wheel_third);

        NumericWheelAdapter yearAdapter = new NumericWheelAdapter(context, fromYear, toYear, "%d");
        yearAdapter.setLabel("年");
        yearWheel.setViewAdapter(yearAdapter);
        // The wheel index is the offset from fromYear: year 1990 with fromYear 1900 is index 90. A
        // year outside the range is clamped to the nearer end, because the year wheel is not
        // cyclic.
        yearWheel.setCurrentItem(year - fromYear);
        NumericWheelAdapter monthAdapter = new NumericWheelAdapter(context, 1, 12, "%02d");
        monthAdapter.setLabel("月");
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.setCyclic(true);
        // Months and days are cyclic, so an out-of-range value wraps: month 13 gives index 12,
        // which becomes 0, January.
        monthWheel.setCurrentItem(month - 1);
        dayWheel.setCyclic(true);
        // The day adapter has to exist before setCurrentItem, which does nothing while the wheel
        // has no items; updateDays sizes it for the chosen year and month first.
        updateDays();
        dayWheel.setCurrentItem(day - 1);

        OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Scrolling the day wheel can't change the length of the month, so only year or
                // month scrolls rebuild the days.
                if (wheel != dayWheel) {
                    updateDays();
                }
                listener.dateChange(getDate());
            }
        };
        yearWheel.addScrollingListener(scrollListener);
        monthWheel.addScrollingListener(scrollListener);
        dayWheel.addScrollingListener(scrollListener);

        dialog.findViewById(R.id.picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.picker_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.finish(getDate());
            }
        });
        dialog.show();
    }

    /**
     * 日滚轮的天数随年、月变化；原来的日超出时取当月最后一天
     */
    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months start at 0, like the month wheel index, and clear leaves the first of
        // that month. A year index giving 2024 with month index 1 is February 2024, so max is 29.
        c.set(fromYear + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), 1);
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        NumericWheelAdapter dayAdapter = new NumericWheelAdapter(context, 1, max, "%02d");
        dayAdapter.setLabel("日");
        dayWheel.setViewAdapter(dayAdapter);
    }

    private String getDate() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%04d-%02d-%02d", fromYear + yearWheel.getCurrentItem(),
                monthWheel.getCurrentItem() + 1, dayWheel.getCurrentItem() + 1);
    }
}
