/*
 * Models shipment tracking: data gives the express name and number and a list of logistics steps,
 * each with arrival time, status, remark and address as strings.
 */
package com.ralravik.model;

import java.util.List;

public class OrderTrace {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;
	
	public static class DataEntity {
		public String express_name;
		public String express_num;
		public List<LogisticsEntity> logistics;
		
		public static class LogisticsEntity {
			public String arrive_time;
			public String current_status;
			public String current_remark;
			public String arrive_address;
		}
	}
}
