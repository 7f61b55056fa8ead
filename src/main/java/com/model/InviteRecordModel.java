/*
 * Holds a status code, message and an invitation payload with string totals plus target_list
 * entries carrying id, mobile, create_time and is_info_save; flag() matches code "0" and isExit()
 * "20001", and both need a non-null code.
 */
package com.model;

import java.io.Serializable;
import java.util.List;

public class InviteRecordModel implements Serializable {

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

	public static class Data implements Serializable{

		private static final long serialVersionUID = 1L;
		public String invitation_count_all;
		public String invitation_money_all;
		public List<Item> target_list;

		public static class Item implements Serializable {
			private static final long serialVersionUID = 1L;

			public String id;
			public String mobile;
			public String create_time;
			public String is_info_save;
		}
	}
}
