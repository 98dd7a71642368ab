/*
 * Shows the signed-in user's shopping cart. Each time the screen resumes, it posts a signed
 * request for the cart, parses the JSON reply into CartData, and then either fills the list and
 * price totals or shows an empty-cart view. Quantity changes reported by CartAdapter,
 * swipe-to-delete on one row, and batch deletion in edit mode each send their own signed request,
 * and their replies refresh the same cartData field and views. A 401 reply clears the stored
 * token, opens login and finishes this screen, while other non-200 codes show the server message
 * as a toast. Only the first entry of cart_list is ever read.
 */
package com.ralravik.goods.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralravik.MainActivity;
import com.ralravik.R;
import com.ralravik.constant.Constant;
import com.ralravik.goods.adapter.CartAdapter;
import com.ralravik.login.LoginActivity;
import com.ralravik.main.BaseActivity;
import com.ralravik.main.MyApplication;
import com.ralravik.model.CartData;
import com.ralravik.sidesliplistview.SwipeMenu;
import com.ralravik.sidesliplistview.SwipeMenuCreator;
import com.ralravik.sidesliplistview.SwipeMenuItem;
import com.ralravik.sidesliplistview.SwipeMenuListView;
import com.ralravik.utils.AppUtils;
import com.ralravik.utils.DateUtils;
import com.ralravik.utils.LogUtils;
import com.ralravik.utils.ParamsUtils;
import com.ralravik.utils.SpUtils;
import com.ralravik.utils.UnitUtil;
import com.ralravik.view.NoDataView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class CartActivity extends BaseActivity  {

	private ImageView back;
	private TextView compile;
	private SwipeMenuListView mListView;
	private CartAdapter adapter;
	private TextView favorable;
	private TextView all_price;
	private Button clearing;
	private Button delete;
	/**
	 * Latest cart reply, read by haveData for prices and list data; getCartData and deleteCart
	 * replace it, addCart replaces it only when its reply holds items, and deleteSelected
	 * overwrites it with the adapter's copy.
	 */
	private CartData cartData;
	/**
	 * True while in edit mode, where tapping a row opens no detail page and the delete button
	 * takes the place of the checkout bar.
	 */
	private boolean isEdit = false;

	public RelativeLayout rl_have_data;
	private LinearLayout ll_clearing;

	/**
	 * Reused buffer of sku_code values to remove, cleared before each fill and shared by batch
	 * deletion and swipe deletion.
	 */
	private ArrayList<String> selsctlist;
	public NoDataView layout_nodata_shop;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_cart);
		back = (ImageView) findViewById(R.id.back);
		compile = (TextView) findViewById(R.id.compile);
		mListView = (SwipeMenuListView) findViewById(R.id.listView);
		favorable = (TextView) findViewById(R.id.favorable);
		all_price = (TextView) findViewById(R.id.all_price);
		clearing = (Button) findViewById(R.id.clearing);
		ll_clearing = (LinearLayout) findViewById(R.id.ll_clearing);
		delete = (Button) findViewById(R.id.delete);
		rl_have_data = (RelativeLayout) findViewById(R.id.rl_have_data);
		layout_nodata_shop = (NoDataView) findViewById(R.id.layout_nodata_shop);
		selsctlist = new ArrayList<>();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here rather than once in initData reloads the cart every time the activity
		// returns to the foreground.
		getCartData();
	}

	@Override
	protected void initData() {
		adapter = new CartAdapter(this);
		// The adapter reports a row's new quantity, which goes straight to the server; the reply
		// then redraws list and totals.
		adapter.setnumListener(new CartAdapter.OnNumberListener() {
			@Override
			public void onNumberChange(String cipk, int howMuch) {
				addCart(cipk, howMuch);
			}
		});

		initItem();
	}

	@Override
	protected void setListenr() {
		back.setOnClickListener(this);
		compile.setOnClickListener(this);
		clearing.setOnClickListener(this);
		delete.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				CartData.DataEntity.CartListEntity.CartItemListEntity dataEntity = adapter.getItem(position);

				// Gift rows never open a detail page, and no row does while editing.
				if (dataEntity.gift || isEdit)return;
				Intent intent = new Intent(CartActivity.this, GoodsDetailActivity.class);
				// The extra is named goodsid but carries the item's sku_code.
				intent.putExtra("goodsid", dataEntity.sku_code);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.compile:
				adapter.notifyDataSetChanged();
				// Each tap flips the mode: entering edit hides the checkout bar and shows delete,
				// leaving edit restores them, and the adapter is told the new flag.
				if (isEdit) {
					isEdit = false;
					adapter.setisEdit(isEdit);
					compile.setText("编辑");
					ll_clearing.setVisibility(View.VISIBLE);
					delete.setVisibility(View.GONE);
				} else {
					isEdit = true;
					adapter.setisEdit(isEdit);
					compile.setText("完成");
					ll_clearing.setVisibility(View.GONE);
					delete.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.clearing:
				Intent intent = new Intent(this, CheckstandActivity.class);
				startActivity(intent);
				break;
			case R.id.delete:
				deleteSelected();
				break;
		}
	}

	/**
	 * 删除选中
	 */
	private void deleteSelected() {
		// Checked flags live in the adapter's data, so it is read back first; only items of
		// cart_list[0] are scanned, and with nothing checked deleteCart still sends an empty
		// cipks[] value.
		cartData = adapter.getadapterData();//将集合的值赋给cartData
		selsctlist.clear();
		for (int i = 0; i < cartData.data.cart_list.get(0).cart_item_list.size(); i++) {

			if (cartData.data.cart_list.get(0).cart_item_list.get(i).ischeck) {
				selsctlist.add(cartData.data.cart_list.get(0).cart_item_list.get(i).sku_code);
			}
		}
		deleteCart(selsctlist);
	}

	private void haveData() {
		rl_have_data.setVisibility(View.VISIBLE);
		layout_nodata_shop.postHandle(NoDataView.defult);
		// The discount gets a minus after the currency symbol; both amounts go through
		// AppUtils.numberFormat.
		favorable.setText(getResources().getString(R.string.RMB) + "-" + AppUtils.numberFormat(cartData.data.checkout_discount_money));
		all_price.setText(getResources().getString(R.string.RMB) + AppUtils.numberFormat(cartData.data.checkout_pay_money));
		// The adapter is handed the new cart and set on the list again on every call, so each
		// reply rebinds the rows.
		adapter.setCartData(cartData);
		mListView.setAdapter(adapter);//添加适配器
		adapter.notifyDataSetChanged();
	}

	private void noData() {
		rl_have_data.setVisibility(View.GONE);
		layout_nodata_shop.postHandle(NoDataView.noshopcart);
		// The handler switches on the clicked view's id; only an id of bt_load_car opens
		// MainActivity with where=btnshopping and then finishes the cart.
		layout_nodata_shop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.bt_load_car:
						Intent intent = new Intent(CartActivity.this, MainActivity.class);
						intent.putExtra("where", "btnshopping");
						startActivity(intent);
						finish();
						break;
					default:
						break;
				}
			}

		});
	}

	private void tokenFailure() {
		// The stored token is emptied before login opens; every caller finishes this activity
		// right after.
		SpUtils.put("token", "");
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}


	/**
	 * 为 ListView设置左滑动删除监听
	 */
	private void initItem() {
		// Every row gets a single delete item 90 dp wide, with a white title of size 18.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
				openItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				openItem.setWidth(UnitUtil.dpToPx(90, CartActivity.this.getResources()));
				openItem.setTitle("删除");
				openItem.setTitleSize(18);
				openItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(openItem);
			}
		};
		// set creator
		mListView.setMenuCreator(creator);

		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Index 0 is the only menu item; it deletes just this row's sku_code through the
				// shared buffer.
				switch (index) {
					case 0:
						CartData.DataEntity.CartListEntity.CartItemListEntity adapterData = adapter.getItem(position);
						selsctlist.clear();
						selsctlist.add(adapterData.sku_code);
						deleteCart(selsctlist);
						break;
				}
				return false;
			}
		});
	}


	/**
	 * 获取购物车
	 */
	private void getCartData() {
		// A TreeMap keeps keys sorted, so stringToMD5 sees them in a fixed order; sign is added
		// after hashing, so it is not part of its own input.
		Map<String, String> params = new TreeMap<>();
		params.put("app_key", Constant.APPKEY);
		params.put("user_token", MyApplication.getInstance().getToken());
		params.put("cv", AppUtils.getVersionName());
		//生成时间戳数据
		params.put("timestamp", DateUtils.getDateStr());
		String sign = ParamsUtils.stringToMD5(params);
		params.put("sign", sign);

		PostFormBuilder build = OkHttpUtils.post().url(Constant.GETCARTDATA);
		build = build.params(params);
		build.tag(this).build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
			}

			@Override
			public void onResponse(String response, int id) {
				try {
					cartData = new Gson().fromJson(response, CartData.class);
					// A 200 reply with no data or an empty first item list shows the empty view;
					// otherwise haveData draws the items.
					if (cartData != null && cartData.code.equals(Constant.CODE200)) {
						if (cartData.data == null || cartData.data.cart_list.get(0).cart_item_list.size() <= 0) {
							noData();
						} else {
							haveData();
						}
					} else if (cartData.code.equals(Constant.CODE401)) {
						tokenFailure();
						finish();
					} else {
						AppUtils.showToast(CartActivity.this, cartData.msg);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * 更改数量
	 *
	 * @param code
	 * @param num
	 */
	private void addCart(String code, int num) {
		Map<String, String> params = new TreeMap<>();
		params.put("app_key", Constant.APPKEY);
		params.put("user_token", MyApplication.getInstance().getToken());
		params.put("cv", AppUtils.getVersionName());
		//生成时间戳数据
		params.put("timestamp", DateUtils.getDateStr());
		// The quantity is sent as a decimal string, so 3 becomes "3".
		params.put("sku_code", code);
		params.put("sku_num", "" + num);
		String sign = ParamsUtils.stringToMD5(params);
		params.put("sign", sign);

		PostFormBuilder build = OkHttpUtils.post().url(Constant.ADDCART);
		build = build.params(params);
		build.tag(this).build().execute(new StringCallback() {

			@Override
			public void onError(Call call, Exception e, int id) {
				LogUtils.info(GoodsDetailActivity.class, e + "==" + id);
			}

			@Override
			public void onResponse(String response, int id) {
				try {
					LogUtils.info(GoodsDetailActivity.class, response);
					// The reply is parsed into a local and copied to the field only when it has
					// items, so an empty reply leaves the last shown cart on screen.
					CartData cartData = new Gson().fromJson(response, CartData.class);
					if (cartData != null && cartData.code.equals(Constant.CODE200)) {
						if (cartData.data != null && cartData.data.cart_list.get(0).cart_item_list.size() > 0) {
							CartActivity.this.cartData = cartData;
							haveData();
						}
					} else if (cartData.code.equals(Constant.CODE401)) {
						tokenFailure();
						CartActivity.this.finish();
					} else {
						AppUtils.showToast(CartActivity.this, cartData.msg);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * 用逗号把数组中的内容拆分拼接
	 *
	 * @param delSKU ArrayList<String>
	 * @return String 用逗号拼接的
	 */
	public String getToString(ArrayList<String> delSKU) {
		// Joins with commas only between entries: [a, b, c] gives "a,b,c", one entry gives it
		// alone, and an empty list gives an empty string.
		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < delSKU.size(); i++) {
			stringBuilder.append(delSKU.get(i));
			if (i < delSKU.size() - 1) {
				stringBuilder.append(",");
			}
		}
		return stringBuilder.toString();
	}


	private void deleteCart(ArrayList<String> deletearrayList) {
		// All selected codes travel as one comma-joined value.
		String goodsid = getToString(deletearrayList);
		Map<String, String> params = new TreeMap<>();
		params.put("app_key", Constant.APPKEY);
		params.put("user_token", MyApplication.getInstance().getToken());
		params.put("cv", AppUtils.getVersionName());
		//生成时间戳数据
		params.put("timestamp", DateUtils.getDateStr());
		//这里的key后面有[]
		params.put("cipks[]", goodsid);

		String sign = ParamsUtils.stringToMD5(params);
		params.put("sign", sign);

		PostFormBuilder build = OkHttpUtils.post().url(Constant.REMOVECART);
		build = build.params(params);
		build.tag(this).build().execute(new StringCallback() {

			@Override
			public void onError(Call call, Exception e, int id) {
				LogUtils.info(GoodsDetailActivity.class, e + "==" + id);
			}

			@Override
			public void onResponse(String response, int id) {
				try {
					LogUtils.info(GoodsDetailActivity.class, response);
					// The delete reply carries the remaining cart, so it replaces cartData and is
					// handled exactly as in getCartData.
					cartData = new Gson().fromJson(response, CartData.class);
					if (cartData != null && cartData.code.equals(Constant.CODE200)) {
						if (cartData.data == null || cartData.data.cart_list.get(0).cart_item_list.size() <= 0) {
							noData();
						} else {
							haveData();
						}
					} else if (cartData.code.equals(Constant.CODE401)) {
						tokenFailure();
						CartActivity.this.finish();
					} else {
						AppUtils.showToast(CartActivity.this, cartData.msg);
					}
				} catch (Exception e) {
				}
			}
		});
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
