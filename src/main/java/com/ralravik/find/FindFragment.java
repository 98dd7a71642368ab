/*
 * Shows a pull-to-refresh page of banner images fetched from the server, and opens a screen for
 * whichever image is tapped. When the activity is created a refresh begins, and the refresh
 * delegate calls getData. Its callback stores the parsed Shopping in a field, which showData then
 * reads to rebuild ll_root. Each image routes through doWhere, which picks a native screen or a
 * web page from the entry's link string. A stored havemessage flag drives the message dot: it is
 * checked when the view is built and each time the fragment is shown again, and cleared when the
 * messages screen is opened.
 */
package com.ralravik.find;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.goods.activity.CartActivity;
import com.ralravik.home.MessageActivity;
import com.ralravik.home.SearchActivity;
import com.ralravik.imageload.ImageManager;
import com.ralravik.login.LoginActivity;
import com.ralravik.main.BaseFragment;
import com.ralravik.main.MyApplication;
import com.ralravik.main.MyWebActivity;
import com.ralravik.model.Shopping;
import com.ralravik.pillow.activity.PillowActivity;
import com.ralravik.refreshview.BGAMeiTuanRefreshViewHolder;
import com.ralravik.refreshview.BGARefreshLayout;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class FindFragment extends BaseFragment implements View.OnClickListener,BGARefreshLayout.BGARefreshLayoutDelegate {
    private TextView title;
    private LinearLayout ll_root;
    private BGARefreshLayout mRefreshLayout;
    /**
     * Last parsed server response; showData reads its data list, so this must be set before
     * showData is called.
     */
    private Shopping shopping;
    private ImageView message_dian;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find, null, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Puts the layout into its refreshing state on first display; the delegate set in initView
        // is this fragment, and its begin-refreshing callback is where getData runs.
        mRefreshLayout.beginRefreshing();
    }

    /**
     * Routes a tapped entry by its ele_href. The exact value app:zhinengzhen opens PillowActivity,
     * and any link containing http opens MyWebActivity with the entry name as title. Any other
     * value does nothing.
     */
    private void doWhere(Shopping.DataEntity dataEntity) {
        if (dataEntity.ele_href.equals("app:zhinengzhen")) {
              //跳转登录
            if(TextUtils.isEmpty(MyApplication.getInstance().getToken())){
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                return;
            }
            //获取本地存储会员数据
            String memberInfo = SpUtils.getString(getActivity(), "memberInfo", "");
            // Needs API 18 or higher and a stored memberInfo; if either is missing, the tap does
            // nothing and no message is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !TextUtils.isEmpty(memberInfo)) {
                Intent intent = new Intent(getActivity(), PillowActivity.class);
                getActivity().startActivity(intent);
            }
        } else if (dataEntity.ele_href.contains("http")) {
            Intent intent = new Intent(getActivity(), MyWebActivity.class);
            intent.putExtra("title", dataEntity.ele_name);
            intent.putExtra("url", dataEntity.ele_href);
            startActivity(intent);
        }
    }

    /**
     * Binds the header buttons to onClick, sets the title, and gives the refresh layout its pull
     * image plus release and refreshing animations before the first refresh starts.
     */
    private void initView(View view) {
        view.findViewById(R.id.fl_message).setOnClickListener(this);
        view.findViewById(R.id.scan).setOnClickListener(this);
        view.findViewById(R.id.cart).setOnClickListener(this);
        view.findViewById(R.id.search).setOnClickListener(this);
        title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.find);
        ll_root = (LinearLayout) view.findViewById(R.id.ll_root);
        mRefreshLayout = (BGARefreshLayout) view.findViewById(R.id.rl_modulename_refresh);

        // 为BGARefreshLayout 设置代理
        mRefreshLayout.setDelegate(this);
        // 设置下拉刷新和上拉加载更多的风格
        BGAMeiTuanRefreshViewHolder refreshViewHolder = new BGAMeiTuanRefreshViewHolder(getActivity(), false);
        refreshViewHolder.setPullDownImageResource(R.mipmap.refresh_01);
        refreshViewHolder.setChangeToReleaseRefreshAnimResId(R.drawable.change_refresh);
        refreshViewHolder.setRefreshingAnimResId(R.drawable.refresh_refreshing);
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder);
        message_dian = (ImageView) view.findViewById(R.id.message_dian);
        // Only turns the dot on here; otherwise it stays as inflated.
        if (SpUtils.getBoolean(getContext(), "havemessage", false)){
            message_dian.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search:
                getActivity().startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.fl_message:
                // Message and cart both need a token; when the token is empty, the login screen
                // opens instead.
                if (TextUtils.isEmpty(MyApplication.getInstance().getToken())) {
                    goWhere(LoginActivity.class);
                } else {
                    // Clears the dot and the stored flag before opening messages, so
                    // onHiddenChanged later finds the flag false.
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
            default:
                break;
        }
    }

    // 常规页面
    private void goWhere(Class cls) {
        Intent intent = new Intent(getActivity(), cls);
        startActivity(intent);
    }

    /**
     * 初始化商城数据
     */
    private void getData() {
        // A TreeMap iterates its keys in sorted order.
        Map<String, String> params = new TreeMap<>();
        params.put("app_key", Constant.APPKEY);
        params.put("user_token", SpUtils.getString(getActivity(),"token",""));
        params.put("cv", AppUtils.getVersionName());
        params.put("timestamp", DateUtils.getDateStr());
        params.put("page_code","faxian");

        // The signature is computed over the other parameters and added afterwards, so sign is not
        // part of its own input.
        String sign = ParamsUtils.stringToMD5(params);
        params.put("sign", sign);

        OkHttpUtils.post().url(Constant.SHOPPING).params(params).tag(this).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Both callbacks end the refresh first, so the spinner stops whether or not the
                // request succeeds.
                finishRefresh();
                AppUtils.showToast(getActivity(), R.string.error);
            }

            @Override
            public void onResponse(String response, int id) {
                finishRefresh();
                try {
                    LogUtils.info(FindFragment.class, response);
                    shopping = new Gson().fromJson(response, Shopping.class);
                    // Only a response with code CODE200 and a data list is rendered. For any other
                    // parsed response its msg is toasted, and the images already shown stay in
                    // place.
                    if (shopping != null && shopping.code.equals(Constant.CODE200) && shopping.data != null) {
                        showData();
                    } else {
                        AppUtils.showToast(getActivity(), shopping.msg);
                    }
                } catch (Exception e) {
                    // Parse errors are swallowed after stopping the refresh, leaving the page as
                    // it was.
                    finishRefresh();
                }
            }
        });
    }

    /**
     * Clears ll_root first, so a refresh replaces the images rather than appending to them.
     */
    private void showData() {
        ll_root.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        List<Shopping.DataEntity> list = new ArrayList<>();
        // Example: five entries where one has ele_href app:jibu give four images, in server order.
        for(int i = 0;i < shopping.data.size();i++){
            // 过滤掉 app:jibu 和 app:dingzhi 两项
            if(!shopping.data.get(i).ele_href.equals("app:jibu") && !shopping.data.get(i).ele_href.equals("app:dingzhi")){
                list.add(shopping.data.get(i));
            }
        }
        for (int i = 0; i < list.size(); i++) {
            // Copied into a final local so each click listener keeps its own index into list.
            final int position = i;
            View view = mInflater.inflate(R.layout.item_travel, null);
            ImageView ivImage = (ImageView) view.findViewById(R.id.iv_image);
            ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doWhere(list.get(position));
                }
            });
            // ele_content is used as the image URL; only the image view gets a click listener.
            ImageManager.getImageManager().loadUrlImage(list.get(position).ele_content, ivImage);
            ll_root.addView(view);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-reads the flag each time the fragment becomes visible, so the dot follows what is
        // stored now, including a clear made by noMessage.
        if(!hidden){
            if (SpUtils.getBoolean(getContext(), "havemessage", false)){
                message_dian.setVisibility(View.VISIBLE);
            }else{
                message_dian.setVisibility(View.GONE);
            }
        }
    }

    private void finishRefresh() {
        mRefreshLayout.endRefreshing();
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        getData();//获取数据
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returns false and loads nothing; getData is reached only from the begin-refreshing
        // callback.
        return false;
    }
    /**
     * Hides the dot and writes false to havemessage, so the current view and later checks agree.
     */
    private void noMessage(){
        message_dian.setVisibility(View.GONE);
        SpUtils.put("havemessage",false);
    }
}
