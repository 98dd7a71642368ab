/*
 * Models a paged message list: total_items and next_page, then per message its ids, title,
 * content, times, source and routing fields. msg_templateId, msg_type and msg_state are ints; the
 * rest are strings, msg_id and rec_id included.
 */
package com.ralravik.model;

import java.util.List;

public class Message {

	public String code;
	public String response_time;
	public String msg;
	public String error;
	public DataEntity data;

	public static class DataEntity {
		public int total_items;
		public int next_page;
		public List<MessagesEntity> messages;

		public static class MessagesEntity {
			public String msg_destination;
			public int msg_templateId;
			public int msg_type;
			public String msg_source;
			public String msg_consumeTime;
			public String msg_id;
			public String msg_title;
			public String msg_handel;
			public String msg_createTime;
			public String msg_back;
			public String msg_pushMethod;
			public String msg_content;
			public int msg_state;
			public String rec_id;
		}
	}
}
