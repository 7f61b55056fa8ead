/*
 * Drives a form for publishing a new job posting or editing an existing one, then posts it to the
 * server. Intent extras choose the mode, and an optional JSON payload is parsed into a DetailModel
 * so refesh can prefill the views. That is why initAttr must run before refesh. Position and
 * address come back from AreaActivity and SearchMapAddressActivity through onActivityResult, which
 * fill position_id, the coordinates and the province, city and district fields. The date dialog
 * writes date_str and shows a nine-hour work span. save validates the form, builds RequestParams
 * from this shared state and reacts to the response code.
 */
package com.zendenor.ui.office;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.DateDialog;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.dialog.SweetAlertDialog;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.welvetec.UIUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.DetailModel;
import com.zendenor.App;
import com.zendenor.map.SearchMapAddressActivity;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.mine.CompanyInfoActivity;
import com.zendenor.ui.mine.PersionInfoActivity;
import com.zendenor.ui.other.AreaActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One screen instance holds the whole form state in fields. Views are looked up once in initAttr,
 * initDate and setHit, and the click cases are all routed through onClick.
 */
@SuppressLint("SimpleDateFormat")
public class FabuActivity extends BaseActivity {

	private TextView fabu_address;
	private EditText fabu_content;
	private EditText fabu_fuli;
	private Spinner workYear;
	private Spinner edu;
	private RadioGroup group;
	private RelativeLayout is_resend_rl;
	/**
	 * When true, save sends jobs_id as "id" and the back action finishes without asking for
	 * confirmation.
	 */
	private boolean isEdit = false;
	/**
	 * Selects target_job instead of item or job when the JSON payload is read in onCreate.
	 */
	private boolean isFromOrderDetail = false;
	private RadioButton findP;
	private String json = "";
	private String jobs_id = "";
	private String last_order_id = "";
	/**
	 * Hides the resend row, adds is_to_last_hunter and last_order_id to the request and switches
	 * save to a separate response branch.
	 */
	private boolean is_to_last_hunter = false;
	/**
	 * Mirrors the radio group: 0 for radio_0 and 1 for any other checked button. It is sent as
	 * is_send_job and, after success, decides which App flag is set.
	 */
	private int is_send_job = 0;
	private Context context;
	private Button button;
	/**
	 * Request code for AreaActivity; request code 1 is used for the map address search.
	 */
	private static final int area_req = 0x04;
	private TextView area_choice;
	private EditText fabu_daiyu;
	private EditText renzhiyaoqiu;

	private LinearLayout dateLL;

	private TextView year;
	private TextView month;
	private TextView day;
	private TextView hour;
	private TextView minute;

	private TextView show_fabu_date;
	private DateDialog dialog;
	/**
	 * Holds "yyyy-MM-dd HH:mm" when set by the dialog, or the server's start_time, whose length of
	 * 19 characters save compares against "yyyy-MM-dd HH:mm:ss". It is empty until either source
	 * fills it.
	 */
	private String date_str = "";

	/**
	 * Indices into Config.fabu_jiangyan and Config.fabu_edu. save reads the array entry at each
	 * index, so both default to the first entry.
	 */
	private int work_year_index = 0;
	private int education_index = 0;

	/**
	 * District, city and province start from the App location. refesh or the map result replaces
	 * them before they are sent.
	 */
	private String quyu = App.getInstance().getDistrict();
	private String city_name = App.getInstance().getCity();
	private String province = App.getInstance().getProvince();

