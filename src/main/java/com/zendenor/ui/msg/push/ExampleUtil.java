/*
 * Returns true only when there is an active network and it is connected; with no active network
 * the result is false.
 */
package com.zendenor.ui.msg.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 推送用的工具
 */
public class ExampleUtil {
	/** 网络是否已连接 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
