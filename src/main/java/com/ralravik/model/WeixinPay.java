/*
 * Plain data holder for the WeChat pay order response: status fields at the top and, in data, the
 * signed parameters that go into a payment request.
 */
package com.ralravik.model;

/**
 * 微信支付下单结果：data 里的字段原样填进 PayReq
 */
public class WeixinPay {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;

	public static class DataEntity {
		public String appid;
		public String partnerid;
		public String prepayid;
		public String noncestr;
		public String timestamp;
		public String sign;
	}
}
