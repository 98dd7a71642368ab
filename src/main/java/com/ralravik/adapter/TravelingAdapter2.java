/*
 * A second alias that inherits everything from TravelingAdapter and so from NewGoodsAdapter.
 */
package com.ralravik.adapter;

import android.content.Context;

/**
 * 旧首页列表的 Adapter：内容都在列表头里，列表本身用商品格子
 */
public class TravelingAdapter2 extends TravelingAdapter {

    public TravelingAdapter2(Context context) {
        super(context);
    }
}
