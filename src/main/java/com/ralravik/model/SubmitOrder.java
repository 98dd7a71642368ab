/*
 * Holds a response with status fields and a data block carrying an order id, an order code and the
 * amount to pay, all as strings.
 */
package com.ralravik.model;

public class SubmitOrder {

	public DataEntity data;
	public String code;
	public String error;
	public String response_time;
	public String msg;

	public static class DataEntity {

		public String order_id;
		public String order_need_pay_money;
		public String order_code;
	}

}
