/*
 * Same shape as Login, but user_integral here is an int rather than a String; both carry
 * user_token and member_info with a double user_discount.
 */
package com.ralravik.model;

public class Register
{

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;
	
	public static class DataEntity
	{
		public String user_token;
		public MemberInfoEntity member_info;
		
		public static class MemberInfoEntity
		{
			public int user_integral;
			public int user_id;
			public String user_name;
			public String user_level_name;
			public double user_discount;
			public String head_img;
		}
	}
}
