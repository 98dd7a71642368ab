/*
 * Adds no behaviour: it is NewGoodsAdapter under another name, built with the same context.
 */
package com.ralravik.adapter;

import android.content.Context;

import com.ralravik.home.adapter.NewGoodsAdapter;

/**
 * 商品格子：和新品列表一样显示商品图片、名称和价格
 */
public class TravelingAdapter extends NewGoodsAdapter {

    public TravelingAdapter(Context context) {
        super(context);
    }
}
