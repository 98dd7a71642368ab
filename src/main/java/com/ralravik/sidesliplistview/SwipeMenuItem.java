/*
 * Holds the look of one menu button. SwipeMenuListView reads these values once, when it builds a
 * row, so later setter calls do not reach rows already built.
 */
package com.ralravik.sidesliplistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单里的一个按钮：背景、宽度（px）、文字、字号（sp）、文字颜色
 */
public class SwipeMenuItem {
    private Drawable background;
    /**
     * Used as the button's exact width; if it is never set it stays 0, and the button gets no
     * width.
     */
    private int width;
    private String title;
    private int titleSize;
    /**
     * Passed to setTextColor as an ARGB int; the default 0 is fully transparent, so a title needs
     * a color to be seen.
     */
    private int titleColor;

    /**
     * 按钮由列表自己画，context 用不到
     */
    public SwipeMenuItem(Context context) {
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }
}
