/*
 * Models a gift response: paging counts and three lists of the same GiftsEntity type, split as
 * their comments say into available, received and expired gifts. Almost every gift field is a
 * string, including prices, times and ids.
 */
package com.ralravik.model;

import java.util.List;

public class Gift {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;
	
	public static class DataEntity {
		public int total_items;
		public int next_page;
		public List<GiftsEntity> gifts;//可领取的礼品赠送
		public List<GiftsEntity>gifts_recieved_list;//已领取赠送
		public List<GiftsEntity>gifts_expired_list;//已过期赠送
		
		public static class GiftsEntity {
			public String gift_code;
			public String gift_source;
			public String activity_name;
			public String goods_id;
			public String user_id;
			public String get_time;
			public String gift_price;
			public String gift_id;
			public String is_freight;
			public String activity_id;
			public String accept_status;
			public String create_time;
			public String gift_type;
			public String site_id;
			public String gift_name;
			public String user_name;
			public String to_get;
			public String end_get_time;
			public String gift_path;
			public String gift_sale_price;
			public String phone;
			/**
			 * The only int field; it sits beside the string gift_type under a different name.
			 */
			public int giftType;
		}
	}
}
