/*
 * Renders order rows from myorder_item: order code, date, paid amount, one thumbnail per ordered
 * good, and a set of action buttons whose visibility follows the order status. The adapter-wide
 * ordertype from setOrderType picks the button set for all rows, except 0, where each row's
 * order_type decides. Each button click is forwarded to the OnclickDoing registered through
 * buttonOnclick, with a fixed action code and the row's entity, so buttonOnclick must be called
 * before any button is pressed. Data is supplied through setData, setGoodsList or appendGoodsList.
 */
package com.ralravik.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralravik.R;
import com.ralravik.adapter.BaseListAdapter;
import com.ralravik.imageload.ImageManager;
import com.ralravik.model.MyOrder;
import com.ralravik.utils.AppUtils;

import java.util.List;

public class OrderAdapter extends BaseListAdapter<MyOrder.DataEntity.OrdersEntity> {

	/**
	 * Defaults to 0, the mode where each row's own order_type chooses its buttons; 5 to 8 force
	 * one button set for every row.
	 */
	private int ordertype;

	public OrderAdapter(Context context) {
		super(context);
	}

	/**
	 * Does not refresh the list; rows pick up the new value when they are next bound.
	 */
	public void setOrderType(int ordertype) {
		this.ordertype = ordertype;
	}

	/**
	 * Replaces the data without calling notifyDataSetChanged; setGoodsList also refreshes.
	 */
	public void setData(List<MyOrder.DataEntity.OrdersEntity> items) {
		clearAll();
		addALL(items);
	}

	public void setGoodsList(List<MyOrder.DataEntity.OrdersEntity> list) {
		clearAll();
		this.addALL(list);
		this.notifyDataSetChanged();
	}

