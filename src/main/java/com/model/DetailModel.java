/*
 * Holds a status code, message and a detail payload that reuses one Item shape for job,
 * target_hunter, target_job, order, item and the entries of item_list and order_list. Discussion
 * lists reuse PJModel's Discuss type, and DefaultModel reuses Item, so edits to Item change both
 * payloads. flag() is true only for code "0" and isExit() only for "20001".
 */
package com.model;

import java.io.Serializable;
import java.util.List;

public class DetailModel implements Serializable {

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

		public String id;

		public List<Item> item_list;

		public Item job;

		public Item target_hunter;

		public Item target_job;

		public Item order;

		public List<Item> order_list;

		public String order_stat_txt;

		/**
		 * target_discuss_list exists both here and inside Item; the two are separate fields, and
		 * either can be set without the other.
		 */
		public List<PJModel.Data.Discuss> target_discuss_list;

		public Item item;

		public static class Item implements Serializable {

			private static final long serialVersionUID = 1L;

			public String id_str;
			public String id;
			public String user_id;
			public String user_type_sub;
			public String true_name;
			public String sex;
			public String code_self;
			public String age;
			public String tech_title;
			public String position_id;
			public String position_name;
			public String work_years;
			public String edu_max;
			public String id_card_uri;
			public String edu_image_uri;
			public String tech_title_image_uri;
			public String other_image_uri;
			public String business_image_uri_uploaded;
			public String other_tech;
			public String live_address;
			public String distance;
			public String money;
			public String express_money;
			public String work_address;
			public String publisher_name;
			public String publisher_mobile;
			public String user_mobile;
			public String publisher_logo;
			public String icon_face;
			public String publisher_icon_face;
			public String birth_address;
			public String publisher_code_self;
			public String is_send_job;
			public String is_vip;
			public String score_sum;
			public String publisher_address;
			public String requirements;
			public String work_des;
			public String start_time;
			public String welfare;
			public String city_name;
			public String province_name;
			public String my_discuss_id;
			public String job_stat;
			public String publisher_description;
			/**
			 * The count is a String held beside the list itself, so it is not derived from the
			 * list's size here.
			 */
			public String target_discuss_list_count;
			public List<PJModel.Data.Discuss> target_discuss_list;
			public String publish_user_type;
			public String trade_pay_money_all;
			public String click_count;
			public String from_hunter;
			public String is_my_fav;
			public String distance_txt;
			public String city_area_name;

			public String loc_x;
			public String loc_y;
			public String job_id;
			public String order_id;
			public String order_id_str;
			public String money_pay;
			public String breach_msg;
			public String cancel_msg;
			public String order_create_time;
			public String pay_time_out;
			/**
			 * Each time-out is held twice, as a raw value and as a _seconds string; nothing here
			 * keeps the two consistent.
			 */
			public String pay_time_out_seconds;
			public String working_time_out;
			public String working_time_out_seconds;
			public String agree_time_out_seconds;
			public String usual_address;
			public String order_stat;
			public String order_stat_txt;
			public String update_time;
			public List<Publish_other_job_list> publish_other_job_list;

			/**
			 * Any value other than exactly "0" counts as a favourite, so "1" or "2" both give
			 * true; a null is_my_fav throws NullPointerException.
			 */
			public boolean isCollent() {
				return !is_my_fav.equals("0");
			}

			/**
			 * Entries of publish_other_job_list, each holding only an id and a position_name.
			 */
			public static class Publish_other_job_list implements Serializable {

				private static final long serialVersionUID = 1L;

				public String id;
				public String position_name;
			}
		}
	}
}
