/*
 * An abstract chart view that draws a title, horizontal grid lines with y labels on the left, and
 * vertical grid lines with x labels below. It then passes the inner grid rectangle and the value
 * ranges to drawSeries. Ranges are recomputed in every onDraw, either from setter values or from
 * the points of added series. Label colours come from the subclass hooks isMarkedX and isMarkedY.
 * Style is read from the GraphViewStyle returned by getGraphViewStyle; changes to it take effect
 * at the next draw.
 */
package com.ralravik.pillow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 图表的基类：画标题、网格和横纵坐标，数据由子类在drawSeries里画。
 * x的范围取setViewPort，没设时取数据的范围；y的范围取setMinMaxY，没设时取数据的范围。
 */
public abstract class GraphView1 extends View {

    /**
     * 一个数据点，level 决定颜色
     */
    public static class GraphViewData implements GraphViewDataInterface {
        public final double valueX;
        public final double valueY;
        private final int level;

        public GraphViewData(double valueX, double valueY) {
            this(valueX, valueY, 0);
        }

        public GraphViewData(double valueX, double valueY, int level) {
            this.valueX = valueX;
            this.valueY = valueY;
            this.level = level;
        }

        @Override
        public double getX() {
            return valueX;
        }

        @Override
        public double getY() {
            return valueY;
        }

        @Override
        public int getLevel() {
            return level;
        }
    }

    private final String title;
    private final GraphViewStyle graphViewStyle = new GraphViewStyle();
    private final List<GraphViewSeries> graphSeries = new ArrayList<GraphViewSeries>();
    private String[] horlabels;
    private double viewportStart;
    /**
     * A size of 0 means no viewport, so x falls back to the series range.
     */
    private double viewportSize;
    /**
     * Set only by setMinMaxY and never cleared here, so y stays manual afterwards.
     */
    private boolean manualYAxis;
    private double manualMinY;
    private double manualMaxY;
    /**
     * Protected so subclasses can install it; a null return means default formatting is used.
     */
    protected CustomLabelFormatter customLabelFormatter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphView1(Context context, String title) {
        super(context);
        // A null title becomes empty, so onDraw skips the title row.
        this.title = title == null ? "" : title;
    }

    public void addSeries(GraphViewSeries series) {
        graphSeries.add(series);
        invalidate();
    }

    public GraphViewStyle getGraphViewStyle() {
        return graphViewStyle;
    }

    public void setHorizontalLabels(String[] horlabels) {
        this.horlabels = horlabels;
        invalidate();
    }

