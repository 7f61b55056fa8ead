/*
 * Sells a VIP top-up at a fixed price tier and runs the payment flow around it. The tier comes
 * from the launching intent. The screen shows the wallet balance from the server and lets the user
 * pick Alipay or WeChat, and whether to spend the balance. Submitting asks the server for a trade
 * number and the amount still due, then starts the chosen payment SDK. When the payment reports
 * success, or the wallet covers the whole price, the account profile is reloaded into preferences
 * and the activity finishes. The checkbox listeners and network callbacks share the pay_type,
 * pay_account_type and user_my_money fields, and onClick and makeVipOutTradeNo read them.
 */
package com.zendenor.ui.mine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.AlipayUtils;
import com.alipay.PayResult;
import com.alipay.sdk.app.PayTask;
import com.telrara.URL;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.Result;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.weichatpay.MicroPayUtil;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;

public class ChongzhiActivity extends BaseActivity {
	private TextView countNum; //钱

	/**
	 * Tier index from the intent: 0, 1 and 2 pick 500, 1200 and 2100, and any other value picks
	 * 3300. It is also sent as vip_date_type = type + 1, so type 1 sends "2".
	 */
	private int type = 0;
	private TextView yue_num;
	private Button sure_chongzhi;
	private CheckBox user_yue_in_vip;
	/**
	 * Stays "-1" until one of the two payment checkboxes is checked. onClick rejects "-1" only
	 * when the wallet is also off.
	 */
	private String pay_account_type = "-1"; //支付方式  1支付宝  0微信
	private String user_my_money = "1"; //是否使用钱包余额支付  1使用  0不使用
	/**
	 * Defaults to the Alipay branch, so a wallet-only choice with money still due goes to Alipay.
	 */
	private int pay_type = 0; // 0支付宝  1微信
	/**
	 * Matches the displayed tier price. The order request sends the tier, vip_date_type, rather
	 * than this amount.
	 */
	private int money = 500;
	/**
	 * Cleared by query_vip when the balance is not positive, so the wallet checkbox listener warns
	 * on any later change.
	 */
	private boolean isHaseYe = true;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chongzhi_layout);
		context = this;
		// Bundle.getInt returns 0 for a missing key, which selects the 500 tier.
		type = getIntent().getExtras().getInt("type");
		initBar();
		initAttr();
		// The checkbox listeners are set up before query_vip, whose callback changes
		// user_yue_in_vip and so fires its listener. check() runs the Alipay account probe on a
		// background thread.
		payTyptDialog();
		check();
		query_vip();
		App.order_id = "";
		App.getInstance().reset();
		App.getInstance().addActivity(this);
	}

	private void initAttr() {
		user_yue_in_vip = (CheckBox) findViewById(R.id.user_yue_in_vip);
		yue_num = (TextView) findViewById(R.id.yue_num);
		countNum = (TextView) findViewById(R.id.chongzhi_num);

		if (type == 0) {
			countNum.setText("500元");
		} else if (type == 1) {
			money = 1200;
			countNum.setText("1200元");
		} else if (type == 2) {
			money = 2100;
			countNum.setText("2100元");
		} else {
			money = 3300;
			countNum.setText("3300元");
		}

		sure_chongzhi = (Button) findViewById(R.id.sure_chongzhi);
		sure_chongzhi.setOnClickListener(this);

		// The flag follows the box even when there is no balance; the toast only informs the user.
		user_yue_in_vip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isHaseYe == false) {
					ToastUtil.toast(context, "当前没有余额");
				}
				if (isChecked) {
					user_my_money = "1";
				} else {
					user_my_money = "0";
				}
			}
		});

		// The text is set above before this watcher is attached, so it reacts only to later
		// changes of countNum.
		countNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String count = countNum.getText().toString().trim();
				if (!StringUtil.isEmptyOrNull(count)) {
					sure_chongzhi.setClickable(true);
				} else {
					sure_chongzhi.setClickable(false);
				}
			}
		});
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.sure_chongzhi:
				// Platform support for the current pay_type is checked first. Only then does a
				// missing payment method matter, and only when the wallet is also off.
				if (isPaySupportedAlipay == false && pay_type == 0) {
					ToastUtil.toast(context, "当前环境不支持支付宝支付");
				} else if (isPaySupportedAlipayWeichat == false && pay_type == 1) {
					ToastUtil.toast(context, "当前环境不支持微信支付");
				} else if (user_my_money.equals("0") && pay_account_type.equals("-1") ) {
					ToastUtil.toast(context, "请选择支付方式");
				} else {
					makeVipOutTradeNo();
				}
				break;

			default:
				break;
		}
	}

	CheckBox anyPay;
	CheckBox wechatPay;

	private void payTyptDialog() {
		anyPay = (CheckBox) findViewById(R.id.anypay_img);
		anyPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					wechatPay.setChecked(false);
					pay_type = 0;
					pay_account_type = "1";
				}
			}
		});
		wechatPay = (CheckBox) findViewById(R.id.wechatpay_img);
		wechatPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					anyPay.setChecked(false);
					pay_account_type = "0";
					pay_type = 1;
				}
			}
		});
	}

	private void makeVipOutTradeNo() {
		RequestParams params = new RequestParams();
		// The server prices the order from the tier and the wallet flag; the client sends no
		// amount.
		params.put("vip_date_type",String.valueOf(type+1));
		params.put("user_my_money", user_my_money);
		params.put("pay_account_type", pay_account_type);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		// params carry the session token, so only the URL is logged
		AbLogUtil.d(URL.OrderPublish_makeVipOutTradeNo);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL.OrderPublish_makeVipOutTradeNo, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				hidDialog();
				AbLogUtil.d(content);
				Result json = JSONObject.parseObject(content, Result.class);
				if (json.flag()) {
					// A remaining amount under one cent with the wallet on counts as paid in full.
					// No SDK is started; the profile is reloaded and the activity finishes.
					if (Float.parseFloat(json.data.money_pay)<0.01 && user_my_money.equals("1")) {
						ToastUtil.toast(context, json.msg);
						Account_baseInfo();
					}else {
						// Alipay takes money_pay as the yuan string from the server. The WeChat
						// branch rounds to fen, so "0.29" * 100 = 28.999999999999996 becomes 29.
						if (pay_type == 0) { //支付宝
							pay(json.data.out_trade_id_str, json.data.money_pay,json.data.pay_expire);
						} else if (pay_type == 1) { //微信
							// WeChat gets the server's money_pay in fen: what is left after the wallet.
							wechatpay(json.data.out_trade_id_str,String.valueOf(Math.round(Double.parseDouble(json.data.money_pay)*100)));
	
						}
					}
				} else {
					ToastUtil.toast(context, json.msg);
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

	//是否是vip以及钱包余额
	private void query_vip() {
		RequestParams params = new RequestParams();
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		// params carry the session token, so only the URL is logged
		AbLogUtil.d(URL.query_vip);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL.query_vip, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				hidDialog();
				AbLogUtil.d(content);
				Result json = JSONObject.parseObject(content, Result.class);
				if (json.flag()) {
					// A positive balance keeps wallet use on. Otherwise isHaseYe is cleared before
					// setChecked(false), so the listener's no-balance toast shows if the box was
					// checked, and the box is locked.
					if (Float.parseFloat(json.data.my_money) > 0) {
						user_my_money = "1";
					} else {
						isHaseYe = false;
						user_my_money="0";
						user_yue_in_vip.setChecked(false);
						user_yue_in_vip.setClickable(false);
					}
					// Shows the server's balance string as received, with the yuan suffix added.
					yue_num.setText(json.data.my_money + "元");
				} else {
					ToastUtil.toast(context, json.msg);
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

	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Created during construction on the main thread, so handleMessage runs there. AlipayUtils
	 * gets this handler, and the check thread posts SDK_CHECK_FLAG to it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG:
				PayResult payResult = new PayResult((String) msg.obj);

				payResult.getResult();

				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					ToastUtil.toast(context, "支付成功");
					Account_baseInfo();
				}else if(TextUtils.equals(resultStatus, "8000"))
				{
					ToastUtil.toast(context, "支付结果确认中");
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					ToastUtil.toast(context, "支付失败");
				}
				break;
			case SDK_CHECK_FLAG:
				isPaySupportedAlipay = (Boolean) msg.obj;
			default:
				break;
			}
		};
	};
	/**
	 * Both flags start true, so a click before the background Alipay check answers is not blocked.
	 */
	private boolean isPaySupportedAlipay = true;
	private boolean isPaySupportedAlipayWeichat = true;
	private void check() {
		 IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		 // WeChat support is decided at once by comparing the installed app's reported API level
		 // with a fixed minimum.
		 isPaySupportedAlipayWeichat = api.getWXAppSupportAPI() >= 0x22000001;
		Runnable checkRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask payTask = new PayTask(ChongzhiActivity.this);
				// 调用查询接口，获取查询结果
				boolean isExist = payTask.checkAccountIfExist();

				// checkAccountIfExist runs off the main thread. Its result goes back through the
				// handler so that isPaySupportedAlipay is written on the main thread.
				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};

		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();

	}

	/**
	 * Forwards the trade number, yuan price, server expiry and notify URL. The SDK result comes
	 * back to mHandler.
	 */
	private void pay(String order_num, String price,String pay_expire) {
		AlipayUtils alipayUtils = new AlipayUtils(this, mHandler);
		alipayUtils.pay("极客", "极客工作", price, order_num, URL.NotifyUrl_alipay,pay_expire);
	}

	/**
	 * total_price must already be in fen; the caller converts it.
	 */
	private void wechatpay(String out_trade_no, String total_price) {
		MicroPayUtil microPayUtil = new MicroPayUtil();
		// 商品描述：GeeJob    商品金额 单位：分  total_price
		microPayUtil.StartMicroPay(context, "GeeJob", total_price, out_trade_no,URL.NotifyUrl_wxPay);
	
	}

	/**
	 * Reloads the account profile into preferences after a completed payment, then closes this
	 * screen. Location and token go along with the request.
	 */
	private void Account_baseInfo() {
		RequestParams params = new RequestParams();
		params.put("province_name", App.getInstance().getProvince());
		params.put("city_name", App.getInstance().getCity());
		params.put("city_area_name", App.getInstance().getDistrict());
		params.put("loc_address", App.getInstance().getAddress());
		String loc_x = String.valueOf(App.getInstance().getLocX());
		String loc_y = String.valueOf(App.getInstance().getLocY());
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		// The coordinate strings are cut to 11 characters, so "116.40739712345" is sent as
		// "116.4073971".
		if (loc_x.length() > 11)
			loc_x = loc_x.substring(0, 11);
		params.put("loc_x", loc_x);
		if (loc_y.length() > 11)
			loc_y = loc_y.substring(0, 11);
		params.put("loc_y", loc_y);
		showDialog();
		// params carry the session token, so only the URL is logged
		AbLogUtil.d(URL.Account_baseInfo);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL.Account_baseInfo, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				hidDialog();
				Result info = JSONObject.parseObject(content, Result.class);
				if (info.flag()) {
					// 实时
					if (StringUtil.isEmptyOrNull(info.data.tip_any_msg) || info.data.tip_any_msg.equals("0")) {
						App.getInstance().getPreUtils().tip_any_msg.setValue(false);
					} else {
						App.getInstance().getPreUtils().tip_any_msg.setValue(true);
					}
					// 工作日程
					if (StringUtil.isEmptyOrNull(info.data.tip_any_job_order) || info.data.tip_any_job_order.equals("0")) {
						App.getInstance().getPreUtils().tip_any_job_order.setValue(false);
					} else {
						App.getInstance().getPreUtils().tip_any_job_order.setValue(true);
					}
					// 已结束
					if (StringUtil.isEmptyOrNull(info.data.tip_any_job) || info.data.tip_any_job.equals("0")) {
						App.getInstance().getPreUtils().tip_any_job.setValue(false);
					} else {
						App.getInstance().getPreUtils().tip_any_job.setValue(true);
					}
					// 已关闭
					if (StringUtil.isEmptyOrNull(info.data.tip_any_order) || info.data.tip_any_order.equals("0")) {
						App.getInstance().getPreUtils().tip_any_order.setValue(false);
					} else {
						App.getInstance().getPreUtils().tip_any_order.setValue(true);
					}
					// 极光实时推送地址
					App.getInstance().getPreUtils().is_jpush_live_address.setValue(info.data.is_jpush_live_address);
					// 极光常用地点推送地址
					App.getInstance().getPreUtils().is_jpush_usual_address.setValue(info.data.is_jpush_usual_address);
					// 邀请码
					App.getInstance().getPreUtils().code_self.setValue(info.data.code_self);
					// ID
					App.getInstance().getPreUtils().user_id.setValue(info.data.user_id);
					// icon_face
					App.getInstance().getPreUtils().icon_face.setValue(info.data.icon_face);
					// is_vip
					App.getInstance().getPreUtils().is_vip.setValue(info.data.isVip());
					// vipExpire
					App.getInstance().getPreUtils().vip_expire.setValue(info.data.vip_expire);
					// showname
					App.getInstance().getPreUtils().showname.setValue(info.data.show_name);
					// showface
					App.getInstance().getPreUtils().showface.setValue(info.data.icon_face);
					// 完善信息
					App.getInstance().getPreUtils().info_saved.setValue(info.data.info_saved);
					// token
					App.getInstance().getPreUtils().token.setValue(info.data.token);

					// user_type "1" or "2" sets login_type, and any other value leaves it
					// unchanged. For "2", a user_type_sub other than "1" or "2" leaves fabu_type
					// unchanged. The lines above have already replaced the stored token with the
					// server's.
					if (info.data.user_type.equals("1")) {
						App.getInstance().getPreUtils().login_type.setValue(1);
					} else if (info.data.user_type.equals("2")) {
						App.getInstance().getPreUtils().login_type.setValue(2);
						//0未填写合作企业，1个人，2企业
						if (!info.data.user_type_sub.equals("0")) {
							if (info.data.user_type_sub.equals("1")) {
								App.getInstance().getPreUtils().fabu_type.setValue(Config.POST_GEREN);
							} else if (info.data.user_type_sub.equals("2")) {
								App.getInstance().getPreUtils().fabu_type.setValue(Config.POST_QIYE);
							}
						}
					}
					// The activity finishes only when the profile reload succeeds; a server error
					// leaves it open with the message shown.
					finish();
				} else {
					ToastUtil.toast(context, info.msg);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// On a network failure the dialog is hidden and linkError is called; no
				// preferences are changed.
				super.onFailure(error, content);
				hidDialog();
				linkError();
			}
		});
	}
}
