/*
 * Envelope whose data holds user_token and user_id with two int flags, must_update and is_bind.
 */
package com.ralravik.model;

public class QQlogininfo {
	
	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;
	
	public static class DataEntity
	{
		public String user_token;
		public int user_id;	
		public int must_update;
		public int is_bind;

	}

}