    /**
     * 显示的x范围：从start起，宽size
     */
    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
        invalidate();
    }

    public void setMinMaxY(double min, double max) {
        manualYAxis = true;
        manualMinY = min;
        manualMaxY = max;
        invalidate();
    }

    /**
     * 子类画数据：left、top、width、height 是网格区域
     */
    protected abstract void drawSeries(Canvas canvas, float left, float top, float width, float height,
                                       double minX, double maxX, double minY, double maxY);

    /**
     * 横坐标x处是否有数据，有则用 horizontalLabelColor2
     */
    protected boolean isMarkedX(double x) {
        return false;
    }

    /**
     * 纵坐标y是否落在数据范围内，是则用 verticalLabelColor1
     */
    protected boolean isMarkedY(double y) {
        return false;
    }

    /**
     * isX 为 true 取x的最小（max为false）或最大值，否则取y的
     */
    private double seriesBound(boolean isX, boolean max) {
        // Starts from the opposite extreme so any point replaces it. With no series or no points
        // the sentinel survives, and 0 is returned.
        double bound = max ? -Double.MAX_VALUE : Double.MAX_VALUE;
        for (GraphViewSeries series : graphSeries) {
            for (GraphViewDataInterface data : series.values) {
                double v = isX ? data.getX() : data.getY();
                bound = max ? Math.max(bound, v) : Math.min(bound, v);
            }
        }
        return Math.abs(bound) == Double.MAX_VALUE ? 0 : bound;
    }

    private String formatLabel(double value, boolean isValueX) {
        String label = customLabelFormatter == null ? null : customLabelFormatter.formatLabel(value, isValueX);
        if (label != null) {
            return label;
        }
        // Whole values print without decimals and others with one: 7.0 gives 7 and 7.5 gives 7.5.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double minX = viewportSize != 0 ? viewportStart : seriesBound(true, false);
        double maxX = viewportSize != 0 ? viewportStart + viewportSize : seriesBound(true, true);
        double minY = manualYAxis ? manualMinY : seriesBound(false, false);
        double maxY = manualYAxis ? manualMaxY : seriesBound(false, true);
        // A zero span would divide by zero in every position calculation, so it is widened to one
        // unit.
        if (maxX == minX) maxX = minX + 1;
        if (maxY == minY) maxY = minY + 1;

        float textSize = graphViewStyle.getTextSize();
        paint.setTextSize(textSize);
        // One text height serves as the margin on every side.
        float border = textSize;
        float top = border;
        if (title.length() > 0) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(graphViewStyle.getHorizontalLabelsColor());
            canvas.drawText(title, getWidth() / 2f, textSize, paint);
            top += textSize;
        }

        // 纵坐标从上到下，由大到小
        int numVer = graphViewStyle.getNumVerticalLabels() > 1 ? graphViewStyle.getNumVerticalLabels() : 5;
        double[] verValues = new double[numVer];
        String[] verLabels = new String[numVer];
        float labelWidth = 0;
        for (int i = 0; i < numVer; i++) {
            // Evenly spaced down from maxY: min 20, max 32 and 5 labels give 32, 29, 26, 23, 20.
            verValues[i] = maxY - i * (maxY - minY) / (numVer - 1);
            verLabels[i] = formatLabel(verValues[i], false);
            labelWidth = Math.max(labelWidth, paint.measureText(verLabels[i]));
        }
        // The grid starts after the widest y label so no label overlaps it.
        float left = labelWidth + border;
        float width = getWidth() - left - border;
        // Two borders below the grid leave room for the x labels.
        float height = getHeight() - top - 2 * border;
        // When the view is too small, nothing after the title is drawn, including the series.
        if (width <= 0 || height <= 0) {
            return;
        }

        Paint.Align align = graphViewStyle.getVerticalLabelsAlign();
        // RIGHT puts labels just before the grid, CENTER centres them in the label column, and any
        // other value starts them at the left edge.
        float labelX = align == Paint.Align.RIGHT ? left - border / 2
                : align == Paint.Align.CENTER ? left / 2 : 0;
        for (int i = 0; i < numVer; i++) {
            float y = top + i * height / (numVer - 1);
            paint.setColor(graphViewStyle.getGridColor());
            canvas.drawLine(left, y, left + width, y, paint);
            paint.setTextAlign(align);
            paint.setColor(isMarkedY(verValues[i]) ? graphViewStyle.getVerticalLabelColor1()
                    : graphViewStyle.getVerticalLabelsColor());
            // Offsetting by a third of the text size roughly centres the text on the grid line.
            canvas.drawText(verLabels[i], labelX, y + textSize / 3, paint);
        }

        // 横坐标：给了标签就每个标签一格，否则取5个等分值
        int numHor = horlabels != null && horlabels.length > 1 ? horlabels.length : 5;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < numHor; i++) {
            // Tick values are interpolated over the x range even when labels are given, and
            // isMarkedX sees these values.
            double value = minX + i * (maxX - minX) / (numHor - 1);
            float x = left + i * width / (numHor - 1);
            paint.setColor(graphViewStyle.getGridColor());
            canvas.drawLine(x, top, x, top + height, paint);
            paint.setColor(isMarkedX(value) ? graphViewStyle.getHorizontalLabelColor2()
                    : graphViewStyle.getHorizontalLabelsColor());
            // A labels array with a single entry is ignored and numeric labels are used instead.
            String label = horlabels != null && horlabels.length > 1 ? horlabels[i] : formatLabel(value, true);
            canvas.drawText(label, x, top + height + border * 1.5f, paint);
        }

        // Series are drawn last, on top of the grid and labels.
        drawSeries(canvas, left, top, width, height, minX, maxX, minY, maxY);
    }
}
