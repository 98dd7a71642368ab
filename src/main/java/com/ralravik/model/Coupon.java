/*
 * Models a paged coupon list; each coupon has a type, code, name, description and start and end
 * times as strings, with prefQuota as an int.
 */
package com.ralravik.model;

import java.util.List;

public class Coupon {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;

	public static class DataEntity {
		public int total_item;
		public int next_page;
		public List<CouponsEntity> coupons;

		public static class CouponsEntity {
			public String coupon_type;
			public String coupon_code;
			public String coupon_name;
			public int prefQuota;
			public String coupon_desc;
			public String start_time;
			public String end_time;
		}
	}
}
