/*
 * Collects three ratings and optional text for one job and posts them to a server. Each rating-bar
 * change and each text edit sends message 1 to the handler. The handler recomputes whether
 * anything has been entered, stores that in isCanceled and recolors the confirm button. onClick
 * reads isCanceled before calling discuss. The login_type preference picks the tab labels, the
 * endpoint and the cleanup done after a successful post.
 */
package com.zendenor.ui.mine.pingjia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.URL;
import com.welvetec.AbLogUtil;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.welvetec.UIUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;

public class PJActivity extends BaseActivity {

	private TextView tab1, tab2, tab3;
	private RatingBar bar1, bar2, bar3;
	private Button save;
	private Context context;
	/**
	 * Filled from the launching intent's jobs_id extra and sent as the id parameter of the post.
	 */
	private String jobs_id = "";
	private EditText discuss_content;
	/**
	 * Set in beforeTextChanged and cleared in afterTextChanged, so each text edit sends one
	 * recheck message to the handler.
	 */
	private boolean isRefresh = true;
	/**
	 * True when at least one rating is above zero or the trimmed text is non-empty, as computed by
	 * the handler; the confirm click is refused while it is false.
	 */
	private boolean isCanceled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_pingjia_persion_layout);
		context = this;
		// getExtras() is dereferenced directly, so the launching intent must carry extras.
		jobs_id = this.getIntent().getExtras().getString("jobs_id");
		initBar();
		initAttr();
	}

	private void initAttr() {
		bar1 = (RatingBar) findViewById(R.id.pingji_1);
		bar2 = (RatingBar) findViewById(R.id.pingji_2);
		bar3 = (RatingBar) findViewById(R.id.pingji_3);
		bar1.setIsIndicator(false);
		bar2.setIsIndicator(false);
		bar3.setIsIndicator(false);
		tab1 = (TextView) findViewById(R.id.pj_tab1);
		tab2 = (TextView) findViewById(R.id.pj_tab2);
		tab3 = (TextView) findViewById(R.id.pj_tab3);
		save = (Button) findViewById(R.id.save_button);
		save.setText("确\t认");
		save.setOnClickListener(this);
		// Starts grey because nothing is entered yet; the handler switches it to blue once there
		// is input.
		save.setBackgroundResource(R.drawable.btn_grey);

		// Only this login_type value replaces the labels; for any other value the layout's own
		// labels stay.
		if (App.getInstance().getPreUtils().login_type.getValue() == 1) {
			tab1.setText("工作环境:");
			tab2.setText("工作气氛:");
			tab3.setText("工作匹配度:");
		}

		discuss_content = (EditText) findViewById(R.id.discuss_content);
		UIUtil.setHint(discuss_content, "请输入其他评价");

		bar1.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				handler.sendMessage(handler.obtainMessage(1));
			}
		});

		bar2.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				handler.sendMessage(handler.obtainMessage(1));
			}
		});
		bar3.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				handler.sendMessage(handler.obtainMessage(1));
			}
		});

		discuss_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				isRefresh = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isRefresh) {
					isRefresh = false;
					handler.sendMessage(handler.obtainMessage(1));
				}
			}
		});

	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		setTitle("评价");
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.save_button:
			// Shows a prompt and skips the post while nothing has been entered.
			if (!isCanceled) {
				ToastUtil.toast(context, "请打分");
				return;
			}
			discuss();
			break;
		}
	}

	private void discuss() {
		RequestParams params = new RequestParams();
		params.put("id", jobs_id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		// Ratings are truncated to whole numbers, so 3.5 stars is sent as "3".
		params.put("score1", String.valueOf((int) bar1.getRating()));
		params.put("score2", String.valueOf((int) bar2.getRating()));
		params.put("score3", String.valueOf((int) bar3.getRating()));
		params.put("des", discuss_content.getText().toString().trim());
		showDialog();
		String url = "";
		// login_type 2 posts to one endpoint and every other value to the other.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			url = URL.OrderPublish_discuss;
		} else {
			url = URL.OrderHunter_discuss;
		}
		AbLogUtil.d(url);
		new AsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				hidDialog();
				AbLogUtil.d(content);
				JSONObject json = JSONObject.parseObject(content);
				// Only code "0" runs the cleanup and closes the screen; the server's msg is
				// toasted in every success case.
				if (json.getString("code").equals("0")) {
					// The cleanup depends on login_type: reset() runs for 2; otherwise
					// isHunnterEnd is set and clear() runs.
					if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
						App.getInstance().reset();
					} else {
						App.isHunnterEnd = true;
						App.getInstance().clear();
					}
					finish();
				}
				ToastUtil.toast(context, json.getString("msg"));
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				hidDialog();
				linkError();
			}
		});
	}

	/**
	 * Ignores msg.what: any message re-reads the three bars and the trimmed text, then updates
	 * isCanceled and the button background together.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (bar1.getRating() > 0 || bar2.getRating() > 0 || bar3.getRating() > 0
					|| !StringUtil.isEmptyOrNull(discuss_content.getText().toString().trim())) {
				isCanceled = true;
				save.setBackgroundResource(R.drawable.btn_blue);
			} else {
				isCanceled = false;
				save.setBackgroundResource(R.drawable.btn_grey);
			}
		}
	};
}