	private String loc_y = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fabu_office);
		context = this;
		// Without extras every mode flag stays false and json stays empty, so the form opens blank
		// for a new posting.
		if (getIntent().getExtras() != null) {
			isEdit = getIntent().getExtras().getBoolean("isEdit");
			json = getIntent().getExtras().getString("json");
			jobs_id = getIntent().getExtras().getString("jobs_id");
			last_order_id = getIntent().getExtras().getString("last_order_id");
			is_to_last_hunter = getIntent().getExtras().getBoolean(
					"is_to_last_hunter");
			isFromOrderDetail = getIntent().getExtras().getBoolean(
					"isFromOrderDetail");
		}

		initBar();
		initAttr();
		App.getInstance().addActivity(this);
		// Any exception while parsing or filling the form is swallowed. Fields filled before the
		// failure keep their values and the rest stay at their defaults.
		if (!StringUtil.isEmptyOrNull(json)) {
			try {
				DetailModel dm = JSONObject
						.parseObject(json, DetailModel.class);
				// The record shown is target_job when opened from an order detail. Otherwise it is
				// item, or job when item is null.
				refesh(isFromOrderDetail ? dm.data.target_job
						: dm.data.item == null ? dm.data.job : dm.data.item);
			} catch (Exception e) {

			}

		}
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FabuActivity.this.toBack();
			}
		});
		setTitle("发布职位");
		// Builds the date dialog here so it exists before any date view can be clicked in onClick.
		setupDate();
	}

	private String loc_x = "";
	private String position_id = "";

	private void initAttr() {

		is_resend_rl = (RelativeLayout) findViewById(R.id.is_resend_rl);
		// Coordinates are turned into strings by concatenation. refesh or the map result can
		// overwrite them later.
		loc_x = App.getInstance().getLocX() + "";
		loc_y = App.getInstance().getLocY() + "";
		vip_tishi = (TextView) findViewById(R.id.vip_tishi);
		findP = (RadioButton) findViewById(R.id.radio_1);
		findP.setOnClickListener(this);
		// For non-VIP users, radio_1 is greyed and the hint is shown, but the button stays
		// clickable. onClick then moves the check back to radio_0.
		if (!App.getInstance().getPreUtils().is_vip.getValue()) {
			findP.setSelected(false);
			vip_tishi.setVisibility(View.VISIBLE);
			findP.setTextColor(getResources().getColor(R.color.grey));
		}
		button = (Button) findViewById(R.id.save_button);
		button.setText("发布");
		button.setOnClickListener(this);
		area_choice = (TextView) findViewById(R.id.area_choice);
		area_choice.setOnClickListener(this);
		workYear = (Spinner) findViewById(R.id.spinner_1);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context,
				R.layout.spinner_style_2, Config.fabu_jiangyan);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		workYear.setAdapter(adapter1);
		edu = (Spinner) findViewById(R.id.spinner_2);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.spinner_style_2, Config.fabu_edu);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		edu.setAdapter(adapter);
		setHit();
		initDate();

		workYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				work_year_index = arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		edu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				education_index = arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		group = (RadioGroup) findViewById(R.id.fabu_group);
		// The check is set before the change listener is attached, so no callback fires here and
		// is_send_job keeps its initial 0.
		group.check(R.id.radio_0);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				if (arg1 == R.id.radio_0) {
					is_send_job = 0;
				} else {
					is_send_job = 1;
				}
			}
		});
		if (is_to_last_hunter) {
			is_resend_rl.setVisibility(View.GONE);
		}
	}

	/**
	 * Every part of the date row and the summary text open the same dialog through onClick.
	 */
	private void initDate() {
		dateLL = (LinearLayout) findViewById(R.id.date);
		dateLL.setOnClickListener(this);
		year = (TextView) findViewById(R.id.date_year);
		month = (TextView) findViewById(R.id.date_month);
		day = (TextView) findViewById(R.id.date_day);
		hour = (TextView) findViewById(R.id.date_hour);
		minute = (TextView) findViewById(R.id.date_minute);
		show_fabu_date = (TextView) findViewById(R.id.show_fabu_date);
		show_fabu_date.setOnClickListener(this);
		year.setOnClickListener(this);
		month.setOnClickListener(this);
		day.setOnClickListener(this);
		hour.setOnClickListener(this);
		minute.setOnClickListener(this);
	}

	private void setHit() {
		fabu_daiyu = (EditText) findViewById(R.id.fabu_daiyu);
		fabu_daiyu.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Resets the colour after any edit, which undoes the red that save applies when
				// the wage exceeds 3000.
				fabu_daiyu.setTextColor(getResources().getColor(
						R.color.dimgrey));
			}
		});

		renzhiyaoqiu = (EditText) findViewById(R.id.renzhiyaoqiu);
		UIUtil.setHint(renzhiyaoqiu, getString(R.string.renzhiyaoqiu));
		renzhiyaoqiu.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				// Stops the scrolling parent from taking the touch so the multi-line field can
				// scroll its own text. Returning false lets the EditText handle the event
				// normally.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		renzhiyaoqiu.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {

				// The hint is cleared while the field has focus and restored when focus leaves.
				// The same pattern is used for fabu_content and fabu_fuli.
				if (arg1) {
					UIUtil.setHint(renzhiyaoqiu, "");
				} else {
					UIUtil.setHint(renzhiyaoqiu,
							getString(R.string.renzhiyaoqiu));
				}
			}
		});

		fabu_address = (TextView) findViewById(R.id.fabu_address);
		fabu_address.setOnClickListener(this);
		fabu_content = (EditText) findViewById(R.id.fabu_content);
		fabu_content.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		UIUtil.setHint(fabu_content, getString(R.string.fabu_content));
		fabu_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {

				if (arg1) {
					UIUtil.setHint(fabu_content, "");
				} else {
					UIUtil.setHint(fabu_content,
							getString(R.string.fabu_content));
				}
			}
		});
		fabu_fuli = (EditText) findViewById(R.id.fabu_fuli);
		UIUtil.setHint(fabu_fuli, getString(R.string.fabu_fuli));
		fabu_fuli.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {

				if (arg1) {
					UIUtil.setHint(fabu_fuli, "");
				} else {
					UIUtil.setHint(fabu_fuli, getString(R.string.fabu_fuli));
				}
			}
		});

	}

	/**
	 * Copies one server record into the views and the shared fields. Text values pass through
	 * StringUtil.formatStr, and the radio group and spinners are set from the record.
	 */
	private void refesh(DetailModel.Data.Item r) {
		area_choice.setText(StringUtil.formatStr(r.position_name));
		position_id = StringUtil.formatStr(r.position_id);
		fabu_daiyu.setText(StringUtil.formatStr(r.money));
		renzhiyaoqiu.setText(StringUtil.formatStr(r.requirements));
		fabu_address.setText(StringUtil.formatStr(r.work_address));
		quyu = StringUtil.formatStr(r.city_area_name);
		loc_x = StringUtil.formatStr(r.loc_x);
		loc_y = StringUtil.formatStr(r.loc_y);
		fabu_content.setText(StringUtil.formatStr(r.work_des));
		fabu_fuli.setText(StringUtil.formatStr(r.welfare));
		date_str = StringUtil.formatStr(r.start_time);
		// An empty value counts as 0. A non-numeric value throws, which onCreate's catch absorbs,
		// so later fields are left unfilled.
		is_send_job = StringUtil.isEmptyOrNull(r.is_send_job) ? 0 : Integer
				.parseInt(r.is_send_job);
		if (is_send_job == 0) {
			group.check(R.id.radio_0);
		} else {
			group.check(R.id.radio_1);
		}
		// Province, city and district are taken from the record only when it has a start time.
		// Otherwise the district set just above and the App defaults stay.
		if (!StringUtil.isEmptyOrNull(r.start_time)) {
			String date = r.start_time;

			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			String currStr = "";
			try {
				// the shown end time is nine hours after the start
				Date d = format.parse(date_str);
				long rightTime = d.getTime() + (9 * 60 * 60 * 1000);
				Date dates = new Date(rightTime);
				currStr = format.format(dates);
			} catch (ParseException e) {

			}
			// Splits the stored "date time" into parts to build the summary: year, month and day
			// from the date, and hours and minutes from the time.
			String d1 = date.split(" ")[0];
			String d2 = date.split(" ")[1];
			String datestr = d1.split("-")[0] + "年" + d1.split("-")[1] + "月"
					+ d1.split("-")[2] + "日" + d2.split(":")[0] + ":"
					+ d2.split(":")[1] + "-" + currStr.split(" ")[1].trim();
			show_fabu_date.setText(datestr);
			show_fabu_date.setTextColor(getResources().getColor(R.color.dimgrey));
			// The separate year, month, day, hour and minute row is hidden once a summary date is
			// shown.
			dateLL.setVisibility(View.GONE);

			province = r.province_name;
			city_name = r.city_name;
			quyu = r.city_area_name;
		}

		// Finds the index whose text equals the stored value. If nothing matches, the previous
		// index is kept, which is 0 on first load.
		if (!StringUtil.isEmptyOrNull(r.edu_max)) {
			for (int i = 0; i < Config.fabu_edu.length; i++) {
				if (r.edu_max.equals(Config.fabu_edu[i])) {
					education_index = i;
					break;
				}
			}
		}
		edu.setSelection(education_index);

		if (!StringUtil.isEmptyOrNull(r.work_years)) {
			for (int i = 0; i < Config.fabu_jiangyan.length; i++) {
				if (r.work_years.equals(Config.fabu_jiangyan[i])) {
					work_year_index = i;
					break;
				}
			}
		}
		workYear.setSelection(work_year_index);
	}

	/**
	 * The dialog's callback receives five dash-separated parts: year, month, day, hour and minute.
	 * They are rebuilt into date_str as "yyyy-MM-dd HH:mm".
	 */
	private void setupDate() {
		dialog = new DateDialog(context);
		dialog.initDidlog();
		dialog.setChoice(new DateDialog.onDateChoice() {
			@Override
			public void event(String date) {
				// Keeps the previous value so a rejected choice can be restored.
				String last = date_str;
				date_str = date.split("-")[0] + "-" + date.split("-")[1] + "-"
						+ date.split("-")[2] + " " + date.split("-")[3] + ":"
						+ date.split("-")[4];
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				try {
					// Only the calendar days are compared. A difference of zero or less rejects
					// the choice, so today itself is refused and tomorrow is the earliest accepted
					// day. If parsing throws, the check is skipped.
					String choiceStr = date_str.split(" ")[0];
					String curStr = StringUtil.getDate();
					SimpleDateFormat fors = new SimpleDateFormat("yyyy-MM-dd");
					Date choicesD = fors.parse(choiceStr);
					Date curD = fors.parse(curStr);
					long z = choicesD.getTime() - curD.getTime();
					if (z <= 0) {
						date_str = last;
						ToastUtil.toast(context, "不允许发布小于当天的职位");
						return;
					}
				} catch (Exception e) {

				}

				String currStr = "";
				try {
					Date d = format.parse(date_str);
					// Adds the same nine-hour span as refesh. For example, 09:00 becomes 18:00,
					// and with this minute-only format the end part shown is 18:00.
					long rightTime = d.getTime() + (9 * 60 * 60 * 1000);
					Date dates = new Date(rightTime);
					currStr = format.format(dates);
				} catch (ParseException e) {

				}

				String datestr = date.split("-")[0] + "年" + date.split("-")[1]
						+ "月" + date.split("-")[2] + "日" + date.split("-")[3]
						+ ":" + date.split("-")[4] + "-"
						+ currStr.split(" ")[1].trim();
				show_fabu_date.setText(datestr);
				show_fabu_date.setTextColor(getResources().getColor(
						R.color.dimgrey));

				// Once a date is chosen, the separate date fields give way to the summary text.
				dateLL.setVisibility(View.GONE);

			}
		});
	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);

		// A single intent object from IIntent is reused for whichever screen this click opens.
		Intent intent = IIntent.getInstance();
		switch (arg0.getId()) {

		case R.id.date:
		case R.id.date_year:
		case R.id.date_month:
		case R.id.date_day:
		case R.id.date_hour:
		case R.id.date_minute:
		case R.id.show_fabu_date:
			dialog.showDate();
			break;
		case R.id.area_choice:
			intent.setClass(context, AreaActivity.class);
			startActivityForResult(intent, area_req);
			break;
		case R.id.fabu_address:
			intent.setClass(context, SearchMapAddressActivity.class);
			startActivityForResult(intent, 1);
			break;
		// For non-VIP users, the check returns to radio_0, and the change listener then sets
		// is_send_job back to 0.
		case R.id.radio_1:
			if (!App.getInstance().getPreUtils().is_vip.getValue()) {
				ToastUtil.toast(context, "只有会员才能够找人");
				group.check(R.id.radio_0);
			}
			break;
		case R.id.save_button:
			// Publishing requires the saved-profile flag to equal "1". Otherwise a dialog offers a
			// profile screen chosen by fabu_type: personal for POST_GEREN, company for anything
			// else.
			if (App.getInstance().getPreUtils().info_saved.getValue()
					.equals("1")) {
				save();
			} else {
				final SweetAlertDialog dialog = new SweetAlertDialog(context,
						4);
				dialog.setContentclick(new SweetAlertDialog.contentClick() {
					@Override
					public void click() {
						Intent intent = IIntent.getInstance();
						if (App.getInstance().getPreUtils().fabu_type
								.getValue() == Config.POST_GEREN) {
							intent.setClass(context, PersionInfoActivity.class);
						} else {
							intent.setClass(context, CompanyInfoActivity.class);
							intent.putExtra("company_info", "");
						}
						intent.putExtra("isFirstRegister", false);
						startActivity(intent);
					}
				});
				dialog.show();
				dialog.setDialogTitle("资料不完整，请先完善资料!");
			}
			break;
		}
	}

	/**
	 * Validates the form fields in order and stops at the first one StringUtil.isToast flags. It
	 * then builds the request from the views and the shared state, posts it, and handles the reply
	 * by response code.
	 */
	private void save() {

		String area_str = area_choice.getText().toString().trim();
		if (StringUtil.isToast(context, area_str, "请选择招聘岗位")) {
			return;
		}
		String daiyu_str = fabu_daiyu.getText().toString().trim();
		if (StringUtil.isToast(context, daiyu_str, "请输入工资待遇")) {
			return;
		}
		// A wage above 3000, for example 3500, turns the text red and stops the save. The
		// TextWatcher restores the colour on the next edit.
		double daiyu_double = Double.parseDouble(daiyu_str);
		if (daiyu_double > 3000) {
			fabu_daiyu.setTextColor(getResources().getColor(R.color.red_font1));
			ToastUtil.toast(context, "薪资不能大于3000");
			return;
		}
		String yaoqiu = renzhiyaoqiu.getText().toString().trim();
		if (StringUtil.isToast(context, yaoqiu, "请输入任职要求")) {
			return;
		}
		String gzsj = show_fabu_date.getText().toString().trim();
		if (StringUtil.isToast(context, gzsj, "请选择工作时间")) {
			return;
		}

		// The hour of date_str is read from the part after the space. Starts at 12 or later are
		// refused, so with the nine-hour span an 11:59 start ends at 20:59.
		if (Integer.parseInt(date_str.split(" ")[1].split(":")[0]) >= 12) {
			show_fabu_date.setTextColor(getResources()
					.getColor(R.color.red_font1));
			ToastUtil.toast(context, "工作结束时间累积不能晚于晚上9点");
			return;
		}
		String address = fabu_address.getText().toString().trim();
		if (StringUtil.isToast(context, address, "请输入工作地点")) {
			return;
		}
		String work_content = fabu_content.getText().toString().trim();
		if (StringUtil.isToast(context, work_content, "请输入工作内容")) {
			return;
		}
		String fuli = fabu_fuli.getText().toString().trim();

		RequestParams params = new RequestParams();
		if (isEdit) {
			params.put("id", jobs_id);
		}
		if (is_to_last_hunter) {
			params.put("is_to_last_hunter", "1");
			params.put("last_order_id", last_order_id);
		}
		params.put("city_area_name", quyu);
		params.put("city_name", city_name);
		params.put("province_name", province);
		// Coordinates longer than 11 characters are cut. For example, "116.4073963123" becomes
		// "116.4073963".
		params.put("loc_x", loc_x.length() > 11 ? loc_x.substring(0, 11)
				: loc_x);
		params.put("loc_y", loc_y.length() > 11 ? loc_y.substring(0, 11)
				: loc_y);
		params.put("position_id", position_id);

		params.put("position_name", area_str);
		params.put("money", daiyu_str);
		params.put("requirements", yaoqiu);
		params.put("work_years", Config.fabu_jiangyan[work_year_index]);
		params.put("edu_max", Config.fabu_edu[education_index]);
		// A 19-character value, as loaded from the server, is compared against the current time
		// with seconds. A shorter value, as chosen in the dialog, uses minute precision. A start
		// that is now or earlier stops the save, and a parse failure skips the check.
		if (date_str.length() == "yyyy-MM-dd HH:mm:ss".length()) {
			SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String current_date = StringUtil.getFullDate();
			try {
				Date cur_d = sfd.parse(current_date);
				long cur_time = cur_d.getTime();
				Date tijiao_t = sfd.parse(date_str);
				long tijiao = tijiao_t.getTime();
				if ((tijiao - cur_time) <= 0) {
					ToastUtil.toast(context, "工作时间不能是过去时间");
					return;
				}
			} catch (ParseException e) {

			}
			params.put("start_time", date_str);
		} else {
			SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String current_date = StringUtil.getFullDate();
			try {
				Date cur_d = sfd.parse(current_date);
				long cur_time = cur_d.getTime();
				Date tijiao_t = sfd.parse(date_str);
				long tijiao = tijiao_t.getTime();
				if ((tijiao - cur_time) <= 0) {
					ToastUtil.toast(context, "工作时间不能是过去时间");
					return;
				}
			} catch (ParseException e) {

			}
			params.put("start_time", date_str + ":" + "00");
		}
		// A minute-precision value always gets ":00" appended, so start_time is sent with seconds
		// in both branches.
		if (date_str.length() == "yyyy-MM-dd HH:mm".length()) {
			params.put("start_time", date_str + ":" + "00");
		}

		params.put("work_address", address);
		params.put("work_des", work_content);
		params.put("welfare", fuli);
		params.put("is_send_job", String.valueOf(is_send_job));
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		// The progress dialog opened here is hidden in both the success and the failure callbacks.
		showDialog();
		AbLogUtil.d(URL.fabu);
		IHttp.getInstance(context).post(URL.fabu, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, String arg1) {
						super.onSuccess(arg0, arg1);
						AbLogUtil.d(arg1);
						hidDialog();
						JSONObject obj = JSONObject.parseObject(arg1);
						// Code "20001" sends the user to login and clears the App state. The
						// server message toast below still runs afterwards.
						if (obj.getString("code").equals("20001")) {
							Intent intent = IIntent.getInstance();
							intent.setClass(context, LoginActivity.class);
							startActivity(intent);
							App.getInstance().clear();
							finish();
						}
						ToastUtil.toast(context, obj.getString("msg"));
						// In the invite flow, both outcomes show a dialog whose click finishes the
						// screen. Only success also clears the App state.
						if (is_to_last_hunter) {
							if (obj.getString("code").equals("0")) {
								final SweetAlertDialog dialog = new SweetAlertDialog(
										context, 4);
								dialog.setContentclick(new SweetAlertDialog.contentClick() {
									@Override
									public void click() {
										App.getInstance().clear();
										finish();
									}
								});
								dialog.show();
								dialog.setDialogTitle("您已发送邀请成功，请耐心等待求职者确认");
							} else {
								final SweetAlertDialog dialog = new SweetAlertDialog(
										context, 4);
								dialog.setContentclick(new SweetAlertDialog.contentClick() {
									@Override
									public void click() {
										finish();
									}
								});
								dialog.show();
								dialog.setDialogTitle(obj.getString("msg"));
							}
						} else {
							// Only code "0" closes the form. Any other code just shows the server
							// message and leaves the form open for correction.
							if (obj.getString("code").equals("0")) {
								if (is_send_job == 1) {
									App.isTohunterFragment = true;
								} else {
									App.getInstance().resetFb();
								}
								if (!isEdit) {
									App.isReSend = true;
								}
								ToastUtil.toast(context, "发布职位成功");
								App.getInstance().clear();
								App.getInstance().clearFb();
								finish();
							}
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

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);

		switch (arg0) {
		// AreaActivity returns the position text in "str" and its id in "id". A missing intent or
		// missing extras leave the previous choice as it was.
		case area_req:
			if (arg2 != null && arg2.getExtras() != null) {
				String area = arg2.getExtras().getString("str");
				position_id = arg2.getExtras().getString("id");
				area_choice.setText(area);
			}
			break;
		// The map search returns latitude into loc_y and longitude into loc_x, plus the city,
		// district and province that save sends. The result code is not checked, only whether
		// extras exist.
		case 1:
			if (arg2 != null && arg2.getExtras() != null) {
				String area = arg2.getExtras().getString("address");
				fabu_address.setText("");
				fabu_address.setText(area);
				loc_y = arg2.getExtras().getString("lat");
				loc_x = arg2.getExtras().getString("lon");
				city_name = arg2.getExtras().getString("city_name");
				quyu = arg2.getExtras().getString("quxian");
				province = arg2.getExtras().getString("province");
				Log.e("TAG", province + ";" + city_name + ";" + quyu + ";"
						+ area);

			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// The back key is always consumed here and goes through the same confirmation as the
		// toolbar back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toBack();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * The VIP hint that initAttr shows to non-VIP users.
	 */
	private TextView vip_tishi;

	/**
	 * Editing closes at once. A new posting first asks in a dialog and finishes only when the
	 * dialog's content is clicked.
	 */
	private void toBack() {
		if (isEdit) {
			finish();
		} else {
			final SweetAlertDialog dialog = new SweetAlertDialog(context,
					4);
			dialog.setContentclick(new SweetAlertDialog.contentClick() {
				@Override
				public void click() {
					finish();
				}
			});
			dialog.show();
			dialog.setDialogTitle("您是否选择放弃此次发布");
		}
	}
}
