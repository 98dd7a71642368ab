/*
 * Models a member profile response; both classes are Serializable with their own serialVersionUID,
 * so the profile can pass through Java serialization. All fields are strings except level_id, and
 * the birthday comes whole and also split into year, month and date.
 */
package com.ralravik.model;

import java.io.Serializable;

public class MemberInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;

	public static class DataEntity implements Serializable {

		private static final long serialVersionUID = 2L;

		public String user_id;
		public String user_nick;
		public String head_img;
		public String height;
		public String weight;
		public String integral;
		public String couponAmount;
		public String levelName;
		public int level_id;
		public String birthday;
		public String sex;
		public String yearOfBirthday;
		public String monthOfBirthday;
		public String dateOfBirthday;
	}
}
