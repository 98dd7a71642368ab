/*
 * Models a region tree: each top-level entry in data holds areas, and AreasEntity nests a list of
 * itself, so one class covers every deeper level.
 */
package com.ralravik.model;

import java.util.List;

public class CityList {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public List<DataEntity> data;

	public static class DataEntity {
		public String name;
		public String code;
		public List<AreasEntity> areas;
			
		public static class AreasEntity {
			public String name;
			public String code;
			public List<AreasEntity> areas;
			
			public static class AreasEntity2  {
				public String name;
				public String code;
				public Object areas;
			}
		}
	}
}
