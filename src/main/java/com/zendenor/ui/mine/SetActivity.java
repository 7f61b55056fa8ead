/*
 * Builds the settings screen: onCreate loads the layout, sets up the title bar, then wires each
 * settings row and the bottom button to onClick. onClick routes by view id to other screens, to a
 * logout, to a support-call dialog or to a delayed update check. The context field is set in
 * onCreate before any click can arrive, and every Intent here is launched from it. The update
 * check shows a progress dialog, which the listener field hides when the Umeng update agent
 * reports back.
 */
package com.zendenor.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrara.dialog.SweetAlertDialog;
import com.welvetec.IIntent;
import com.welvetec.ToastUtil;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.login.ChangePassActivity;
import com.zendenor.ui.other.DetailActivity;
import com.zendenor.ui.other.WelcomActivity;

public class SetActivity extends BaseActivity {
	private LinearLayout push_switch_ll;
	private TextView pushSwitch;
	private Button exit_button;
	/**
	 * Set to this activity in onCreate; used as the launch context for every Intent and toast
	 * below.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_layout);
		context = this;
		initBar();
		initAttr();
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		setTitle("设置");
	}

	private void initAttr() {
		push_switch_ll = (LinearLayout) findViewById(R.id.push_switch_ll);
		pushSwitch = (TextView) findViewById(R.id.push_switch);
		((TextView) findViewById(R.id.contact_our)).setOnClickListener(this);
		((TextView) findViewById(R.id.about_our)).setOnClickListener(this);
		((TextView) findViewById(R.id.bind_phone)).setOnClickListener(this);
		((TextView) findViewById(R.id.change_password)).setOnClickListener(this);
		((TextView) findViewById(R.id.check_version)).setOnClickListener(this);
		((TextView) findViewById(R.id.is_salfe_desc)).setOnClickListener(this);
		pushSwitch.setOnClickListener(this);

		// Accounts whose stored login_type is 2 get no push-settings row; the row is hidden, so
		// its click target cannot be reached.
		if(App.getInstance().getPreUtils().login_type.getValue() == 2) {
			push_switch_ll.setVisibility(View.GONE);
		}

		// The layout's shared save_button is relabelled and reused here as the logout button.
		exit_button = (Button) findViewById(R.id.save_button);
		exit_button.setText("退出登录");
		exit_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		Intent intent = IIntent.getInstance();
		switch (arg0.getId()) {
		case R.id.save_button:
			exit();
			break;
		case R.id.change_password:
			intent.setClass(context, ChangePassActivity.class);
			// ChangePassActivity serves two screens, chosen by the "type" extra: 0 here for
			// changing the password, 1 below for binding a phone.
			intent.putExtra("type", 0);
			startActivity(intent);
			break;
		case R.id.bind_phone:
			intent.setClass(context, ChangePassActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		case R.id.push_switch:
			intent.setClass(context, PushSwitchActivity.class);
			startActivity(intent);
			break;
		case R.id.about_our:
			intent.setClass(context, DetailActivity.class);
			// DetailActivity likewise picks its content from "type": 2 for the about row, 6 for
			// the is_salfe_desc row.
			intent.putExtra("type", 2);
			startActivity(intent);
			break;
		case R.id.contact_our:
			contouctOut();
			break;
		case R.id.check_version:
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					update();
				}

			};
			// The update check runs 500 ms after the tap, posted on a Handler created on the main
			// thread, so update() and its dialog run on the UI thread.
			handler.postDelayed(runnable, 500);
			break;
		case R.id.is_salfe_desc:
			intent.setClass(context, DetailActivity.class);
			intent.putExtra("type", 6);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void exit() {
		// App state is cleared before the welcome screen starts, so that screen sees no remaining
		// session.
		App.getInstance().clear();
		Intent intent = IIntent.getInstance();
		intent.setClass(context, WelcomActivity.class);
		// NEW_TASK together with CLEAR_TASK drops the whole back stack, so Back after logout
		// cannot return to this or any earlier screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void contouctOut() {
		SweetAlertDialog d = new SweetAlertDialog(this, 0);
		d.show();
		d.setTitleText("拨打客服");
		d.setContentText("010-55501234");
		d.setContentText2("010-55505678");
		d.setTelClick(new SweetAlertDialog.telClick() {

			@Override
			public void click(int position) {
				String phoneNum;
				// Position 1 picks the first number shown in the dialog; any other position picks
				// the second.
				if (position == 1) {
					phoneNum = "01055501234";
				} else {
					phoneNum = "01055505678";
				}
				// ACTION_CALL places the call directly instead of opening the dialer, which
				// Android allows only when the app holds the CALL_PHONE permission.
				Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
				startActivity(phoneIntent);
			}
		});
	}

	private void update() {
		// The progress dialog opened here stays up until the listener below calls hidDialog().
		showDialog();
		UmengUpdateAgent.setDefault();
		UmengUpdateAgent.forceUpdate(context);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateListener(listener);
	}

	/**
	 * Only statuses 1 ("already the latest version") and 3 ("network timeout") produce a toast;
	 * any other status only closes the dialog.
	 */
	UmengUpdateListener listener = new UmengUpdateListener() {
		@Override
		public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
			hidDialog();
			switch (updateStatus) {
			case 1:
				ToastUtil.toast(context, "已是最新版本");
				break;
			case 3:
				ToastUtil.toast(context, "网络连接超时");
				break;
			}
		}
	};
}
