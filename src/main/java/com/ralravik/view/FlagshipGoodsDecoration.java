/*
 * Gives each RecyclerView item its spacing: gaps around two columns in the grid style, otherwise a
 * thin line under each row. setStyle picks which one applies.
 */
package com.ralravik.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralravik.home.adapter.FlagshipGoodsListAdapter;
import com.ralravik.utils.UnitUtil;

/**
 * 搜索结果商品列表的间距：0 为两列网格（GRID_STYLE），其他为单列列表（LIST_STYLE）
 */
public class FlagshipGoodsDecoration extends RecyclerView.ItemDecoration {

    private int style = FlagshipGoodsListAdapter.LIST_STYLE;
    private int gridSpace;// 网格间距
    private int listSpace;// 列表行间的分隔

    public FlagshipGoodsDecoration(Context context) {
        gridSpace = UnitUtil.dpToPx(8, context.getResources());
        listSpace = UnitUtil.dpToPx(1, context.getResources());
    }

    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (style == FlagshipGoodsListAdapter.GRID_STYLE) {
            // 两列：左列左边留整格，右列右边留整格，中间各留半格
            boolean left = position % 2 == 0;
            outRect.left = left ? gridSpace : gridSpace / 2;
            outRect.right = left ? gridSpace / 2 : gridSpace;
            // Only the first row (positions 0 and 1) gets a top gap, and every row gets the bottom
            // one, so rows sit one gap apart.
            outRect.top = position < 2 ? gridSpace : 0;
            outRect.bottom = gridSpace;
        } else {
            outRect.set(0, 0, 0, listSpace);
        }
    }
}