	/**
	 * Null or empty pages are skipped, so no refresh happens for them.
	 */
	public void appendGoodsList(List<MyOrder.DataEntity.OrdersEntity> list) {
		if (list != null && list.size() >= 1) {
			this.addALL(list);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public MyOrder.DataEntity.OrdersEntity getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The ViewHolder constructor stores itself as the tag, so only newly inflated rows run
			// the findViewById lookups.
			convertView = View.inflate(mContext, R.layout.myorder_item, null);
			new ViewHolder(convertView);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final MyOrder.DataEntity.OrdersEntity entity = getItem(position);
		holder.order_number.setText("订单号:" + entity.order_code);
		holder.order_date.setText(entity.order_date);
		// The price is prefixed with the R.string.RMB text and formatted through
		// AppUtils.numberFormat.
		holder.order_price.setText(mContext.getString(R.string.RMB) + AppUtils.numberFormat(entity.pay_amount));

		// Recycled rows still hold the previous order's thumbnails, so they are cleared before one
		// ImageView per good is added; an order with 3 goods ends with exactly 3 images.
		holder.ll_root.removeAllViews();
		for (int i = 0; i < entity.order_goods.size(); i++) {
			ImageView iv_icon = new ImageView(mContext);
			iv_icon.setPadding(10, 10, 10, 10);
			iv_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Raw ints are passed, so each thumbnail is 230 by 230 pixels with 10 pixels of
			// padding on every side.
			iv_icon.setLayoutParams(new LinearLayout.LayoutParams(230, 230));
			ImageManager.getImageManager().loadUrlImage(entity.order_goods.get(i).goods_img_url, iv_icon);
			holder.ll_root.addView(iv_icon);
		}

		// In mode 0, order_type 3 shows only alcancle_order, 5 cancel and pay, 6 order_dispose, 7
		// trace and receiving, 8 trace and evaluate, 9 trace and order_finish; any other
		// order_type falls back to the type6 layout.
		if (ordertype == 0) {
			if (entity.order_type == 5) {
				type5(holder);
			} else if (entity.order_type == 6) {
				type6(holder);
			} else if (entity.order_type == 7) {
				type7(holder);
			} else if (entity.order_type == 8) {
				type8(holder);
			} else if (entity.order_type == 3) {
				type3(holder);
			} else if (entity.order_type == 9) {
				type9(holder);
			} else {
				type6(holder);
			}
		} else if (ordertype == 5) {
			type5(holder);
		} else if (ordertype == 6) {
			type6(holder);
		} else if (ordertype == 7) {
			type7(holder);
		} else if (ordertype == 8) {
			type8(holder);
		}

		// Listeners are reset on every bind so a recycled button reports the entity now shown;
		// codes are 10 cancel, 20 pay, 30 evaluate, 40 receiving, 50 trace, and doing is read at
		// click time.
		holder.cancle_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doing.doing(10, entity);
			}
		});
		holder.go_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doing.doing(20, entity);
			}
		});
		holder.order_evaluate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doing.doing(30, entity);
			}
		});
		holder.order_receiving.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doing.doing(40, entity);
			}
		});
		holder.order_trace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doing.doing(50, entity);
			}
		});
		return convertView;
	}

	/**
	 * Each typeN method sets all eight action buttons, so a recycled row keeps none from its
	 * previous status; they differ only in which buttons are VISIBLE.
	 */
	private void type3(ViewHolder holder) {
		holder.order_trace.setVisibility(View.GONE);
		holder.alcancle_order.setVisibility(View.VISIBLE);
		holder.cancle_order.setVisibility(View.GONE);
		holder.go_pay.setVisibility(View.GONE);
		holder.order_evaluate.setVisibility(View.GONE);
		holder.order_receiving.setVisibility(View.GONE);
		holder.order_dispose.setVisibility(View.GONE);
		holder.order_finish.setVisibility(View.GONE);
	}

	private void type5(ViewHolder holder) {
		holder.order_trace.setVisibility(View.GONE);
		holder.alcancle_order.setVisibility(View.GONE);
		holder.cancle_order.setVisibility(View.VISIBLE);
		holder.go_pay.setVisibility(View.VISIBLE);
		holder.order_evaluate.setVisibility(View.GONE);
		holder.order_receiving.setVisibility(View.GONE);
		holder.order_dispose.setVisibility(View.GONE);
		holder.order_finish.setVisibility(View.GONE);
	}

	private void type6(ViewHolder holder) {
		holder.order_trace.setVisibility(View.GONE);
		holder.alcancle_order.setVisibility(View.GONE);
		holder.cancle_order.setVisibility(View.GONE);
		holder.go_pay.setVisibility(View.GONE);
		holder.order_evaluate.setVisibility(View.GONE);
		holder.order_receiving.setVisibility(View.GONE);
		holder.order_dispose.setVisibility(View.VISIBLE);
		holder.order_finish.setVisibility(View.GONE);
	}

	private void type7(ViewHolder holder) {
		holder.order_trace.setVisibility(View.VISIBLE);
		holder.alcancle_order.setVisibility(View.GONE);
		holder.cancle_order.setVisibility(View.GONE);
		holder.go_pay.setVisibility(View.GONE);
		holder.order_evaluate.setVisibility(View.GONE);
		holder.order_receiving.setVisibility(View.VISIBLE);
		holder.order_dispose.setVisibility(View.GONE);
		holder.order_finish.setVisibility(View.GONE);
	}

	private void type8(ViewHolder holder) {
		holder.order_trace.setVisibility(View.VISIBLE);
		holder.alcancle_order.setVisibility(View.GONE);
		holder.cancle_order.setVisibility(View.GONE);
		holder.go_pay.setVisibility(View.GONE);
		holder.order_evaluate.setVisibility(View.VISIBLE);
		holder.order_receiving.setVisibility(View.GONE);
		holder.order_dispose.setVisibility(View.GONE);
		holder.order_finish.setVisibility(View.GONE);
	}

	private void type9(ViewHolder holder) {
		holder.order_trace.setVisibility(View.VISIBLE);
		holder.alcancle_order.setVisibility(View.GONE);
		holder.cancle_order.setVisibility(View.GONE);
		holder.go_pay.setVisibility(View.GONE);
		holder.order_evaluate.setVisibility(View.GONE);
		holder.order_receiving.setVisibility(View.GONE);
		holder.order_dispose.setVisibility(View.GONE);
		holder.order_finish.setVisibility(View.VISIBLE);
	}

	/**
	 * Holds the three text fields, the thumbnail container and eight action buttons, looked up
	 * once per inflated row and stored as the row tag.
	 */
	static class ViewHolder {
		TextView order_number, order_date, order_price;
		LinearLayout ll_root;
		Button alcancle_order, cancle_order, go_pay, order_evaluate, order_receiving, order_dispose, order_finish, order_trace;

		public ViewHolder(View convertView) {
			order_number = (TextView) convertView.findViewById(R.id.order_number);
			order_date = (TextView) convertView.findViewById(R.id.order_date);
			order_price = (TextView) convertView.findViewById(R.id.order_price);
			ll_root = (LinearLayout) convertView.findViewById(R.id.ll_root);

			alcancle_order = (Button) convertView.findViewById(R.id.alcancle_order);
			cancle_order = (Button) convertView.findViewById(R.id.cancle_order);
			go_pay = (Button) convertView.findViewById(R.id.go_pay);
			order_evaluate = (Button) convertView.findViewById(R.id.order_evaluate);
			order_receiving = (Button) convertView.findViewById(R.id.order_receiving);
			order_dispose = (Button) convertView.findViewById(R.id.order_dispose);
			order_finish = (Button) convertView.findViewById(R.id.order_finish);
			order_trace = (Button) convertView.findViewById(R.id.order_trace);

			convertView.setTag(this);
		}
	}

	/**
	 * Registers the single receiver of all button clicks; a later call replaces the earlier one.
	 */
	public void buttonOnclick(OnclickDoing doing) {
		this.doing = doing;
	}

	/**
	 * code names the pressed button as 10, 20, 30, 40 or 50, and entity is the order of the row it
	 * sits in.
	 */
	public interface OnclickDoing {
		void doing(int code, MyOrder.DataEntity.OrdersEntity entity);
	}

	private OnclickDoing doing;


}
