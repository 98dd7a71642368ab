/*
 * Builds the shopping home screen and refreshes it from a single signed POST request. A
 * pull-to-refresh, or the refresh started in onActivityCreated, runs getData. On success the JSON
 * is parsed into a Shopping object and selectData sorts its entries by pit_code into ad1 to ad4,
 * then groups ad4 into goodsmap. showData then fills the banner, the function grid, six new-goods
 * slots and the boutique sections. Click listeners read ad1, ad3 and the grouped lists when
 * tapped, so they see whatever the latest successful load put there. The message and cart buttons
 * send the user to login while no token is stored.
 */
package com.ralravik.shopping;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.goods.activity.CartActivity;
import com.ralravik.goods.activity.GoodsDetailActivity;
import com.ralravik.home.GlideImageLoader;
import com.ralravik.home.MessageActivity;
import com.ralravik.home.NewGoodsActivity;
import com.ralravik.home.SearchActivity;
import com.ralravik.imageload.ImageManager;
import com.ralravik.login.LoginActivity;
import com.ralravik.main.BaseFragment;
import com.ralravik.main.MyApplication;
import com.ralravik.main.MyWebActivity;
import com.ralravik.model.Shopping;
import com.ralravik.refreshview.BGAMeiTuanRefreshViewHolder;
import com.ralravik.refreshview.BGARefreshLayout;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.ralravik.view.MyGridView;
import com.ralravik.view.ScrollViewCustom;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerClickListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * Handles its own top-bar clicks through onClick and receives pull-to-refresh callbacks as the
 * BGARefreshLayout delegate.
 */
