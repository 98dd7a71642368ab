package com.ralravik.datepicker;

/**
 * 滚轮滚动的开始与结束
 */
public interface OnWheelScrollListener {

    /**
     * 手指开始拖动滚轮时调用
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * 滚轮停稳在某一项上时调用
     */
    void onScrollingFinished(WheelView wheel);
}
