/*
 * Shows one job order's details to the worker who took it, and lets them end the work, rate the
 * publisher, chat, call, or open the work location on a map. onCreate reads the "type" and
 * "jobs_id" extras and sets up the status layout for that type. Each onResume schedules detail()
 * 500 ms later; detail() posts the order id and token and hands the parsed DetailModel to
 * refresh(). refresh() fills the views and stores the publisher id, phone, face URL and location
 * fields that onClick later reads, and it may start the countdown runnable. Ending work calls
 * order_end(), which on success switches type to 3 and reloads the detail.
 */
package com.zendenor.ui.job;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.zendenor.map.MapAddressActivity;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.mine.pingjia.PJActivity;
import com.zendenor.ui.msg.chat.ChatActivity;
import com.zendenor.ui.other.PhotoShowActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JobOrderDetailActivity extends BaseActivity {

	private Context context;

	/**
	 * Screen mode from the "type" extra: 1 shows the waiting-for-payment text, 2 shows the
	 * end-work button and countdown, 3 shows the rating button; order_end sets it to 3 after a
	 * successful end.
	 */
	private int type = 0;
	private String jobs_id = "";
	private String publisher_id = "";
	private ImageView publisher_isvip;
	private String my_discusss_id="";
	/**
	 * These are filled by refresh() from the server order and are only read when the work address
	 * row is tapped, so they stay empty until the first detail load succeeds.
	 */
	private String working_time_out_seconds ="",working_time_out = "", address = "", loc_x = "", loc_y = "",province_name="",city_name="",city_area_name="";

	// content
	private TextView bianhao_desc, content_title, status_title, status_desc,
			work_content, watting_work_end, p_company_name, daiyu, yaoqiu,
			gzjy, xueli, gzsj, workaddress, fuli,is_send_job,business_image_uri_uploaded;
	private RatingBar ratingBar_all_publisher;
	/**
	 * Countdown seconds; refresh() overwrites it from working_time_out_seconds before posting the
	 * runnable.
	 */
	private int TOTAL_TIME = 30;
	private Handler timerHandler = new Handler();
	/**
	 * Each run first decrements and then displays, so the first tick after a start of 5 shows 4.
	 * At 0 it shows 00:00:00 and reveals the end-work button instead of reposting.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			TOTAL_TIME -= 1;
			if (TOTAL_TIME > 0) {
				watting_work_end.setText(StringUtil.formatTime(TOTAL_TIME));
				timerHandler.postDelayed(this, 1000);
			} else {
				watting_work_end.setText("00:00:00");
				timerHandler.removeCallbacks(runnable);
				tab2.setVisibility(View.VISIBLE);
			}
		}
	};
	private RelativeLayout watting_rl, work_address_pos;
	// button
	private Button tab1, tab2;
	private LinearLayout tab_group, title_bg_ll;

	// publisher
	private String publisher_mobile = "";
	private String publisher_face = "";
	private RoundImageView publisher_item_icon_small;
	private TextView publisher_item_id_small;
	private ImageView chat_img_in_publisher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_already_layout);
		context = this;
		type = getIntent().getExtras().getInt("type");
		jobs_id = getIntent().getExtras().getString("jobs_id");
		initBar();
		initAttr();
		App.getInstance().reset();
		App.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so returning from the rating or map screen refreshes the order
		// and status.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				detail();
			}
		}, 500);
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		View top_bar_btn = LayoutInflater.from(context).inflate(
				R.layout.navigation_bar_img, null);
		ImageView navigation_image = (ImageView) top_bar_btn
				.findViewById(R.id.navigation_imageview);
		navigation_image.setImageResource(R.drawable.icon_phone);
		// Taps on this phone icon reach onClick under navigation_imageview and dial
		// publisher_mobile.
		navigation_image.setOnClickListener(this);
		getNavigationBar().setRightView(top_bar_btn);
		setTitle("订单详情");
	}

	private void initAttr() {
		is_send_job = (TextView) findViewById(R.id.is_send_job);
		publisher_isvip = (ImageView) findViewById(R.id.publisher_isvip);
		business_image_uri_uploaded = (TextView) findViewById(R.id.business_image_uri_uploaded);
		publisher_item_id_small = (TextView) findViewById(R.id.publisher_item_id_small);
		publisher_item_icon_small = (RoundImageView) findViewById(R.id.publisher_item_icon_small);
		publisher_item_icon_small.setOnClickListener(this);

		ratingBar_all_publisher = (RatingBar) findViewById(R.id.ratingBar_all_publisher);
		RelativeLayout tow_bar_layout = (RelativeLayout) findViewById(R.id.group_item_olny_persion);
		tow_bar_layout.setVisibility(View.GONE);
		title_bg_ll = (LinearLayout) findViewById(R.id.title_bg_ll);

		chat_img_in_publisher = (ImageView) findViewById(R.id.chat_img_in_publisher);
		chat_img_in_publisher.setOnClickListener(this);

		watting_work_end = (TextView) findViewById(R.id.watting_work_end);
		p_company_name = (TextView) findViewById(R.id.p_company_name);

		work_address_pos = (RelativeLayout) findViewById(R.id.work_address_pos);
		work_address_pos.setVisibility(View.VISIBLE);
		work_address_pos.setOnClickListener(this);

		watting_rl = (RelativeLayout) findViewById(R.id.group_item_watting_2);
		tab_group = (LinearLayout) findViewById(R.id.tab_group);

		content_title = (TextView) findViewById(R.id.content_title);
		status_title = (TextView) findViewById(R.id.status_title);
		status_desc = (TextView) findViewById(R.id.status_desc);
		content_title.setText("工作内容");

		tab1 = (Button) findViewById(R.id.tab_1);
		tab2 = (Button) findViewById(R.id.tab_2);
		// 监听
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);

		title_bg_ll.setBackgroundColor(getResources().getColor(R.color.orange));
		// 状态类型
		if (type == 1) {
			// Awaiting payment: no action buttons and no phone icon.
			status_desc.setVisibility(View.VISIBLE);
			status_desc.setText("等待发布方付款~");
			tab_group.setVisibility(View.GONE);
			getNavigationBar().hidRightView(true);
		} else if (type == 2) {
			// Working: only the end-work button and the chat icon are shown.
			watting_rl.setVisibility(View.VISIBLE);
			tab2.setVisibility(View.VISIBLE);
			tab1.setVisibility(View.GONE);
			tab2.setText("工作结束");
			getNavigationBar().hidRightView(false);
			chat_img_in_publisher.setVisibility(View.VISIBLE);
		} else if (type == 3) {
			// Finished: only the rating button is shown, with a green header; refresh() repeats
			// this and may hide the button again.
			tab1.setVisibility(View.VISIBLE);
			tab2.setVisibility(View.GONE);
			tab1.setText("开始评价");
			status_desc.setVisibility(View.VISIBLE);
			status_title.setTextColor(getResources().getColor(R.color.green));
			title_bg_ll.setBackgroundColor(getResources().getColor(R.color.green));
			getNavigationBar().hidRightView(true);
		}

		bianhao_desc = (TextView) findViewById(R.id.bianhao_desc);
		work_content = (TextView) findViewById(R.id.content_desc);
		daiyu = (TextView) findViewById(R.id.daiyu);
		yaoqiu = (TextView) findViewById(R.id.yaoqiu);
		gzjy = (TextView) findViewById(R.id.gzjy);
		xueli = (TextView) findViewById(R.id.xueli);
		gzsj = (TextView) findViewById(R.id.gzsj);
		workaddress = (TextView) findViewById(R.id.workaddress);
		fuli = (TextView) findViewById(R.id.fuli);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Stops the countdown so it does not keep posting to views of a destroyed activity.
			timerHandler.removeCallbacks(runnable);
		} catch (Exception e) {
		}
	}

	/**
	 * Copies one order from the response into the views and fields; it runs after every successful
	 * detail() call, so each step must tolerate running again on a screen already filled.
	 */
	private void refresh(DetailModel bean) {
		my_discusss_id = bean.data.order.my_discuss_id;
		if (type == 3) {
			tab1.setVisibility(View.VISIBLE);
			tab2.setVisibility(View.GONE);
			tab1.setText("开始评价");
			status_desc.setVisibility(View.VISIBLE);
			status_title.setTextColor(getResources().getColor(R.color.green));
			title_bg_ll.setBackgroundColor(getResources().getColor(R.color.green));
			getNavigationBar().hidRightView(true);
			// A discussion id that is neither empty nor "0" means a rating already exists, so the
			// rating button is hidden.
			if(!StringUtil.isEmptyOrNull(my_discusss_id)&&!my_discusss_id.equals("0")) {
				tab1.setVisibility(View.GONE);
			}
		}
		this.publisher_id = bean.data.order.user_id;
		this.address = bean.data.order.work_address;
		this.city_area_name = bean.data.order.city_area_name;
		this.loc_x = bean.data.order.loc_x;
		this.loc_y = bean.data.order.loc_y;
		this.province_name = bean.data.order.province_name;
		this.city_name = bean.data.order.city_name;
		bianhao_desc.setText(bean.data.order.id_str);
		try {
			// is_send_job "0" gives one label and any other value the other; a null field throws
			// and is ignored, leaving the old text.
			is_send_job.setText(bean.data.order.is_send_job.equals("0") ? "抢单" : "找人");
		} catch (Exception e) {
		}
		
		ratingBar_all_publisher.setRating(Float
				.parseFloat(bean.data.order.score_sum));
		try {
			// Clears any pending tick before a new countdown may be posted; without it a second
			// refresh would run two runnables and count down twice per second.
			timerHandler.removeCallbacks(runnable);
		} catch (Exception e) {
		}
		// order_stat "3" shows the income, "7" drives the work-end countdown, and "2" hides the
		// buttons and waiting row when no seconds value is given.
		if (bean.data.order.order_stat.equals("3")) {
			status_desc.setText("本次收入：" + bean.data.order.money_pay + "元");
		} else if (bean.data.order.order_stat.equals("7")) {
			watting_work_end.setText(bean.data.order.working_time_out);
			working_time_out = bean.data.order.working_time_out;
			working_time_out_seconds = bean.data.order.working_time_out_seconds;
			// A seconds value of "0" means the time is up, so the button shows at once; otherwise
			// it stays hidden until the runnable reaches 0.
			if (!working_time_out_seconds.equals("0")) {
				tab2.setVisibility(View.GONE);
				// For example "90" sets TOTAL_TIME to 90 and the first tick runs immediately,
				// showing 89.
				TOTAL_TIME = Integer.parseInt(working_time_out_seconds);
				timerHandler.postDelayed(runnable, 0);
			} else {
				watting_work_end.setText("00:00:00");
				tab2.setVisibility(View.VISIBLE);
			}
		} else if (bean.data.order.order_stat.equals("2")) {
			if (StringUtil.isEmptyOrNull(bean.data.order.working_time_out_seconds)) {
				tab_group.setVisibility(View.GONE);
				watting_rl.setVisibility(View.GONE);
			}
		}
		
		p_company_name.setText(StringUtil
				.formatStr(bean.data.order.publisher_name));
		work_content.setText(StringUtil.formatStr(bean.data.order.work_des));
		daiyu.setText(StringUtil.formatStr(bean.data.order.money) + " 元/天");
		yaoqiu.setText(StringUtil.formatStr(bean.data.order.requirements));
		gzjy.setText(StringUtil.formatStr(bean.data.order.work_years));
		xueli.setText(StringUtil.formatStr(bean.data.order.edu_max));

		// time
		String date = StringUtil.formatStr(bean.data.order.start_time);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// 32400000 ms is nine hours, added to the start time to get the end time shown after
			// the dash.
			long da = df.parse(date).getTime() + 32400000;
			Date dates = new Date(da);
			String currStr = df.format(dates);
			// Drops the ":ss" from the start text and keeps the HH:mm of the end time, so a start
			// ending "08:00:00" shows as "...08:00 - 17:00" followed by the working-hours note.
			gzsj.setText(date.substring(0, date.length() - 3) 
					+ " - " + currStr.split(" ")[1].substring(0, 5)
					+ "(一天工作时间为正常8小时工作时间外还包含1小时休息吃饭时间)");
		} catch (ParseException e) {
		}

		// phone
		publisher_mobile = bean.data.order.publisher_mobile;

		workaddress.setText(StringUtil
				.formatStr(bean.data.order.work_address));
		// An empty welfare value shows a fallback text in red instead of a blank field.
		if (!StringUtil.isEmptyOrNull(StringUtil.formatStr(bean.data.order.welfare))) {
			fuli.setText(StringUtil.formatStr(bean.data.order.welfare));
		} else {
			fuli.setTextColor(getResources().getColor(R.color.red_font1));
			fuli.setText("暂无");
		}
		
		// Only ever made visible here; a later refresh with is_vip other than "1" leaves it as it
		// was.
		if(bean.data.order.is_vip.equals("1")) {
			publisher_isvip.setVisibility(View.VISIBLE);
		}
		// logo
		publisher_face = URL.BASE_IMG + bean.data.order.publisher_logo;
		ImageLoader.getInstance().displayImage(
				URL.BASE_IMG + bean.data.order.publisher_logo,
				publisher_item_icon_small, App.getInstance().getOptionsP());
		publisher_item_id_small.setText("ID:"
				+ StringUtil.formatStr(bean.data.order.publisher_code_self).toUpperCase());
        try {
            // "1" restyles the document badge; a null value throws and is ignored, keeping the
            // default style.
            if(bean.data.order.business_image_uri_uploaded.equals("1")) {
                business_image_uri_uploaded.setBackgroundResource(R.drawable.kuang_bg2);
                business_image_uri_uploaded.setTextColor(getResources().getColor(R.color.white));
            }
        } catch (Exception e) {
        }
		try {
			// Publisher type "2" labels the document as a business licence copy, any other value
			// as an ID card.
			if(bean.data.order.publish_user_type.equals("2")) {
				business_image_uri_uploaded.setText("营业执照副本");
			}else {
				business_image_uri_uploaded.setText("身份证");
			}
		} catch (Exception e) {
		}
		
		// 订单状态
		status_title.setText(bean.data.order.order_stat_txt);
		// The green header follows the status text; refresh() never switches it back to orange.
		if(bean.data.order.order_stat_txt.equals("已完成")) {
			status_title.setTextColor(getResources().getColor(R.color.green));
			title_bg_ll.setBackgroundColor(getResources().getColor(R.color.green));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// One shared intent object is reused by every case and configured again before each start.
		Intent intent = IIntent.getInstance();
		switch (v.getId()) {
		case R.id.tab_1:
			// 开始评价
			intent.setClass(context, PJActivity.class);
			intent.putExtra("jobs_id", jobs_id);
			startActivity(intent);
			break;
		case R.id.tab_2:
			// 工作结束
			order_end();
			break;
		case R.id.work_address_pos:
			// map
			intent.setClass(context, MapAddressActivity.class);
			intent.putExtra("province", this.province_name);
			intent.putExtra("city", this.city_name);
			intent.putExtra("address", this.address);
			intent.putExtra("city_area_name", this.city_area_name);
			intent.putExtra("lat", this.loc_x);
			intent.putExtra("lon", this.loc_y);
			startActivity(intent);

			break;
		case R.id.publisher_item_icon_small:
			intent.setClass(context, PhotoShowActivity.class);
			intent.putExtra("img_str", publisher_face);
			startActivity(intent);
			break;
		case R.id.chat_img_in_publisher:
			// chat
			intent.setClass(context, ChatActivity.class);
			// The chat target is the publisher's user id, and its display name is the company name
			// shown on screen.
			intent.putExtra("im_to_user_id", publisher_id);
			intent.putExtra("im_to_user_name", p_company_name.getText().toString().trim());
			startActivity(intent);
			break;
		case R.id.navigation_imageview:
			// call
			Intent phoneIntent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + publisher_mobile));
			// ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE permission;
			// the number is empty until a detail load has set it.
			startActivity(phoneIntent);
			break;
		}
	}


	/**
	 * Posts the order id and the stored token to the end endpoint through its own AsyncHttpClient,
	 * unlike detail(), which uses the shared IHttp client.
	 */
	private void order_end() {
		RequestParams params = new RequestParams();
		params.put("id", jobs_id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		AbLogUtil.d(URL.OrderHunter_end);
		new AsyncHttpClient().post(URL.OrderHunter_end, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						hidDialog();
						AbLogUtil.d(content);
						DetailModel json = JSONObject.parseObject(content,
								DetailModel.class);
						// After the end succeeds, the screen is switched to rating mode and the
						// order reloaded 500 ms later, so refresh() shows the rating button.
						if (json.flag()) {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									type = 3; // 待评价
									detail();
								}
							}, 500);
						} else {
							// An isExit response clears the app state, opens login and closes this
							// screen; the server message is still toasted afterwards.
							if (json.isExit()) {
								Intent intent = IIntent.getInstance();
								App.getInstance().clear();
								intent.setClass(context, LoginActivity.class);
								startActivity(intent);
								finish();
							}
							ToastUtil.toast(context, json.msg);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						hidDialog();
						// A transport failure only closes the dialog and reports a link error; the
						// screen keeps its current data.
						linkError();
					}
				});
	}

	/**
	 * 订单详情
	 */
	private void detail() {
		// Fetches the order with the same id and token parameters as order_end() and passes a
		// successful result to refresh().
		RequestParams params = new RequestParams();
		params.put("id", jobs_id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		AbLogUtil.d(URL.OrderHunter_detail);
		IHttp.getInstance(context).post(URL.OrderHunter_detail, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						hidDialog();
						AbLogUtil.d(content);
						// Covers both JSON parsing and refresh(), so a malformed response or a
						// missing field anywhere in refresh() lands in the catch below.
						try {
							DetailModel json = JSONObject.parseObject(content,
									DetailModel.class);
							if (json.flag()) {
								refresh(json);
							} else {
								if (json.isExit()) {
									Intent intent = IIntent.getInstance();
									App.getInstance().clear();
									intent.setClass(context, LoginActivity.class);
									startActivity(intent);
									finish();
								}
								ToastUtil.toast(context, json.msg);
							}
						} catch (Exception e) {
							// Any such exception shows a retry message and closes the screen
							// instead of leaving it half filled.
							ToastUtil.toast(context, "获取失败请重试");
							finish();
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
}
