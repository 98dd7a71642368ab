/*
 * Holds a response with status fields and a data block of a description, a target link and an
 * image string.
 */
package com.ralravik.model;

public class Splash {

	public DataEntity data;
	public String code;
	public String error;
	public String response_time;
	public String msg;

	public static class DataEntity {

		public String load_desc;
		public String target_href;
		public String load_image;
	}

}
