/*
 * Stores chat entries in the SQLite table chat_info through one database handle set by open, which
 * must run before any other method. addAttribute writes a ChatInfo as json, msgid, other_id and
 * uri; the getInfo methods read rows back into ChatInfo objects, the getCount methods count rows,
 * and delete clears the table.
 */
package com.welvetec.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvetec.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ChatSql {
	private SQLiteDatabase db = null;

	public void open(SqlHelper dh) {

		db = dh.getWritableDatabase();
	}

	/**
	 * synchronized serializes inserts made through this instance. A row is replaced only when the
	 * insert breaks a uniqueness constraint of chat_info. Any exception, including one from a db
	 * that was never opened, is caught and dropped, so callers see no failure.
	 */
	synchronized public void addAttribute(ChatInfo at) {
		if (at != null) {
			String strSql = "insert or replace into chat_info(json,msgid,other_id,uri) values(?,?,?,?);";
			try {
				SQLiteStatement stm = db.compileStatement(strSql);
				stm.bindString(1, StringUtil.formatStr(at.json));
				stm.bindLong(2, at.id);
				stm.bindString(3, StringUtil.formatStr(at.usre_id));
				stm.bindString(4, StringUtil.formatStr(at.uri));
				stm.execute();
				stm.clearBindings();
				stm.close();
			} catch (Exception e) {
			}
		}
	}

	public List<ChatInfo> getInfo() {
		// Returns null, not an empty list, when there are no rows or a read fails. _id is selected
		// but not copied; msgid fills id and other_id fills usre_id.
		List<ChatInfo> list = null;
		String sql = "select _id,json,msgid,other_id,uri from chat_info";
		Cursor cursor = db.rawQuery(sql, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					list = new ArrayList<ChatInfo>();
					for (int i = 0; i < cursor.getCount(); i++) {
						ChatInfo historie = new ChatInfo();
						historie.json = cursor.getString(1);
						historie.id = cursor.getInt(2);
						historie.usre_id = cursor.getString(3);
						historie.uri = cursor.getString(4);
						list.add(historie);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			list = null;
		} finally {
			cursor.close();
		}
		return list;
	}

	public List<ChatInfo> getInfo(String other_id) {
		List<ChatInfo> list = null;
		// Uses the same mapping and the same null-on-empty rule as getInfo(), limited to one
		// other_id and sorted by msgid ascending.
		String sql = "select _id,json,msgid,other_id,uri from chat_info where other_id = ? order by msgid asc";
		Cursor cursor = db.rawQuery(sql, new String[]{StringUtil.formatStr(other_id)});
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					list = new ArrayList<ChatInfo>();
					for (int i = 0; i < cursor.getCount(); i++) {
						ChatInfo historie = new ChatInfo();
						historie.json = cursor.getString(1);
						historie.id = cursor.getInt(2);
						historie.usre_id = cursor.getString(3);
						historie.uri = cursor.getString(4);
						list.add(historie);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Counts all rows by reading the cursor's size.
	 */
	public int getCount() {
		int count = 0;
		String sql = "select _id,json,msgid,other_id,uri from chat_info";
		Cursor cursor = db.rawQuery(sql, null);
		try {
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {

		} finally {
			cursor.close();
		}
		return count;
	}

	/**
	 * Matches other_id exactly, as getInfo does. msgid is an int, so concatenating it cannot
	 * change the query's shape.
	 */
	public int getCount(int msgid, String other_id) {
		int count = 0;
		// A count above 0 means a row with this msgid and other_id is already stored.
		String sql = "select _id,json,msgid,other_id,uri from chat_info where other_id = ? and msgid=" + msgid;
		Cursor cursor = db.rawQuery(sql, new String[]{StringUtil.formatStr(other_id)});
		try {
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
		}
		return count;
	}

	/**
	 * 删除全部
	 */
	public void delete() {
		// Removes every row of chat_info, for all conversations.
		db.execSQL("delete from chat_info");
	}

}
