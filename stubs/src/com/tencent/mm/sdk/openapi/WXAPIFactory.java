// Stand-in for the old WeChat SDK's WXAPIFactory (com.tencent.mm.sdk) and for the WeChat app it talks to.
// The stand-in "WeChat" supports pay (getWXAppSupportAPI() = 0x22000001). A PayReq is answered as WeChat
// does, by starting the app's <package>.wxapi.WXPayEntryActivity with the result extras that
// handleIntent() turns into a PayResp: errCode -2 (cancelled) unless a test called setAnswerPaid(true),
// then 0. A share (SendMessageToWX.Req) is only kept in lastReq; nothing answers it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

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
}