public class ShoppingFragment extends BaseFragment implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate {
    private MyGridView gv_function;
    /**
     * Taken from getContext in onCreateView; goSearch, goGoodsDetail and the scroll listener start
     * their activities through it.
     */
    private Context context;
    private ShoppingAdapter shoppingAdapter;
    private View empty;
    private ScrollView svroot;
    private TextView title;
    /**
     * Holds the most recently parsed response; selectData reads its data list right after it is
     * assigned in onResponse.
     */
    private Shopping shopping;
    private BGARefreshLayout mRefreshLayout;
    private ImageView ivgoods1, ivgoods2, ivgoods3, ivgoods4, ivgoods5, ivgoods6, message_dian;
    private TextView tv_goodsname1, tv_goodsname2, tv_goodsname3, tv_goodsname4, tv_goodsname5, tv_goodsname6;
    private TextView tv_goodsprice1, tv_goodsprice2, tv_goodsprice3, tv_goodsprice4, tv_goodsprice5, tv_goodsprice6;
    private Banner banner;
    private ImageManager imageManager;
    private ArrayList<Shopping.DataEntity> ad1;//广告1
    private ArrayList<Shopping.DataEntity> ad2;//广告2（搜索）
    private ArrayList<Shopping.DataEntity> ad3;//广告3（新品）
    private ArrayList<Shopping.DataEntity> ad4;//广告4（精选）
    /**
     * Built again on every setData call from the ele_content of each banner entry, in the same
     * order as ad1.
     */
    private ArrayList<String> bannerlist;
    private ScrollViewCustom scrollView;
    /**
     * Set back to false by onScrollToMiddle and onScrollToLeftEdge, so only two right-edge stops
     * in a row open the new-goods list.
     */
    private boolean flag = false;//判断两次滚动到右边
    private LayoutInflater inflater;
    private LinearLayout ll_root;
    /**
     * A LinkedHashMap keeps keys in insertion order, so boutique sections appear in the order each
     * pit_code first occurs in the response.
     */
    private Map<String, List<Shopping.DataEntity>> goodsmap;//精选

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shopping, null, false);
        context = getContext();
        imageManager = ImageManager.getImageManager();
        // Kept for showBoutique, which inflates section and goods rows long after onCreateView
        // returns.
        this.inflater = LayoutInflater.from(context);
        initView(view);
        // The lists are created after initView; that is workable because the listeners registered
        // there only read them on later taps or callbacks.
        ad1 = new ArrayList<>();
        ad2 = new ArrayList<>();
        ad3 = new ArrayList<>();
        ad4 = new ArrayList<>();
        goodsmap = new LinkedHashMap<String, List<Shopping.DataEntity>>();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts a refresh as soon as the fragment is ready, and the delegate callback
        // onBGARefreshLayoutBeginRefreshing then runs getData, so the first load needs no pull
        // gesture.
        mRefreshLayout.beginRefreshing();
    }

    private void initView(View view) {
        //消息
        view.findViewById(R.id.fl_message).setOnClickListener(this);
        //二维码
        view.findViewById(R.id.scan).setOnClickListener(this);
        //购物车
        view.findViewById(R.id.cart).setOnClickListener(this);
        //搜索
        view.findViewById(R.id.search).setOnClickListener(this);
        //标题
        title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.shopping);
        mRefreshLayout = (BGARefreshLayout) view.findViewById(R.id.rl_modulename_refresh);
        // Registering the delegate lets onBGARefreshLayoutBeginRefreshing react to the pull
        // gesture.
        mRefreshLayout.setDelegate(this);
        // Sets the pull-down image and the two animations shown during pull and during refresh.
        BGAMeiTuanRefreshViewHolder refreshViewHolder = new BGAMeiTuanRefreshViewHolder(getActivity(), false);
        refreshViewHolder.setPullDownImageResource(R.mipmap.refresh_01);
        refreshViewHolder.setChangeToReleaseRefreshAnimResId(R.drawable.change_refresh);
        refreshViewHolder.setRefreshingAnimResId(R.drawable.refresh_refreshing);
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder);
        //banner
        banner = (Banner) view.findViewById(R.id.banner);
        // Each banner tap is resolved against ad1 at tap time, so after a refresh the indices
        // match the new images set by setData.
        banner.setOnBannerClickListener(new OnBannerClickListener() {
            @Override
            public void OnBannerClick(int position) {
                // banner positions start at 1
                goWhere(ad1.get(position - 1));
            }
        });
        banner.setImageLoader(new GlideImageLoader());
        // Three seconds between automatic slides.
        banner.setDelayTime(3000);
        banner.setIndicatorGravity(7);
        //功能
        gv_function = (MyGridView) view.findViewById(R.id.gv_function);
        //运营
        svroot = (ScrollView) view.findViewById(R.id.svroot);
        //网络错误
        empty = view.findViewById(R.id.empty_layout);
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
        message_dian = (ImageView) view.findViewById(R.id.message_dian);
        // The red dot's initial state comes from the persisted havemessage flag; onHiddenChanged
        // and noMessage keep it in step later.
        if (SpUtils.getBoolean(getContext(), "havemessage", false)) {
            message_dian.setVisibility(View.VISIBLE);
        }
        scrollView = (ScrollViewCustom) view.findViewById(R.id.scrollView);
        // On finger release the custom scroll view starts its scroller task, which checks where
        // scrolling stopped and fires the stop listener set in init.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.startScrollerTask();
                }
                // Returning false leaves the event unconsumed, so the ScrollView still scrolls and
                // flings normally.
                return false;
            }
        });
        ll_root = (LinearLayout) view.findViewById(R.id.ll_root);
        init();
    }

    private void init() {
        // A grid tap opens search with the tapped entry's ele_href as the search key; the adapter
        // holds the ad2 entries set by showData.
        gv_function.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Shopping.DataEntity dataEntity = shoppingAdapter.getItem(position);
                goSearch(dataEntity.ele_href);
            }
        });
        shoppingAdapter = new ShoppingAdapter(context);
        gv_function.setAdapter(shoppingAdapter);

        // Reports where horizontal scrolling of the new-goods strip stopped, and drives flag.
        scrollView.setOnScrollStopListner(new ScrollViewCustom.OnScrollStopListner() {
            @Override
            public void onScrollToRightEdge() {
                LogUtils.info(ShoppingFragment.class, "=====onScrollToRightEdge");
                // Example: the first stop at the right edge only sets flag to true; a second stop
                // there without passing the middle or left edge opens NewGoodsActivity with all of
                // ad3, not just the six shown slots.
                if (flag) {
                    Intent intent = new Intent(context, NewGoodsActivity.class);
                    intent.putExtra("goodslist", ad3);
                    context.startActivity(intent);
                }
                flag = true;
            }

            @Override
            public void onScrollToMiddle() {
                LogUtils.info(ShoppingFragment.class, "=====onScrollToMiddle");
                flag = false;
            }

            @Override
            public void onScrollToLeftEdge() {
                LogUtils.info(ShoppingFragment.class, "=====onScrollToLeftEdge");
                flag = false;
            }

            @Override
            public void onScrollStoped() {
                LogUtils.info(ShoppingFragment.class, "=====onScrollStoped");
            }
        });
    }

    /**
     * Passes the whole ad2 list as a serializable extra along with the key, so the search screen
     * gets the same function entries shown in the grid.
     */
    private void goSearch(String searchkey) {
        Intent intent = new Intent(context, SearchActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("shopping", ad2);
        intent.putExtras(bundle);
        intent.putExtra("searchkey", searchkey);
        context.startActivity(intent);
    }

    /**
     * Replaces the banner images with the ele_content of each entry and restarts the carousel; an
     * empty list gives the banner no images.
     */
    public void setData(ArrayList<Shopping.DataEntity> ad1) {
        bannerlist = new ArrayList<>();
        for (int i = 0; i < ad1.size(); i++) {
            bannerlist.add(ad1.get(i).ele_content);
        }
        banner.setImages(bannerlist);
        banner.start();
    }

    @Override
    public void onClick(View view) {
        // The search button opens SearchActivity with no extras, unlike a grid tap, which goes
        // through goSearch.
        switch (view.getId()) {
            case R.id.search:
                getActivity().startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.fl_message:
                // An empty stored token counts as logged out, so the user is sent to login rather
                // than to messages.
                if (TextUtils.isEmpty(MyApplication.getInstance().getToken())) {
                    goWhere(LoginActivity.class);
                } else {
                    noMessage();
                    goWhere(MessageActivity.class);
                }
                break;
            case R.id.scan:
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

    /**
     * Starts the given activity from this fragment with a plain intent that carries no extras.
     */
    private void goWhere(Class cls) {
        Intent intent = new Intent(getActivity(), cls);
        startActivity(intent);
    }

    /**
     * Builds the request parameters, signs them, and posts them; both callbacks end the refresh
     * animation.
     */
    private void getData() {
        //generate sign
        Map<String, String> map = new TreeMap<>();
        // A TreeMap keeps keys sorted, so ParamsUtils.stringToMD5 always walks the parameters in
        // the same key order whatever order they were put in.
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(getActivity(), "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("page_code", "walked");
        String sign = ParamsUtils.stringToMD5(map);
        // The sign is added only after it has been computed, so it never takes part in its own
        // input.
        map.put("sign", sign);
        // Tagging the request with this fragment lets OkHttpUtils find it by that tag later.
        OkHttpUtils.post().url(Constant.SHOPPING).params(map).tag(this).build().execute(
                new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        finishRefresh();
                        AppUtils.showToast(getActivity(), R.string.error);
                        svroot.setVisibility(View.INVISIBLE);
                        empty.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResponse(String s, int id) {
                        // The refresh indicator is stopped before parsing, so a parse failure
                        // still leaves the pull gesture usable.
                        finishRefresh();
                        try {
                            svroot.setVisibility(View.VISIBLE);
                            empty.setVisibility(View.GONE);
                            // A response code other than Constant.CODE200 only shows the server's
                            // message and leaves the lists and views from the last good load
                            // untouched.
                            shopping = new Gson().fromJson(s, Shopping.class);
                            if (shopping != null && shopping.code.equals(Constant.CODE200)) {
                                selectData();
                            } else {
                                AppUtils.showToast(getActivity(), shopping.msg);
                            }
                        } catch (Exception e) {
                            // Any exception from parsing, sorting or filling the views ends up
                            // here, including a NumberFormatException from a price string, and the
                            // refresh is ended again.
                            finishRefresh();
                        }
                    }
                });

    }

    private void finishRefresh() {
        mRefreshLayout.endRefreshing();
    }

    /**
     * All four lists and goodsmap are cleared first, so each successful load replaces the old
     * content instead of adding to it.
     */
    private void selectData() {
        ad1.clear();
        ad2.clear();
        ad3.clear();
        ad4.clear();
        goodsmap.clear();
        //数据分类
        int count = shopping.data.size();
        // Each entry goes into exactly one list, chosen by its pit_code.
        for (int i = 0; i < count; i++) {
            Shopping.DataEntity dataEntity = shopping.data.get(i);
            // walked_001 feeds the banner, walked_002 the function grid and search, walked_003 the
            // new-goods slots, and any other code falls into ad4.
            if (dataEntity.pit_code.equals("walked_001")) {
                ad1.add(dataEntity);
            } else if (dataEntity.pit_code.equals("walked_002")) {
                ad2.add(dataEntity);
            } else if (dataEntity.pit_code.equals("walked_003")) {
                ad3.add(dataEntity);
            } else {
                ad4.add(dataEntity);
            }
        }
        //ad4分类
        selectType();
        LogUtils.info(ShoppingFragment.class, "===ad1=" + ad1.size() + "=ad2=" + ad2.size() + "=ad3=" + ad3.size() + "=ad4=" + ad4.size());
    }

    /**
     * 精选类型
     */
    private void selectType() {
        // Groups ad4 by pit_code; for example codes A, B, A give goodsmap {A: [1st, 3rd], B:
        // [2nd]}, keeping each group in response order.
        if (ad4.size() > 0) {
            for (int i = 0; i < ad4.size(); i++) {
                if (goodsmap.containsKey(ad4.get(i).pit_code)) {
                    goodsmap.get(ad4.get(i).pit_code).add(ad4.get(i));
                } else {
                    List<Shopping.DataEntity> templist = new ArrayList<>();
                    templist.add(ad4.get(i));
                    goodsmap.put(ad4.get(i).pit_code, templist);
                }
            }
        }
        LogUtils.info(ShoppingFragment.class, "goodsmap size===>>" + goodsmap.size());
        // showData runs after grouping, so every section is filled from lists built by the same
        // response.
        showData();
    }

    /**
     * 展示数据
     */
    private void showData() {
        //轮播
        setData(ad1);
        //功能
        shoppingAdapter.replaceData(ad2);
        //新品上市
        showNewGoods();
        //精选
        showBoutique();
    }

    /**
     * 精选
     */
    private void showBoutique() {
        // Existing sections are removed first, so a refresh rebuilds them instead of stacking a
        // second copy.
        ll_root.removeAllViews();
        for (Map.Entry<String, List<Shopping.DataEntity>> entry : goodsmap.entrySet()) {
            // Each pit_code group becomes one inflated section that is added to ll_root once its
            // goods rows are filled.
            View rootview = inflater.inflate(R.layout.shopping_jx_item, null);
            ImageView imageView = (ImageView) rootview.findViewById(R.id.iv);
            LinearLayout ll_goods_root = (LinearLayout) rootview.findViewById(R.id.ll_goods_root);
            final List<Shopping.DataEntity> list = entry.getValue();
            for (int i = 0; i < list.size(); i++) {
                final int y = i;
                // The first entry of a group is the section's header image, and a tap on it goes
                // through goWhere so its ele_href decides the target.
                if (i == 0) {
                    imageManager.loadUrlImage(list.get(i).ele_content, imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            goWhere(list.get(y));
                        }
                    });
                } else {
                    // Every later entry becomes one goods row with image, name and price, added to
                    // the section's horizontal container in list order.
                    View goodsrootview = inflater.inflate(R.layout.shopping_jx_item_goods, null);
                    ImageView ivgoods = (ImageView) goodsrootview.findViewById(R.id.ivgoods);
                    TextView tv_goodsname = (TextView) goodsrootview.findViewById(R.id.tv_goodsname);
                    TextView tv_goodsprice = (TextView) goodsrootview.findViewById(R.id.tv_goodsprice);
                    tv_goodsname.setText(list.get(i).goods.goods_name);
                    // The activity price is shown only when it is non-empty and above zero; for
                    // example "0" or "" falls back to sale_price, while "19.9" is shown as is.
                    if (!TextUtils.isEmpty(list.get(y).goods.activity_price) && Double.parseDouble(list.get(y).goods.activity_price) > 0) {
                        tv_goodsprice.setText("¥" + AppUtils.numberFormat(list.get(y).goods.activity_price));
                    } else {
                        tv_goodsprice.setText("¥" + AppUtils.numberFormat(list.get(y).goods.sale_price));
                    }
                    imageManager.loadUrlImage(list.get(i).goods.goods_image_url, ivgoods);
                    ivgoods.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            goGoodsDetail(list.get(y).goods.goods_id);
                        }
                    });
                    ll_goods_root.addView(goodsrootview);
                }
            }
            ll_root.addView(rootview);
        }
    }

    /**
     * 新品上市
     */
    private void showNewGoods() {
        // Only the first six entries fill the fixed slots 1 to 6; entries past six are not shown.
        // A slot with no entry is hidden, so no goods of an earlier load stays there to be tapped.
        View[] slots = {ivgoods1, ivgoods2, ivgoods3, ivgoods4, ivgoods5, ivgoods6};
        // Slot i is shown only while i is below ad3.size(); with three entries, slots 4 to 6 are
        // hidden.
        for (int i = 0; i < slots.length; i++) {
            ((View) slots[i].getParent()).setVisibility(i < ad3.size() ? View.VISIBLE : View.GONE);
        }
        // Entries are written to the slot whose number is the index plus one; the branches differ
        // only in which named views they fill.
        for (int i = 0; i < ad3.size(); i++) {
            final int y = i;
            // Each branch shows the image and name, chooses the activity price when it is
            // non-empty and above zero and the sale price otherwise, and sets a tap listener.
            if (i == 0) {
                imageManager.loadUrlImage(ad3.get(i).goods.goods_image_url, ivgoods1);
                tv_goodsname1.setText(ad3.get(i).goods.goods_name);
                if (!TextUtils.isEmpty(ad3.get(i).goods.activity_price) && Double.parseDouble(ad3.get(i).goods.activity_price) > 0) {
                    tv_goodsprice1.setText("¥" + AppUtils.numberFormat(ad3.get(i).goods.activity_price));
                } else {
                    tv_goodsprice1.setText("¥" + AppUtils.numberFormat(ad3.get(i).goods.sale_price));
                }
                ivgoods1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener reads ad3 at the captured index when tapped, so after a
                        // refresh it opens the goods now at that position.
                        goGoodsDetail(ad3.get(y).goods.goods_id);
                    }
                });
            } else if (i == 1) {
                imageManager.loadUrlImage(ad3.get(i).goods.goods_image_url, ivgoods2);
                tv_goodsname2.setText(ad3.get(i).goods.goods_name);
                if (!TextUtils.isEmpty(ad3.get(i).goods.activity_price) && Double.parseDouble(ad3.get(i).goods.activity_price) > 0) {
                    tv_goodsprice2.setText("¥" + AppUtils.numberFormat(ad3.get(i).goods.activity_price));
                } else {
                    tv_goodsprice2.setText("¥" + AppUtils.numberFormat(ad3.get(i).goods.sale_price));
                }
                ivgoods2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goGoodsDetail(ad3.get(y).goods.goods_id);
                    }
                });
            } else if (i == 2) {
                imageManager.loadUrlImage(ad3.get(i).goods.goods_image_url, ivgoods3);
                tv_goodsname3.setText(ad3.get(i).goods.goods_name);
                if (!TextUtils.isEmpty(ad3.get(i).goods.activity_price) && Double.parseDouble(ad3.get(i).goods.activity_price) > 0) {
                    tv_goodsprice3.setText("¥" + AppUtils.numberFormat(ad3.get(i).goods.activity_price));
                } else {
                    tv_goodsprice3.setText("¥" + AppUtils.numberFormat(ad3.get(i).goods.sale_price));
                }
                ivgoods3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goGoodsDetail(ad3.get(y).goods.goods_id);
                    }
                });
            } else if (i == 3) {
                imageManager.loadUrlImage(ad3.get(i).goods.goods_image_url, ivgoods4);
                tv_goodsname4.setText(ad3.get(i).goods.goods_name);
                if (!TextUtils.isEmpty(ad3.get(i).goods.activity_price) && Double.parseDouble(ad3.get(i).goods.activity_price) > 0) {
                    tv_goodsprice4.setText("¥" + AppUtils.numberFormat(ad3.get(i).goods.activity_price));
                } else {
                    tv_goodsprice4.setText("¥" + AppUtils.numberFormat(ad3.get(i).goods.sale_price));
                }
                ivgoods4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goGoodsDetail(ad3.get(y).goods.goods_id);
                    }
                });
            } else if (i == 4) {
                imageManager.loadUrlImage(ad3.get(i).goods.goods_image_url, ivgoods5);
                tv_goodsname5.setText(ad3.get(i).goods.goods_name);
                if (!TextUtils.isEmpty(ad3.get(i).goods.activity_price) && Double.parseDouble(ad3.get(i).goods.activity_price) > 0) {
                    tv_goodsprice5.setText("¥" + AppUtils.numberFormat(ad3.get(i).goods.activity_price));
                } else {
                    tv_goodsprice5.setText("¥" + AppUtils.numberFormat(ad3.get(i).goods.sale_price));
                }
                ivgoods5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goGoodsDetail(ad3.get(y).goods.goods_id);
                    }
                });
            } else if (i == 5) {
                imageManager.loadUrlImage(ad3.get(i).goods.goods_image_url, ivgoods6);
                tv_goodsname6.setText(ad3.get(i).goods.goods_name);
                if (!TextUtils.isEmpty(ad3.get(i).goods.activity_price) && Double.parseDouble(ad3.get(i).goods.activity_price) > 0) {
                    tv_goodsprice6.setText("¥" + AppUtils.numberFormat(ad3.get(i).goods.activity_price));
                } else {
                    tv_goodsprice6.setText("¥" + AppUtils.numberFormat(ad3.get(i).goods.sale_price));
                }
                ivgoods6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goGoodsDetail(ad3.get(y).goods.goods_id);
                    }
                });
            }

        }
    }

    /**
     * Chooses a target for a banner or section header: a goods id parsed from ele_href opens the
     * detail screen, any other href opens the web page, and without an href the embedded goods is
     * used.
     */
    private void goWhere(Shopping.DataEntity dataEntity) {
        // Stays empty unless the href contains pr-, which sends it to the web-page branch.
        String goodsid = "";
        if (!TextUtils.isEmpty(dataEntity.ele_href)) {
            String url = dataEntity.ele_href;
            //判断是否是商品 id
            if (url.contains("pr-")) {
                // Example: an href ending in pr-1024.htm splits on pr- into 1024.htm, then on .htm
                // into 1024; the second split takes a regex in which the dot matches any
                // character.
                goodsid = url.split("pr-")[1].split(".htm")[0];
            }
            // An href with pr- but nothing between it and .htm still yields an empty id and is
            // opened as a web page.
            if (!TextUtils.isEmpty(goodsid)) {
                Intent intent = new Intent(getActivity(), GoodsDetailActivity.class);
                intent.putExtra("goodsid", goodsid);
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), MyWebActivity.class);
                intent.putExtra("title", dataEntity.ele_name);
                intent.putExtra("url", dataEntity.ele_href);
                getActivity().startActivity(intent);
            }

        } else {
            // With neither an href nor a goods object, the tap does nothing.
            if (dataEntity.goods != null) {
                Intent intent = new Intent(getActivity(), GoodsDetailActivity.class);
                intent.putExtra("goodsid", dataEntity.goods.goods_id);
                getActivity().startActivity(intent);
            }
        }
    }


    /**
     * 跳转详情
     *
     * @param goods_id 商品 id
     */
    private void goGoodsDetail(String goods_id) {
        // Opens the detail screen for the given goods id, passed under the same goodsid key that
        // goWhere uses.
        Intent intent = new Intent(getActivity(), GoodsDetailActivity.class);
        intent.putExtra("goodsid", goods_id);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // The carousel is stopped before the fragment is torn down, so it does not keep switching
        // slides afterwards.
        banner.stopAutoPlay();
        super.onDestroy();
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Every pull-to-refresh, and the one begun in onActivityCreated, issues a fresh request.
        getData();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false tells the layout there is nothing more to load, so the screen has no
        // paging.
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again the dot is set from the persisted flag, so a change
        // made while it was hidden shows up.
        if (!hidden) {
            if (SpUtils.getBoolean(getContext(), "havemessage", false)) {
                message_dian.setVisibility(View.VISIBLE);
            } else {
                message_dian.setVisibility(View.GONE);
            }
        }
    }

    private void noMessage() {
        // The dot is hidden and the flag persisted as false, so onHiddenChanged and the next
        // initView also keep it hidden.
        message_dian.setVisibility(View.GONE);
        SpUtils.put("havemessage", false);
    }
}
