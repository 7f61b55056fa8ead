/*
 * Base screen that routes loading-dialog and toast feedback through one main-thread Handler,
 * tracks whether a request is in flight, and builds the top navigation bar. Subclasses must call
 * setupNavigationBar before addBackBtn or setTitle, because both use navigationBar, which stays
 * null until then. showDialog and hidDialog change reqing at once, but the dialog only changes
 * when the handler processes the queued message.
 */
package com.zendenor.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.telrara.navbar.NavigationBar;
import com.welvetec.NetUtil;
import com.welvetec.ToastUtil;
import com.zendenor.order.R;

/**
 * 类描述：公共Activity父类：加载框、网络提示、顶部导航栏
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	private NavigationBar navigationBar;
	private TextView titleView;
	/** 请求中：showDialog到hidDialog之间 */
	private boolean reqing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a network a toast is queued, but the screen is still created.
		if (!NetUtil.getInstance().isNet(this)) {
			// handler is a field initializer, so it exists before onCreate runs; posting code 4
			// puts the toast on the main queue instead of showing it here.
			handler.sendMessage(handler.obtainMessage(4));
		}
	}

	@Override
	public void onClick(View v) {
	}

	/** 网络连接错误提示 */
	protected void linkError() {
		handler.sendMessage(handler.obtainMessage(3));
	}

	protected void showDialog() {
		reqing = true;
		handler.sendMessage(handler.obtainMessage(1));
	}

	protected void hidDialog() {
		reqing = false;
		handler.sendMessage(handler.obtainMessage(2));
	}

	/** 请求中返回true并提示 */
	protected boolean isReqing() {
		// Callers use the return value as a guard: true means skip starting another request, and
		// the toast tells the user why.
		if (reqing) {
			ToastUtil.toast(this, getString(R.string.isreqing));
		}
		return reqing;
	}

	protected void setupNavigationBar(int id) {
		navigationBar = (NavigationBar) findViewById(id);
	}

	public NavigationBar getNavigationBar() {
		return navigationBar;
	}

	/** 返回按钮，l为null时关闭当前界面 */
	protected void addBackBtn(final View.OnClickListener l) {
		View left = getLayoutInflater().inflate(R.layout.navigation_bar_left, null);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a listener given, the listener replaces finish entirely, so it must close
				// the screen itself if that is wanted.
				if (l != null) {
					l.onClick(v);
				} else {
					finish();
				}
			}
		});
		navigationBar.setLeftView(left);
	}

	public void setTitle(String title) {
		// The title view is inflated and attached to the bar only once; later calls only change
		// its text.
		if (titleView == null) {
			titleView = (TextView) getLayoutInflater().inflate(R.layout.navigation_bar_title, null);
			navigationBar.setMiddleView(titleView);
		}
		titleView.setText(title);
	}

	private ProgressDialog dialog;
	/**
	 * Message codes: 1 shows the dialog, 2 dismisses it, 3 shows the link error, 4 shows no
	 * network.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				try {
					// The dialog is created lazily and reused while it exists; code 2 sets it back
					// to null, so the next code 1 builds a new one.
					if (dialog == null) {
						dialog = new ProgressDialog(BaseActivity.this);
						dialog.setMessage("加载中，请稍后");
					}
					dialog.show();
				} catch (Exception e) {}
			} else if (msg.what == 2) {
				try {
					// A dismiss with no earlier show does nothing, since dialog is still null.
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				} catch (Exception e) {}
			} else if (msg.what == 3) {
				try {
					ToastUtil.toast(BaseActivity.this, getString(R.string.linteror));
				} catch (Exception e) {}
			} else if (msg.what == 4) {
				try {
					ToastUtil.toast(BaseActivity.this, getString(R.string.nonet));
				} catch (Exception e) {}
			}
		}
	};
}
