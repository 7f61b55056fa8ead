/*
 * Serves two tasks on one screen, chosen by the "type" extra: 0 changes the password, and any
 * other value binds a new mobile number with an SMS code. onClick validates the inputs and calls
 * bindPhone, which posts either to URL.changepass or to URL.iphone_edit. On reply code "0",
 * bindPhone wipes the stored credentials for the current login_type and restarts at LoginActivity
 * in a cleared task. getCode requests an SMS; on success codeTimer starts a 60-second countdown
 * driven by runnable and stores the send time, so onResume can resume the countdown after
 * re-entry. isGetCode blocks repeat requests while counting.
 */
package com.zendenor.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.telrara.URL;
import com.welvetec.AbLogUtil;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.Result;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;

public class ChangePassActivity extends BaseActivity {

	private EditText oldPass, newPass, newPass2;
	private EditText phone_bind, bindPhoneCode;
	private Button get_code_btn;
	private LinearLayout change_pass_ll, bind_phone_ll;
	private Context context;
	private int type = 0;
	/**
	 * Remaining countdown seconds; it is reset to 60 when the countdown ends and recomputed from
	 * the stored send time in onResume.
	 */
	private int TOTAL_TIME = 60;
	/**
	 * True while a countdown is running; the get_code_btn click refuses to request another code
	 * while it is set.
	 */
	private boolean isGetCode = false;
	private Handler timerHandler = new Handler();
	/**
	 * Each tick decrements TOTAL_TIME. While the value is above zero, the tick shows the seconds
	 * and reposts itself after 1000 ms. Starting from 60, the first tick shows 59, and the tick
	 * that reaches 0 resets the counter, clears isGetCode and shows the retry label.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			TOTAL_TIME--;
			if (TOTAL_TIME > 0) {
				isGetCode = true;
				get_code_btn.setText(TOTAL_TIME + "秒");
				timerHandler.postDelayed(runnable, 1000);
			} else {
				TOTAL_TIME = 60;
				timerHandler.removeCallbacks(runnable);
				isGetCode = false;
				get_code_btn.setText("再次获取");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pass);
		context = this;
		// Any type other than 0 shows the bind layout, but onResume restores a countdown only for
		// type 1.
		type = getIntent().getExtras().getInt("type");
		initBar();
		initAttr();
		App.getInstance().addActivity(this);
	}

	private void initAttr() {
		change_pass_ll = (LinearLayout) findViewById(R.id.change_pass_ll);
		bind_phone_ll = (LinearLayout) findViewById(R.id.bind_phone_ll);
		if (type == 0) {
			setTitle("密码修改");
			change_pass_ll.setVisibility(View.VISIBLE);
			bind_phone_ll.setVisibility(View.GONE);
			oldPass = (EditText) findViewById(R.id.old_pass);
			newPass = (EditText) findViewById(R.id.new_pass);
			newPass2 = (EditText) findViewById(R.id.new_pass_2);
		} else {
			// These views get bound only in bind mode; in password mode get_code_btn has no
			// listener, so the get_code_btn case in onClick cannot fire.
			get_code_btn = (Button) findViewById(R.id.get_code_btn);
			get_code_btn.setOnClickListener(this);
			bindPhoneCode = (EditText) findViewById(R.id.bindPhoneCode);
			phone_bind = (EditText) findViewById(R.id.phone_bind);
			setTitle("绑定手机");
			change_pass_ll.setVisibility(View.GONE);
			bind_phone_ll.setVisibility(View.VISIBLE);

		}
		findViewById(R.id.save_button).setOnClickListener(this);
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
	}

	// 60秒不能再次发送
	private void codeTimer() {
		// A zero delay makes the first tick immediate; the stored millisecond timestamp lets
		// onResume work out how much time remains.
		timerHandler.postDelayed(runnable, 0); // 启动timer函数
		App.getInstance().getPreUtils().last_code_type_publisher.setValue(System
				.currentTimeMillis());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (type == 1) {
			if (App.getInstance().getPreUtils().last_code_type_publisher
					.getValue() > 0) {
				// Example: the code was sent 25 s ago, so TOTAL_TIME = 60 - 25 = 35 and the button
				// shows "35秒". If 60 s or more have passed, the button returns to its idle label.
				// A timestamp of 0 or less leaves the button untouched.
				if (System.currentTimeMillis()
						- App.getInstance().getPreUtils().last_code_type_publisher
								.getValue() < 60 * 1000) {
					isGetCode = true;
					TOTAL_TIME = 60
							- (int) ((System.currentTimeMillis() - App
									.getInstance().getPreUtils().last_code_type_publisher
									.getValue()) / 1000);
					get_code_btn.setText(TOTAL_TIME + "秒");
					// runnable keeps reposting while the screen is paused, so removing it first
					// prevents two tick chains from counting down at double speed.
					timerHandler.removeCallbacks(runnable);
					timerHandler.postDelayed(runnable, 1000); // 启动timer函数
				} else {
					isGetCode = false;
					get_code_btn.setText("获取");
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-reposting runnable so it cannot touch the button after the activity is
		// destroyed.
		timerHandler.removeCallbacks(runnable);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.save_button:
			if (type == 0) {
				String newP = newPass.getText().toString().trim(), oldP = oldPass
						.getText().toString().trim(), nerP2 = newPass2.getText()
						.toString().trim();
				if (StringUtil.isToast(context, oldP, "请输入原来的密码")) {
					return;
				}
				if (StringUtil.isToast(context, newP, "请输入新密码")) {
					return;
				}
				if (StringUtil.isToast(context, nerP2, "请再次输入新密码")) {
					return;
				}
				if (!newP.equals(nerP2)) {
					ToastUtil.toast(context, "两次输入密码不一样");
					return;
				}
				// 判断原来的密码是否正确
				if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
					if (!oldP.equals(App.getInstance().getPreUtils().userpass_publisher
							.getValue())) {
						ToastUtil.toast(context, "原来密码输入不正确");
						return;
					}
				} else {
					if (!oldP.equals(App.getInstance().getPreUtils().userpass_job
							.getValue())) {
						ToastUtil.toast(context, "原来密码输入不正确");
						return;
					}
				}

				// In password mode, bindPhone's second argument carries the new password, which is
				// sent as psd_new.
				bindPhone(oldP, newP);
			} else {
				String phone = phone_bind.getText().toString().trim();
				if (StringUtil.isToast(context, phone, "请输入手机号码")) {
					return;
				}
				if (!StringUtil.isMobileNO(phone)) {
					ToastUtil.toast(context, "手机号码格式不正确");
					return;
				}
				String code = bindPhoneCode.getText().toString().trim();
				if (StringUtil.isToast(context, code, "请输入验证码")) {
					return;
				}
				// The verification code is not passed here; bindPhone reads it again from
				// bindPhoneCode.
				bindPhone("", phone);
			}
			break;
		case R.id.get_code_btn:
			String phones = phone_bind.getText().toString().trim();
			if (StringUtil.isToast(context, phones, "请输入手机号码")) {
				return;
			}
			if (!StringUtil.isMobileNO(phones)) {
				ToastUtil.toast(context, "手机号码格式不正确");
				return;
			}
			if (isGetCode) {
				ToastUtil.toast(context, "验证码已发送");
				return;
			}
			getCode(phones);
			break;
		}
	}

	private void getCode(String mobile) {
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		new AsyncHttpClient().post(URL.changemobile_sms, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, String content) {
						super.onSuccess(arg0, content);
						hidDialog();
						AbLogUtil.d(content);
						Result model = JSONObject.parseObject(content,
								Result.class);
						// The countdown starts only when the reply's flag() is true; the server
						// msg is toasted either way.
						if (model.flag())
							codeTimer();
						ToastUtil.toast(context, model.msg);
					}

					@Override
					public void onFailure(Throwable arg0, String content) {
						super.onFailure(arg0, content);
						hidDialog();
						linkError();
					}
				});
	}

	private void bindPhone(final String oldP, final String phone) {
		showDialog();
		String url;
		RequestParams params = new RequestParams();
		if (type == 0) {
			url = URL.changepass;
			// Sends the stored username for the current login_type as mobile, with user_type "2"
			// or "1" following the same test.
			if (App.getInstance().getPreUtils().login_type.getValue() == 2)
				params.put("mobile",
						App.getInstance().getPreUtils().username_publisher
								.getValue());
			else
				params.put("mobile", App.getInstance().getPreUtils().username_job
						.getValue());
			params.put("psd", oldP);
			params.put("user_type",
					(App.getInstance().getPreUtils().login_type
							.getValue() == 2) ? "2" : "1");
			params.put("psd_new", phone);
		} else {
			params.put("verification", bindPhoneCode.getText().toString().trim());
			params.put("mobile", phone);
			url = URL.iphone_edit;
		}
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		new AsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				AbLogUtil.d(arg1);
				hidDialog();
				// Any exception while parsing the reply or reading its code, including a missing
				// code field, ends in the generic toast instead of propagating.
				try {
					JSONObject obj = JSONObject.parseObject(arg1);
					if (obj.getString("code").equals("0")) {
						// Success clears remember-password and the stored username and password
						// for the active login_type, so the next login needs fresh credentials.
						if (App.getInstance().getPreUtils().login_type
								.getValue() == 2) {
							App.getInstance().getPreUtils().remember_pass_publisher
									.setValue(false);
							App.getInstance().getPreUtils().username_publisher
									.setValue(null);
							App.getInstance().getPreUtils().userpass_publisher
									.setValue(null);
						} else {
							App.getInstance().getPreUtils().remember_pass_job
									.setValue(false);
							App.getInstance().getPreUtils().username_job
									.setValue(null);
							App.getInstance().getPreUtils().userpass_job
									.setValue(null);
						}
						Intent intent = IIntent.getInstance();
						intent.setClass(context, LoginActivity.class);
						// NEW_TASK with CLEAR_TASK removes every existing activity, leaving
						// LoginActivity as the only screen in the new task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						App.getInstance().clear();
						finish();
					} else {
						ToastUtil.toast(context, obj.getString("msg"));
					}
				} catch (Exception e) {
					ToastUtil.toast(context, "接口问题");
				}
			}

			@Override
			public void onFailure(Throwable arg0, String content) {
				super.onFailure(arg0, content);
				hidDialog();
				linkError();
			}
		});

	}
}
