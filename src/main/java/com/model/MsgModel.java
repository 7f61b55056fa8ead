/*
 * Unlike the other models here, data is a List of entries, each with im_to_user_id,
 * im_to_user_name, msg_content, msg_count and create_time; flag() matches code "0" and isExit()
 * "20001".
 */
package com.model;

import java.io.Serializable;
import java.util.List;

public class MsgModel implements Serializable {

	private static final long serialVersionUID = 1L;
	public String code;
	public String msg;
	public List<Data> data;

	public boolean isExit() {
		return code.equals("20001");
	}

	public boolean flag() {
		return code.equals("0");
	}

	public static class Data implements Serializable {

		private static final long serialVersionUID = 1L;
		public String im_to_user_id;
		public String msg_content;
		public String msg_count;
		public String create_time;
		public String im_to_user_name;
	}
}
