/*
 * One stored chat entry; id maps to msgid and usre_id to other_id in chat_info.
 */
package com.welvetec.sql;

public class ChatInfo {
	public int id;
	public String json;
	public String usre_id;
	public String uri;

}
