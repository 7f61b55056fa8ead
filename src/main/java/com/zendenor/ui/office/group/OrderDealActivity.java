/*
 * Shows one order from the publisher's side: the hired worker's profile, the job terms, and action
 * buttons that depend on an order state code. onCreate reads the ids and a first state from the
 * launching intent and draws the buttons from that state. Each onResume then fetches the full
 * detail through orderDetail, and refresh fills every view and redraws the buttons from the
 * server's state. State "2" offers withdrawal and arrival confirmation, "7" swaps the buttons for
 * a countdown driven by timerHandler and runnable, and other states offer rating and a repeat
 * invitation.
 */
package com.zendenor.ui.office.group;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.RoundImageView;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.job.RefuseActivity;
import com.zendenor.ui.mine.pingjia.PJActivity;
import com.zendenor.ui.msg.chat.ChatActivity;
import com.zendenor.ui.office.FabuActivity;
import com.zendenor.ui.other.PhotoShowActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderDealActivity extends BaseActivity {
	private LinearLayout zhaopinfang_ll, tab_group, title_bg_ll;
	private Context context;
	private RoundImageView icon;
	private TextView company_name, daiyu, yaoqiu, gzjy, xueli, gzsj,
			workaddress, fuli, status_title, watting_work_end, content_desc,
			is_send_job, publisher_name_fang, zhifu_dexc;
	private Button tab1, tab2;
	/**
	 * All start empty: onCreate fills jobs_id, order_id, order_stat and order_stat_txt from the
	 * intent, and refresh fills the rest from the server; json keeps the raw detail response so
	 * the repeat invitation can pass it on to FabuActivity.
	 */
	private String target_job_id = "", jobs_id = "", order_stat = "",
			order_stat_txt = "", order_id = "", this_job_id = "",
			job_start_time = "", json = "", hunter_face = "", user_mobile = "",
			user_id = "", true_name = "", my_discuss_id = "",
			working_time_out_seconds = "", working_time_out = "";
	private RelativeLayout watting_rl;
	private TextView hunner_name, hunner_max_edu, hunner_work_year,
			order_autho_1, order_autho_2, order_autho_3, order_autho_4,
			hunner_jibie, persionId, work_content;
	private ImageView hunner_sex, chat_img_in_jober;
	private RatingBar ratingBar;
	/**
	 * Seconds left in the state "7" countdown; refresh replaces the initial 30 with the server's
	 * value before starting runnable.
	 */
	private int TOTAL_TIME = 30;
	private Handler timerHandler = new Handler();
	/**
	 * Ticks once a second and decrements before it displays, so a start of 90 first shows
	 * formatTime(89); when the count reaches 0 it shows 00:00 and stops reposting itself.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			TOTAL_TIME = TOTAL_TIME - 1;
			if (TOTAL_TIME > 0) {
				watting_work_end.setText(StringUtil.formatTime(TOTAL_TIME));
				timerHandler.postDelayed(runnable, 1000);
			} else {
				watting_work_end.setText("00:00");
				timerHandler.removeCallbacks(runnable); // 停止Timer
			}
		}
	};
	private boolean ischange = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_already_layout);
		context = this;
		// The extras must include order_stat and order_stat_txt, because refreshState calls equals
		// on order_stat before any server data arrives.
		jobs_id = getIntent().getExtras().getString("id");
		order_id = getIntent().getExtras().getString("order_id");
		order_stat = getIntent().getExtras().getString("order_stat");
		order_stat_txt = getIntent().getExtras().getString("order_stat_txt");
		initBar();
		LinearLayout office_ll = (LinearLayout) findViewById(R.id.group_item_olny_company);
		office_ll.setVisibility(View.GONE);
		initAttr();
		App.getInstance().reset();
		App.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the rating, withdrawal or publish screens
		// fetches the order again; the fetch starts 500 ms after the screen resumes.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				orderDetail(URL.publisher_orderDetail);
			}
		}, 500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Drops a pending countdown tick so runnable does not write to watting_work_end after
			// the activity is destroyed.
			timerHandler.removeCallbacks(runnable); // 停止Timer
		} catch (Exception e) {
		}
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toback();
			}
		});
		View view = LayoutInflater.from(context).inflate(
				R.layout.navigation_bar_img, null);
		ImageView img = (ImageView) view.findViewById(R.id.navigation_imageview);
		img.setImageResource(R.drawable.icon_phone);
		// Clicks on this phone icon reach onClick under navigation_imageview, which dials
		// user_mobile.
		img.setOnClickListener(this);
		getNavigationBar().setRightView(view);
		setTitle("订单详情");
	}

	private void initAttr() {
		zhaopinfang_ll = (LinearLayout) findViewById(R.id.zhaopinfang_ll);
		zhaopinfang_ll.setVisibility(View.VISIBLE);
		publisher_name_fang = (TextView) findViewById(R.id.publisher_name_fang);
		is_send_job = (TextView) findViewById(R.id.is_send_job);
		chat_img_in_jober = (ImageView) findViewById(R.id.chat_img_in_jober);
		chat_img_in_jober.setOnClickListener(this);
		watting_work_end = (TextView) findViewById(R.id.watting_work_end);
		tab_group = (LinearLayout) findViewById(R.id.tab_group);
		watting_rl = (RelativeLayout) findViewById(R.id.group_item_watting_2);
		content_desc = (TextView) findViewById(R.id.content_desc);
		TextView content_title = (TextView) findViewById(R.id.content_title);
		content_title.setText("工作内容");
		status_title = (TextView) findViewById(R.id.status_title);
		title_bg_ll = (LinearLayout) findViewById(R.id.title_bg_ll);
		zhifu_dexc = (TextView) findViewById(R.id.zhifu_dexc);
		tab1 = (Button) findViewById(R.id.tab_1);
		tab2 = (Button) findViewById(R.id.tab_2);
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		// Draws the buttons from the intent's state first; refresh later redraws them from the
		// fetched state, so both paths must agree on the state codes.
		refreshState();
		setupAtt();
	}

	/**
	 * Chooses the footer from order_stat: "2" gives withdraw and confirm-arrival buttons plus the
	 * chat icon, "7" hides the buttons and shows the waiting panel, and any other code gives rate
	 * and invite-again buttons with a green title bar.
	 */
	private void refreshState() {
		status_title.setText(order_stat_txt);
		watting_rl.setVisibility(View.GONE);
		tab_group.setVisibility(View.VISIBLE);
		if (order_stat.equals("2")) {
			tab1.setText("申请撤单");
			tab2.setText("确认到岗");
			zhifu_dexc.setVisibility(View.GONE);
			tab1.setBackgroundResource(R.drawable.btn_2);
			tab2.setBackgroundResource(R.drawable.btn_1);
			chat_img_in_jober.setVisibility(View.VISIBLE);
		} else if (order_stat.equals("7")) {
			watting_rl.setVisibility(View.VISIBLE);
			tab_group.setVisibility(View.GONE);
		} else {
			tab1.setText("开始评价");
			tab2.setText("继续邀请");
			tab1.setBackgroundResource(R.drawable.btn_1);
			tab2.setBackgroundResource(R.drawable.btn_2);
			zhifu_dexc.setVisibility(View.VISIBLE);
			status_title.setTextColor(getResources().getColor(R.color.green));
			title_bg_ll.setBackgroundColor(getResources()
					.getColor(R.color.green));
		}
	}

	private void setupAtt() {
		icon = (RoundImageView) findViewById(R.id.item_icon_small);
		icon.setOnClickListener(this);
		persionId = (TextView) findViewById(R.id.item_id_small);
		hunner_name = (TextView) findViewById(R.id.hunner_name);
		hunner_sex = (ImageView) findViewById(R.id.hunner_sex);
		hunner_max_edu = (TextView) findViewById(R.id.hunner_max_edu);
		hunner_work_year = (TextView) findViewById(R.id.hunner_work_year);
		order_autho_1 = (TextView) findViewById(R.id.order_autho_1);
		order_autho_2 = (TextView) findViewById(R.id.order_autho_2);
		order_autho_3 = (TextView) findViewById(R.id.order_autho_3);
		order_autho_4 = (TextView) findViewById(R.id.order_autho_4);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar_all);
		hunner_jibie = (TextView) findViewById(R.id.hunner_jibie);
		company_name = (TextView) findViewById(R.id.bianhao_desc);
		// The same view as content_desc in initAttr, so refresh writes work_des into it twice
		// through two fields.
		work_content = (TextView) findViewById(R.id.content_desc);
		daiyu = (TextView) findViewById(R.id.daiyu);
		yaoqiu = (TextView) findViewById(R.id.yaoqiu);
		gzjy = (TextView) findViewById(R.id.gzjy);
		xueli = (TextView) findViewById(R.id.xueli);
		gzsj = (TextView) findViewById(R.id.gzsj);
		workaddress = (TextView) findViewById(R.id.workaddress);
		fuli = (TextView) findViewById(R.id.fuli);
	}

	private void refresh(DetailModel bean) {
		order_stat_txt = bean.data.target_hunter.order_stat_txt;
		order_stat = bean.data.target_hunter.order_stat;
		job_start_time = bean.data.target_job.start_time;
		target_job_id = bean.data.target_job.id;
		my_discuss_id = bean.data.target_hunter.my_discuss_id;
		this_job_id = bean.data.target_hunter.job_id;
		user_id = bean.data.target_hunter.user_id;
		// The intent's order_id is kept unless the server sends a non-empty one.
		if (!StringUtil.isEmptyOrNull(bean.data.target_hunter.order_id))
			order_id = bean.data.target_hunter.order_id;
		// is_send_job "0" is labelled 抢单; any other value is labelled 找人.
		is_send_job.setText(bean.data.target_job.is_send_job.equals("0") ? "抢单"
				: "找人");
		user_mobile = bean.data.target_hunter.user_mobile;
		content_desc.setText(bean.data.target_job.work_des);
		// Kept as a full URL for PhotoShowActivity when the avatar is tapped.
		hunter_face = URL.BASE_IMG + bean.data.target_hunter.icon_face;
		ImageLoader.getInstance().displayImage(
				URL.BASE_IMG + bean.data.target_hunter.icon_face, icon,
				App.getInstance().getOptionsP());
		true_name = bean.data.target_hunter.true_name;
		hunner_name.setText(true_name);
		// Sex "1" picks icon_nan; every other value, including an empty one, picks icon_nv.
		hunner_sex
				.setImageResource((bean.data.target_hunter.sex.equals("1")) ? R.drawable.icon_nan
						: R.drawable.icon_nv);
		hunner_max_edu.setText(bean.data.target_hunter.edu_max);
		hunner_work_year.setText(bean.data.target_hunter.age + "岁");
		hunner_jibie.setText(StringUtil
				.currentPJ(bean.data.target_hunter.score_sum));
		persionId
				.setText("ID:" + StringUtil.formatStr(bean.data.target_hunter.code_self).toUpperCase());
		// The rating is set only when score_sum is non-empty, and score_sum must then parse as a
		// float.
		if (!StringUtil.isEmptyOrNull(bean.data.target_hunter.score_sum))
			ratingBar.setRating(Float
					.parseFloat(bean.data.target_hunter.score_sum));
		// Each certificate label is shown as selected when its image URI is non-empty.
		order_autho_1.setSelected(!StringUtil
				.isEmptyOrNull(bean.data.target_hunter.id_card_uri));
		order_autho_2.setSelected(!StringUtil
				.isEmptyOrNull(bean.data.target_hunter.edu_image_uri));
		order_autho_3.setSelected(!StringUtil
				.isEmptyOrNull(bean.data.target_hunter.tech_title_image_uri));
		order_autho_4.setSelected(!StringUtil
				.isEmptyOrNull(bean.data.target_hunter.other_image_uri));

		company_name.setText(StringUtil
				.formatStr(bean.data.target_hunter.order_id_str)); // 订单编号
		publisher_name_fang.setText(StringUtil
				.formatStr(bean.data.target_job.publisher_name));
		work_content.setText(StringUtil
				.formatStr(bean.data.target_job.work_des));
		daiyu.setText(StringUtil.formatStr(bean.data.target_job.money) + " 元/天");
		yaoqiu.setText(StringUtil.formatStr(bean.data.target_job.requirements));
		gzjy.setText(StringUtil.formatStr(bean.data.target_job.work_years));
		xueli.setText(StringUtil.formatStr(bean.data.target_job.edu_max));
		String date = StringUtil.formatStr(bean.data.target_job.start_time);

		SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			long d = dft.parse(date).getTime();
			// The end time is the start plus 9 hours, which matches the appended note of 8 working
			// hours plus a 1-hour meal break: a start of 08:00:00 gives 17:00.
			long realD = d + (1000 * 60 * 60 * 9);
			Date date2 = new Date(realD);
			String currStr = dft.format(date2);
			// The date drops its last three characters (":ss"), and the end takes only HH:mm from
			// the formatted time part; if the start time does not parse, the exception is ignored
			// and gzsj keeps its previous text.
			gzsj.setText(date.substring(0, date.length() - 3)
					+ " - "
					+ currStr.split(" ")[1].substring(0, 5)
					+ "(一天工作时间为正常8小时工作时间外还包含1小时休息吃饭时间)");
		} catch (ParseException e) {

		}

		workaddress.setText(StringUtil
				.formatStr(bean.data.target_job.work_address));
		// An empty welfare field is shown as 暂无 in red.
		if (!StringUtil.isEmptyOrNull(bean.data.target_job.welfare)) {
			fuli.setText(StringUtil.formatStr(bean.data.target_job.welfare));
		} else {
			fuli.setText("暂无");
			fuli.setTextColor(getResources().getColor(R.color.red_font1));
		}
		order_stat = bean.data.target_hunter.order_stat;
		// Redraws the footer from the server's state, which may differ from the state in the
		// intent.
		refreshState();
		if (order_stat.equals("2")) {
			tab1.setText("申请撤单");
			tab2.setText("确认到岗");
			zhifu_dexc.setVisibility(View.GONE);
			tab1.setBackgroundResource(R.drawable.btn_2);
			tab2.setBackgroundResource(R.drawable.btn_1);
			chat_img_in_jober.setVisibility(View.VISIBLE);
		} else if (order_stat.equals("7")) {
			watting_rl.setVisibility(View.VISIBLE);
			tab_group.setVisibility(View.GONE);
		} else {
			// Only the non-"2", non-"7" branch makes this call on the navigation bar's right view.
			getNavigationBar().hidRightView(false);
			tab1.setText("开始评价");
			tab2.setText("继续邀请");
			tab1.setBackgroundResource(R.drawable.btn_1);
			tab2.setBackgroundResource(R.drawable.btn_2);
			zhifu_dexc.setVisibility(View.VISIBLE);
			status_title.setTextColor(getResources().getColor(R.color.green));
			title_bg_ll.setBackgroundColor(getResources()
					.getColor(R.color.green));
		}

		// 处理等待倒计时
		try {
			// Cancels any running countdown so a repeated refresh from onResume does not start a
			// second ticking loop.
			timerHandler.removeCallbacks(runnable); // 停止Timer
		} catch (Exception e) {
		}
		if (order_stat.equals("7")) {
			watting_rl.setVisibility(View.VISIBLE);
			tab_group.setVisibility(View.GONE);
			watting_work_end.setText(bean.data.target_hunter.working_time_out);
			working_time_out_seconds = bean.data.target_hunter.working_time_out_seconds;
			// A "0" from the server shows 00:00:00 without ticking; any other value must be a
			// whole number of seconds for parseInt.
			if (!working_time_out_seconds.equals("0")) {
				TOTAL_TIME = Integer.parseInt(working_time_out_seconds);
				timerHandler.postDelayed(runnable, 0);
			} else {
				watting_work_end.setText("00:00:00");
			}

		}
		// In state "3" the footer shows the total paid, and the rate button is hidden once a
		// discussion id other than "0" exists.
		if (order_stat.equals("3")) {
			zhifu_dexc.setText("成功支付 "
					+ bean.data.target_hunter.trade_pay_money_all + "元");
			if (!bean.data.target_hunter.my_discuss_id.equals("0")) {
				tab1.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		Intent intent = IIntent.getInstance();
		switch (arg0.getId()) {
		case R.id.tab_1:
			// In state "2" the first button opens withdrawal; in every other state it opens
			// rating.
			if (order_stat.equals("2")) {
				intent.setClass(context, RefuseActivity.class);
				// The intent's order_id extra carries jobs_id, and its jobs_id extra carries
				// target_job_id from the server.
				intent.putExtra("order_id", jobs_id);
				intent.putExtra("jobs_id", target_job_id);
				intent.putExtra("job_start_time", job_start_time);
				intent.putExtra("title", "申请撤单");
				startActivity(intent);
			} else {
				// 评价
				// 增加评价id的判断，有则说明已经评价，不用再评
				if (StringUtil.isEmptyOrNull(my_discuss_id)
						|| my_discuss_id.equals("0")) {
					// A discussion id that is empty or "0" means no rating has been made yet, so
					// PJActivity opens; otherwise only a toast is shown.
					intent.setClass(context, PJActivity.class);
					intent.putExtra("jobs_id", order_id);
					startActivity(intent);
				} else {
					ToastUtil.toast(context, "已经评价");
				}
			}
			break;
		case R.id.tab_2:
			// In state "2" the second button posts the arrival confirmation, and orderDetail
			// finishes the screen when the server returns code "0".
			if (order_stat.equals("2")) {
				// 任务到岗
				orderDetail(URL.publisher_setWorking);
			} else {
				intent.setClass(context, FabuActivity.class);
				intent.putExtra("isEdit", false);
				intent.putExtra("json", json);
				// Only state "3" ties the new posting to this order and its worker through
				// last_order_id and is_to_last_hunter.
				if (order_stat.equals("3")) {
					intent.putExtra("last_order_id", order_id);
					intent.putExtra("is_to_last_hunter", true);
				} else {
					intent.putExtra("is_to_last_hunter", false);
				}
				intent.putExtra("isFromOrderDetail", true);
				startActivity(intent);
			}
			break;
		case R.id.navigation_imageview:
			// With no number on record only a toast appears; otherwise ACTION_CALL dials it
			// directly.
			if (StringUtil.isEmptyOrNull(user_mobile)) {
				ToastUtil.toast(context, "暂无求职者联系电话");
			} else {
				Intent phoneIntent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + user_mobile));
				startActivity(phoneIntent);
			}
			break;
		case R.id.item_icon_small:
			intent.setClass(context, PhotoShowActivity.class);
			intent.putExtra("img_str", hunter_face);
			startActivity(intent);
			break;
		case R.id.chat_img_in_jober:
			intent.setClass(context, ChatActivity.class);
			intent.putExtra("im_to_user_id", user_id);
			intent.putExtra("im_to_user_name", true_name);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 订单详情
	 * 
	 * @param url
	 */
	private void orderDetail(final String url) {
		RequestParams params = new RequestParams();
		// The detail request sends order_id together with id set to jobs_id, while the arrival
		// request sends only id set to order_id.
		if (url.equals(URL.publisher_orderDetail)) {
			params.put("order_id", order_id);
			params.put("id", jobs_id);
		} else {
			params.put("id", order_id);
		}
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		// The loading dialog is hidden in both onSuccess and onFailure.
		showDialog();
		AbLogUtil.d(url + "?" + params.toString());
		IHttp.getInstance(context).post(url, params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(int arg0, String arg1) {
						super.onSuccess(arg0, arg1);
						hidDialog();
						AbLogUtil.d(arg1);
						if (url.equals(URL.publisher_orderDetail)) {
							DetailModel info = JSONObject.parseObject(arg1,
									DetailModel.class);
							// Views are updated and json stored only when the model's flag()
							// passes; a response that fails it leaves the screen unchanged.
							if (info.flag()) {
								json = arg1;
								refresh(info);
							}
						} else if (url.equals(URL.publisher_setWorking)) {
							JSONObject json = JSONObject.parseObject(arg1);
							// Finishes only on code "0", but shows the server's msg as a toast in
							// every case.
							if (json.getString("code").equals("0")) {
								finish();
							}
							ToastUtil.toast(context, json.getString("msg"));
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

	// 重写手机back键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leaves through toback, so the caller always gets RESULT_OK with the
		// ischange extra.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toback();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void toback() {
		Intent intent = IIntent.getInstance();
		// Callers read this extra from the result of this activity.
		intent.putExtra("ischange", ischange);
		// ischange is always true here.
		setResult(RESULT_OK, intent);
		finish();
	}

	// 发送职位邀请
	@SuppressWarnings("unused")
	private void sendJob() {
		// Invites the worker (hunter_id from user_id) to the job in this_job_id, using its own
		// AsyncHttpClient rather than IHttp.
		RequestParams params = new RequestParams();
		params.put("job_id", this_job_id);
		params.put("hunter_id", user_id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		AbLogUtil.d(URL.OrderPublish_sendJob + "?" + params.toString());
		showDialog();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL.OrderPublish_sendJob, params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(int arg0, String arg1) {
						super.onSuccess(arg0, arg1);
						AbLogUtil.d(arg1);
						hidDialog();
						JSONObject json = JSONObject.parseObject(arg1);
						// Code "0" opens the success dialog; any other code opens a dialog with
						// the server's msg, and in both dialogs a click on the content closes the
						// screen.
						if (json.getString("code").equals("0")) {
							sendOffice();
						} else {
							// 提示邀请失败
							sendFailed(json.getString("msg"));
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

	private void sendFailed(String msg) {
		// Shows msg in the dialog and finishes the activity when its content is clicked.
		SweetAlertDialog dl = new SweetAlertDialog(context, 3);
		dl.show();
		dl.setTishi(msg);
		dl.setContentclick(new com.telrara.dialog.SweetAlertDialog.contentClick() {

			@Override
			public void click() {
				finish();
			}
		});
	}

	private void sendOffice() {
		// Tells the publisher the invitation was sent and is waiting for the worker to confirm,
		// then finishes the activity when the content is clicked.
		SweetAlertDialog dl = new SweetAlertDialog(context, 3);
		dl.show();
		dl.setTishi("已经将您的职位邀请发送给该求职者，请耐心等待求职者确认");
		dl.setContentclick(new com.telrara.dialog.SweetAlertDialog.contentClick() {

			@Override
			public void click() {
				finish();
			}
		});
	}
}
