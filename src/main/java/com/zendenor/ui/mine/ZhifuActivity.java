/*
 * Runs the payment screen for one order, whose amount and id arrive as Intent extras; the amount
 * due is shown as that amount plus 5. On start it asks the server for the user's balance
 * (query_vip) and checks in the background whether WeChat and Alipay payment are available
 * (check). Confirm runs a chain of requests: payQuer asks whether the order can be paid, then
 * makeVipOutTradeNo creates a trade number. The order then either completes at once from the
 * balance or goes to Alipay, whose result returns through mHandler, or to WeChat. Checkbox
 * listeners and the coupon picker record the user's choices in shared fields that these requests
 * send.
 */
package com.zendenor.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.AlipayUtils;
import com.alipay.PayResult;
import com.alipay.sdk.app.PayTask;
import com.telrara.URL;
import com.welvetec.AbLogUtil;
import com.welvetec.IIntent;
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

/**
 * 会员支付
 */
public class ZhifuActivity extends BaseActivity {
	private TextView need_pay_count;
	private Context context;
	private TextView all_money;
	private TextView current_yue;
	private TextView job_money;
	
	/**
	 * Taken from the launching Intent and also copied into App.order_id.
	 */
	private String order_id = "";
	private String money_pay = "";
	private Button button;
	private CheckBox anypay, wechat_pay;
	private CheckBox user_yue_in_vip; // 使用余额
	private String coupon_count_id = ""; // 优惠券id
	/**
	 * Sent as-is to makeOutTradeNo: the Alipay box sets "1"; WeChat or ticking the balance box
	 * sets "0".
	 */
	private String pay_account_type = "0";
	/**
	 * The balance as the server's string; it stays empty until query_vip succeeds.
	 */
	private String my_ye = "";
	private String user_my_money = "0";//是否使用余额
	/**
	 * 0 sends payment to Alipay and 1 to WeChat; it starts at 0.
	 */
	private int pay_type = 0;
	/**
	 * Cleared by query_vip when the balance is zero or less.
	 */
	private boolean isHaseYe = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhifu_layout);
		context = this;
		// Both extras are required; getExtras() must not be null for this screen to start.
		money_pay = getIntent().getExtras().getString("money_pay");
		order_id = getIntent().getExtras().getString("order_id");
		App.order_id = order_id;
		initBar();
		initAttr();
		query_vip();
		// query_vip and check both finish asynchronously, so the balance and the Alipay flag may
		// still hold their defaults when the user first taps confirm.
		check();
		App.getInstance().addActivity(this);
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		setTitle("支付");
	}

	private void initAttr() {
		
		need_pay_count = (TextView) findViewById(R.id.need_pay_count);
		all_money = (TextView) findViewById(R.id.all_money);
		current_yue = (TextView) findViewById(R.id.current_yue);
		user_yue_in_vip = (CheckBox) findViewById(R.id.use_yue_cb);
		user_yue_in_vip.setChecked(true);
		
		job_money = (TextView) findViewById(R.id.job_money);
		// Shows the amount with the extra 5 added; for a money_pay of "20" the three texts read
		// 20元, 20.0元 and 25.0元.
		job_money.setText(money_pay + "元");
		
		if (!StringUtil.isEmptyOrNull(money_pay)) {
			all_money.setText(Float.parseFloat(money_pay) + "元");
		} 
		need_pay_count.setText((Float.parseFloat(money_pay)+5) + "元");
		
		anypay = (CheckBox) findViewById(R.id.anypay_img);
		wechat_pay = (CheckBox) findViewById(R.id.wechatpay_img);
		
		// Ticking Alipay sets pay_type 0 and pay_account_type "1". The listener runs on every
		// change of checked state, not only on ticking.
		anypay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (wechat_pay.isChecked()) {
					wechat_pay.setChecked(false);
				}
				pay_type = 0;
				pay_account_type = "1";
			}
		});
		wechat_pay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (anypay.isChecked()) {
					anypay.setChecked(false);
				}
				pay_type = 1;
				pay_account_type = "0";
			}
		});
		// With no balance this shows a toast; user_my_money then follows the box's new state, and
		// the amount due is recomputed.
		user_yue_in_vip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (!isHaseYe) {
					ToastUtil.toast(context, "当前没有余额");
					user_my_money = "0";
				} 
				if (arg1) {
					pay_account_type = "0";
					user_my_money = "1";
				} else {
					user_my_money = "0";
				}
				isUserYe();
			}
		});
		button = (Button) findViewById(R.id.save_button);
		button.setText("确认");
		button.setOnClickListener(this);
		
		((RelativeLayout)findViewById(R.id.zhifu_use_coupon)).setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		Intent intent = IIntent.getInstance();
		switch (arg0.getId()) {
		case R.id.save_button:
			// Checks run in this order, and the first failing one shows its toast: a coupon must
			// be chosen, the chosen method must be available, then some payment source must cover
			// the amount.
			if (StringUtil.isEmptyOrNull(coupon_count_id)) {
				ToastUtil.toast(context, "请选择优惠券（保险全券）");
			} else if (!isPaySupportedAlipay && pay_type == 0) {
				ToastUtil.toast(context, "当前环境不支持支付宝支付");
			} else if (!isPaySupportedAlipayWeichat && pay_type == 1) {
				ToastUtil.toast(context, "当前环境不支持微信支付");
			} else if (user_my_money.equals("1") && Float.parseFloat(my_ye) - Float.parseFloat(money_pay) - 5 < 0 && !wechat_pay.isChecked() && !anypay.isChecked()) {
				ToastUtil.toast(context, "请选择支付方式");
			} else if (!wechat_pay.isChecked() && !anypay.isChecked() && !user_yue_in_vip.isChecked()) {
				ToastUtil.toast(context, "请选择支付方式");
			}else {
				payQuer();
			}
			break;
		case R.id.zhifu_use_coupon:
			intent.setClass(context, MyCouponActivity.class);
			intent.putExtra("isResult", true);
			startActivityForResult(intent, 3);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 查询余额
	 */
	private void query_vip() {
		// Asks the server for the user's balance with the stored token. A positive balance keeps
		// the balance box in use; otherwise the box is unticked and locked. Either way the balance
		// is shown and the amount due recomputed.
		RequestParams params = new RequestParams();
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		AbLogUtil.d(URL.query_vip);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL.query_vip, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				hidDialog();
				AbLogUtil.d(arg1);
				Result json = JSONObject.parseObject(arg1,Result.class);
				if(json.flag()) {
					if (Float.parseFloat(json.data.my_money) > 0) {
						user_my_money = "1";
					} else {
						isHaseYe = false;
						user_my_money = "0";
						user_yue_in_vip.setChecked(false);
						user_yue_in_vip.setClickable(false);
					}
					my_ye = json.data.my_money;
					current_yue.setText("余额: " + json.data.my_money + "元");
					isUserYe();
				} else {
					ToastUtil.toast(context, json.msg);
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
	
	/**
	 * Recomputes the amount still due from external payment. Using the balance with my_ye 30 and
	 * money_pay 20 gives 30 - 25 = 5 ≥ 0, so "0 元"; with my_ye 10 it gives 25 - 10 = 15.0, so
	 * "15.0 元". An unparsable amount shows "0 元".
	 */
	private void isUserYe() {
		if (user_my_money.equals("1")) {
			try {
				if (Float.parseFloat(my_ye) - (Float.parseFloat(money_pay)+5) >= 0) {
					need_pay_count.setText("0 元");
				} else {
					float ne = Float.parseFloat(money_pay)+5 - Float.parseFloat(my_ye);
					need_pay_count.setText(ne + " 元");
				}
			} catch (Exception e) {
				need_pay_count.setText("0 元");
			}
		}else {
			try {
				// Without the balance the full amount plus 5 is due; a result of zero or less
				// leaves the old text in place.
				float ne = Float.parseFloat(money_pay)+5;
				if (ne > 0) {
					need_pay_count.setText(ne + " 元");
				}
			} catch (Exception e) {
				need_pay_count.setText("0 元");
			}
		}
	}
	
	/**
	 * First step after confirm: only a response code of "0" moves on to creating the trade number;
	 * otherwise the server's msg is shown.
	 */
	private void payQuer() {
		RequestParams params = new RequestParams();
		params.put("id", order_id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		AbLogUtil.d(URL.OrderPublish_payQuery);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL.OrderPublish_payQuery, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				hidDialog();
				AbLogUtil.d(arg1);
				JSONObject json = JSONObject.parseObject(arg1);
				if (json.getString("code").equals("0")) {
					makeVipOutTradeNo();
				} else {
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

	/**
	 * Sends the order id, the chosen coupon, the account type and the balance flag; the server's
	 * money_pay in the reply is the amount left for external payment.
	 */
	private void makeVipOutTradeNo() {
		RequestParams params = new RequestParams();
		params.put("user_my_money", user_my_money);
		params.put("id", order_id);
		params.put("money_ticket_id", coupon_count_id);
		params.put("pay_account_type", pay_account_type);
		params.put("user_my_money", user_my_money);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		AbLogUtil.d(URL.OrderPublish_makeOutTradeNo);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL.OrderPublish_makeOutTradeNo, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				hidDialog();
				AbLogUtil.d(arg1);
				Result json = JSONObject.parseObject(arg1,Result.class);
				if (json.flag()) {
						// When the balance is in use and less than 0.01 remains, the order counts
						// as paid without calling Alipay or WeChat.
						if (Float.parseFloat(json.data.money_pay) <0.01 && user_my_money.equals("1")) {
							ToastUtil.toast(context, json.msg);
							paySucess();
						} else {
							if (pay_type == 0) {
								pay(json.data.out_trade_id_str, json.data.money_pay, json.data.pay_expire);
							}else if (pay_type == 1) {
								// WeChat receives the amount as a whole number of hundredths:
								// "25.5" becomes 2550; any further fraction is cut off by the int
								// cast.
								wechatpay(json.data.out_trade_id_str, (int)(Double.parseDouble(json.data.money_pay)*100)+"");
								
							}
						}
				} else {
                    ToastUtil.toast(context, json.msg);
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
	
	/**
	 * Both start true and only ever become false, or are set from the Alipay check, so a confirm
	 * before the checks finish is not blocked.
	 */
	private boolean isPaySupportedAlipay = true;
	private boolean isPaySupportedAlipayWeichat = true;
	private void check() {
		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// WeChat payment is marked unavailable when the installed app reports an API level below
		// this threshold.
		if (api.getWXAppSupportAPI() < 570425345) {
			isPaySupportedAlipayWeichat = false;
		}
		// The Alipay account check runs on a new thread, and its result is posted to mHandler as
		// what 2 so the flag is set on the main thread.
		Runnable checkRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask payTask = new PayTask(ZhifuActivity.this);
				// 调用查询接口，获取查询结果
				boolean isExist = payTask.checkAccountIfExist();
				Message msg = new Message();
				msg.what = 2;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};
		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();
	}
	
	private void pay(String order_num, String price, String pay_expire) {
		// mHandler is passed in so the payment result can come back to it as what 1.
		AlipayUtils alipayUtils = new AlipayUtils(this, mHandler);
		String des = "极客";
		alipayUtils.pay(des, des + "工作", price, order_num, URL.NotifyUrl_alipay, pay_expire);
	}
	
	/**
	 * Created on the main thread. what 1 carries an Alipay result string and leads to success,
	 * pending or failure; what 2 carries the account-check result.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					ToastUtil.toast(ZhifuActivity.this, "支付成功");
					// Only status "9000" completes the order here; "8000" only shows that the
					// result is still pending.
					paySucess();
				} else {
					// 判断resultStatus 为非"9000"则代表可能支付失败
					// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						ToastUtil.toast(ZhifuActivity.this, "支付结果确认中");
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						ToastUtil.toast(ZhifuActivity.this, "支付失败");
					}
				}
				break;
			case 2:
				isPaySupportedAlipay = (Boolean) msg.obj;
				break;
			}
		};
	};
	
	/**
	 * Opens the order list first, then clears App state with clearFb() and clear().
	 */
	private void paySucess() {
		Intent intent = IIntent.getInstance();
		intent.setClass(context, PublisherOrderActivity.class);
		startActivity(intent);
		App.getInstance().clearFb();
		App.getInstance().clear();
	}

	private void wechatpay(String out_trade_no, String total_price) {
		MicroPayUtil microPayUtil = new MicroPayUtil();
		// The WeChat payment is started here, but this class does not get its result back.
		microPayUtil.StartMicroPay(context, "　　极客", total_price, out_trade_no, URL.NotifyUrl_wxPay);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 matches the coupon picker started in onClick. If the picker returns no
		// data, the previously chosen coupon stays.
		if (requestCode == 3 && data != null && data.getExtras() != null) {
			coupon_count_id = data.getExtras().getString("coupon_count_id");
		}
	}
}
