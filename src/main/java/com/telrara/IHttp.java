/*
 * Lazily creates one shared AsyncHttpClient on the first call and returns that same instance on
 * every later call.
 */
package com.telrara;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

/**
 * 全局共用的异步http客户端
 */
public class IHttp {
	private static AsyncHttpClient client;

	public static AsyncHttpClient getInstance(Context context) {
		if (client == null) {
			client = new AsyncHttpClient();
		}
		return client;
	}
}
