/*
 * Models a paged points log: my_integral as an int, then entries where integral is a string and
 * new_integeral an int. error is typed Object here.
 */
package com.ralravik.model;

import java.util.List;

public class LeBi {

	public String code;
	public String response_time;
	public String msg;
	public Object error;
	public DataEntity data;
	
	public static class DataEntity {
		public int my_integral;
		public int total_item;
		public int next_page;
		public List<IntegralLogsEntity> integral_logs;
		
		public static class IntegralLogsEntity {
			public int new_integeral;
			public String create_date;
			public String integral;
			public int type;
			public String remarks;
			public int user_id;
		}
	}
}
