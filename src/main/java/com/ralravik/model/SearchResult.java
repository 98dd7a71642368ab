/*
 * Holds a search response as plain public fields: a status block of code, error, message and
 * response time, and a data block with a total item count, a next-page value, reset and cancel
 * strings, and lists of brands, sorts, goods, categories and spec groups. No field has an
 * initializer, so any one never assigned stays null, 0 or false.
 */
package com.ralravik.model;

import java.util.List;

public class SearchResult {

	public DataEntity data;
	public String code;
	public String error;
	public String response_time;
	public String msg;

	/**
	 * Brands, sorts, categories and group fields share the same shape: an index, a condition
	 * string, a cancel string, an id, display text, a link and a selected flag.
	 */
	public static class DataEntity {

		public int total_item;
		public String next_page;
		public String cancel_category;
		public String categorys_name;
		public String reset_condition;
		public List<BrandsEntity> brands;
		public List<SortsEntity> sorts;
		public List<GoodsEntity> goods;
		public List<CategorysEntity> categorys;
		public List<GroupsEntity> groups;

		public static class BrandsEntity {

			public Object son_conditions;
			public int sort_index;
			public String conditions;
			public String cancel_condtion;
			public int field_id;
			public String field_text;
			public String real_url;
			public boolean selected;
		}

		/**
		 * Unlike the other option types, cancel_condtion and real_url are untyped Object here, and
		 * a sort_mode string is added.
		 */
		public static class SortsEntity {

			public Object son_conditions;
			public int sort_index;
			public String conditions;
			public Object cancel_condtion;
			public int field_id;
			public String field_text;
			public Object real_url;
			public String sort_mode;
			public boolean selected;
		}

		/**
		 * Prices are held as strings, so any arithmetic on them needs parsing first; stock,
		 * comment and sales counts and the is_new and is_hot values are ints.
		 */
		public static class GoodsEntity {

			public String seven_no;
			public String unit;
			public int stock;
			public String sale_price;
			public String act_price;
			public String small_image_path;
			public String image_path;
			public String goods_id;
			public String goods_name;
			public int point_level;
			public int is_new;
			public int is_hot;
			public String market_price;
			public int comment_count;
			public int sell_total;
			public String pic_image;
		}

		/**
		 * Categories are the only options whose son_conditions is a typed list, giving one level
		 * of nested sub-options; those sub-options hold their own son_conditions only as Object.
		 */
		public static class CategorysEntity {

			public int sort_index;
			public String conditions;
			public String cancel_condtion;
			public int field_id;
			public String field_text;
			public String real_url;
			public boolean selected;
			public List<SonConditionsEntity> son_conditions;

			public static class SonConditionsEntity {

				public Object son_conditions;
				public int sort_index;
				public String conditions;
				public String cancel_condtion;
				public int field_id;
				public String field_text;
				public String real_url;
				public boolean selected;
			}
		}

		/**
		 * Groups wrap a list of option fields under one spec name and index.
		 */
		public static class GroupsEntity {

			public int sort_index;
			public String spec_name;
			public List<FieldsEntity> fields;

			public static class FieldsEntity {

				public Object son_conditions;
				public int sort_index;
				public String conditions;
				public String cancel_condtion;
				public int field_id;
				public String field_text;
				public String real_url;
				public boolean selected;
			}
		}
	}
}
