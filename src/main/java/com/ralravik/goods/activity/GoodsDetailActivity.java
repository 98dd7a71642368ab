/*
 * Shows one product on two vertically paged fragments and handles adding it to favorites or to the
 * cart. The first fragment loads the product and reports it through OnDataLoadListener. The stored
 * goodsDetail then sets the favorite icon, gates the favorite and add-to-cart buttons, and feeds
 * the spec dialog. The cart, favorite and add-to-cart clicks first check for a login token and
 * open LoginActivity when it is empty. Picking another spec in the dialog changes goodsid and
 * makes the first fragment reload, which refreshes goodsDetail and the open dialog; confirming in
 * the dialog posts the chosen SKU and count. A CODE401 reply clears the stored token and opens
 * login.
 */
package com.ralravik.goods.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.dialog.GoodsSpecFilterDialog;
import com.ralravik.goods.adapter.GoodsDetailPagerAdapter;
import com.ralravik.goods.fragment.GoodsDetailFragmentOne;
import com.ralravik.goods.fragment.GoodsDetailFragmentTwo;
import com.ralravik.login.LoginActivity;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.model.Captcha;
import com.ralravik.model.CartData;
import com.ralravik.model.GoodsDetail;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * 商品详情界面
 */
public class GoodsDetailActivity extends BaseActivity {
    private VerticalViewPager viewPager;
    private List<Fragment> fragments;
    private ImageView back;
    private ImageView btnCollection;
    private ImageView iv_cart;
    /**
     * Id of the product being shown. It starts as the "goodsid" intent extra and is replaced when
     * another spec is picked in the dialog, so later favorite requests send the new id.
     */
    public String goodsid;

