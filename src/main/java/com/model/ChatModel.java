/*
 * Holds a status code, message and a chat payload made of a message list, a target user entry and
 * a send permission flag. The status checks call equals on code, so code must be non-null.
 */
package com.model;

import java.io.Serializable;
import java.util.List;

public class ChatModel implements Serializable {

	private static final long serialVersionUID = 1L;
	public String code;
	public String msg;
	public Data data;

	public boolean isExit() {
		return code.equals("20001");
	}

	public boolean flag() {
		return code.equals("0");
	}

	public static class Data implements Serializable {

		private static final long serialVersionUID = 1L;

		public String is_can_send_msg;

		/**
		 * True only when is_can_send_msg is exactly "1"; any other value, such as "0", gives
		 * false, and a null value throws.
		 */
		public boolean is_can_send_msg() {
			return is_can_send_msg.equals("1");
		}

		public String im_to_user_id;
		public List<Item> msg_list;
		public Item target_im_user;

		public static class Item implements Serializable {

			private static final long serialVersionUID = 1L;
			public String id;
			public String is_from_me;
			public String im_to_user_name;
			public String im_to_icon_face;
			public String msg_content;
			public String msg_image_uri;
			public String create_time;
			public String job_id;
			public String msg_title;
			public String is_vip;
		}
	}
}
