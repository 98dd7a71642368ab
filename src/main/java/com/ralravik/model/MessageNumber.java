/*
 * Envelope whose data is a bare int rather than an object.
 */
package com.ralravik.model;

public class MessageNumber {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public int data;
}
