/*
 * Models a nearby-search result without the usual envelope: status, size and total, then contents
 * entries with address fields, a distance and a location list of Doubles. Times and ids are ints.
 */
package com.ralravik.model;

import java.util.List;

public class NearbyShop {

	public int status;
	public int size;
	public int total;
	public List<ContentsEntity> contents;

	public static class ContentsEntity {
		public int coord_type;
		public int geotable_id;
		public String province;
		public String telephone;
		public int create_time;
		public List<Double> location;
		public int type;
		public String district;
		public int modify_time;
		public int uid;
		public String tags;
		public String city;
		public int distance;
		public String address;
		public String direction;
		public String title;
		public int weight;
	}
}
