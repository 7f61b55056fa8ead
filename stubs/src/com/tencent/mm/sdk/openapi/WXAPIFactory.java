// Stand-in for the old WeChat SDK's WXAPIFactory (com.tencent.mm.sdk) and for the WeChat app it talks to.
// The stand-in "WeChat" supports pay (getWXAppSupportAPI() = 0x22000001). A PayReq is answered as WeChat
// does, by starting the app's <package>.wxapi.WXPayEntryActivity with the result extras that
// handleIntent() turns into a PayResp: errCode -2 (cancelled) unless a test called setAnswerPaid(true),
// then 0; before answering paid it does what WeChat's server does, posting the payment notice (XML with
// out_trade_no and total_fee) to the notify_url that the request's extData carries.
// A share (SendMessageToWX.Req) is only kept in lastReq; nothing answers it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	private static final String EXTRA_TYPE = "_wxapi_command_type";
	private static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";
	private static final String EXTRA_PREPAYID = "_wxapi_payresp_prepayid";
	private static final String EXTRA_EXTDATA = "_wxapi_payresp_extdata";

	private static boolean answerPaid = false;
	/** The last request sent to the stand-in WeChat (test-visible). */
	public static BaseReq lastReq;

	/** Test hook: true makes the stand-in WeChat answer every pay request as paid (errCode 0). */
	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				return 0x22000001;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				if (req instanceof PayReq) {
					if (answerPaid) {
						notifyPaid(((PayReq) req).extData);
					}
					Intent intent = new Intent();
					intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(EXTRA_TYPE, req.getType());
					intent.putExtra(EXTRA_ERRCODE, answerPaid ? 0 : -2);
					intent.putExtra(EXTRA_TRANSACTION, req.transaction);
					intent.putExtra(EXTRA_PREPAYID, ((PayReq) req).prepayId);
					intent.putExtra(EXTRA_EXTDATA, ((PayReq) req).extData);
					context.startActivity(intent);
				}
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != 5) {
					return false;
				}
				PayResp resp = new PayResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, -1);
				resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				resp.prepayId = intent.getStringExtra(EXTRA_PREPAYID);
				resp.extData = intent.getStringExtra(EXTRA_EXTDATA);
				handler.onResp(resp);
				return true;
			}
		};
	}

	/** WeChat's payment notice to the merchant's notify_url (extData: body=..&total_fee=..&out_trade_no=..&notify_url=..). */
	private static void notifyPaid(String extData) {
		String no = "", fee = "", url = "";
		for (String kv : String.valueOf(extData).split("&")) {
			if (kv.startsWith("out_trade_no=")) {
				no = kv.substring(13);
			} else if (kv.startsWith("total_fee=")) {
				fee = kv.substring(10);
			} else if (kv.startsWith("notify_url=")) {
				url = kv.substring(11);
			}
		}
		String xml = "<xml><return_code><![CDATA[SUCCESS]]></return_code><result_code><![CDATA[SUCCESS]]></result_code>"
				+ "<out_trade_no><![CDATA[" + no + "]]></out_trade_no><total_fee>" + fee + "</total_fee></xml>";
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml");
			try (OutputStream out = c.getOutputStream()) {
				out.write(xml.getBytes("UTF-8"));
			}
			c.getInputStream().close();
		} catch (Exception e) {
			// the notice is lost, as when WeChat can't reach the merchant
		}
	}
}
