/*
 * Models a paged list of followed goods: total_item and next_page for paging, then per item its
 * name, prices, counters, image and favorite_id, all kept as strings.
 */
package com.ralravik.model;

import java.util.List;

public class Concern {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;
	
	public static class DataEntity {
		public int total_item;
		public int next_page;
		public List<GoodsEntity> goods;
		
		public static class GoodsEntity {
			public String goods_name;
			public String favorite_total;
			public String sale_total;
			public String favorite_id;
			public String market_price;
			public String create_date;
			public String goods_image;
			public String goods_id;
			public String comment_total;
			public String sale_price;
		}
	}
}
