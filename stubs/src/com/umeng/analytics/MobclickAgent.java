// Stand-in for the Umeng analytics SDK's MobclickAgent. There is no analytics service here: the calls are
// accepted and reported errors go to the log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void openActivityDurationTrack(boolean open) {
	}

	public static void onProfileSignIn(String userId) {
	}

	public static void onProfileSignOff() {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onKillProcess(Context context) {
	}

	public static void reportError(Context context, String error) {
		Log.e(TAG, String.valueOf(error));
	}

	public static void reportError(Context context, Throwable e) {
		Log.e(TAG, "reportError", e);
	}
}
