/*
 * Holds a status code, message and a wallet payload with money_balance as a String plus
 * detail_list entries, each an amount, des and create_time; flag() matches "0" and isExit()
 * "20001", and both need a non-null code.
 */
package com.model;

import java.io.Serializable;
import java.util.List;

public class WalletModel implements Serializable {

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
		public String money_balance;
		public List<Item> detail_list;

		public static class Item implements Serializable {

			private static final long serialVersionUID = 1L;
			
			public String amount;
			public String des;
			public String create_time;
			
		}
	}
}
