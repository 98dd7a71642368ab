/*
 * Mutable chart appearance settings that GraphView1 reads on every draw. The setters only store
 * values and do not trigger a redraw.
 */
package com.ralravik.pillow.view;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * 图表的样式：网格、坐标文字的颜色和大小。
 * horizontalLabelColor2 是有柱子的横坐标（日期）的颜色，
 * verticalLabelColor1 是落在柱子时间段内的纵坐标（钟点）的颜色。
 */
public class GraphViewStyle {

    /**
     * Defaults are a dark grey grid and white text for both axes and both highlight colours, so
     * highlighting shows no difference until the highlight colours are set.
     */
    private int gridColor = Color.DKGRAY;
    private int horizontalLabelsColor = Color.WHITE;
    private int verticalLabelsColor = Color.WHITE;
    private int horizontalLabelColor2 = Color.WHITE;
    private int verticalLabelColor1 = Color.WHITE;
    /**
     * Pixels, passed straight to Paint.setTextSize; GraphView1 also uses it as the margin around
     * the grid.
     */
    private float textSize = 30f;
    /**
     * LEFT places vertical labels at the view's left edge.
     */
    private Paint.Align verticalLabelsAlign = Paint.Align.LEFT;
    /**
     * Values of 0 and 1 both fall back to 5, since label spacing divides by the count minus one.
     */
    private int numVerticalLabels;

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public int getHorizontalLabelsColor() {
        return horizontalLabelsColor;
    }

    public void setHorizontalLabelsColor(int horizontalLabelsColor) {
        this.horizontalLabelsColor = horizontalLabelsColor;
    }

    public int getVerticalLabelsColor() {
        return verticalLabelsColor;
    }

    public void setVerticalLabelsColor(int verticalLabelsColor) {
        this.verticalLabelsColor = verticalLabelsColor;
    }

    public int getHorizontalLabelColor2() {
        return horizontalLabelColor2;
    }

    public void setHorizontalLabelColor2(int horizontalLabelColor2) {
        this.horizontalLabelColor2 = horizontalLabelColor2;
    }

    public int getVerticalLabelColor1() {
        return verticalLabelColor1;
    }

    public void setVerticalLabelColor1(int verticalLabelColor1) {
        this.verticalLabelColor1 = verticalLabelColor1;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public Paint.Align getVerticalLabelsAlign() {
        return verticalLabelsAlign;
    }

    public void setVerticalLabelsAlign(Paint.Align verticalLabelsAlign) {
        this.verticalLabelsAlign = verticalLabelsAlign;
    }

    /**
     * 0 表示未设定，图表取默认的5个
     */
    public int getNumVerticalLabels() {
        return numVerticalLabels;
    }

    public void setNumVerticalLabels(int numVerticalLabels) {
        this.numVerticalLabels = numVerticalLabels;
    }
}
