/*
 * Shows one job posting's details and lets the poster republish or edit it, or remove it. onCreate
 * reads ids and status strings from the launching intent, and refreshState sets the header and the
 * two buttons from them at once. jobsIntro then posts the job id to a detail endpoint chosen by
 * login type. On success it keeps the raw body in json, and refreshAttr fills the fields, replaces
 * type and job_stat with server values and runs refreshState again. tab_1 opens FabuActivity and
 * reloads the details when it returns; tab_2 compares the start time with now to choose between a
 * confirmed delete and RefuseActivity.
 */
package com.zendenor.ui.office.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.dialog.SweetAlertDialog;
import com.welvetec.AbLogUtil;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.DetailModel;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.job.RefuseActivity;
import com.zendenor.ui.office.FabuActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OfficeDetailActivity extends BaseActivity {

	private Context context;
	/**
	 * Starts as the intent's "type" extra and is replaced by the server's order_stat when that is
	 * non-empty; refreshState branches on "-1", "0", "1" and "3".
	 */
	private String type = "-1";

	private String type_index = "";

	private String order_stat = "";// 订单状态

	private String jobs_id = "";
	private String order_stat_txt = "";
	private String order_id = "";
	private String job_stat = "";
	/**
	 * Changed only by refreshAttr for login type 2, so before the details load a type "0" job
	 * keeps tab_2 visible.
	 */
	private String from_hunter = "0";
	private TextView is_send_job;// 抢单或找人

	private TextView status_title;
	private LinearLayout title_bg_ll;

	private Button tab1, tab2;
	private TextView zhifu_dexc;

	private TextView order_name, order_area, order_date, company_name,
			work_content, business_image_uri_uploaded;
	private TextView daiyu, yaoqiu, gzjy, xueli, gzsj, workaddress, fuli;

	/**
	 * Parsed by tab_2 to decide how to remove the job; it stays empty until a load succeeds, which
	 * sends tab_2 into its catch branch.
	 */
	private String start_time = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_office_item_3);

		context = this;
		// These strings drive refreshState before any server data arrives, and it calls equals on
		// job_stat, order_stat, type and type_index.
		type = getIntent().getExtras().getString("type");
		jobs_id = getIntent().getExtras().getString("id");
		order_id = getIntent().getExtras().getString("order_id");
		order_stat_txt = getIntent().getExtras().getString("order_stat_txt");
		job_stat = getIntent().getExtras().getString("job_stat");
		order_stat = getIntent().getExtras().getString("order_stat");
		type_index = getIntent().getExtras().getString("type_index");
		initBar();
		initAttr();
		App.getInstance().addActivity(this);
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toback();
			}
		});
		setTitle("职位详情");
	}

	private void initAttr() {
		RelativeLayout watting_rl = (RelativeLayout) findViewById(R.id.watting_rl);
		watting_rl.setVisibility(RelativeLayout.GONE);

		status_title = (TextView) findViewById(R.id.status_title);
		title_bg_ll = (LinearLayout) findViewById(R.id.title_bg_ll);
		zhifu_dexc = (TextView) findViewById(R.id.zhifu_dexc);
		tab1 = (Button) findViewById(R.id.tab_1);
		tab2 = (Button) findViewById(R.id.tab_2);
		// Both buttons dispatch to this activity's onClick override, which hands the click to
		// BaseActivity first.
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);

		status_title.setText(order_stat_txt);
		// Buttons are set from the intent values now and set again in refreshAttr once the details
		// load.
		refreshState();
		setupAttr();

		jobsIntro();
	}

	private void refreshState() {
		// Checked in priority order: job_stat "2" or "3", or "1" with order_stat "6", leaves only
		// tab_1 as republish whatever type is, e.g. job_stat "1" with order_stat "6" hides tab_2;
		// order_stat "7" hides both buttons; only after that does type choose the title and
		// buttons.
		if (job_stat.equals("2") || (job_stat.equals("1") && order_stat.equals("6")) || job_stat.equals("3")) {
			tab2.setVisibility(View.GONE);
			
			tab1.setText("重新发布");
		} else if (type_index.equals("1") && order_stat.equals("-1")
				&& job_stat.equals("0")) {
			// Same button state as above, for a type_index "1" listing with order_stat "-1" and
			// job_stat "0".
			tab2.setVisibility(View.GONE);
			tab1.setText("重新发布");
		} else {
			if (order_stat.equals("7")) {
				tab1.setVisibility(View.GONE);
				tab2.setVisibility(View.GONE);
			} else {
				// A type other than "-1", "0", "3" or "1" leaves the views as the layout and
				// earlier calls left them.
				if (type.equals("-1")) {
					status_title.setText("发布中");
					tab2.setVisibility(View.VISIBLE);
					status_title.setTextColor(getResources().getColor(
							R.color.green));
					title_bg_ll.setBackgroundColor(getResources().getColor(
							R.color.green));
				} else if (type.equals("0")) {
					tab1.setVisibility(View.GONE);
					status_title.setText("待确认");
					if (from_hunter.equals("0"))
						tab2.setVisibility(View.VISIBLE);
					else
						tab2.setVisibility(View.GONE);
				} else if (type.equals("3")) {
					status_title.setText("已完成");
					zhifu_dexc.setVisibility(View.VISIBLE);
					tab1.setText("重新发布");
					tab2.setVisibility(View.GONE);
				} else if (type.equals("1")) {
					tab1.setText("重新发布");
					// INVISIBLE keeps the buttons' space in the layout, unlike the GONE used
					// elsewhere.
					tab1.setVisibility(View.INVISIBLE);
					tab2.setVisibility(View.INVISIBLE);
				} 
			}
		}
	}

	private void setupAttr() {
		is_send_job = (TextView) findViewById(R.id.is_send_job);
		order_name = (TextView) findViewById(R.id.order_name);
		order_area = (TextView) findViewById(R.id.order_area);
		order_date = (TextView) findViewById(R.id.order_time);
		business_image_uri_uploaded = (TextView) findViewById(R.id.business_image_uri_uploaded);

		company_name = (TextView) findViewById(R.id.bianhao_desc);
		work_content = (TextView) findViewById(R.id.content_desc);

		daiyu = (TextView) findViewById(R.id.daiyu);
		yaoqiu = (TextView) findViewById(R.id.yaoqiu);
		gzjy = (TextView) findViewById(R.id.gzjy);
		xueli = (TextView) findViewById(R.id.xueli);
		gzsj = (TextView) findViewById(R.id.gzsj);
		workaddress = (TextView) findViewById(R.id.workaddress);
		fuli = (TextView) findViewById(R.id.fuli);

		((TextView) findViewById(R.id.bianhao_title)).setText("招  聘  方:");
		((TextView) findViewById(R.id.content_title)).setText("工作内容");
	}

	private void refreshAttr(DetailModel bean) {

		DetailModel.Data.Item item = null;
		// Login type 2 reads bean.data.job and shows the paid amount; other login types read
		// bean.data.item, matching the endpoint jobsIntro picked.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			item = bean.data.job;
			zhifu_dexc.setText("已成功支付" + item.money + "元");
			// Any exception here, such as a null target_hunter, leaves from_hunter at its previous
			// value.
			try {
				from_hunter = bean.data.target_hunter.from_hunter;
			} catch (Exception e) {
			}
		} else {
			item = bean.data.item;
		}

		company_name.setText(StringUtil.formatStr(item.publisher_name));
		work_content.setText(StringUtil.formatStr(item.work_des));

		daiyu.setText(StringUtil.formatStr(item.money) + " 元/天");
		yaoqiu.setText(StringUtil.formatStr(item.requirements));
		gzjy.setText(StringUtil.formatStr(item.work_years));
		xueli.setText(StringUtil.formatStr(item.edu_max));

		workaddress.setText(StringUtil.formatStr(item.work_address));
		// An empty or null welfare shows a placeholder in red_font1 instead.
		if (!StringUtil.isEmptyOrNull(item.welfare)) {
			fuli.setText(StringUtil.formatStr(item.welfare));
		} else {
			fuli.setTextColor(getResources().getColor(R.color.red_font1));
			fuli.setText("暂无");
		}

		String date = StringUtil.formatStr(item.start_time);
		this.start_time = date;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long da;
		// A start time that does not match the pattern leaves gzsj unchanged, while start_time
		// still holds the raw text.
		try {
			// 结束时间为开始时间后9小时
			da = dateFormat.parse(date).getTime() + 9 * 3600000;
			Date dates = new Date(da);
			String currStr = dateFormat.format(dates);
			gzsj.setText(date.substring(0, date.length() - 3)
					+ " - "
					+ currStr.split(" ")[1].substring(0, 5)
					+ "(一天工作时间为正常8小时工作时间外还包含1小时休息吃饭时间)");
		} catch (ParseException e) {

		}

		order_name.setText(StringUtil.formatStr(item.position_name));
		order_area.setText(StringUtil.formatStr(item.city_area_name));
		order_date.setText(StringUtil.formatStr(item.update_time.split(" ")[0]));
		
		// The server's order_stat wins when present, so refreshState and tab_1 test it instead of
		// the intent value.
		if(!StringUtil.isEmptyOrNull(item.order_stat))
			type = item.order_stat;
		
		// True when job_stat is "2", or when it is "0" and the intent's order_stat is "-1" or "9".
		editable = item.job_stat.equals("2") || (item.job_stat.equals("0") && (order_stat.equals("-1") || order_stat.equals("9"))) ;

		// Only bean.data.item is read here; an uploaded flag of "0" switches the badge to
		// kuang_bg2 with white text, and its label follows publish_user_type, where "2" gives one
		// label and any other value the other.
		if (bean.data.item != null
				&& !StringUtil.isEmptyOrNull(bean.data.item.business_image_uri_uploaded)) {
			if (bean.data.item.business_image_uri_uploaded.equals("0")) {
				business_image_uri_uploaded
						.setBackgroundResource(R.drawable.kuang_bg2);
				business_image_uri_uploaded.setTextColor(getResources().getColor(
						R.color.white));
			}
			try {
				if (bean.data.item.publish_user_type.equals("2")) {
					business_image_uri_uploaded.setText("营业执照副本");
				} else {
					business_image_uri_uploaded.setText("身份证");
				}
			} catch (Exception e) {

			}
		}

		// The server's job_stat replaces the intent's, so the refreshState() call below tests it too.
		job_stat = item.job_stat;
		// Besides the orange header, this sets the same button state that refreshState applies to
		// job_stat "2".
		if (item.job_stat.equals("2")) {
			status_title.setTextColor(getResources().getColor(R.color.orange));
			title_bg_ll.setBackgroundColor(getResources().getColor(
					R.color.orange));

			tab2.setVisibility(View.GONE);
			tab1.setText("重新发布");
		}
		
		try {
			// "0" picks the first label and any other value the second; a null is_send_job is
			// swallowed and the text stays as it was.
			is_send_job.setText(item.is_send_job.equals("0") ? "抢单" : "找人");
		} catch (Exception e){}

		refreshState();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = IIntent.getInstance();

		switch (v.getId()) {

		case R.id.tab_1:// 重新发布(编辑)

			intent.setClass(context, FabuActivity.class);
			// isEdit is true only for type "-1", type_index "0" and job_stat "0"; json is empty if
			// no detail load has succeeded.
			if (type.equals("-1") && type_index.equals("0") && job_stat.equals("0"))
				intent.putExtra("isEdit", true);
			else
				intent.putExtra("isEdit", false);
			intent.putExtra("json", json);
			intent.putExtra("jobs_id", jobs_id);
			// Request code 101 is matched in onActivityResult to reload the details.
			startActivityForResult(intent, 101);

			break;

		case R.id.tab_2:// 删除职位
			SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			try {

				// Now and start_time are parsed with the same pattern; a start still ahead asks
				// for confirmation and deletes, otherwise RefuseActivity gets the ids and start
				// time.
				long now = sfd.parse(StringUtil.getFullDate()).getTime();
				long start = sfd.parse(start_time).getTime();

				if (start - now > 0) {
					SweetAlertDialog dialog = new SweetAlertDialog(context, 4);

					dialog.setContentclick(new SweetAlertDialog.contentClick() {

						@Override
						public void click() {
							UserPublish_deleteJob();
						}
					});
					dialog.show();
				} else {
					intent.setClass(context, RefuseActivity.class);
					intent.putExtra("title", "撤销理由");
					intent.putExtra("jobs_id", jobs_id);
					intent.putExtra("order_id", order_id);
					intent.putExtra("job_start_time", start_time);
					startActivity(intent);
				}
			} catch (Exception e) {
				// Any failure, including an empty start_time before the details load, falls back
				// to the confirm-and-delete dialog.
				SweetAlertDialog dialog = new SweetAlertDialog(context, 4);

				dialog.setContentclick(new SweetAlertDialog.contentClick() {

					@Override
					public void click() {
						UserPublish_deleteJob();
					}
				});
				dialog.show();
			}

			break;
		default:
			break;
		}
	}

	// 删除职位
	private void UserPublish_deleteJob() {
		RequestParams params = new RequestParams();
		params.put("order_id", order_id);
		params.put("id", jobs_id);
		// order_id and id come from the intent extras, while the token is read from stored
		// preferences at call time.
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		AbLogUtil.d(URL.UserPublish_deleteJob + "?" + params.toString());

		// A fresh AsyncHttpClient is used here, while jobsIntro posts through IHttp.
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post(URL.UserPublish_deleteJob, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int status, String content) {
						super.onSuccess(status, content);
						hidDialog();
						AbLogUtil.d(content);

						JSONObject json = JSONObject.parseObject(content);
						// Code "0" sets App.isDeleteJobToHis, calls App.getInstance().clear() and
						// finishes; the server's msg is toasted on either outcome.
						if (json.getString("code").equals("0")) {
							App.isDeleteJobToHis = true;
							App.getInstance().clear();
							finish();
						}
						ToastUtil.toast(context, json.getString("msg"));
					}

					@Override
					public void onFailure(Throwable arg0, String content) {
						super.onFailure(arg0, content);
						hidDialog();
						linkError();
					}
				});
	}

	private void jobsIntro() {
		showDialog();
		RequestParams params = new RequestParams();
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		params.put("id", jobs_id);
		String url = "";
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			url = URL.publisher_detailJob;
		} else {
			url = URL.detailJob;
		}
		
		// order_id is sent to either endpoint.
		params.put("order_id", order_id);
		
		AbLogUtil.d(url + "?" + params.toString());
		IHttp.getInstance(context).post(url, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int status, String content) {
						super.onSuccess(status, content);
						AbLogUtil.d(content);
						hidDialog();
						// Parse errors and exceptions thrown by refreshAttr are only printed,
						// leaving the screen in its intent-based state.
						try {
							DetailModel data = JSONObject.parseObject(content,
									DetailModel.class);
							if (data.flag()) {
								// json changes only when flag() passes, so tab_1 forwards the last
								// accepted response.
								json = content;
								refreshAttr(data);
							} else
								ToastUtil.toast(context, data.msg);

						} catch (Exception e) {
							e.printStackTrace();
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// toback finishes with a result, and the super call still runs for the same key.
			toback();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void toback() {
		Intent intent = IIntent.getInstance();
		intent.putExtra("ischange", true);
		// RESULT_OK with ischange true is returned on both the hardware back key and the bar's
		// back arrow.
		this.setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101) {
			// Any result code for request 101, including a cancel, reloads the details after 500
			// ms through a Handler on the main thread.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					jobsIntro();
				}
			}, 500);
		}
	}

	/**
	 * Raw body of the last detail response that passed flag(), forwarded to FabuActivity by tab_1.
	 */
	private String json = "";
	/**
	 * Recomputed by refreshAttr from job_stat and order_stat on each successful load.
	 */
	private boolean editable = true;

}
