/*
 * Draws one rounded vertical bar per night on the GraphView1 axes and colours each bar by its
 * first point's level. setData supplies the point arrays and setColors the four level colours.
 * startAnima drives progress from 0 to 1 over one second, redrawing on each frame. While drawing
 * labels, the base class calls isMarkedX and isMarkedY to highlight the days and hours covered by
 * a bar, then calls drawSeries for the bars. The axis ranges come from the base class's viewport,
 * setMinMaxY or added series, not from setData.
 */
package com.ralravik.pillow.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * 睡眠柱状图：每晚一根竖柱，从入睡钟点画到起床钟点。
 * 每组数据两个点，x相同，y由小到大；颜色按第一个点的level（1~4）取setColors的颜色。
 * 纵坐标是钟点，跨夜加过24的按24取余显示。
 */
public class ClubGraphView1 extends GraphView1 {

    private final int[] colors = new int[4];
    private List<GraphViewData[]> graphDatas = new ArrayList<GraphViewData[]>();
    private boolean isAnima = true;
    /**
     * 柱子长出的比例，动画中从0到1
     */
    private float progress = 1f;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private final ValueDependentColor levelColor = new ValueDependentColor() {
        @Override
        public int get(GraphViewDataInterface data) {
            // Level is clamped into 1..4 before indexing, so level 0 (the two-argument
            // GraphViewData default) picks colors[0] and level 7 picks colors[3] rather than
            // throwing.
            return colors[Math.max(1, Math.min(4, data.getLevel())) - 1];
        }
    };

    /**
     * 第三个参数调用方传0，图表不用它
     */
    public ClubGraphView1(Context context, String title, int type) {
        super(context, title);
        customLabelFormatter = new CustomLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    return null;
                }
                // Hour labels wrap past midnight: 26.2 rounds to 26 and shows as 2:00. Returning
                // null for x falls back to the base formatting.
                return ((int) Math.round(value)) % 24 + ":00";
            }
        };
    }

    /**
     * level 1~4 的颜色
     */
    public void setColors(int color1, int color2, int color3, int color4) {
        colors[0] = color1;
        colors[1] = color2;
        colors[2] = color3;
        colors[3] = color4;
        invalidate();
    }

    public void setData(List<GraphViewData[]> graphDatas) {
        this.graphDatas = graphDatas;
        invalidate();
    }

    public void setIsAnima(boolean isAnima) {
        // This only takes effect at the next startAnima call.
        this.isAnima = isAnima;
    }

    /**
     * 开启了动画时柱子从下端长到上端，否则直接画全
     */
    public void startAnima() {
        if (!isAnima) {
            progress = 1f;
            invalidate();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // Reset to 0 before start so the first frame draws empty bars instead of full ones.
        progress = 0f;
        animator.start();
    }

    @Override
    protected boolean isMarkedX(double x) {
        for (GraphViewData[] data : graphDatas) {
            // Compares exactly, so a tick is marked only when a bar's x equals the interpolated
            // tick value.
            if (data.length > 0 && data[0].valueX == x) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isMarkedY(double y) {
        for (GraphViewData[] data : graphDatas) {
            // Treats the first point as the lower end; a y tick is marked when it lies between a
            // bar's ends, inclusive.
            if (data.length > 0 && data[0].valueY <= y && y <= data[data.length - 1].valueY) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void drawSeries(Canvas canvas, float left, float top, float width, float height,
                              double minX, double maxX, double minY, double maxY) {
        // Bar width is 40% of the pixels per x unit: a width of 600 over a 7-unit range gives
        // about 34 px.
        float barWidth = (float) (width / (maxX - minX) * 0.4);
        for (GraphViewData[] data : graphDatas) {
            if (data == null || data.length == 0 || data[0].valueX < minX || data[0].valueX > maxX) {
                continue;
            }
            double low = data[0].valueY;
            // Only the top moves with progress: for a bar from 23 to 31 at progress 0.5, high is
            // 27.
            double high = low + (data[data.length - 1].valueY - low) * progress;
            float x = left + (float) ((data[0].valueX - minX) / (maxX - minX) * width);
            // The y value is flipped because canvas y grows downward, so later hours sit lower and
            // earlier ones higher.
            float bottom = top + (float) ((maxY - low) / (maxY - minY) * height);
            float barTop = top + (float) ((maxY - high) / (maxY - minY) * height);
            rect.set(x - barWidth / 2, barTop, x + barWidth / 2, bottom);
            barPaint.setColor(levelColor.get(data[0]));
            // A corner radius of half the width rounds both ends into caps.
            canvas.drawRoundRect(rect, barWidth / 2, barWidth / 2, barPaint);
        }
    }
}
