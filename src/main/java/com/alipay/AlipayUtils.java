/*
 * Builds an Alipay order string from the given fields and fixed merchant values, then runs the
 * blocking PayTask call on a new thread and hands the raw result to the caller's handler. The
 * handler gets what=SDK_PAY_FLAG (1) and obj=the result string, which PayResult can parse.
 */
package com.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

/**
 * 支付宝支付：拼订单信息，在子线程调用PayTask，结果以what=1、obj=原始结果发给handler
 */
public class AlipayUtils {
	private static final int SDK_PAY_FLAG = 1;
	// 商户PID和收款账号
	private static final String PARTNER = "YOUR_ALIPAY_PARTNER";
	private static final String SELLER = "YOUR_ALIPAY_SELLER";

	private Activity activity;
	private Handler handler;

	public AlipayUtils(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public void pay(String subject, String body, String price, String outTradeNo, String notifyUrl, String payExpire) {
		// Each value is inserted as-is between double quotes, and the key=value pairs are joined
		// with &.
		final String orderInfo = "partner=\"" + PARTNER + "\"" + "&seller_id=\"" + SELLER + "\""
				+ "&out_trade_no=\"" + outTradeNo + "\"" + "&subject=\"" + subject + "\""
				+ "&body=\"" + body + "\"" + "&total_fee=\"" + price + "\""
				+ "&notify_url=\"" + notifyUrl + "\"" + "&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\"" + "&_input_charset=\"utf-8\"" + "&it_b_pay=\"" + payExpire + "\"";
		// PayTask.pay blocks until the payment ends, so it runs off the calling thread; the result
		// reaches the UI only through handler.sendMessage.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = new PayTask(activity).pay(orderInfo);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}
}
