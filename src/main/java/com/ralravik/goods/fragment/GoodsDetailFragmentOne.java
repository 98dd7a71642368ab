/*
 * Shows a product's main details. It posts a signed request with the goods id to the GOODSINFO
 * endpoint, keeps the parsed GoodsDetail in a field, and then fills a banner of main images plus
 * name, prices, integral and recent sales. A loading dialog is shown before the request and
 * dismissed after it. setGoodsId and setOnDataLoadListener must both be called before the view is
 * created, because onViewCreated starts the request and a successful response calls the listener.
 * On success, the return-policy image is shown and opens a web page when tapped.
 */
package com.ralravik.goods.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.home.GlideImageLoader;
import com.ralravik.main.BaseFragment;
import com.ralravik.main.MyWebActivity;
import com.ralravik.model.GoodsDetail;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.youth.banner.Banner;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Request;

/**
 * 功能：商品详情页
 */

public class GoodsDetailFragmentOne extends BaseFragment {

    /**
     * Set in onAttach. Used for the stored token, toasts and starting the policy web page.
     */
    private Activity context;
    private TextView goods_name, goods_price1, goods_price2, goods_lebi, goods_sell;
    private Banner banner;
    private List<String> bannerlist;
    private String goodsid;
    private GoodsDetail goodsDetail;
    private ImageView iv_tk;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the support library's saved-fragments entry from the restored bundle, so that
        // saved state is not used on recreation.
        if (savedInstanceState != null) {
            final String FRAGMENTS_TAG = "android:support:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one, null, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started only after initView has run, because the response writes into the views it
        // finds.
        getGoodsDetail();
    }

    private void initView(View view) {
        goods_name = (TextView) view.findViewById(R.id.goods_name);
        goods_price1 = (TextView) view.findViewById(R.id.goods_price1);
        goods_price2 = (TextView) view.findViewById(R.id.goods_price2);
        goods_lebi = (TextView) view.findViewById(R.id.goods_lebi);
        goods_sell = (TextView) view.findViewById(R.id.goods_sell);
        banner = (Banner) view.findViewById(R.id.banner);
        //设置图片加载器
        banner.setImageLoader(new GlideImageLoader());
        //设置轮播时间
        banner.setDelayTime(3000);
        //设置轮播样式（不显示指示器）
        banner.setBannerStyle(0);
        iv_tk = (ImageView) view.findViewById(R.id.iv_tk);
        // Opens the return-policy page in MyWebActivity, passing its title and URL as extras.
        iv_tk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyWebActivity.class);
                intent.putExtra("title","退换货政策");
                intent.putExtra("url","https://m.shop.example/activity/1398.htm");
                context.startActivity(intent);
            }
        });
    }

    /**
     * 获取商品详情数据
     */
    public void getGoodsDetail() {
        // TreeMap keeps the keys sorted, so the sign is computed over app_key, cv, goods_id,
        // timestamp and user_token in that order. The sign is added after computing, so it is not
        // part of its own input.
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(context, "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("goods_id", goodsid);
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        // The tag(this) call lets the requests of this fragment be cancelled together by that tag.
        OkHttpUtils.post().url(Constant.GOODSINFO)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        dialogShow(false, null);
                    }

                    @Override
                    public void onAfter(int id) {
                        super.onAfter(id);
                        dialogDismiss();
                    }

                    @Override
                    public void onError(Call call, Exception e, int i) {
                        // The dialog is dismissed here and again in onAfter.
                        dialogDismiss();
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        try {
                            goodsDetail = new Gson().fromJson(s, GoodsDetail.class);
                            if (goodsDetail != null && goodsDetail.code.equals(Constant.CODE200)
                                    && null != goodsDetail.data) {
                                iv_tk.setVisibility(View.VISIBLE);
                                //特定款号使用不同的退换政策图标
                                if (goodsDetail.data.style_no.equals("201501990130_3")) {
                                    iv_tk.setImageResource(R.mipmap.ic_goodsdetail_bth);
                                }else{
                                    iv_tk.setImageResource(R.mipmap.ic_goodsdetail_th);
                                }
                                // The listener runs before the banner and views are filled. If it
                                // is null, the exception is swallowed by the empty catch below,
                                // and setBanner and setView never run.
                                onDataLoadListener.onSuccess(goodsDetail);
                                setBanner();
                                setView();
                            } else{
                                AppUtils.showToast(context,goodsDetail.msg);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }

    //显示广告位图片
    private void setBanner() {
        // A new list is built on each load, so repeated responses do not add duplicate images.
        bannerlist = new ArrayList<>();
        int max = goodsDetail.data.main_images.size();
        for (int i = 0; i < max; i++) {
            bannerlist.add(goodsDetail.data.main_images.get(i).pic_thumb);
        }
        //设置图片集合
        banner.setImages(bannerlist);
        banner.start();
    }

    private void setView() {
        goods_name.setText(goodsDetail.data.goods_name);
        // The activity price is used only when it is non-empty and above zero; otherwise the sale
        // price is shown. For example, act_price "0" falls back to sale_price. A non-numeric
        // act_price throws, and the caller's catch swallows it.
        if (!TextUtils.isEmpty(goodsDetail.data.act_price) && Double.parseDouble(goodsDetail.data.act_price) > 0) {
            goods_price1.setText(getResources().getString(R.string.RMB) + AppUtils.numberFormat(goodsDetail.data.act_price));
        } else {
            goods_price1.setText(getResources().getString(R.string.RMB) + AppUtils.numberFormat(goodsDetail.data.sale_price));
        }
        // setFlags replaces all paint flags with strike-through plus anti-alias, so the market
        // price is drawn crossed out.
        goods_price2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG |Paint.ANTI_ALIAS_FLAG  );
        goods_price2.setText(getResources().getString(R.string.RMB) + AppUtils.numberFormat(goodsDetail.data.market_price));
        goods_lebi.setText("预计可得乐币:" + goodsDetail.data.goods_integral);
        goods_sell.setText("近期销售:" + goodsDetail.data.sell_total);

    }

    private OnDataLoadListener onDataLoadListener;

    public interface OnDataLoadListener {
        void onSuccess(GoodsDetail goodsDetail);
    }

    public void setOnDataLoadListener(OnDataLoadListener onDataLoadListener) {
        this.onDataLoadListener = onDataLoadListener;
    }

    public void setGoodsId(String goodsId) {
        this.goodsid = goodsId;
    }

    @Override
    public void onDestroy() {
        // Stops the banner's timed page changes before the fragment is destroyed.
        banner.stopAutoPlay();
        super.onDestroy();
    }
}
