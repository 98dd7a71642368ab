/*
 * Shows a product's two HTML sections in separate WebViews: the image-text description and the
 * spec attributes. After the view is created, it posts a signed request with the goods id to the
 * GOODSINFOH5 endpoint. When the response code is 200, it loads each HTML string into its WebView.
 * Tapping a tab colours its label, shows its WebView and hides the other one. Request errors and
 * parse failures are ignored, which leaves both views blank.
 */
package com.ralravik.goods.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.main.MyApplication;
import com.ralravik.model.GoodsDetailH5;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * 功能：商品图文详情页
 */

public class GoodsDetailFragmentTwo extends Fragment implements View.OnClickListener {

    private Context context;
    private LinearLayout ll_imagetext_detail, ll_goods_attrs;
    private TextView tv_imagetext, tv_spec;
    private WebView webView1, webView2;
    private WebSettings settings1, settings2;
    /**
     * Must be set through setGoodsId before onViewCreated, because getH5url sends it as goods_id.
     */
    private String goodsid;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_two, null, false);
        ll_imagetext_detail = (LinearLayout) view.findViewById(R.id.ll_imagetext_detail);
        ll_imagetext_detail.setOnClickListener(this);
        tv_imagetext = (TextView) view.findViewById(R.id.tv_imagetext);
        ll_goods_attrs = (LinearLayout) view.findViewById(R.id.ll_goods_attrs);
        ll_goods_attrs.setOnClickListener(this);
        tv_spec = (TextView) view.findViewById(R.id.tv_spec);
        webView1 = (WebView) view.findViewById(R.id.webView1);
        webView2 = (WebView) view.findViewById(R.id.webView2);
        // Runs after webView1 is found, because it reads that view's settings.
        initWebview();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getH5url();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setGoodsId(String goodsId) {
        this.goodsid = goodsId;
    }

    /**
     * Only webView1's settings are changed; webView2 keeps the WebView defaults.
     */
    private void initWebview() {
        settings1 = webView1.getSettings();
        settings1.setDefaultTextEncodingName("UTF-8");
        settings1.setJavaScriptEnabled(true); //设置js可用
        // This replaces the whole default user-agent string, not just a suffix of it.
        settings1.setUserAgentString("LePlus");
    }

    @Override
    public void onClick(View view) {
        // The two cases mirror each other: the tapped tab's label gets c_EA6100, the other turns
        // black, and only the matching WebView stays visible.
        switch (view.getId()) {
            case R.id.ll_imagetext_detail:
                tv_imagetext.setTextColor(getResources().getColor(R.color.c_EA6100));
                tv_spec.setTextColor(getResources().getColor(R.color.black));
                webView1.setVisibility(View.VISIBLE);
                webView2.setVisibility(View.GONE);
                break;
            case R.id.ll_goods_attrs:
                tv_spec.setTextColor(getResources().getColor(R.color.c_EA6100));
                tv_imagetext.setTextColor(getResources().getColor(R.color.black));
                webView1.setVisibility(View.GONE);
                webView2.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void getH5url() {
        // TreeMap sorts the keys, so the MD5 sign covers the parameters in key order. The sign
        // itself is added afterwards.
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", MyApplication.getInstance().getToken());
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("goods_id", goodsid);
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.GOODSINFOH5)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    // Nothing happens on failure, so both WebViews stay empty.
                    @Override
                    public void onError(Call call, Exception e, int i) {

                    }

                    @Override
                    public void onResponse(String s, int i) {
                        try {
                            GoodsDetailH5 goodsDetailH5 = new Gson().fromJson(s, GoodsDetailH5.class);
                            if (goodsDetailH5 != null) {
                                // Only code 200 fills the views. Both get their HTML through
                                // loadDataWithBaseURL with no base URL and about:blank as the
                                // history entry, so '#', '%' and non-ASCII text are kept.
                                if (goodsDetailH5.code.equals(Constant.CODE200)) {
                                    //图片text回显
                                    webView1.loadDataWithBaseURL(null, goodsDetailH5.data.desc_image_h5code,
                                            "text/html", "UTF-8", "about:blank");
                                    //规格属性text回显
                                    webView2.loadDataWithBaseURL(null, goodsDetailH5.data.goods_param_h5code,
                                            "text/html", "UTF-8", "about:blank");
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }

}
