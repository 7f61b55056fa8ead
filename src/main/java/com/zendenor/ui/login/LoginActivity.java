/*
 * Signs a user in by phone number and password and sends them to the right next screen. Creating
 * the screen wipes the stored session values, then refills the form from the remembered
 * credentials of the current login type (2 is publisher, anything else job seeker). A valid tap
 * posts the credentials, truncated location and user type; on success the reply's profile, token
 * and notification flags are saved, a push alias is set to the user id, and the user goes to
 * `FabuChoiceActivity`, a profile screen or `NavActivity`. Extras from a push notification that
 * opened this screen are passed on to `NavActivity`. Back always leads to `WelcomActivity`.
 */
package com.zendenor.ui.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.dialog.SweetAlertDialog;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.Result;
import com.zendenor.App;
import com.zendenor.NavActivity;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.mine.CompanyInfoActivity;
import com.zendenor.ui.mine.PersionInfoActivity;
import com.zendenor.ui.msg.push.ExampleUtil;
import com.zendenor.ui.other.WelcomActivity;

import java.util.Set;

public class LoginActivity extends BaseActivity {
	private Context context;
	private EditText username_edit;
	private EditText password_edit;
	private CheckBox remember_pass;
	private LinearLayout eye_img;

	// 极光推送 聊天
	private boolean isToChat = false;
	/**
	 * Any extras at all set `isToChat` true; these four values are then copied from the extras and
	 * forwarded by `toChatExtra`, and may be null if a key is absent.
	 */
	private String msg_content = "";
	private String im_to_user_id = "";
	private String create_time = "";
	private String msg_type = "";

	/**
	 * Mirrors the remember-password checkbox: loaded from the per-type preference in `initAttr`,
	 * updated by the checkbox listener, and written back only after the server answers.
	 */
	private boolean isChoice = false;

	/**
	 * Captured, trimmed, when login is tapped, so the async callback, the saved credentials and
	 * the restricted-account dialog all use the submitted values.
	 */
	private String username = "";
	private String pwd = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = this;
		setupNavigationBar(R.id.navigation_top_bar);

		if (getIntent().getExtras() != null) {
			isToChat = true;
			msg_content = getIntent().getExtras().getString("msg_content");
			im_to_user_id = getIntent().getExtras().getString("im_to_user_id");
			create_time = getIntent().getExtras().getString("create_time");
			msg_type = getIntent().getExtras().getString("msg_type");
		}

