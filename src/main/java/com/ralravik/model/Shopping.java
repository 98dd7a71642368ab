/*
 * Holds a response whose data is a list of page elements, each with size, index, type, status,
 * timing, link and content strings plus a nested goods record; every class here implements
 * Serializable.
 */
package com.ralravik.model;

import java.io.Serializable;
import java.util.List;

public class Shopping implements Serializable{

	public String msg;
	public String code;
	public String error;
	public String response_time;
	public List<DataEntity> data;
	/**
	 * Each of the three classes fixes its own serialVersionUID, so a stored instance stays
	 * readable only while that class keeps the same value.
	 */
	private static final long serialVersionUID = 1L;

	public static class DataEntity  implements Serializable{

		public String ele_height;
		public String ele_name;
		public String ele_index;
		public String ele_desc;
		public String ele_status;
		public String ele_type;
		public String end_time;
		public String begin_time;
		public String ele_target;
		public String meta_code;
		public GoodsEntity goods;
		public String ele_width;
		public String ele_href;
		public String pit_code;
		public String now_time;
		public String ele_content;
		private static final long serialVersionUID = 2L;

		/**
		 * All goods fields are strings, stock included, unlike the int stock used in search
		 * results.
		 */
		public static class GoodsEntity  implements Serializable{

			public String goods_name;
			public String sale_price;
			public String goods_image_url;
			public String goods_id;
			public String activity_price;
			public String market_price;
			public String stock;
			private static final long serialVersionUID = 3L;
		}
	}

}
