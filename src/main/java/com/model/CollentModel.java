/*
 * Holds a status code, message and a payload with two lists, job_fav_list and item_list, that
 * share one Item shape. flag() compares code with "0" and isExit() with "20001", so code must be
 * non-null and at most one of them is true.
 */
package com.model;

import java.io.Serializable;
import java.util.List;

public class CollentModel implements Serializable {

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
		public List<Item> job_fav_list;
		public List<Item> item_list;

		/**
		 * Every field, including money and score_sum, is a String, so any numeric use needs
		 * parsing first.
		 */
		public static class Item implements Serializable {

			private static final long serialVersionUID = 1L;
			public String id;
			public String user_id;
			public String position_id;
			public String edu_max;
			public String express_money;
			public String city_area_name;
			public String true_name;
			public String score_sum;
			public String publisher_name;
			public String work_years;
			public String sex;
			public String position_name;
			public String money;
			public String distance_txt;
			public String icon_face;
		}
	}
}
