// Stand-in for the JPush (Jiguang push) SDK's JPushInterface: the members the app calls, the broadcast
// actions and extras a JPush receiver reads, and, as a test hook, deliver*(): they send the broadcast
// the JPush service sends to the app's receiver on a push (action, the app's package as category,
// extras EXTRA_MESSAGE / EXTRA_ALERT / EXTRA_EXTRA / EXTRA_NOTIFICATION_ID).
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	/** The alias and tags last set (null until set): what the push server would target. */
	public static String alias;
	public static Set<String> tags;

	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/** null leaves the alias or the tags as they are; the callback gets 0 (success) on the main thread. */
	public static void setAliasAndTags(Context context, final String newAlias, final Set<String> newTags,
			final TagAliasCallback callback) {
		if (newAlias != null) {
			alias = newAlias;
		}
		if (newTags != null) {
			tags = newTags;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.gotResult(0, newAlias, newTags);
				}
			}
		});
	}

	/** Test hook: a custom message arrives. */
	public static void deliverMessage(Context context, String message, String extraJson) {
		Intent intent = push(context, ACTION_MESSAGE_RECEIVED, extraJson);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	/** Test hook: a notification arrives (opened=false) or the user taps it (opened=true). */
	public static void deliverNotification(Context context, int notificationId, String alert, String extraJson,
			boolean opened) {
		Intent intent = push(context, opened ? ACTION_NOTIFICATION_OPENED : ACTION_NOTIFICATION_RECEIVED, extraJson);
		intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
		intent.putExtra(EXTRA_ALERT, alert);
		context.sendBroadcast(intent);
	}

	private static Intent push(Context context, String action, String extraJson) {
		Intent intent = new Intent(action);
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_EXTRA, extraJson);
		return intent;
	}
}
