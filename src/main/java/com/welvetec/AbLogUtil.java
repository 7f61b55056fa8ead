package com.welvetec;

import android.util.Log;

/**
 * 调试日志
 */
public class AbLogUtil {
	private static final String TAG = "order";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
