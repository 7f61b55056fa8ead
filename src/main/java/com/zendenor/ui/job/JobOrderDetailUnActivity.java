/*
 * Shows one job order that the user has not yet accepted, and lets the user accept it, refuse it,
 * open its work location on a map, or read the insurance agreement. onCreate reads the order id
 * and a type code from the intent and binds the views. It then registers the activity with App
 * after clearing App's list. Each onResume schedules detail(), which posts the id and token and
 * passes a successful DetailModel to refreData to fill the views. refreData also restarts a
 * one-second countdown on the shared timerHandler, and onDestroy cancels it.
 */
package com.zendenor.ui.job;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.URL;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.DetailModel;
import com.zendenor.App;
import com.zendenor.map.MapAddressActivity;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.other.DetailActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 接单详情(未接)
 */
public class JobOrderDetailUnActivity extends BaseActivity {
	/**
	 * Picks the status title from Config.job_order_un. A value of 4 hides the action buttons and
	 * shows the refusal reason. The agree button sends a request only when the value is 0.
	 */
	private int type = 0;
	/**
	 * The order id from the launching intent. It is sent as "id" in both requests and passed to
	 * the refuse screen.
	 */
	private String jobs_id = "";
	private Context context;

	private RelativeLayout watting_rl;
	private TextView watting_desc_time_seconds;
	private LinearLayout tab_group, refuse_because_ll, baoxian_check_ll;
	private CheckBox baoxian_check;
	private TextView is_send_job;
	private TextView order_name, order_area, order_date;// 名称、地区、时间
	private TextView fuli, company_name, workaddress, gzsj, xueli, gzjy, yaoqiu,
			daiyu, bianhao_desc, content_desc, content_desc2, watting_desc,
			status_title;
	private RelativeLayout work_address_pos;
	/**
	 * Copied from the last successful detail response and forwarded to the map screen. They stay
	 * empty until the first load succeeds.
	 */
	private String address = "", loc_x = "", loc_y = "", province_name = "",
			city_name = "", city_area_name = "";
	/**
	 * True when the order's from_hunter field is "1". In that case the buttons and the insurance
	 * checkbox are hidden and a waiting message is shown instead.
	 */
	private boolean from_hunter = false;

