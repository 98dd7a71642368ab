/*
 * Shows the user's coupons in a pull-to-refresh list with two tabs: usable coupons (type 1) and
 * expired ones (type 3). The first load, a tab switch and a pull-down each request page 1 and
 * replace the rows. A pull-up requests the page the server last reported and appends it. Each
 * response is parsed into the coupon field, and showData and the load-more check both read that
 * field, so its value is always the newest response. Failed or empty first pages swap the list for
 * an empty image.
 */
package com.ralravik.user;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.model.Coupon;
import com.ralravik.refreshview.BGAMeiTuanRefreshViewHolder;
import com.ralravik.refreshview.BGARefreshLayout;
import com.ralravik.user.adapter.MyCouponAdapter;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.ParamsUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

/**
 * 我的优惠券
 */
public class MyCouponActivity extends BaseActivity implements
		BGARefreshLayout.BGARefreshLayoutDelegate {
	private BGARefreshLayout mRefreshLayout;
	private LinearLayout ll_canuse, ll_overdue;
	private TextView canuse, overdue;
	private View view_canuse, view_overdue;
	private MyCouponAdapter adapter;
	private ListView listview;
	private ImageView empty;
	/**
	 * Sent as the request's type parameter and passed to the adapter before rows are shown.
	 */
	private int type = 1;// 1,可使用的未过期优惠券列表 3,已失效的优惠券列表
	/**
	 * The page the next request asks for. Every path that replaces the rows first sets it back to
	 * 1.
	 */
	private int next_page = 1;
	/**
	 * The newest parsed response, kept so that showData and the load-more check can read it after
	 * the callback.
	 */
	private Coupon coupon;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_mycoupon);
		findViewById(R.id.back).setOnClickListener(this);
		ll_canuse = (LinearLayout) findViewById(R.id.ll_canuse);
		ll_overdue = (LinearLayout) findViewById(R.id.ll_overdue);
		canuse = (TextView) findViewById(R.id.canuse);
		view_canuse = findViewById(R.id.view_canuse);
		overdue = (TextView) findViewById(R.id.overdue);
		view_overdue = findViewById(R.id.view_overdue);
		mRefreshLayout = (BGARefreshLayout) findViewById(R.id.rl_modulename_refresh);
		listview=(ListView)findViewById(R.id.coupon_list);
		empty=(ImageView)findViewById(R.id.empty_layout);
		// 为BGARefreshLayout 设置代理
		mRefreshLayout.setDelegate(this);
		// 设置下拉刷新和上拉加载更多的风格
		BGAMeiTuanRefreshViewHolder refreshViewHolder = new BGAMeiTuanRefreshViewHolder(this, true);
		// 设置下拉刷新时的动画（在下拉刷新的时候，如果不需要改变图片，这个方法不要调用）
		refreshViewHolder.setPullDownImageResource(R.mipmap.refresh_01);
		// 设置正在刷新时的动画（如果不需要改变图片，这个方法不要调用）
		refreshViewHolder.setChangeToReleaseRefreshAnimResId(R.drawable.change_refresh);
		refreshViewHolder.setRefreshingAnimResId(R.drawable.refresh_refreshing);
		mRefreshLayout.setRefreshViewHolder(refreshViewHolder);
		
	}

	@Override
	protected void initData() {	
		adapter=new MyCouponAdapter(this);
		listview.setAdapter(adapter);
		// Requests page 1 of the usable tab and replaces the rows.
		getCouponlist(false);
	}

	@Override
	protected void setListenr() {
		ll_canuse.setOnClickListener(this);
		ll_overdue.setOnClickListener(this);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows are opened only when the adapter returns an entry; the coupon's coupon_desc
                // is passed to CouponinfoActivity under "url".
                Coupon.DataEntity.CouponsEntity entity=adapter.getItem(i);
				if(entity!=null){
					Intent intent=new Intent(MyCouponActivity.this,CouponinfoActivity.class);
					intent.putExtra("url",entity.coupon_desc);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ll_canuse:
			// A tab switch resets paging and reloads. The inactive underline is made INVISIBLE,
			// not GONE, so it keeps its space and the tab bar does not shift.
			type = 1;
			next_page = 1;
			canuse.setTextColor(getResources().getColor(R.color.black));
			overdue.setTextColor(getResources().getColor(R.color.c_999999));
			view_canuse.setVisibility(View.VISIBLE);
			view_overdue.setVisibility(View.INVISIBLE);
			getCouponlist(false);
			break;
		case R.id.ll_overdue:
			type = 3;
			next_page = 1;
			overdue.setTextColor(getResources().getColor(R.color.black));
			canuse.setTextColor(getResources().getColor(R.color.c_999999));
			view_canuse.setVisibility(View.INVISIBLE);
			view_overdue.setVisibility(View.VISIBLE);
			getCouponlist(false);
			break;
		default:
			break;
		}
	}
	
	/**
	 *	获取优惠券列表
	 */
	private void getCouponlist(final boolean append) {
		Map<String, String> map = new HashMap<>();
		map.put("app_key", Constant.APPKEY);
		map.put("user_token", MyApplication.getInstance().getToken());
		map.put("cv", AppUtils.getVersionName());
		map.put("timestamp", DateUtils.getDateStr());
		// page_no and type are read from the fields when the call is made, so callers must set
		// them before calling.
		map.put("page_no", next_page+"");
		map.put("type", type+"");
		String sign = ParamsUtils.stringToMD5(map);
		map.put("sign", sign);
		OkHttpUtils.post().url(Constant.COUPONLIST).params(map).tag(this).build()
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
					public void onError(Call call, Exception e, int id) {

						// Both refresh indicators are stopped here too, so a failed request does
						// not leave a spinner running.
						finishRefresh();
						dialogDismiss();
						// A failed load-more keeps the coupons shown and goes back a page, so the
						// same page is asked for again.
						if (append) {
							next_page--;
						} else {
							listview.setVisibility(View.GONE);
							empty.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onResponse(String response, int id) {
						finishRefresh();
						try {
							// The list is shown before parsing. The branches below hide it again
							// for an empty first page or a failed code.
							listview.setVisibility(View.VISIBLE);
							empty.setVisibility(View.GONE);
							coupon = new Gson().fromJson(response, Coupon.class);
							if (coupon != null && coupon.code.equals(Constant.CODE200)) {
								// An empty coupons list hides the list and shows the empty image;
								// an empty later page leaves the coupons already shown.
								if(coupon.data.coupons.size()>0){
									// A non-empty page goes to the adapter. An empty page hides
									// the list only when it would have replaced the rows.
									showData(append);
								}else if(!append){
									listview.setVisibility(View.GONE);
									empty.setVisibility(View.VISIBLE);
								}
							} else if(coupon.code.equals(Constant.CODE401)){
								// A CODE401 reply shows the server's msg and leaves the list
								// visible as set above.
								AppUtils.showToast(MyCouponActivity.this, coupon.msg);
							}else {
								// Any other code hides the list and shows the empty image, even
								// during a load-more.
								listview.setVisibility(View.GONE);
								empty.setVisibility(View.VISIBLE);
							}

						} catch (Exception e) {
						}
					}
				});
	}

	private void showData(boolean append){
		// The adapter gets the current tab type before it gets the new rows.
		adapter.setType(type);
		if(append){
			adapter.appendGoodsList(coupon.data.coupons);
		}else{
			adapter.setGoodsList(coupon.data.coupons);
		}
	}
	
	/**
	 * 	结束刷新
	 */
	private void finishRefresh(){
		// Both indicators are stopped because this call does not track whether a pull-down or a
		// pull-up started the load.
		mRefreshLayout.endRefreshing();
		mRefreshLayout.endLoadingMore();
	}
	@Override
	public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
		// A pull-down always starts again from page 1 of the current tab.
		next_page = 1;
		getCouponlist(false );

	}

	@Override
	public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
		// More is fetched only when the server reported a next_page that differs from the page
		// last requested. For example, after page 2 is loaded and the server again says next_page
		// 2, nothing is sent, so pulling at the end does not repeat the request.
		if (coupon != null && coupon.data != null && next_page != coupon.data.next_page) {
			next_page = coupon.data.next_page;
			getCouponlist(true);
		}
		// False is returned whether or not a request was sent.
		return false;
	}
}
