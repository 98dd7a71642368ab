/*
 * Same envelope shape as ModifyNickname, with data typed Object.
 */
package com.ralravik.model;

public class Modifypw {

	public String code;

	public String response_time;
	public String msg;
	public String error;
	public Object data;
}
