/*
 * Holds a status code, message and a payload of Discuss records in two lists and three single
 * entries. DetailModel also uses Discuss, so changing its fields changes both payloads. flag() is
 * true only for code "0" and isExit() only for "20001".
 */
package com.model;

import java.io.Serializable;
import java.util.List;

public class PJModel implements Serializable {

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

		public List<Discuss> target_discuss_list;

		public List<Discuss> discuss_list_to_me;

		public Discuss publish_discuss;

		public Discuss discuss_to_me;

		public Discuss hunter_discuss;

		public static class Discuss implements Serializable {

			private static final long serialVersionUID = 1L;

			public String id;
			public String is_vip;
			/**
			 * Scores and their sums are Strings, so any comparison or averaging needs parsing
			 * first.
			 */
			public String score1;
			public String score2;
			public String score3;
			public String score_sum;
			public String score1_sum;
			public String score2_sum;
			public String score3_sum;
			public String publisher_icon_face;
			public String hunter_icon_face;
			public String hunter_true_name;
			public String create_time;
			public String des;
			public String publisher_name;
			public String reply_name;
			public String reply;
		}
	}
}
