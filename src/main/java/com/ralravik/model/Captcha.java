/*
 * Response envelope whose data is a bare int instead of a nested object.
 */
package com.ralravik.model;

public class Captcha {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public int data;
}
