/*
 * Holds an upgrade response: status fields plus data with an id, site and store codes, a version
 * number, update text and creator details.
 */
package com.ralravik.model;

public class UpgradeInfo {

	public DataEntity data;
	public String code;
	public String error;
	public String response_time;
	public String msg;

	public static class DataEntity {

		public String id;
		public String site_code;
		public String create_user;
		public String create_date;
		public String update_info;
		/**
		 * Kept as an int rather than a boolean, so callers compare it with a number.
		 */
		public int must_update;
		public String app_store_id;
		public String version_no;
	}
}
