/*
 * Models a paged order list: each order carries codes, amounts, state and payment fields,
 * consignee and phone, and its list of ordered goods. All four levels are Serializable with
 * serialVersionUIDs 1 to 4, so a single order or the whole list can travel through Java
 * serialization. States and pay fields are ints, while amounts stay strings.
 */
package com.ralravik.model;

import java.io.Serializable;
import java.util.List;

public class MyOrder implements Serializable  {

	private static final long serialVersionUID = 1L;

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;

	public static class DataEntity implements Serializable  {

		private static final long serialVersionUID = 2L;

		public int total_item;
		public int next_page;
		public List<OrdersEntity> orders;

		public static class OrdersEntity implements Serializable {

			private static final long serialVersionUID = 3L;
			
			public int order_type;
			public int pay_waytype;
			public String order_code;
			public int pay_state;
			public String order_amount;
			public String order_type_name;
			public int user_discount;
			public String consignee;
			public String order_date;
			public String order_id;
			public int pay_way;
			public String payway_name;
			public String invoice_type;
			public int order_state;
			public String pay_amount;
			public String delivery_info;
			public String phone;
			public int pref_quota;
			public String order_desc;
			/**
			 * order_freight and pref_quota are ints here, though OrderDetail keeps the same keys
			 * as strings.
			 */
			public int order_freight;
			public List<OrderGoodsEntity> order_goods;

			public static class OrderGoodsEntity implements Serializable {

				private static final long serialVersionUID = 4L;

				public String goods_name;
				public String goods_img_url;
				public String pro_attr;
				public String sale_price;
				public String pro_color;
				public String buy_total;
				/**
				 * goods_id is an int here but a String in OrderDetail.OrderGoodsEntity.
				 */
				public int goods_id;
			}
		}
	}
}
