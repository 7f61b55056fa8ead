package com.welvetec.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 聊天记录数据库，表chat_info由ChatSql读写；msgid唯一，重复的消息被替换
 */
public class SqlHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "chat.db";
	private static final int DB_VERSION = 1;

	public SqlHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists chat_info(_id integer primary key autoincrement,"
				+ " json text, msgid integer unique, other_id text, uri text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
