/*
 * Holds a status code, message and a payload whose item_list reuses DetailModel's Item type, so
 * any change to that class changes this payload too.
 */
package com.model;

import java.io.Serializable;
import java.util.List;

public class DefaultModel implements Serializable {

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
		public List<DetailModel.Data.Item> item_list;
	}
}
