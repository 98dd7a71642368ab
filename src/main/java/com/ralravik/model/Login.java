/*
 * data holds user_token and a member_info block with level name, points, avatar, id, name and a
 * double user_discount.
 */
package com.ralravik.model;

//登录返回实体类转换
public class Login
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
			public String user_level_name;
			public String user_integral;
			public String head_img;
			public int user_id;
			public String user_name;
			public double user_discount;
		}
	}
}
