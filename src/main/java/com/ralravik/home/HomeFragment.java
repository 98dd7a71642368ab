/*
 * Drives the app's home screen: a pull-to-refresh list whose header views show a banner, a
 * scrolling notice line, a seckill strip, new goods, a second ad block and an embedded H5 page. A
 * top bar opens search, messages, cart and a scan action. onActivityCreated builds the headers and
 * starts a refresh. The refresh callback calls getData, which posts one signed request, and
 * selectData sorts the returned entries by pit_code into five lists, one per header. Header clicks
 * index back into those same lists through goWhere. An unread-message dot is driven by a count
 * request and mirrored in the stored "havemessage" flag, so it can be restored whenever the
 * fragment is shown again.
 */
package com.ralravik.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.adapter.TravelingAdapter2;
import com.ralravik.constant.Constant;
import com.ralravik.goods.activity.CartActivity;
import com.ralravik.goods.activity.GoodsDetailActivity;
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
import com.ralravik.view.HeaderAdTwoView;
import com.ralravik.view.HeaderAdViewView;
import com.ralravik.view.HeaderAutoView;
import com.ralravik.view.HeaderH5View;
import com.ralravik.view.HeaderNewGoodsView;
import com.ralravik.view.HeaderSeckillView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class HomeFragment extends BaseFragment implements
        View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate {
    private TextView title;
    private View empty;
    /**
     * Page loaded into the H5 header on every home response that parses without error.
     */
    private String index_h5="https://m.shop.example/adm/index_h5.htm";


    private ListView listview;
    private HeaderAdViewView listViewAdHeaderView;
    private HeaderAdTwoView headerAdTwoView;
    private HeaderAutoView headerAutoView;
    private HeaderSeckillView headerSeckillView;
    private HeaderH5View headerH5View;
    private HeaderNewGoodsView headerNewGoodsView;

    private BGARefreshLayout mRefreshLayout;
    private ImageView message_dian;


    private Shopping shopping;
    private TravelingAdapter2 mAdapter;

    /**
     * One list per pit_code slot. They are created once in onCreateView and then cleared and
     * refilled by selectData, while the header click handlers index into them by position.
     */
    private ArrayList<Shopping.DataEntity> ad1;
    private ArrayList<Shopping.DataEntity> ad7;
    private ArrayList<Shopping.DataEntity> ad8;
    private ArrayList<Shopping.DataEntity> ad9;
    private ArrayList<Shopping.DataEntity> ad10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The unread count is only requested for a logged-in user, meaning a non-empty token;
        // otherwise the dot is left as the layout sets it.
        if(!TextUtils.isEmpty(MyApplication.getInstance().getToken())){
            getMessagenumber();
        }
    }

    /**
     * 初始化view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, null, false);
        initView(view);
        // These lists must exist before the first refresh response reaches selectData and before
        // any header is clicked.
        ad1=new ArrayList<>();
        ad7=new ArrayList<>();
        ad8=new ArrayList<>();
        ad9=new ArrayList<>();
        ad10=new ArrayList<>();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init needs listview from initView, and beginRefreshing leads to
        // onBGARefreshLayoutBeginRefreshing, which uses headerAutoView, so init has to run first.
        init();
        mRefreshLayout.beginRefreshing();
    }

    private void init() {

        //===============================加载headerview===============
        listViewAdHeaderView=new HeaderAdViewView(getActivity(),listview);
        // Each header click handler checks connectivity first, then looks up the position in its
        // own list: banner to ad1, second ad block to ad10, notice line to ad7, seckill to ad8.
        listViewAdHeaderView.setBanneronClick(new HeaderAdViewView.BanneronClick() {
            @Override
            public void onClick(int position) {
                if(NetUtils.isConnected(getActivity())){
                    goWhere(ad1,position);
                }else{
                    AppUtils.showToast(getActivity(),getActivity().getResources().getString(R.string.nonet));
                }
            }
        });

        headerAdTwoView=new HeaderAdTwoView(getActivity(),listview);
        headerAdTwoView.setAdClick(new HeaderAdTwoView.AdClick() {
            @Override
            public void adClick(int position) {
                if(NetUtils.isConnected(getActivity())){
                    goWhere(ad10,position);
                }else{
                    AppUtils.showToast(getActivity(),getActivity().getResources().getString(R.string.nonet));
                }
            }
        });

        headerAutoView=new HeaderAutoView(getActivity(),listview);
        headerAutoView.text_switcher.setOnItemClickListener(new AutoScrollTextView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if(NetUtils.isConnected(getActivity())){
                    goWhere(ad7,position);
                }else{
                    AppUtils.showToast(getActivity(),getActivity().getResources().getString(R.string.nonet));
                }
            }
        });


        headerSeckillView=new HeaderSeckillView(getActivity(),listview);
        headerSeckillView.setSeckillClick(new HeaderSeckillView.SeckillClick() {
            @Override
            public void SeckillClick(int position) {
                if(NetUtils.isConnected(getActivity())){
                    goWhere(ad8,position);
                }else{
                    AppUtils.showToast(getActivity(),getActivity().getResources().getString(R.string.nonet));
                }
            }
        });

        headerNewGoodsView=new HeaderNewGoodsView(getActivity(),listview);
        headerNewGoodsView.setGoodsClick(new HeaderNewGoodsView.GoodsClick() {
            @Override
            public void goodsonClick(int position) {
                // No connectivity check here. selectData only puts entries with goods set into
                // ad9, so goods.goods_id can be read directly.
                Intent intent =new Intent(getActivity(),GoodsDetailActivity.class);
                intent.putExtra("goodsid",ad9.get(position).goods.goods_id);
                getActivity().startActivity(intent);
            }
        });

        headerH5View=new HeaderH5View(getActivity(),listview);


        mAdapter = new TravelingAdapter2(getContext());
        listview.setAdapter(mAdapter);

    }

    /**
     * Picks the destination for a clicked ad entry. A non-empty ele_href containing "pr-" yields a
     * goods id: for "…/pr-123.htm", split("pr-")[1] is "123.htm" and split(".htm")[0] is "123",
     * and the product page opens. Any other non-empty href opens in MyWebActivity titled ele_name.
     * With an empty href, the entry's goods opens if present; otherwise nothing happens.
     */
    private void goWhere(ArrayList<Shopping.DataEntity> list, int position) {
        String goodsid = "";
        if (!TextUtils.isEmpty(list.get(position).ele_href)) {
            String url = list.get(position).ele_href;
            if (url.contains("pr-")) {
                goodsid = url.split("pr-")[1].split(".htm")[0];
            }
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
        } else {

            if (list.get(position).goods != null) {
                Intent intent = new Intent(getActivity(), GoodsDetailActivity.class);
                intent.putExtra("goodsid", list.get(position).goods.goods_id);
                getActivity().startActivity(intent);
            }
        }
    }

    private void initView(View view) {
        view.findViewById(R.id.fl_message).setOnClickListener(this);
        view.findViewById(R.id.scan).setOnClickListener(this);
        view.findViewById(R.id.cart).setOnClickListener(this);
        view.findViewById(R.id.search).setOnClickListener(this);
        title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.app_name_t);

        listview = (ListView) view.findViewById(R.id.listview);
        mRefreshLayout = (BGARefreshLayout) view.findViewById(R.id.rl_modulename_refresh);
        mRefreshLayout.setDelegate(this);
        BGAMeiTuanRefreshViewHolder refreshViewHolder = new BGAMeiTuanRefreshViewHolder(getActivity(), false);
        // 设置下拉刷新和上拉加载更多的风格
        refreshViewHolder.setPullDownImageResource(R.mipmap.refresh_01);
        refreshViewHolder.setChangeToReleaseRefreshAnimResId(R.drawable.change_refresh);
        refreshViewHolder.setRefreshingAnimResId(R.drawable.refresh_refreshing);
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder);

        empty = view.findViewById(R.id.empty_layout);
        message_dian=(ImageView)view.findViewById(R.id.message_dian);


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                getActivity().startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.fl_message:
                // Messages and cart both need a token and send users without one to LoginActivity.
                // Opening messages also hides the dot and stores the flag as false before leaving.
                if(TextUtils.isEmpty(MyApplication.getInstance().getToken())){
                    goWhere(LoginActivity.class);
                }else{
                    noMessage();
                    goWhere(MessageActivity.class);
                }
                break;
            case R.id.scan:
                AppUtils.showToast(getActivity(),"scan");
                break;
            case R.id.cart:
                if(TextUtils.isEmpty(MyApplication.getInstance().getToken())){
                    goWhere(LoginActivity.class);
                }else{
                    goWhere(CartActivity.class);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the given activity from this fragment; the position-based overload above handles ad
     * entries.
     */
    private void goWhere(Class clz) {
        Intent intent = new Intent(getActivity(), clz);
        startActivity(intent);
    }





    private void finishRefresh() {
        mRefreshLayout.endRefreshing();
    }

    /**
     * Signs the request like the other calls: sorted TreeMap parameters, with the sign added after
     * it is computed. page_code "index" selects the entries for the home page.
     */
    private void getData() {
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(getActivity(), "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("page_code","index");
        String sign= ParamsUtils.stringToMD5(map);
        map.put("sign", sign);

        OkHttpUtils.post().url(Constant.SHOPPING).params(map).tag(this).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed request ends the refresh animation and swaps the list for the empty
                // layout.
                finishRefresh();
                AppUtils.showToast(getActivity(), R.string.error);
                listview.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(String response, int id) {
                // The refresh ends and the list is shown, with the H5 header loaded, before the
                // code is checked. So a non-200 response still leaves the list visible with
                // whatever the headers held before.
                finishRefresh();
                try {
                    listview.setVisibility(View.VISIBLE);
                    empty.setVisibility(View.GONE);
                    headerH5View.loadurl(index_h5);
                    shopping=new Gson().fromJson(response,Shopping.class);
                    if(shopping!=null&&shopping.code.equals(Constant.CODE200)){
                        selectData();

                    }else{
                        AppUtils.showToast(getActivity(),shopping.msg);
                    }

                }catch (Exception e){
                    finishRefresh();
                }

            }
        });
    }

    /**
     * Clears all five lists, then routes each entry by pit_code in server order. Entries with an
     * unknown code are dropped, and index_009 entries without goods are dropped too. Each header
     * then receives its list, so a refresh fully replaces what the headers showed.
     */
    private void selectData() {
        int count = shopping.data.size();
        ad1.clear();
        ad7.clear();
        ad8.clear();
        ad9.clear();
        ad10.clear();
        for (int i = 0; i < count; i++) {
            Shopping.DataEntity dataEntity = shopping.data.get(i);
            if (dataEntity.pit_code.equals("index_001"))//广告一
            {
                ad1.add(dataEntity);
            } else if (dataEntity.pit_code.equals("index_007")) {//广告公告
                ad7.add(dataEntity);
            } else if (dataEntity.pit_code.equals("index_008"))//秒杀
            {
                ad8.add(dataEntity);
            } else if (dataEntity.pit_code.equals("index_009") && dataEntity.goods != null)//新品推荐下面的
            {
                ad9.add(dataEntity);
            } else if (dataEntity.pit_code.equals("index_010")) {//广告2
                ad10.add(dataEntity);
            }
        }
        listViewAdHeaderView.setData(ad1);
        headerAutoView.setData(ad7);
        // Restarts the notice scrolling that onBGARefreshLayoutBeginRefreshing stopped; it is only
        // restarted here, after a 200 response.
        headerAutoView.text_switcher.startAutoScroll();
        headerSeckillView.setData(ad8);
        headerNewGoodsView.setData(ad9);
        headerAdTwoView.setData(ad10);

    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
            // The notice line stops scrolling while its data is reloaded.
            headerAutoView.text_switcher.stopAutoScroll();
            getData();
    }

    /**
     * Pulling up starts no loading here; the method only returns false.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {

        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            // When the fragment is shown again, the dot follows the stored flag that haveMessage
            // and noMessage write, so changes made elsewhere while hidden are picked up.
            if(SpUtils.getBoolean(getContext(),"havemessage",false)){
                message_dian.setVisibility(View.VISIBLE);
            }else{
                message_dian.setVisibility(View.GONE);
            }


        }
    }

    @Override
    public void onStop() {
        LogUtils.info(HomeFragment.class,"onStop===>>");
        // Leaving the screen moves the list to the first row after its headers and ends any
        // refresh still running.
        listview.setSelectionAfterHeaderView();
        finishRefresh();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Headers are null if init never ran, hence the checks before stopping the banner rotation
        // and the notice scrolling.
        if(listViewAdHeaderView!=null){
            listViewAdHeaderView.stopADRotate();
        }
        if(headerAutoView!=null){
            headerAutoView.text_switcher.stopAutoScroll();
        }

    }

    /**
     * Asks for the message count with msg_state "0". A 200 response with data above 0 shows the
     * dot; 0 or less hides it. Errors and parse failures change nothing.
     */
    private void getMessagenumber(){
        Map<String, String> map = new TreeMap<>();
        map.put("app_key", Constant.APPKEY);
        map.put("user_token", SpUtils.getString(getActivity(), "token", ""));
        map.put("cv", AppUtils.getVersionName());
        map.put("timestamp", DateUtils.getDateStr());
        map.put("msg_state","0");
        String sign= ParamsUtils.stringToMD5(map);
        map.put("sign", sign);

        OkHttpUtils.post().url(Constant.MESSAGECOUNT).params(map).tag(this).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    LogUtils.info(HomeFragment.class, response);
                    MessageNumber messageNumber = new Gson().fromJson(response, MessageNumber.class);
                    if (messageNumber != null && messageNumber.code.equals(Constant.CODE200)) {
                        if(messageNumber.data>0){
                            haveMessage();
                        }else{
                            noMessage();
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Both this and noMessage update the view and the stored flag together, so onHiddenChanged can
     * restore the same state later.
     */
    private void haveMessage(){
        message_dian.setVisibility(View.VISIBLE);
        SpUtils.put("havemessage",true);
    }

    private void noMessage(){
        message_dian.setVisibility(View.GONE);
        SpUtils.put("havemessage",false);
    }
}