    private Button btn_addToCart;
    private GoodsDetailFragmentOne goodsDetailFragmentOne;
    private GoodsDetailFragmentTwo goodsDetailFragmentTwo;
    /**
     * Null until the first fragment finishes loading; while it is null the favorite and
     * add-to-cart buttons only show a failure toast.
     */
    private GoodsDetail goodsDetail;
    /**
     * Kept so a reload of product data can refresh the dialog while it is still showing, and so
     * the add-to-cart reply can dismiss it.
     */
    private GoodsSpecFilterDialog goodsSpecFilterDialog;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_goods_detail);
        goodsid = getIntent().getStringExtra("goodsid");

        viewPager = (VerticalViewPager) findViewById(R.id.viewpager);
        back = (ImageView) findViewById(R.id.back);
        iv_cart = (ImageView) findViewById(R.id.iv_cart);
        btnCollection = (ImageView) findViewById(R.id.btn_collection);
        btn_addToCart = (Button) findViewById(R.id.btn_addToCart);
    }

    @Override
    protected void initData() {
        fragments = new ArrayList<>();
        goodsDetailFragmentOne = new GoodsDetailFragmentOne();
        goodsDetailFragmentTwo = new GoodsDetailFragmentTwo();

        // Both fragments get the id before they are handed to the pager adapter.
        goodsDetailFragmentOne.setGoodsId(goodsid);
        goodsDetailFragmentTwo.setGoodsId(goodsid);

        goodsDetailFragmentOne.setOnDataLoadListener(new GoodsDetailFragmentOne.OnDataLoadListener() {
            @Override
            public void onSuccess(GoodsDetail gd) {
                goodsDetail = gd;

                // The icon follows the server's is_favorite flag on every load, including reloads
                // after a spec change.
                if (goodsDetail.data.is_favorite) {
                    btnCollection.setImageResource(R.mipmap.goodsdetail_collection);
                } else {
                    btnCollection.setImageResource(R.mipmap.goodsdetail_collection_move);
                }
                // When the load was set off by a spec change while the dialog is open, the dialog
                // is rebuilt with the new product's data.
                if (goodsSpecFilterDialog != null && goodsSpecFilterDialog.mDialog.isShowing())
                    goodsSpecFilterDialog.createData(goodsDetail);
            }
        });
        fragments.add(goodsDetailFragmentOne);
        fragments.add(goodsDetailFragmentTwo);
        GoodsDetailPagerAdapter adapter = new GoodsDetailPagerAdapter(getSupportFragmentManager(), this, fragments);
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void setListenr() {
        back.setOnClickListener(this);
        iv_cart.setOnClickListener(this);
        btnCollection.setOnClickListener(this);
        btn_addToCart.setOnClickListener(this);
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.iv_cart://购物车
                //未登录则跳转登录界面
                if (TextUtils.isEmpty(MyApplication.getInstance().getToken())) {
                    goWhere(LoginActivity.class);
                } else {
                    goWhere(CartActivity.class);
                }
                break;
            case R.id.btn_collection:

                //未登录则跳转登录界面
                if (TextUtils.isEmpty(MyApplication.getInstance().getToken())) {
                    goWhere(LoginActivity.class);
                } else {
                    //收藏

                    if (goodsDetail != null) {
                        // The endpoint depends on the current is_favorite flag, and doCollection
                        // flips that flag on success, so repeated taps alternate between adding
                        // and cancelling.
                        if (goodsDetail.data.is_favorite) {
                            //取消收藏
                            doCollection(Constant.CANCELFAVORITE);

                        } else {
                            //收藏
                            doCollection(Constant.FAVORITEADD);
                        }
                    } else {
                        AppUtils.showToast(GoodsDetailActivity.this, getResources().getString(R.string.goodsFailure));
                    }

                }


                break;
            case R.id.btn_addToCart:
                //是否登录
                if (TextUtils.isEmpty(MyApplication.getInstance().getToken())) {
                    goWhere(LoginActivity.class);
                } else {
                    if (goodsDetail != null) {
                        //加入到购物车
                        showDig();
                    } else {
                        AppUtils.showToast(GoodsDetailActivity.this, getResources().getString(R.string.goodsFailure));
                    }
                }

                break;
            default:
                break;
        }
    }

    //显示dialog
    private void showDig() {
        // A new dialog is created on each tap, and it replaces the earlier reference.
        goodsSpecFilterDialog = new GoodsSpecFilterDialog();
        goodsSpecFilterDialog.show(this, goodsDetail);
        goodsSpecFilterDialog.setmOnSpecSelectedListener(new GoodsSpecFilterDialog.OnSpecSelectedListener() {
            @Override
            public void onSpecSelected(String goodsId) {
                // TextUtils.equals also copes with null ids; picking the spec already shown
                // triggers no reload.
                if (!TextUtils.equals(GoodsDetailActivity.this.goodsid, goodsId)) {
                    GoodsDetailActivity.this.goodsid = goodsId;
                    goodsDetailFragmentOne.setGoodsId(GoodsDetailActivity.this.goodsid);
                    // The reloaded data comes back through the OnDataLoadListener set in initData,
                    // which updates goodsDetail, the icon and the dialog.
                    goodsDetailFragmentOne.getGoodsDetail();
                }
            }
        });
        goodsSpecFilterDialog.addCart(new GoodsSpecFilterDialog.addCart() {
            @Override
            public void doAddCart(String goodsId, int selectCount) {
                addCart(goodsId, selectCount);
            }
        });
    }

    //加入购物车

    private void addCart(String goodsId, int selectCount) {
        // A TreeMap iterates its keys in sorted order, including when the sign is computed from
        // it.
        Map<String, String> params = new TreeMap<>();

        params.put("app_key", Constant.APPKEY);
        params.put("user_token", MyApplication.getInstance().getToken());
        params.put("cv", AppUtils.getVersionName());
        params.put("timestamp", DateUtils.getDateStr());
        params.put("sku_code", goodsId);
        // The count is sent as its decimal string, for example 3 becomes "3".
        params.put("sku_num", selectCount + "");
        String md5 = ParamsUtils.stringToMD5(params);
        params.put("sign", md5);

        OkHttpUtils.post().url(Constant.ADDCART)
                .params(params)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // Any reply that arrives closes the dialog before it is parsed; onError
                        // leaves the dialog open.
                        if (goodsSpecFilterDialog != null && goodsSpecFilterDialog.mDialog.isShowing())
                            goodsSpecFilterDialog.mDialog.dismiss();
                        try {
                            CartData cart = new Gson().fromJson(response, CartData.class);

                            if (cart != null && cart.code.equals(Constant.CODE200)) {
                                //商品数量大于0，则添加成功，否则添加失败
                                if(cart.data.cart_list.get(0).cart_item_list.size()>0){
                                    AppUtils.showToast(GoodsDetailActivity.this, getResources().getString(R.string.addsuccess));
                                }else{
                                    AppUtils.showToast(GoodsDetailActivity.this, getResources().getString(R.string.adderror));
                                }

                            } else if (cart.code.equals(Constant.CODE401)) {
                                //登录信息验证失败
                                tokenFailure();
                                finish();

                            } else {
                                AppUtils.showToast(GoodsDetailActivity.this, cart.msg);
                            }
                        } catch (Exception e) {
                        }
                    }

                });
    }


    //收藏
    private void doCollection(final String url) {

        Map<String, String> params = new TreeMap<>();

        params.put("app_key", Constant.APPKEY);
        params.put("user_token", MyApplication.getInstance().getToken());
        params.put("cv", AppUtils.getVersionName());
        params.put("timestamp", DateUtils.getDateStr());
        params.put("goods_id", goodsid);
        // favorite_id is taken from the last loaded product data, so this method needs goodsDetail
        // to be non-null, which processClick checks first.
        params.put("favorite_id", goodsDetail.data.favorite_id);
        String md5 = ParamsUtils.stringToMD5(params);
        params.put("sign", md5);
        OkHttpUtils.post().url(url)
                .params(params)
                .tag(this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            Captcha captcha = new Gson().fromJson(response, Captcha.class);
                            if (captcha != null && captcha.code.equals(Constant.CODE200)) {
                                // The URL passed in picks the branch: FAVORITEADD sets the flag to
                                // true, and any other URL sets it to false.
                                if (Constant.FAVORITEADD.equals(url)) {
                                    //收藏成功
                                    btnCollection.setImageResource(R.mipmap.goodsdetail_collection);
                                    goodsDetail.data.is_favorite = true;
                                    AppUtils.showToast(GoodsDetailActivity.this, getResources().getString(R.string.collection));
                                } else {
                                    //取消收藏
                                    btnCollection.setImageResource(R.mipmap.goodsdetail_collection_move);
                                    goodsDetail.data.is_favorite = false;
                                    AppUtils.showToast(GoodsDetailActivity.this, getResources().getString(R.string.collectionmove));
                                }
                            } else if (captcha.code.equals(Constant.CODE401)) {
                                //登录信息验证失败
                                tokenFailure();

                            } else {
                                AppUtils.showToast(GoodsDetailActivity.this, captcha.msg);
                            }
                        } catch (Exception e) {
                        }
                    }

                });
    }

    /**
     * Starts the given activity without extras or flags, and this one stays on the back stack.
     */
    private void goWhere(Class cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    private void tokenFailure() {

        // The stored "token" entry is set to an empty string before the login screen opens.
        SpUtils.put("token", "");
        goWhere(LoginActivity.class);
    }

    @Override
    protected void onDestroy() {
        viewPager.removeAllViews();
        fragments.clear();
        // Pending requests tagged with this activity are cancelled, so their callbacks do not run
        // against a destroyed screen.
        OkHttpUtils.getInstance().cancelTag(this);
        super.onDestroy();
    }
}
