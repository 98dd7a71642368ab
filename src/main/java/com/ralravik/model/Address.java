/*
 * Holds an address-list response as public fields: the envelope of code, response_time, msg, error
 * and data, then a page with total_item and next_page and the list of delivery addresses. Every
 * nested class is Serializable with its own serialVersionUID, so the whole tree can go through
 * Java serialization, for example as an Intent extra.
 */
package com.ralravik.model;

import java.io.Serializable;
import java.util.List;

public class Address implements Serializable{

	private static final long serialVersionUID=1l;

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;

	public static class DataEntity implements Serializable{

		private static final long serialVersionUID=2l;

		public int total_item;
		public int next_page;
		public List<DeliverysEntity> deliverys;

		public static class DeliverysEntity implements Serializable{

			private static final long serialVersionUID=3l;

			public String zip;
			public String city;
			public int delivery_id;
			public String address;
			public String tel;
			public String province;
			public String consignee;
			public String phone;
			public String county;
			public int isDefault;
		}
	}
}
