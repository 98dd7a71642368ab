/*
 * Converts scale-independent text sizes to pixels for drawing.
 */
package com.ralravik.pillow.view;

import android.content.Context;

/**
 * 图表用的尺寸换算
 */
public class Util {

    /**
     * sp转px
     */
    public static int sp2px(Context context, float spValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before truncating rounds to nearest: 14.5 sp at scale 1.5 gives 21.75, then
        // 22.
        return (int) (spValue * fontScale + 0.5f);
    }
}
