/*
 * Handles JPush broadcasts for chat and notice messages. A custom message of type "im" from the
 * user whose chat is open in ChatActivity makes that chat reload through ChatActivity.onPullUp. A
 * received notification updates the stored "tip" flags and refreshes the badge dots on NavActivity
 * and MineFragment. An opened notification does the same and then opens a screen. The screen is a
 * chat, a push detail, a job detail or the login screen, chosen by NavActivity.isRun, msg_type and
 * job_id. The two paths share state only through static fields of ChatActivity and NavActivity and
 * the preference values in App.
 */
package com.zendenor.ui.msg.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.welvetec.StringUtil;
import com.umeng.analytics.MobclickAgent;
import com.zendenor.App;
import com.zendenor.NavActivity;
import com.zendenor.ui.fragment.MineFragment;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.msg.PushMsgDetailActivity;
import com.zendenor.ui.msg.chat.ChatActivity;
import com.zendenor.ui.talent.TOfficeDetailActivity;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "TAG";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction()
				+ ", extras: " + printBundle(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			// registration id broadcasts are ignored
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG,
					"[MyReceiver] 接收到推送下来的自定义消息: "
							+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
			processCustomMessage(context, bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			// Errors are swallowed so that a notification with malformed extras doesn't crash the
			// receiver.
			try {
				// false means only the badge flags are updated; no screen is opened.
				refresh(context, bundle,false);
			} catch (Exception e) {
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			try {
				refresh(context, bundle,true);
			} catch (Exception e) {
			}
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {
			Log.d(TAG,
					"[MyReceiver] 用户收到到RICH PUSH CALLBACK: "
							+ bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent
				.getAction())) {
			intent.getBooleanExtra(
					JPushInterface.EXTRA_CONNECTION_CHANGE, false);
		}
	}

	/**
	 * Each key is read with its own type: the notification id as an int, connection change as a
	 * boolean, and everything else as a string.
	 */
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	private void processCustomMessage(Context context, Bundle bundle) {
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		JSONObject json = JSONObject.parseObject(extras);
		String msg_type = json.getString("msg_type");
		if("im".equals(msg_type)){
			String from_user_id = json.getString("from_user_id");
			try {
				// ChatActivity.from_user_id is static. When it matches the sender, the open
				// conversation is reloaded in place. If it is null, the exception is caught and
				// nothing happens.
				if(ChatActivity.from_user_id.equals(from_user_id)){
					ChatActivity.onPullUp();
				}
			} catch (Exception e) {
			}
		}

	}
	private void refresh(final Context context, Bundle bundle,boolean isEvent) {
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		String msg_content=bundle.getString(JPushInterface.EXTRA_ALERT);
		try {
			// The raw extras string is sent to the Umeng analytics error report; a failure there
			// doesn't stop processing.
			MobclickAgent.reportError(context, extras);
		} catch (Exception e1) {
		}

		JSONObject json = JSONObject.parseObject(extras);
		String from_user_id = json.getString("from_user_id");
		try {
			// If user_tip is missing, an exception skips every flag update in this block,
			// including tip_any_msg.
			JSONObject user_tip = json.getJSONObject("user_tip");
			String tip_any_job = user_tip.getString("tip_any_job");
			String tip_any_order = user_tip.getString("tip_any_order");
			String tip_any_job_order = user_tip.getString("tip_any_job_order");
			App.getInstance().getPreUtils().tip_any_msg.setValue(true);
			// A counter string turns its flag on only when it is non-empty and not "0": "3" gives
			// true, while "0" or empty gives false.
			if(!StringUtil.isEmptyOrNull(tip_any_job_order)&&!tip_any_job_order.equals("0")){
				App.getInstance().getPreUtils().tip_any_job_order.setValue(true);
			}else{
				App.getInstance().getPreUtils().tip_any_job_order.setValue(false);
			}
			if(!StringUtil.isEmptyOrNull(tip_any_job)&&!tip_any_job.equals("0")){
				App.getInstance().getPreUtils().tip_any_job.setValue(true);
			}else{
				App.getInstance().getPreUtils().tip_any_job.setValue(false);
			}
			if(!StringUtil.isEmptyOrNull(tip_any_order)&&!tip_any_order.equals("0")){
				App.getInstance().getPreUtils().tip_any_order.setValue(true);
			}else{
				App.getInstance().getPreUtils().tip_any_order.setValue(false);
			}
		} catch (Exception e) {
		}
		try {
			// These static refreshes are guarded because the screens they touch may not exist at
			// the moment.
			NavActivity.setupPoint();
		} catch (Exception e) {
		}
		
		try {
			MineFragment.refreshPoint();
		} catch (Exception e) {
		}
		// A notification that was only received, not tapped, ends here.
		if(!isEvent) return;
		
		// When NavActivity is running, the target screen opens directly. Otherwise LoginActivity
		// receives the same data, plus msg_type so it can route afterwards.
		if (NavActivity.isRun) {
			String msg_type = json.getString("msg_type");
			if(msg_type.equals("im")){
				Intent chat_in = new Intent(context, ChatActivity.class);
				try {
					// The same sender reloads the open chat. A different sender, or an exception
					// such as having no chat open, starts ChatActivity with the sender as
					// im_to_user_id.
					if(ChatActivity.from_user_id.equals(from_user_id)){
						ChatActivity.onPullUp();
					}else{
						chat_in.putExtras(bundle);
						chat_in.putExtra("msg_content", msg_content);
						chat_in.putExtra("im_to_user_id", from_user_id);
						chat_in.putExtra("create_time", json.getString("send_time"));
						// NEW_TASK is needed because the activity is started from a receiver
						// context; CLEAR_TOP reuses an existing ChatActivity instead of stacking a
						// new one.
						chat_in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(chat_in);	
					}
				} catch (Exception e) {
					chat_in.putExtras(bundle);
					chat_in.putExtra("msg_content", msg_content);
					chat_in.putExtra("im_to_user_id", from_user_id);
					chat_in.putExtra("create_time", json.getString("send_time"));
					chat_in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(chat_in);	
				}
			}else{
				Intent push_in;
				// An empty job_id or a job_id of "0" opens the generic push detail with the
				// message text. Any other value opens the job detail with that job_id as "id".
				if(StringUtil.isEmptyOrNull(json.getString("job_id"))||json.getString("job_id").equals("0")){
					push_in = new Intent(context, PushMsgDetailActivity.class);
					push_in.putExtras(bundle);
					push_in.putExtra("msg_content", msg_content);
					push_in.putExtra("im_to_user_id", from_user_id);
					push_in.putExtra("create_time", json.getString("send_time"));
				}else{
					push_in = new Intent(context, TOfficeDetailActivity.class);
					push_in.putExtras(bundle);
					push_in.putExtra("id", json.getString("job_id"));
				}
				push_in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(push_in);
			}
		}else{
			Intent login_in = new Intent(context, LoginActivity.class);
			login_in.putExtras(bundle);
			login_in.putExtra("im_to_user_id", from_user_id);
			login_in.putExtra("msg_type",json.getString("msg_type"));
			login_in.putExtra("msg_content", msg_content);
			login_in.putExtra("create_time", json.getString("send_time"));
			login_in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(login_in);	
		}
	}

}
