/*
 * Models one order's details and its goods list, with the same keys as an entry in MyOrder. Here
 * most values are strings, and pay_waytype and pay_state are typed Object, so their runtime type
 * depends on the JSON value; pay_way is the one int.
 */
package com.ralravik.model;

import java.util.List;

public class OrderDetail {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;

	public static class DataEntity {

		public String order_id;
		public String order_code;
		public String order_amount;
		public String order_state;
		public String order_type;
		public String order_type_name;
		public String pref_quota;
		public String delivery_info;
		public String consignee;
		public String phone;
		public String order_desc;
		public String order_date;
		public String invoice_type;
		public String order_freight;
		public String pay_amount;
		public int pay_way;
		public String payway_name;
		public Object pay_waytype;
		public Object pay_state;
		public String user_discount;
		public List<OrderGoodsEntity> order_goods;

		public static class OrderGoodsEntity {

			public String goods_name;
			public String goods_id;
			public String goods_img_url;
			public String pro_attr;
			public String pro_color;
			public String sale_price;
			public String buy_total;
		}
	}
}
