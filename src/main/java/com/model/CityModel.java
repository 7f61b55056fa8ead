/*
 * Holds a status code, message and a payload with a string array target_list plus two lists of
 * city entries, each a city_name with its first_char; flag() is true only for code "0".
 */
package com.model;

import java.io.Serializable;
import java.util.List;

public class CityModel implements Serializable {

	private static final long serialVersionUID = 1L;
	public String code;
	public String msg;
	public Data data;

	public boolean flag(){
		return code.equals("0");
	}



	public static class Data implements  Serializable{

		private static final long serialVersionUID = 1L;
		public String[] target_list;
		public List<Item> city_list;
		public List<Item> city_top_list;

		public static class Item implements Serializable{

			private static final long serialVersionUID = 1L;
			public String city_name;
			public String first_char;
		}
	}
}
