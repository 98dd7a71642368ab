/*
 * Drives the shop home screen. A pull-down refresh, also started once when the activity is
 * created, posts a signed request for the index page. The reply's entries are sorted by pit code
 * into four lists that feed a banner, a scrolling headline, a three-image ad row and a six-product
 * strip. Each successful refresh also reloads an embedded web page whose link taps are sent to
 * native product or web screens. Item taps go through goWhere, which turns an entry's link or
 * attached goods into a screen. With a token, an unread-message request toggles a red dot and
 * stores its state in a preference that is reread when the fragment is shown again.
 */
package com.ralravik.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.goods.activity.CartActivity;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.imageload.ImageManager;
import com.ralravik.login.LoginActivity;
import com.ralravik.main.BaseFragment;
import com.ralravik.main.MyApplication;
import com.ralravik.main.MyWebActivity;
import com.ralravik.model.MessageNumber;
import com.ralravik.model.Shopping;
import com.ralravik.refreshview.BGAMeiTuanRefreshViewHolder;
import com.ralravik.refreshview.BGARefreshLayout;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.NetUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.ralravik.view.AutoScrollTextView;
import com.ralravik.view.HeaderNewGoodsView;
import com.ralravik.view.ScrollViewCustom;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerClickListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * Acts as its own click listener for the title bar buttons and as the refresh layout's delegate,
 * so every pull-down ends up in onBGARefreshLayoutBeginRefreshing.
 */
public class NewHomeFragment extends BaseFragment implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate {

