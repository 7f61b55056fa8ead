/*
 * Holds a status code, message and a payload listing entries that pair image_uri with href; flag()
 * is true only for code "0" and throws NullPointerException when code is null.
 */
package com.model;

import java.io.Serializable;
import java.util.List;

public class BannerModel implements Serializable {

	private static final long serialVersionUID = 1L;
	public String code;
	public String msg;
	public Data data;

	public boolean flag(){
		return code.equals("0");
	}



	public static class Data implements  Serializable{

		private static final long serialVersionUID = 1L;
		public List<ItemList> item_list;

		public static class ItemList implements Serializable{

			private static final long serialVersionUID = 1L;
			public String image_uri;
			public String href;
		}
	}
}
