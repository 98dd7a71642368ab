/*
 * Exposes openGoodsInfo to page scripts through the @JavascriptInterface annotation. It opens
 * GoodsDetailActivity from the stored activity and passes the given id as the "goodsid" extra.
 */
package com.ralravik.main;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.ralravik.goods.activity.GoodsDetailActivity;

public class BaseWebAppInterface {
    BaseActivity mContext;

    /** Instantiate the interface and set the context */
    public BaseWebAppInterface(BaseActivity c) {
        mContext = c;
    }

    @JavascriptInterface
    public void openGoodsInfo(String goodsId) {
        Intent intent = new Intent(mContext, GoodsDetailActivity.class);
        intent.putExtra("goodsid",goodsId);
        mContext.startActivity(intent);
    }
}
