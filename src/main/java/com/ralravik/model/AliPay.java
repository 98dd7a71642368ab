/*
 * Holds the envelope of an Alipay order response; data carries order_string with the trade number,
 * amounts and notify_url, all as strings.
 */
package com.ralravik.model;

public class AliPay {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;

	public static class DataEntity{
		public String goods_desc;
		public String order_string;
		public String total_fee;
		public String out_trade_no;
		public String subject;
		public String body;
		public String notify_url;
	}
}
