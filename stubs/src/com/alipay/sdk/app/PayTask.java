// Stand-in for the Alipay SDK's PayTask and for the Alipay app behind it. The device has an Alipay
// account (checkAccountIfExist() is true). pay() answers as Alipay does, with
// resultStatus={..};memo={..};result={..}: 6001 (cancelled by the user) unless a test called
// setAnswerPaid(true), then 9000 with the order echoed and success="true"; before answering paid it
// does what Alipay's server does, posting the payment notice (out_trade_no, trade_status, total_fee)
// to the order's notify_url.
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {
	private static boolean answerPaid = false;

	/** Test hook: true makes every pay() answer paid (9000). */
	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}

	public PayTask(Activity activity) {
	}

	public boolean checkAccountIfExist() {
		return true;
	}

	public String pay(String orderInfo) {
		if (answerPaid) {
			notifyPaid(orderInfo);
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={操作已经取消。};result={}";
	}

	/** Alipay's asynchronous notice to the merchant's notify_url. */
	private static void notifyPaid(String orderInfo) {
		try {
			String body = "out_trade_no=" + URLEncoder.encode(field(orderInfo, "out_trade_no"), "UTF-8")
					+ "&trade_status=TRADE_SUCCESS&total_fee=" + URLEncoder.encode(field(orderInfo, "total_fee"), "UTF-8");
			HttpURLConnection c = (HttpURLConnection) new URL(field(orderInfo, "notify_url")).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			c.getInputStream().close();
		} catch (Exception e) {
			// the notice is lost, as when Alipay can't reach the merchant
		}
	}

	private static String field(String orderInfo, String key) {
		Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(orderInfo);
		return m.find() ? m.group(1) : "";
	}
}
