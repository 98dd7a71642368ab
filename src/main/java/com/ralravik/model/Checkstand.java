/*
 * Models the checkout summary response: the delivery address, point and coupon figures, the price
 * totals, the allowed payment channels and the list of checked products. Prices are strings, while
 * the point counts user_integral and canuse_integral are ints.
 */
package com.ralravik.model;

import java.util.List;

public class Checkstand {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;

	public static class DataEntity {
		public DeliveryAddressEntity delivery_address;
		public int user_integral;
		public String sum_item_price;
		public String discount_coupon_price;
		public String discount_integral_price;
		public String sum_express_charges;
		public String sum_needpay_price;
		public String sum_discount_price;
		public String coupon_code;
		public boolean dzkd;
		public int canuse_integral;
		public String canuse_integral_money;
		/**
		 * Each pay channel is a single string field rather than a boolean.
		 */
		public CanPayWaysEntity can_pay_ways;
		public List<CheckedProsEntity> checked_pros;
		public boolean is_use_integral;
		public static class DeliveryAddressEntity {
			public String address;
			public String id;
			public String userId;
			public String province;
			public String city;
			public String county;
			public String consignee;
			public String phone;
			public String tel;
			public String zip;
			public String email;
			/**
			 * Kept as a String here, unlike the int isDefault of Address.DeliverysEntity, so
			 * values cannot be copied between the two without conversion.
			 */
			public String isDefault;
			public String createDate;
		}

		public static class CanPayWaysEntity {
			public String alipay_app;
			public String weixinpay_app;
		}

		public static class CheckedProsEntity {
			public String item_code;
			public String item_name;
			public String sku_code;
			/**
			 * One string per SKU property, the same shape as sku_props_nv in CartData.
			 */
			public List<String> sku_props_nv;
			public String buy_price;
			public String sale_price;
			public String market_price;
			public String item_img_url;
			public String sku_num;
			public String act_discount_amount;
			public String vip_discount_amount;
			public String buy_integral;
		}
	}
}
