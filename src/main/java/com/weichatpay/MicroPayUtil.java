package com.weichatpay;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welvetec.Config;

import java.util.UUID;

/**
 * 微信支付：把订单（商品描述、金额（分）、订单号、回调地址）作为PayReq发给微信，
 * 结果由微信回调WXPayEntryActivity
 */
public class MicroPayUtil {
	// 商户号
	private static final String PARTNER_ID = "YOUR_WX_PARTNER_ID";

	public void StartMicroPay(Context context, String body, String totalFee, String outTradeNo, String notifyUrl) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, Config.APP_ID);
		api.registerApp(Config.APP_ID);
		PayReq req = new PayReq();
		req.appId = Config.APP_ID;
		req.partnerId = PARTNER_ID;
		req.prepayId = outTradeNo;
		req.nonceStr = UUID.randomUUID().toString().replace("-", "");
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		req.packageValue = "Sign=WXPay";
		req.extData = "body=" + body + "&total_fee=" + totalFee + "&out_trade_no=" + outTradeNo
				+ "&notify_url=" + notifyUrl;
		api.sendReq(req);
	}
}