		addBackBtn(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = IIntent.getInstance();
				intent.setClass(context, WelcomActivity.class);
				startActivity(intent);
				finish();
			}
		});
		setTitle("登录");
		getNavigationBar().setBackgroundColor(
				getResources().getColor(R.color.transparent));

		// 初始化所有值
		App.getInstance().getPreUtils().is_jpush_live_address.setValue("");
		App.getInstance().getPreUtils().is_jpush_usual_address.setValue("");
		App.getInstance().getPreUtils().IS_FIRST.setValue(false);
		App.getInstance().getPreUtils().is_vip.setValue(false);
		App.getInstance().getPreUtils().vip_expire.setValue("");
		App.getInstance().getPreUtils().token.setValue("");
		App.getInstance().getPreUtils().showname.setValue("");
		App.getInstance().getPreUtils().showface.setValue("");
		App.getInstance().getPreUtils().info_saved.setValue("0");
		App.getInstance().getPreUtils().icon_face.setValue("");
		App.getInstance().getPreUtils().user_id.setValue("");
		App.getInstance().getPreUtils().code_self.setValue("");

		// Must run after the reset above, because it reads the remember flags and saved
		// credentials that the reset leaves untouched.
		initAttr();

		JPushInterface.init(getApplicationContext());

		App.getInstance().addActivity(this);
		try {
			NavActivity.isRun = false;
		} catch (Exception e) {
		}
	}

	private void initAttr() {
		remember_pass = (CheckBox) findViewById(R.id.remember_pass);
		username_edit = (EditText) findViewById(R.id.username_edit);
		password_edit = (EditText) findViewById(R.id.password_edit);
		eye_img = (LinearLayout) findViewById(R.id.eye_img);

		// Publisher and job-seeker logins keep separate remembered usernames, passwords and flags,
		// so switching type prefills different credentials.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {// 发布者
			isChoice = App.getInstance().getPreUtils().remember_pass_publisher
					.getValue();

			if (isChoice) {
				username_edit.setText(App.getInstance().getPreUtils().username_publisher
						.getValue());
				password_edit.setText(App.getInstance().getPreUtils().userpass_publisher
						.getValue());
			}
		} else {// 找工作者
			isChoice = App.getInstance().getPreUtils().remember_pass_job
					.getValue();
			if (isChoice) {
				username_edit.setText(App.getInstance().getPreUtils().username_job
						.getValue());
				password_edit.setText(App.getInstance().getPreUtils().userpass_job
						.getValue());
			}
		}

		// Set before the listener is attached below, so this initial value does not go through the
		// listener.
		remember_pass.setChecked(isChoice);

		eye_img.setOnClickListener(this);
		// Unselected means the password is masked; each tap flips the state and `showPass` applies
		// it.
		eye_img.setSelected(false);
		((TextView) findViewById(R.id.forgotpass)).setOnClickListener(this);
		((TextView) findViewById(R.id.register)).setOnClickListener(this);
		((Button) findViewById(R.id.login_btn)).setOnClickListener(this);

		remember_pass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				isChoice = arg1;
			}
		});
	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		Intent intent = IIntent.getInstance();
		switch (arg0.getId()) {
		case R.id.eye_img:
			if (eye_img.isSelected()) {
				eye_img.setSelected(false);
			} else {
				eye_img.setSelected(true);
			}

			showPass();
			break;
		case R.id.forgotpass:
			// Forgot-password and register both open `RegisterActivity`; only the `type` extra
			// tells that screen which flow to run.
			intent.setClass(context, RegisterActivity.class);
			intent.putExtra("type", Config.REGET_PASS);
			startActivity(intent);
			break;
		case R.id.register:
			intent.setClass(context, RegisterActivity.class);
			intent.putExtra("type", Config.REGISTER);
			startActivity(intent);
			break;
		case R.id.login_btn:
			username = username_edit.getText().toString().trim();
			pwd = password_edit.getText().toString().trim();

			// Checks run in order (empty number, then mobile format, then empty password); the
			// first failure shows a toast and no request is sent.
			if (StringUtil.isEmptyOrNull(username)) {
				ToastUtil.toast(context, getString(R.string.User_name_cannot_be_empty));
				return;
			} else if (!StringUtil.isMobileNO(username)) {
				ToastUtil.toast(context, "手机号码格式不正确");
				return;
			} else if (StringUtil.isEmptyOrNull(pwd)) {
				ToastUtil.toast(context, getString(R.string.Password_cannot_be_empty));
				return;
			}

			login();

			break;
		default:
			break;
		}
	}

	// 登录请求
	private void login() {
		RequestParams params = new RequestParams();
		params.put("mobile", username);
		params.put("psd", pwd);

		params.put("province_name", App.getInstance().getProvince());
		params.put("city_name", App.getInstance().getCity());
		params.put("city_area_name", App.getInstance().getDistrict());
		params.put("loc_address", App.getInstance().getAddress());

		// Coordinates are cut to their first 11 characters, e.g. "116.40739812345" (15 chars) is
		// sent as "116.4073981"; shorter strings go unchanged.
		String loc_x = String.valueOf(App.getInstance().getLocX());
		String loc_y = String.valueOf(App.getInstance().getLocY());
		if (loc_x.length() > 11) {
			loc_x = loc_x.substring(0, 11);
		}
		params.put("loc_x", loc_x);
		if (loc_y.length() > 11) {
			loc_y = loc_y.substring(0, 11);
		}
		params.put("loc_y", loc_y);

		// Sends "2" only for a publisher login type; every other value is sent as job seeker "1".
		params.put(
				"user_type",
				App.getInstance().getPreUtils().login_type.getValue() == 2 ? "2"
						: "1");

		showDialog();
		AbLogUtil.d(URL.login);
		IHttp.getInstance(context).post(URL.login, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, String arg1) {
						super.onSuccess(arg0, arg1);
						AbLogUtil.d(arg1);
						hidDialog();
						Result info = JSONObject.parseObject(arg1, Result.class);
						if (info.flag()) {// 登录成功

							// 取别名
							setTags(info.data.user_id);

							// Each tip flag is stored false when the reply field is empty or "0"
							// and true for any other value, e.g. "1" gives true.
							if (StringUtil.isEmptyOrNull(info.data.tip_any_msg)
									|| info.data.tip_any_msg.equals("0")) {
								App.getInstance().getPreUtils().tip_any_msg.setValue(false);
							} else {
								App.getInstance().getPreUtils().tip_any_msg.setValue(true);
							}

							if (StringUtil
									.isEmptyOrNull(info.data.tip_any_job_order)
									|| info.data.tip_any_job_order.equals("0")) {
								App.getInstance().getPreUtils().tip_any_job_order
										.setValue(false);
							} else {
								App.getInstance().getPreUtils().tip_any_job_order
										.setValue(true);
							}

							if (StringUtil.isEmptyOrNull(info.data.tip_any_job)
									|| info.data.tip_any_job.equals("0")) {
								App.getInstance().getPreUtils().tip_any_job.setValue(false);
							} else {
								App.getInstance().getPreUtils().tip_any_job.setValue(true);
							}

							if (StringUtil.isEmptyOrNull(info.data.tip_any_order)
									|| info.data.tip_any_order.equals("0")) {
								App.getInstance().getPreUtils().tip_any_order
										.setValue(false);
							} else {
								App.getInstance().getPreUtils().tip_any_order
										.setValue(true);
							}

							App.getInstance().getPreUtils().is_jpush_live_address
									.setValue(info.data.is_jpush_live_address);
							App.getInstance().getPreUtils().is_jpush_usual_address
									.setValue(info.data.is_jpush_usual_address);
							App.getInstance().getPreUtils().code_self.setValue(info.data.code_self);
							App.getInstance().getPreUtils().user_id.setValue(info.data.user_id);
							App.getInstance().getPreUtils().icon_face.setValue(info.data.icon_face);
							App.getInstance().getPreUtils().is_vip.setValue(info.data.isVip());
							App.getInstance().getPreUtils().vip_expire
									.setValue(info.data.vip_expire);
							App.getInstance().getPreUtils().showname.setValue(info.data.show_name);
							App.getInstance().getPreUtils().showface.setValue(info.data.icon_face);
							App.getInstance().getPreUtils().info_saved
									.setValue(info.data.info_saved);

							// The remember flag is cleared and then rewritten around saving the
							// token, under the login type as it stands before the reply's
							// `user_type` is applied below.
							setChoice(false);
							App.getInstance().getPreUtils().token.setValue(info.data.token);
							setChoice(isChoice);// 是否记住密码
							if (App.getInstance().getPreUtils().login_type.getValue() == 2) {// 发布者
								App.getInstance().getPreUtils().username_publisher
										.setValue(username);
								// The username is always saved for prefilling, but the password
								// only when remember is ticked; otherwise an empty string replaces
								// any old one.
								App.getInstance().getPreUtils().userpass_publisher
										.setValue(isChoice ? pwd : "");
							} else {// 找工作者
								App.getInstance().getPreUtils().username_job.setValue(username);
								App.getInstance().getPreUtils().userpass_job.setValue(isChoice ? pwd : "");
							}

							// A `user_type` of "1" goes straight on as a job seeker. For "2", a
							// `user_type_sub` of "0" means no company/individual choice has been
							// made yet, so `FabuChoiceActivity` opens with `fromlogin`; any other
							// sub value goes through `loginSucess`.
							if (info.data.user_type.equals("1")) {
								App.getInstance().getPreUtils().login_type.setValue(1);
								loginSucess(username, pwd);
							} else if (info.data.user_type.equals("2")) {
								App.getInstance().getPreUtils().login_type.setValue(2);
								if (info.data.user_type_sub.equals("0")) {
									Intent intent = IIntent.getInstance();
									intent.setClass(context,
											FabuChoiceActivity.class);
									intent.putExtra("username", username);
									intent.putExtra("fromlogin", true);
									startActivity(intent);
								} else {
									// "1" maps to individual and "2" to company; any other value
									// leaves the stored `fabu_type` as it was.
									if (info.data.user_type_sub.equals("1")) {
										App.getInstance().getPreUtils().fabu_type.setValue(Config.POST_GEREN);
									} else if (info.data.user_type_sub
											.equals("2")) {
										App.getInstance().getPreUtils().fabu_type.setValue(Config.POST_QIYE);
									}

									loginSucess(username, pwd);
								}
							}
						} else {
							// Code "10017" also opens the call dialog; for every failure code the
							// remember flag is cleared and the server's message is shown.
							if (info.code.equals("10017")) {// 账户被限制，提示拨打客服电话
								isLink();
							}
							setChoice(false);
							ToastUtil.toast(context, info.msg);
						}
					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						// A network failure clears the remember flag for the current login type,
						// so the checkbox starts unticked on the next visit.
						setChoice(false);
						hidDialog();
						linkError();
					}

				});
	}

	/**
	 * The parameter hides the field of the same name, so the value written is the one passed in,
	 * stored under the current login type.
	 */
	private void setChoice(boolean isChoice) {
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			App.getInstance().getPreUtils().remember_pass_publisher.setValue(isChoice);
		} else {
			App.getInstance().getPreUtils().remember_pass_job.setValue(isChoice);
		}
	}

	private void isLink() {
		// Builds the dialog for a restricted account. The phone option at position 1 dials the
		// first support number and any other position dials the second; tapping the content dials
		// a URI that holds both numbers. `ACTION_CALL` places the call directly rather than
		// opening the dialer.
		final SweetAlertDialog dialog;
		dialog = new SweetAlertDialog(context, 4);
		dialog.setTelClick(new SweetAlertDialog.telClick() {

			@Override
			public void click(int position) {
				if (position == 1) {
					Intent phoneIntent = new Intent(
							Intent.ACTION_CALL, Uri.parse("tel:"
									+ "01000000001"));
					startActivity(phoneIntent);
				} else {
					Intent phoneIntent = new Intent(
							Intent.ACTION_CALL, Uri.parse("tel:"
									+ "01000000002"));
					startActivity(phoneIntent);
				}
			}
		});
		dialog.setContentclick(new SweetAlertDialog.contentClick() {
			@Override
			public void click() {
				Intent phoneIntent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:01000000001,01000000002"));
				startActivity(phoneIntent);
			}
		});
		dialog.show();
		dialog.showTel();
		dialog.setDialogTitle("您的手机号" + username + "的账户因非正常操作已被管理限制，请拨打客服热线了解情况");
	}

	/**
	 * 登陆成功
	 */
	private void loginSucess(String currentUsername, String currentPassword) {
		Intent intent = IIntent.getInstance();
		// A publisher with `FIRST_REGISTER` set is sent once to the company or individual profile
		// screen (chosen by `fabu_type`), and the flag is cleared; that branch carries no push
		// extras. Every other case opens `NavActivity`, with the push extras when `isToChat` is
		// true.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {// 发布
			if (App.getInstance().getPreUtils().FIRST_REGISTER.getValue()) {
				App.getInstance().getPreUtils().FIRST_REGISTER.setValue(false);

				if (App.getInstance().getPreUtils().fabu_type.getValue() == Config.POST_QIYE) {// 企业
					intent.setClass(context, CompanyInfoActivity.class);
				} else {
					intent.setClass(context, PersionInfoActivity.class);
				}

				intent.putExtra("isFirstRegister", true);
			} else {
				if (isToChat) {// 极光推送 消息或者购买保证金
					toChatExtra(intent);
				}

				intent.setClass(context, NavActivity.class);
			}
		} else {
			if (isToChat) {// 极光推送 消息或者购买保证金
				toChatExtra(intent);
			}

			intent.setClass(context, NavActivity.class);
		}

		// Runs after every branch above, so this screen closes once the next one starts.
		startActivity(intent);
		finish();
	}

	/**
	 * 极光推送 处理聊天 消息或者购买保证金
	 * 
	 * @param intent
	 */
	private void toChatExtra(Intent intent) {
		intent.putExtra("im_to_user_id", im_to_user_id);
		intent.putExtra("msg_type", msg_type);
		intent.putExtra("msg_content", msg_content);
		intent.putExtra("create_time", create_time);
	}

	// 极光推送
	private void setTags(String alias) {
		// Re-initialises push and queues `MSG_SET_ALIAS` on `mHandler`, which makes the actual
		// alias call; a timeout re-queues it from the callback.
		JPushInterface.init(getApplicationContext());
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with `onPause` so push tracking follows this screen's foreground state.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	private void showPass() {
		// A selected eye shows the password as plain text. In both cases the cursor is put back at
		// the end of the text after the input type changes.
		if (eye_img.isSelected()) {
			password_edit.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			Editable etable = password_edit.getText();
			Selection.setSelection(etable, etable.length());
		} else {
			password_edit.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			Editable etable = password_edit.getText();
			Selection.setSelection(etable, etable.length());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back acts like the navigation back button, opening `WelcomActivity` and
		// finishing, and the key is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = IIntent.getInstance();
			intent.setClass(context, WelcomActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 极光推送
	private static final int MSG_SET_ALIAS = 1001;
	/**
	 * Message codes telling `mHandler` whether `msg.obj` is an alias string or a tag set.
	 */
	private static final int MSG_SET_TAGS = 1002;

	/**
	 * Sends alias or tag requests from one place, so the first request and the delayed timeout
	 * retries both go through the same call.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				// 调用 Handler 来异步设置别名
				JPushInterface.setAliasAndTags(getApplicationContext(),
						(String) msg.obj, null, mAliasCallback);
				break;

			case MSG_SET_TAGS:
				// 调用 Handler 来异步设置标签
				JPushInterface.setAliasAndTags(getApplicationContext(), null,
						(Set<String>) msg.obj, mTagsCallback);
				break;
			}
		}
	};

	/**
	 * Result code 0 is success. Code 6002 (timeout) re-queues the same alias after 60 seconds
	 * (1000 * 60 ms), but only while the device is connected. Other codes are not retried.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				if (ExampleUtil.isConnected(LoginActivity.this
						.getApplicationContext())) {
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_ALIAS, alias),
							1000 * 60);
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
			}
		}
	};

	/**
	 * Handles results the same way as the alias callback, but resends the tag set on timeout and
	 * writes each outcome to the error log under tag "TAG".
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				if (ExampleUtil.isConnected(LoginActivity.this
						.getApplicationContext())) {
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_TAGS, tags),
							1000 * 60);
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
			}

			Log.e("TAG", logs);
		}
	};
}