    private TextView title;
    private BGARefreshLayout mRefreshLayout;
    private View empty;
    private ImageView message_dian;
    private ScrollView scrollview;
    /**
     * Last parsed home response; selectData reads its data list, so it must be set before that
     * method runs.
     */
    private Shopping shopping;
    private Banner banner;
    private ArrayList<String> bannerlist;
    private AutoScrollTextView text_switcher;
    private ArrayList<String> titleList;
    private RelativeLayout rl_toutiao;
    private ImageManager imageManager;
    private LinearLayout ll_threead;
    private ImageView iv1, iv2, iv3, iv_newgoods;
    private ScrollViewCustom scrollView;
    private ImageView ivgoods1, ivgoods2, ivgoods3, ivgoods4, ivgoods5, ivgoods6;
    private TextView tv_goodsname1, tv_goodsname2, tv_goodsname3, tv_goodsname4, tv_goodsname5, tv_goodsname6;
    private TextView tv_goodsprice1, tv_goodsprice2, tv_goodsprice3, tv_goodsprice4, tv_goodsprice5, tv_goodsprice6;
    /**
     * Entries of the last response, split by pit code: ad1 for the banner, ad7 for headlines, ad8
     * for the three-image row and ad9 for the product strip. They are created once in onCreateView
     * and cleared and refilled on each successful refresh. Listeners read them at tap time, so a
     * tap sees the latest data.
     */
    private ArrayList<Shopping.DataEntity> ad1, ad7, ad8, ad9;
    private WebView webView;
    /**
     * Embedded page loaded into webView at every successful refresh.
     */
    private String index_h5 = "https://m.shop.example/adm/index_h5.htm";
    /**
     * Set by the web client when a load fails and read when progress reaches 100, to choose
     * between the page and the error image; only the retry tap clears it.
     */
    private boolean isStreetError;
    private ImageView webview_street_error;
    /**
     * Arms the jump to the new-goods screen. The first arrival at the strip's right edge sets it,
     * a second arrival while it is still set opens the screen, and scrolling to the middle or the
     * left edge disarms it.
     */
    private boolean flag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The unread count needs a logged-in user, so without a token no request is made and the
        // dot stays as the layout defines it until onHiddenChanged reads the stored flag.
        if (!TextUtils.isEmpty(MyApplication.getInstance().getToken())) {
            getMessagenumber();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_new, null, false);
        initView(view);
        // The lists are created after initView, which works because the listeners registered there
        // only touch them when tapped or scrolled.
        ad1 = new ArrayList<>();
        ad7 = new ArrayList<>();
        ad8 = new ArrayList<>();
        ad9 = new ArrayList<>();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starting the refresh in code calls the delegate, so the first load takes the same
        // getData path as a manual pull-down.
        mRefreshLayout.beginRefreshing();
        imageManager = ImageManager.getImageManager();
        // The web view is only configured here; its page is loaded later by selectData, once home
        // data arrives.
        initWebView();
    }

    private void goWhere(final ArrayList<Shopping.DataEntity> list, int position) {
        String goodsid = "";
        //判断是否链接
        if (!TextUtils.isEmpty(list.get(position).ele_href)) {
            String url = list.get(position).ele_href;
            if (url.contains("pr-")) {
                // split takes a regular expression, and parts[1] is only the text between the
                // first pr- and any later one.
                String[] parts = url.split("pr-");
                goodsid = parts[1].split(".htm")[0];
            }
            // If no id was extracted, the link is opened as a web page instead.
            if (!TextUtils.isEmpty(goodsid)) {
                Intent intent = new Intent(getActivity(), GoodsDetailActivity.class);
                intent.putExtra("goodsid", goodsid);
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), MyWebActivity.class);
                intent.putExtra("title", list.get(position).ele_name);
                intent.putExtra("url", list.get(position).ele_href);
                getActivity().startActivity(intent);
            }

        } else if (list.get(position).goods != null) {
            //跳转商品详情
            Intent intent = new Intent(getActivity(), GoodsDetailActivity.class);
            intent.putExtra("goodsid", list.get(position).goods.goods_id);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Binds every view and registers the fixed listeners. Listeners for the ad row and product
     * strip depend on data, so selectData attaches them later.
     */
    private void initView(View view) {
        view.findViewById(R.id.fl_message).setOnClickListener(this);
        view.findViewById(R.id.scan).setOnClickListener(this);
        view.findViewById(R.id.cart).setOnClickListener(this);
        view.findViewById(R.id.search).setOnClickListener(this);
        title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.app_name_t);
        mRefreshLayout = (BGARefreshLayout) view.findViewById(R.id.rl_modulename_refresh);
        mRefreshLayout.setDelegate(this);
        // 为BGARefreshLayout 设置自定义的下拉刷新控件
        BGAMeiTuanRefreshViewHolder refreshViewHolder = new BGAMeiTuanRefreshViewHolder(getActivity(), false);
        refreshViewHolder.setPullDownImageResource(R.mipmap.refresh_01);
        refreshViewHolder.setChangeToReleaseRefreshAnimResId(R.drawable.change_refresh);
        refreshViewHolder.setRefreshingAnimResId(R.drawable.refresh_refreshing);
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder);
        empty = view.findViewById(R.id.empty_layout);
        message_dian = (ImageView) view.findViewById(R.id.message_dian);

        banner = (Banner) view.findViewById(R.id.banner);
        //点击事件
        banner.setOnBannerClickListener(new OnBannerClickListener() {
            @Override
            public void OnBannerClick(int position) {
                // The reported banner position is lowered by one before ad1 is indexed, so
                // position 1 opens the first banner entry.
                goWhere(ad1, position - 1);
            }
        });
        //设置图片加载器
        banner.setImageLoader(new GlideImageLoader());
        //设置轮播时间
        banner.setDelayTime(3000);
        //设置指示器位置（当banner模式中有指示器时）
        banner.setIndicatorGravity(7);
        scrollview = (ScrollView) view.findViewById(R.id.scrollview);

        text_switcher = (AutoScrollTextView) view.findViewById(R.id.text_switcher);
        rl_toutiao = (RelativeLayout) view.findViewById(R.id.rl_toutiao);
        text_switcher.setOnItemClickListener(new AutoScrollTextView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Headline taps need a connection; offline, a toast is shown and nothing opens.
                if (NetUtils.isConnected(getActivity())) {
                    goWhere(ad7, position);
                } else {
                    AppUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.nonet));
                }
            }
        });
        // The three ad image views; selectData loads their images and sets their click listeners.
        ll_threead = (LinearLayout) view.findViewById(R.id.ll_threead);
        iv1 = (ImageView) view.findViewById(R.id.iv1);
        iv2 = (ImageView) view.findViewById(R.id.iv2);
        iv3 = (ImageView) view.findViewById(R.id.iv3);

        ivgoods1 = (ImageView) view.findViewById(R.id.ivgoods1);
        ivgoods2 = (ImageView) view.findViewById(R.id.ivgoods2);
        ivgoods3 = (ImageView) view.findViewById(R.id.ivgoods3);
        ivgoods4 = (ImageView) view.findViewById(R.id.ivgoods4);
        ivgoods5 = (ImageView) view.findViewById(R.id.ivgoods5);
        ivgoods6 = (ImageView) view.findViewById(R.id.ivgoods6);

        tv_goodsname1 = (TextView) view.findViewById(R.id.tv_goodsname1);
        tv_goodsname2 = (TextView) view.findViewById(R.id.tv_goodsname2);
        tv_goodsname3 = (TextView) view.findViewById(R.id.tv_goodsname3);
        tv_goodsname4 = (TextView) view.findViewById(R.id.tv_goodsname4);
        tv_goodsname5 = (TextView) view.findViewById(R.id.tv_goodsname5);
        tv_goodsname6 = (TextView) view.findViewById(R.id.tv_goodsname6);


        tv_goodsprice1 = (TextView) view.findViewById(R.id.tv_goodsprice1);
        tv_goodsprice2 = (TextView) view.findViewById(R.id.tv_goodsprice2);
        tv_goodsprice3 = (TextView) view.findViewById(R.id.tv_goodsprice3);
        tv_goodsprice4 = (TextView) view.findViewById(R.id.tv_goodsprice4);
        tv_goodsprice5 = (TextView) view.findViewById(R.id.tv_goodsprice5);
        tv_goodsprice6 = (TextView) view.findViewById(R.id.tv_goodsprice6);

        iv_newgoods = (ImageView) view.findViewById(R.id.iv_newgoods);
        // Horizontal product strip; its edge callbacks below drive flag.
        scrollView = (ScrollViewCustom) view.findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger lift, the custom scroll view's scroller task is started. Returning
                // false leaves the touch to the view's own handling, so scrolling still works.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.startScrollerTask();
                }
                return false;
            }
        });
        scrollView.setOnScrollStopListner(new ScrollViewCustom.OnScrollStopListner() {
            @Override
            public void onScrollToRightEdge() {
                LogUtils.info(HeaderNewGoodsView.class, "=====onScrollToRightEdge");
                //再次滑到右边缘时进入新品推荐页面
                if (flag) {
                    Intent intent = new Intent(getContext(), NewGoodsActivity.class);
                    intent.putExtra("goodslist", ad9);
                    getContext().startActivity(intent);
                }
                flag = true;
            }

            @Override
            public void onScrollToMiddle() {
                LogUtils.info(HeaderNewGoodsView.class, "=====onScrollToMiddle");
                flag = false;
            }

            @Override
            public void onScrollToLeftEdge() {
                LogUtils.info(HeaderNewGoodsView.class, "=====onScrollToLeftEdge");
                flag = false;
            }

            @Override
            public void onScrollStoped() {
                LogUtils.info(HeaderNewGoodsView.class, "=====onScrollStoped");
            }
        });

        webView = (WebView) view.findViewById(R.id.webView);
        webview_street_error = (ImageView) view.findViewById(R.id.webview_street_error);
    }

    @Override
    public void onClick(View view) {
        // Message and cart need a token; without one, the login screen opens instead.
        switch (view.getId()) {
            case R.id.search:
                getActivity().startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.fl_message:
                if (TextUtils.isEmpty(MyApplication.getInstance().getToken())) {
                    goWhere(LoginActivity.class);
                } else {
                    // Opening the messages clears the dot and its stored flag first, so the dot
                    // stays hidden when the fragment is shown again.
                    noMessage();
                    goWhere(MessageActivity.class);
                }
                break;
            case R.id.scan:
                // Scan only shows a toast; no screen is opened here.
                AppUtils.showToast(getActivity(), "scan");
                break;
            case R.id.cart:
                if (TextUtils.isEmpty(MyApplication.getInstance().getToken())) {
                    goWhere(LoginActivity.class);
                } else {
                    goWhere(CartActivity.class);
                }
                break;
        }
    }

    //页面跳转
    private void goWhere(Class clazz) {
        // Starts clazz with no extras through the fragment's own startActivity.
        Intent intent = new Intent(getActivity(), clazz);
        startActivity(intent);
    }

    //刷新停止
    private void finishRefresh() {
        // Called on success, on error, after a parse exception and in onStop, so the refresh
        // indicator is ended on each of those paths.
        mRefreshLayout.endRefreshing();
    }


    //获取首页数据
    private void getData() {
        // A TreeMap keeps its keys sorted, so the parameters reach the signing helper in a fixed
        // alphabetical order. sign is added only after it is computed, so it is not part of its
        // own input.
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(getActivity(), "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("page_code", "index");
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        OkHttpUtils.post().url(Constant.SHOPPING)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On failure, the content is hidden and the empty layout is shown in its
                        // place.
                        finishRefresh();
                        AppUtils.showToast(getActivity(), R.string.error);
                        scrollview.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        finishRefresh();
                        try {
                            // Content is made visible before parsing, so a non-200 reply or a
                            // parse error shows the previous content rather than the empty layout.
                            scrollview.setVisibility(View.VISIBLE);
                            empty.setVisibility(View.GONE);
                            Gson gson = new Gson();
                            shopping = gson.fromJson(response, Shopping.class);
                            // Only a code equal to CODE200 rebuilds the sections; any other code
                            // shows the server's message and keeps the previous lists.
                            if (shopping != null && shopping.code.equals(Constant.CODE200)) {
                                selectData();
                            } else {
                                AppUtils.showToast(getActivity(), shopping.msg);
                            }
                        } catch (Exception e) {
                            // Any exception while parsing or binding ends here, including one
                            // thrown from selectData, so the sections may be left partly updated.
                            finishRefresh();
                        }
                    }
                });
    }

    /**
     * Rebuilds every section from shopping.data. Entries are first routed by pit code, then each
     * section is shown only when it has enough items. Codes other than the four listed are
     * ignored. An index_009 entry without goods is dropped because the strip reads its goods
     * fields directly.
     */
    private void selectData() {
        //加载H5页面
        webView.loadUrl(index_h5);
        int count = shopping.data.size();

        // Clearing first keeps repeated refreshes from adding entries onto the previous ones.
        ad1.clear();
        ad7.clear();
        ad8.clear();
        ad9.clear();
        for (int i = 0; i < count; i++) {
            Shopping.DataEntity dataEntity = shopping.data.get(i);
            if (dataEntity.pit_code.equals("index_001")) {
                ad1.add(dataEntity);
            } else if (dataEntity.pit_code.equals("index_007")) {
                ad7.add(dataEntity);
            } else if (dataEntity.pit_code.equals("index_008")) {
                ad8.add(dataEntity);
            } else if (dataEntity.pit_code.equals("index_009") && dataEntity.goods != null) {
                ad9.add(dataEntity);
            }
        }

        //设置轮播图片 载入图片
        bannerlist = new ArrayList<>();
        for (int i = 0; i < ad1.size(); i++) {
            bannerlist.add(ad1.get(i).ele_content);
        }
        banner.setImages(bannerlist);
        banner.start();

        //头条轮播消息
        if (ad7.size() > 1) {
            rl_toutiao.setVisibility(View.VISIBLE);
            titleList = new ArrayList<String>();
            for (int i = 0; i < ad7.size(); i++) {
                titleList.add(ad7.get(i).ele_name);
            }
            text_switcher.setTextList(titleList);
            text_switcher.startAutoScroll();
        } else {
            rl_toutiao.setVisibility(View.GONE);
        }

        //隐藏显示1 2 3单个大图广告
        if (ad8.size() >= 3) {
            ll_threead.setVisibility(View.VISIBLE);

            for (int i = 0; i < ad8.size(); i++) {
                if (i == 0) {
                    imageManager.loadUrlImage(ad8.get(0).ele_content, iv1);
                    iv1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetUtils.isConnected(getActivity())) {
                                goWhere(ad8, 0);
                            } else {
                                AppUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.nonet));
                            }
                        }
                    });
                } else if (i == 1) {
                    imageManager.loadUrlImage(ad8.get(1).ele_content, iv2);
                    iv2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetUtils.isConnected(getActivity())) {
                                goWhere(ad8, 1);
                            } else {
                                AppUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.nonet));
                            }
                        }
                    });
                } else if (i == 2) {
                    imageManager.loadUrlImage(ad8.get(2).ele_content, iv3);
                    iv3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetUtils.isConnected(getActivity())) {
                                goWhere(ad8, 2);
                            } else {
                                AppUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.nonet));
                            }
                        }
                    });
                }
            }
        } else {
            ll_threead.setVisibility(View.GONE);
        }

        //隐藏显示新品推荐
        if (ad9.size() >= 6) {
            iv_newgoods.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            //显示主要的6个产品图片和信息
            imageManager.loadUrlImage(ad9.get(0).goods.goods_image_url, ivgoods1);
            tv_goodsname1.setText(ad9.get(0).goods.goods_name);
            // The activity price wins when it is non-empty and parses above zero; otherwise the
            // sale price is shown. For example, activity_price 0 or an empty string shows
            // sale_price, while 19.9 shows 19.9 formatted by numberFormat. The same rule is
            // applied to each of the six slots below.
            if (!TextUtils.isEmpty(ad9.get(0).goods.activity_price) && Double.parseDouble(ad9.get(0).goods.activity_price) > 0.0) {
                tv_goodsprice1.setText("¥" + AppUtils.numberFormat(ad9.get(0).goods.activity_price));
            } else {
                tv_goodsprice1.setText("¥" + AppUtils.numberFormat(ad9.get(0).goods.sale_price));
            }
            // Product taps open their entry directly, without the connection check used by the ad
            // row.
            ivgoods1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goWhere(ad9, 0);
                }
            });
            imageManager.loadUrlImage(ad9.get(1).goods.goods_image_url, ivgoods2);
            tv_goodsname2.setText(ad9.get(1).goods.goods_name);
            if (!TextUtils.isEmpty(ad9.get(1).goods.activity_price) && Double.parseDouble(ad9.get(1).goods.activity_price) > 0.0) {
                tv_goodsprice2.setText("¥" + AppUtils.numberFormat(ad9.get(1).goods.activity_price));
            } else {
                tv_goodsprice2.setText("¥" + AppUtils.numberFormat(ad9.get(1).goods.sale_price));
            }
            ivgoods2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goWhere(ad9, 1);
                }
            });

            imageManager.loadUrlImage(ad9.get(2).goods.goods_image_url, ivgoods3);
            tv_goodsname3.setText(ad9.get(2).goods.goods_name);
            if (!TextUtils.isEmpty(ad9.get(2).goods.activity_price) && Double.parseDouble(ad9.get(2).goods.activity_price) > 0.0) {
                tv_goodsprice3.setText("¥" + AppUtils.numberFormat(ad9.get(2).goods.activity_price));
            } else {
                tv_goodsprice3.setText("¥" + AppUtils.numberFormat(ad9.get(2).goods.sale_price));
            }
            ivgoods3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goWhere(ad9, 2);
                }
            });
            imageManager.loadUrlImage(ad9.get(3).goods.goods_image_url, ivgoods4);
            tv_goodsname4.setText(ad9.get(3).goods.goods_name);
            if (!TextUtils.isEmpty(ad9.get(3).goods.activity_price) && Double.parseDouble(ad9.get(3).goods.activity_price) > 0.0) {
                tv_goodsprice4.setText("¥" + AppUtils.numberFormat(ad9.get(3).goods.activity_price));
            } else {
                tv_goodsprice4.setText("¥" + AppUtils.numberFormat(ad9.get(3).goods.sale_price));
            }
            ivgoods4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goWhere(ad9, 3);
                }
            });
            imageManager.loadUrlImage(ad9.get(4).goods.goods_image_url, ivgoods5);
            tv_goodsname5.setText(ad9.get(4).goods.goods_name);
            if (!TextUtils.isEmpty(ad9.get(4).goods.activity_price) && Double.parseDouble(ad9.get(4).goods.activity_price) > 0.0) {
                tv_goodsprice5.setText("¥" + AppUtils.numberFormat(ad9.get(4).goods.activity_price));
            } else {
                tv_goodsprice5.setText("¥" + AppUtils.numberFormat(ad9.get(4).goods.sale_price));
            }
            ivgoods5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goWhere(ad9, 4);
                }
            });
            imageManager.loadUrlImage(ad9.get(5).goods.goods_image_url, ivgoods6);
            tv_goodsname6.setText(ad9.get(5).goods.goods_name);
            if (!TextUtils.isEmpty(ad9.get(5).goods.activity_price) && Double.parseDouble(ad9.get(5).goods.activity_price) > 0.0) {
                tv_goodsprice6.setText("¥" + AppUtils.numberFormat(ad9.get(5).goods.activity_price));
            } else {
                tv_goodsprice6.setText("¥" + AppUtils.numberFormat(ad9.get(5).goods.sale_price));
            }
            ivgoods6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goWhere(ad9, 5);
                }
            });
        } else {
            iv_newgoods.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // The headline auto-scroll is stopped before loading; selectData restarts it only if the
        // new data has more than one headline.
        text_switcher.stopAutoScroll();
        getData();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false turns off load-more, so the layout only supports pull-down refresh.
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment becomes visible again, the dot is restored from the havemessage flag
        // that haveMessage and noMessage write.
        if (!hidden) {
            if (SpUtils.getBoolean(getContext(), "havemessage", false)) {
                message_dian.setVisibility(View.VISIBLE);
            } else {
                message_dian.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStop() {
        LogUtils.info(NewHomeFragment.class, "onStop===>>");
        // Ends any running refresh animation when the fragment stops.
        finishRefresh();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Both auto-scrolling views are stopped so they do not keep scrolling after the fragment
        // is destroyed.
        text_switcher.stopAutoScroll();
        banner.stopAutoPlay();
        super.onDestroy();
    }

    /**
     * Asks for the count of messages with msg_state 0, signed the same way as getData. Errors and
     * unparsable replies are ignored, which leaves the dot as it was.
     */
    private void getMessagenumber() {

        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(getActivity(), "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("msg_state", "0");
        String sign = ParamsUtils.stringToMD5(map);
        map.put("sign", sign);
        //okHttp
        OkHttpUtils.post()
                .url(Constant.MESSAGECOUNT)
                .params(map)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            LogUtils.info(NewHomeFragment.class, response);
                            Gson gson = new Gson();
                            MessageNumber messageNumber = gson.fromJson(response, MessageNumber.class);
                            if (messageNumber != null && messageNumber.code.equals(Constant.CODE200)) {
                                // A positive count shows the dot and zero or less hides it; either
                                // result is stored for onHiddenChanged.
                                if(messageNumber.data > 0){
                                    haveMessage();
                                }else {
                                    noMessage();
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }

    /**
     * Shows the dot and stores the flag, so the dot survives hiding and reshowing the fragment.
     */
    private void haveMessage() {
        message_dian.setVisibility(View.VISIBLE);
        SpUtils.put("havemessage", true);
    }

    /**
     * Hides the dot and stores false; also called when the messages screen is opened.
     */
    private void noMessage() {
        message_dian.setVisibility(View.GONE);
        SpUtils.put("havemessage", false);
    }

    private void initWebView() {
        // JavaScript and DOM storage are enabled for the embedded page, and a fixed user agent
        // string is sent with its requests.
        WebSettings streetWBS = webView.getSettings();
        streetWBS.setJavaScriptEnabled(true);
        streetWBS.setDefaultTextEncodingName("UTF-8");
        streetWBS.setUserAgentString("LePlus");
        // 设置 缓存模式
        streetWBS.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 开启 DOM storage API 功能
        streetWBS.setDomStorageEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        // Retry reloads the page and clears the error flag. The reload runs asynchronously, so the
        // flag is already false when the new load reports progress or a new error.
        webview_street_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
                isStreetError = false;
                webview_street_error.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Visibility is settled only when progress reaches 100, using the error flag that
                // MyWebViewClient set during that load.
                if (newProgress == 100) {
                    if (isStreetError) {
                        webView.setVisibility(View.GONE);
                        webview_street_error.setVisibility(View.VISIBLE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                        webview_street_error.setVisibility(View.GONE);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    /**
     * Shows the error image when a load fails, and sends every link tap out of the embedded view
     * to native screens.
     */
    class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the page at once and sets the flag, so the progress callback at 100 keeps the
            // error image up instead of showing the failed page.
            webView.setVisibility(View.GONE);
            isStreetError = true;
            webview_street_error.setVisibility(View.VISIBLE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String goodsid = "";
            if (url.contains("pr-")) {
                String[] parts = url.split("pr-");
                goodsid = parts[1].split(".htm")[0];
                if (!TextUtils.isEmpty(goodsid)) {
                    Intent intent = new Intent(getContext(), GoodsDetailActivity.class);
                    intent.putExtra("goodsid", goodsid);
                    getContext().startActivity(intent);
                }
            } else {
                if (NetUtils.isConnected(getContext())) {
                    Intent intent = new Intent(getContext(), MyWebActivity.class);
                    intent.putExtra("url", url);
                    getContext().startActivity(intent);
                } else {
                    AppUtils.showToast(getContext(), getContext().getResources().getString(R.string.nonet));
                }
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

    }
}