	private Button tab1, tab2;
	/**
	 * One main-thread handler runs both the delayed reload and the countdown ticks, so a single
	 * removeCallbacksAndMessages call in onDestroy cancels both.
	 */
	private Handler timerHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.group_office_item_3);
		context = this;
		// getExtras() is read without a null check, so the launching intent must carry "type" and
		// "jobs_id".
		this.type = getIntent().getExtras().getInt("type");
		this.jobs_id = getIntent().getExtras().getString("jobs_id");

		initBar();
		initAttr();

		initContent();

		App.getInstance().clear();
		App.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads on every resume, so returning from the refuse or map screen shows the order's
		// current state.
		timerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				detail();
			}
		}, 500);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Stops pending ticks and the delayed reload so the handler does not keep updating
			// views after the activity is destroyed.
			timerHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);

		addBackBtn(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toback();
			}
		});

		setTitle("订单详情");
	}

	private void initAttr() {
		is_send_job = (TextView) findViewById(R.id.is_send_job);
		watting_rl = (RelativeLayout) findViewById(R.id.watting_rl);
		watting_desc_time_seconds = (TextView) findViewById(R.id.watting_desc_time_seconds);
		watting_desc = (TextView) findViewById(R.id.watting_desc);
		baoxian_check_ll = (LinearLayout) findViewById(R.id.baoxian_check_ll);
		baoxian_check = (CheckBox) findViewById(R.id.baoxian_check);
		baoxian_check.setChecked(false);
		order_area = (TextView) findViewById(R.id.order_area);
		order_date = (TextView) findViewById(R.id.order_time_2);
		order_date.setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.order_time)).setVisibility(View.GONE);

		refuse_because_ll = (LinearLayout) findViewById(R.id.refuse_because_ll);
		tab_group = (LinearLayout) findViewById(R.id.tab_group);
		status_title = (TextView) findViewById(R.id.status_title);
		// type indexes the array directly, so it must lie within the array's bounds.
		status_title.setText(Config.job_order_un[type]);
		if (type == 4) {
			tab_group.setVisibility(View.GONE);
			refuse_because_ll.setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.isbaoxianxieyi))
					.setOnClickListener(this);
			baoxian_check_ll.setVisibility(View.VISIBLE);
			tab1 = (Button) findViewById(R.id.tab_1);
			tab2 = (Button) findViewById(R.id.tab_2);
			tab1.setText("拒绝接单");
			tab2.setText("同意接单");
			tab1.setOnClickListener(this);
			tab2.setOnClickListener(this);
		}

		setupAttr();
	}

	private void setupAttr() {
		work_address_pos = (RelativeLayout) findViewById(R.id.work_address_pos);
		work_address_pos.setVisibility(View.VISIBLE);
		work_address_pos.setOnClickListener(this);

		// company_name and bianhao_desc are both bound to R.id.bianhao_desc, so the two writes of
		// publisher_name in refreData land on the same view.
		company_name = (TextView) findViewById(R.id.bianhao_desc);

		((TextView) findViewById(R.id.bianhao_title)).setText("招  聘  方:");
		((TextView) findViewById(R.id.content_title)).setText("工作内容");

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = IIntent.getInstance();
		switch (v.getId()) {
		case R.id.tab_1:
			intent.setClass(context, RefuseActivity.class);
			intent.putExtra("jobs_id", jobs_id);
			startActivity(intent);
			break;

		case R.id.tab_2:
			// For any type other than 0, tapping agree does nothing. With type 0 and the box
			// unchecked, a toast is shown and no request is sent.
			if (this.type == 0) {
				if (!this.baoxian_check.isChecked()) {
					ToastUtil.toast(context, "请先阅读并同意《保险协议》");
					return;
				}
				agreeJob();
			}
			break;
		case R.id.work_address_pos:
			intent.setClass(context, MapAddressActivity.class);
			intent.putExtra("province", province_name);
			intent.putExtra("city", city_name);
			intent.putExtra("address", address);
			intent.putExtra("city_area_name", city_area_name);
			// loc_x is passed as "lat" and loc_y as "lon".
			intent.putExtra("lat", loc_x);
			intent.putExtra("lon", loc_y);
			startActivity(intent);
			break;

		case R.id.isbaoxianxieyi:
			intent.setClass(context, DetailActivity.class);
			intent.putExtra("type", 6);
			startActivity(intent);
			break;
		}
	}

	/**
	 * 同意接单
	 */
	private void agreeJob() {
		RequestParams params = new RequestParams();
		params.put("id", jobs_id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());

		showDialog();
		AbLogUtil.d(URL.OrderHunter_agreeJob + "?id=" + jobs_id);
		new AsyncHttpClient().post(URL.OrderHunter_agreeJob, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);

						hidDialog();
						AbLogUtil.d(content);
						JSONObject json = JSONObject.parseObject(content);

						// Only a code of "0" counts as success: it sets the global
						// App.isHunnterAgree flag and closes the screen. Any other code shows the
						// server's msg and keeps the screen open.
						if (json.getString("code").equals("0")) {
							App.isHunnterAgree = true;
							finish();
						} else {
							ToastUtil.toast(context, json.getString("msg"));
						}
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
	 * 获取详情信息
	 */
	private void detail() {
		RequestParams params = new RequestParams();
		params.put("id", jobs_id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());

		showDialog();
		AbLogUtil.d(URL.OrderHunter_detail + "?id=" + jobs_id);
		// Unlike agreeJob, which builds a new AsyncHttpClient, this request goes through the IHttp
		// instance for this context.
		IHttp.getInstance(context).post(URL.OrderHunter_detail, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);

						hidDialog();
						AbLogUtil.d(content);
						DetailModel model = JSONObject.parseObject(content,
								DetailModel.class);
						// On failure, only an isExit response clears the activity stack, opens login
						// and closes this screen.
						if (model.flag()) {
							refreData(model);
						} else {
							if (model.isExit()) {
								Intent intent = IIntent.getInstance();
								App.getInstance().clear();
								intent.setClass(context, LoginActivity.class);
								startActivity(intent);
								finish();
							}
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);

						hidDialog();
						linkError();
					}
				});
	}

	private String agree_time_out_seconds = "";

	private void refreData(DetailModel bean) {
		address = bean.data.order.work_address;
		city_area_name = bean.data.order.city_area_name;
		loc_x = bean.data.order.loc_x;
		loc_y = bean.data.order.loc_y;
		province_name = bean.data.order.province_name;
		city_name = bean.data.order.city_name;
		from_hunter = bean.data.order.from_hunter.equals("1");
		order_area.setText(StringUtil.formatStr(bean.data.order.city_area_name));
		company_name.setText(StringUtil
				.formatStr(bean.data.order.publisher_name));
		// Splitting on the first space keeps only the date part of a "yyyy-MM-dd HH:mm:ss" value.
		order_date.setText(StringUtil.formatStr(bean.data.order.update_time
				.split(" ")[0]));// 先显示更新时间

		bianhao_desc.setText(StringUtil.formatStr(bean.data.order.publisher_name));
		daiyu.setText(StringUtil.formatStr(bean.data.order.money) + "元/天");
		yaoqiu.setText(StringUtil.formatStr(bean.data.order.requirements));
		gzjy.setText(StringUtil.formatStr(bean.data.order.work_years));
		xueli.setText(StringUtil.formatStr(bean.data.order.edu_max));

		String date = StringUtil.formatStr(bean.data.order.start_time);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dt;
		try {
			dt = df.parse(date);
			// 结束时间为开始时间加9小时
			long da = dt.getTime() + 32400000;
			dt = new Date(da);
			String currStr = df.format(dt);

			// Example: a start value ending in "08:30:00" is cut by three characters to end in
			// "08:30". The end time "17:30:00" is cut to "17:30". If parsing fails, the view keeps
			// its previous text.
			gzsj.setText(
					date.substring(0, date.length() - 3) + " - "
							+ currStr.split(" ")[1].substring(0, 5)
							+ "(一天工作时间为正常8小时工作时间外还包含1小时休息吃饭时间)");
		} catch (ParseException e) {
		}

		workaddress.setText(StringUtil.formatStr(bean.data.order.work_address));
		// A null or empty welfare value shows a red placeholder instead.
		if (!StringUtil.isEmptyOrNull(StringUtil
				.formatStr(bean.data.order.welfare)))
			fuli.setText(StringUtil.formatStr(bean.data.order.welfare));
		else {
			fuli.setTextColor(getResources().getColor(R.color.red_font1));
			fuli.setText("暂无");
		}

		content_desc.setText(StringUtil.formatStr(bean.data.order.work_des));
		content_desc2.setText(StringUtil.formatStr(bean.data.order.cancel_msg));

		order_name
				.setText(StringUtil.formatStr(bean.data.order.position_name));

		// Orders not sent by the hunter side keep the buttons visible and ask for an action before
		// the countdown ends.
		if (!from_hunter) {
			// 是发布方发出的工单
			watting_desc.setText("请您在倒计时结束之前进行操作 ");
			tab_group.setVisibility(View.VISIBLE);
		} else {
			baoxian_check_ll.setVisibility(View.GONE);
			tab_group.setVisibility(View.GONE);
			watting_desc.setText("请耐心等待发布方确认");
		}

		try {
			// Cancels any running countdown before a new one starts. Without this, each reload
			// would add another ticker and the display would count down faster.
			timerHandler.removeCallbacks(runnable);
		} catch (Exception e) {
		}
		try {
			agree_time_out_seconds = bean.data.order.agree_time_out_seconds;
			// A value of "0" shows 00:00 at once. A null or non-numeric value throws inside the
			// try, so the timer stays stopped. Example: "120" sets TOTAL_TIME to 120, and the
			// first tick runs at once and shows 119.
			if (bean.data.order.agree_time_out_seconds.equals("0")) {
				watting_desc_time_seconds.setText("00:00");
			} else {
				TOTAL_TIME = Integer.parseInt(agree_time_out_seconds);
				timerHandler.postDelayed(runnable, 0);
			}
		} catch (Exception e) {
		}

		// This runs after the from_hunter branch, which may have made tab_group visible, so type 4
		// always ends with the buttons and the waiting row hidden.
		if (type == 4) {
			tab_group.setVisibility(View.GONE);
			watting_rl.setVisibility(View.GONE);
		}

		try {
			// "0" gives the first label and any other value gives the second. A null field throws
			// NullPointerException, which is caught, leaving the label unchanged.
			is_send_job
					.setText(bean.data.order.is_send_job.equals("0") ? "抢单"
							: "找人");
		} catch (Exception e) {
		}
	}

	private void initContent() {
		order_name = (TextView) findViewById(R.id.order_name);
		fuli = (TextView) findViewById(R.id.fuli);
		workaddress = (TextView) findViewById(R.id.workaddress);
		gzsj = (TextView) findViewById(R.id.gzsj);
		xueli = (TextView) findViewById(R.id.xueli);
		gzjy = (TextView) findViewById(R.id.gzjy);
		yaoqiu = (TextView) findViewById(R.id.yaoqiu);
		daiyu = (TextView) findViewById(R.id.daiyu);
		bianhao_desc = (TextView) findViewById(R.id.bianhao_desc);
		content_desc = (TextView) findViewById(R.id.content_desc);
		content_desc2 = (TextView) findViewById(R.id.content_desc2);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sets the ischange result through toback before the default key handling runs.
			toback();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void toback() {
		Intent intent = IIntent.getInstance();
		// Tells the caller whether an order change was seen while this screen was open.
		intent.putExtra("ischange", ischange);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Counts down one second per tick: it decrements TOTAL_TIME, shows the remaining time and
	 * reposts itself after 1000 ms.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			TOTAL_TIME--;
			// When TOTAL_TIME reaches zero, the display is pinned at 00:00 and the runnable is not
			// posted again.
			if (TOTAL_TIME > 0) {
				watting_desc_time_seconds.setText(StringUtil
						.formatTime(TOTAL_TIME));
				timerHandler.postDelayed(this, 1000);
			} else {
				watting_desc_time_seconds.setText("00:00");
				timerHandler.removeCallbacks(runnable);
			}
		}
	};

	/**
	 * Holds the seconds left. It is replaced by the server's agree_time_out_seconds before the
	 * countdown starts.
	 */
	private int TOTAL_TIME = 30;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// getBoolean returns false when the key is absent, so any result with extras triggers a
		// reload unless it carries ischange set to true.
		if (data != null && data.getExtras() != null
				&& !data.getExtras().getBoolean("ischange")) {
			ischange = true;
			detail();
		}
	}

	/**
	 * Becomes true once a returned result has triggered a reload, and is reported back through
	 * toback.
	 */
	private boolean ischange = false;
}
