/*
 * Envelope whose data holds two plain string lists, hot_words and search_words.
 */
package com.ralravik.model;

import java.util.List;

public class HotSearch {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;

	public static class DataEntity {
		public List<String> hot_words;
		public List<String> search_words;
	}
}
