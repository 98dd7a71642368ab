/*
 * Response envelope whose data is typed Object, so any JSON value fits there.
 */
package com.ralravik.model;

public class FindPassword {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public Object data;
}
