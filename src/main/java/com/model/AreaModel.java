/*
 * Holds a status code, message and a payload listing items with a name and an id; flag() is true
 * only when code equals "0", and a null code makes it throw.
 */
package com.model;

import java.io.Serializable;
import java.util.List;

public class AreaModel  implements Serializable {

	private static final long serialVersionUID = 1L;
	public String code;
	public String msg;
	public Data data;

	public boolean flag(){
		return code.equals("0");
	}



	public static class Data implements  Serializable{

		private static final long serialVersionUID = 1L;
		public List<Item> items;

		public static class Item implements Serializable{

			private static final long serialVersionUID = 1L;
			public String name;
			public String id;
		}
	}
}
