/*
 * Holds the points GraphView1 scans for its default x and y ranges, keeping the array reference it
 * is given.
 */
package com.ralravik.pillow.view;

/**
 * 图表的一组数据点；图表在没有设定视图范围时按它取x、y的范围
 */
public class GraphViewSeries {

    final GraphViewDataInterface[] values;

    public GraphViewSeries(GraphViewDataInterface[] values) {
        this.values = values;
    }
}
