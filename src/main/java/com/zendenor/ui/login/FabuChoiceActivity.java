/*
 * Records whether a publisher posts as a company or as an individual, and finishes that choice on
 * the server. A button tap first stores the choice in the `fabu_type` preference, then posts it
 * with the saved token to `URL.setUserTypeSub`. When the server accepts it, `dealFinish` reads
 * `fabu_type` back to choose the next screen, so the preference must be written before the request
 * is sent. When opened from login with `fromlogin`, the matching profile screen opens straight
 * away; otherwise `FIRST_REGISTER` is set so `LoginActivity` opens that screen at the next login.
 */
package com.zendenor.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.telrara.URL;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.mine.CompanyInfoActivity;
import com.zendenor.ui.mine.PersionInfoActivity;

public class FabuChoiceActivity extends BaseActivity {

	private Context context;
	/**
	 * Stays false when the intent has no extras, so a bare launch only saves the choice and
	 * closes.
	 */
	private boolean fromlogin = false;// 用户未完善资料 调转到完善资料页面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fabu_choice);
		context = this;

		if (getIntent().getExtras() != null) {
			fromlogin = getIntent().getExtras().getBoolean("fromlogin");// 是否需要跳转到完善个人或企业信息界面
		}

		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		getNavigationBar().setBackgroundColor(
				getResources().getColor(R.color.transparent));

		((Button) findViewById(R.id.fabu_qiye)).setOnClickListener(this);
		((Button) findViewById(R.id.fabu_gere)).setOnClickListener(this);

	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);

		switch (arg0.getId()) {
		case R.id.fabu_qiye:
			// Company is sent as sub-type 2 and individual as 1, the same codes `LoginActivity`
			// maps back to `POST_QIYE` and `POST_GEREN`; the preference is already changed even if
			// the request then fails.
			App.getInstance().getPreUtils().fabu_type.setValue(Config.POST_QIYE);
			user_type(2);
			break;
		case R.id.fabu_gere:
			App.getInstance().getPreUtils().fabu_type.setValue(Config.POST_GEREN);
			user_type(1);
			break;
		}
	}

	private void user_type(int type) {
		RequestParams params = new RequestParams();
		params.put("user_type_sub", String.valueOf(type));
		params.put("token", App.getInstance().getPreUtils().token.getValue());

		showDialog();
		AbLogUtil.d(URL.setUserTypeSub);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL.setUserTypeSub, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				hidDialog();
				AbLogUtil.d(arg1);

				JSONObject obj = JSONObject.parseObject(arg1);
				// Only code "0" counts as accepted; any other code shows the server's `msg` and
				// leaves this screen open so the user can choose again.
				if (obj.getString("code").equals("0")) {
					dealFinish();
				} else {
					ToastUtil.toast(context, obj.getString("msg"));
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				hidDialog();
				linkError();
			}
		});
	}

	private void dealFinish() {
		// From login, the profile screen opens now, so `FIRST_REGISTER` is cleared; otherwise it
		// is set true and `loginSucess` in `LoginActivity` opens the profile screen once at the
		// next publisher login.
		if (fromlogin) {
			Intent intent = IIntent.getInstance();
			App.getInstance().getPreUtils().FIRST_REGISTER.setValue(false);
			if (App.getInstance().getPreUtils().fabu_type.getValue() == Config.POST_QIYE) {
				intent.setClass(context, CompanyInfoActivity.class);
			} else {
				intent.setClass(context, PersionInfoActivity.class);
			}
			intent.putExtra("isFirstRegister", true);

			startActivity(intent);
		} else {
			App.getInstance().getPreUtils().FIRST_REGISTER.setValue(true);
		}

		// Runs on both branches, so this screen always closes after a successful save.
		finish();
	}
}
