// Stand-in for the Alipay SDK's PayTask and for the Alipay app behind it. The device has an Alipay
// account (checkAccountIfExist() is true). pay() answers as Alipay does, with
// resultStatus={..};memo={..};result={..}: 6001 (cancelled by the user) unless a test called
// setAnswerPaid(true), then 9000 with the order echoed and success="true".
package com.alipay.sdk.app;

import android.app.Activity;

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
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={操作已经取消。};result={}";
	}
}
