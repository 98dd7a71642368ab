/*
 * Models a cart-shaped response: a user's totals, shops in cart_list and item lines in
 * cart_item_list, the same three levels as CartData. Unlike CartData, money and amounts here are
 * ints, and several fields are typed Object, so they accept any JSON value, null included.
 */
package com.ralravik.model;

import java.util.List;

/**
 * 礼品赠送记录
 */
public class GiftRecord {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;

	public static class DataEntity {
		public String user_name;
		public int checkout_discount_money;
		public int checkout_pay_money;
		public List<CartListEntity> cart_list;

		public static class CartListEntity {
			public String shop_code;
			public Object shop_name;
			public String user_name;
			public int checkout_discount_money;
			public int checkout_pay_money;
			/**
			 * Shop-level flag; the item level has its own dingZhi with a capital Z, so the two
			 * keys differ in case.
			 */
			public boolean dingzhi;
			public List<CartItemListEntity> cart_item_list;

			public static class CartItemListEntity {
				public Object dingzhi_pic_url;
				public boolean userGift;
				/**
				 * An int here, where CartData keeps userGiftId as a String.
				 */
				public int userGiftId;
				public String pk_key;
				public Object user_name;
				public String shop_code;
				public Object item_code;
				public Object item_name;
				public String sku_code;
				public int amount;
				public Object modify_time;
				public Object create_time;
				public int market_price;
				public int now_price;
				public int original_price;
				public int item_pay_total;
				public int item_discount_total;
				public String item_pic_url;
				public List<String> sku_props_nv;
				public String promotionNote;
				public boolean dingZhi;
				public boolean gift;
			}
		}
	}
}
