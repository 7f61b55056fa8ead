/*
 * Sends a link share to QQ or Qzone through the Tencent SDK, or to a WeChat chat or Moments
 * through the WeChat SDK. Both methods are static and independent. Each call builds its own SDK
 * client from Config app ids, fills a request and returns without waiting for a result. The QQ
 * path takes the page link as a parameter; the WeChat path always uses Config.share_url and needs
 * a thumbnail bitmap.
 */
package com.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.welvetec.Config;

import java.io.ByteArrayOutputStream;

/**
 * 分享到QQ、QQ空间、微信好友、朋友圈
 */
public class ShareUtil {

	/** qzone为true分享到QQ空间，否则分享给QQ好友 */
	public static void addQQQZonePlatform(boolean qzone, Context context, Activity activity, String title,
			String content, String link) {
		Bundle params = new Bundle();
		// The default type is an image-and-text link share; its image comes from a Config URL, not
		// a local file.
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, content);
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, link);
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, Config.qq_share_logo);
		params.putString(QQShare.SHARE_TO_QQ_APP_NAME, Config.app_name);
		if (qzone) {
			// With this flag the QQ share screen opens Qzone directly; without it the user picks a
			// QQ friend.
			params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN);
		}
		// A new Tencent instance is created on each call, and all three listener callbacks are
		// empty, so success, error and cancel are not reported to the caller.
		Tencent.createInstance(Config.QQ_APPID, context).shareToQQ(activity, params, new IUiListener() {
			@Override
			public void onComplete(Object response) {
			}

			@Override
			public void onError(UiError error) {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/** timeline为true分享到朋友圈，否则分享给微信好友；链接为Config.share_url */
	public static void wechatShare(boolean timeline, Context context, Intent intent, String title, String content,
			Bitmap thumb) {
		// The app id is registered with WeChat before the request is sent.
		IWXAPI api = WXAPIFactory.createWXAPI(context, Config.APP_ID);
		api.registerApp(Config.APP_ID);
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = Config.share_url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = content;
		// The thumbnail is scaled to 100x100 and JPEG-compressed at quality 80 so that thumbData
		// stays small.
		Bitmap small = Bitmap.createScaledBitmap(thumb, 100, 100, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		small.compress(Bitmap.CompressFormat.JPEG, 80, out);
		msg.thumbData = out.toByteArray();
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The timestamp gives each request a distinct transaction tag.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		// WXSceneTimeline posts to Moments; WXSceneSession sends to a chat.
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
