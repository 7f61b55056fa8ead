/*
 * Holds a status code, message and a payload with one Info record of profile and company details:
 * identity, position, education, contact data, addresses with x and y coordinates, and image URIs.
 * flag() is true only for code "0" and isExit() only for "20001"; both need a non-null code.
 */
package com.model;

import java.io.Serializable;

public class CompanyModel implements Serializable {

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
		public Info info;

		public static class Info implements Serializable {

			private static final long serialVersionUID = 1L;
			public String user_mobile;
			public String position_id;
			public String position_name;
			public String edu_max;
			public String work_years;
			public String code_self;
			public String id_card_uri;
			public String edu_image_uri;
			public String tech_title;
			public String tech_title_image_uri;
			public String other_tech;
			public String other_image_uri;
			public String express_money;
			public String true_name;
			public String sex;
			public String age;
			public String icon_face;
			public String company_name;
			public String birth_address;

			/**
			 * live_address and usual_address each have paired _x and _y strings beside them; these
			 * stay strings and are not parsed or checked here.
			 */
			public String live_address;
			public String live_address_x;
			public String live_address_y;
			public String address;
			public String business_image_uri;
			public String description;
			public String pass_stat;
			public String id_card_number;
			public String mobile;
			public String email;
			public String contact_person;
			public String tel;
			public String self_des;
			public String usual_address;
			public String usual_address_x;
			public String usual_address_y;
			public String work_address;
		}
	}
}
