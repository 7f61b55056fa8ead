/*
 * Shared builder for the app's popup dialogs. Each public method passes a layout and a gravity to
 * show, which creates a Dialog in the CustomDialog style, sets it to full width and wrap-content
 * height, shows it and returns it. Callers find the views by the ids listed in each method's
 * comment and attach their own listeners.
 */
package com.telrara;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zendenor.order.R;

/**
 * 常用弹窗。每个方法返回已经显示的 Dialog，调用者可以先 dismiss() 再按需 show()。
 */
public class DialogUtil {

	/** 分享：share_qq_zone、share_qq、share_wechatmoments、share_wechat */
	public static Dialog showShare(Context context) {
		return show(context, R.layout.pop_share, Gravity.BOTTOM);
	}

	/** 回复评价：review_content、send_btn_detail */
	public static Dialog showHf(Context context) {
		return show(context, R.layout.pop_hf_pingjia, Gravity.BOTTOM);
	}

	/** 选择图片：pop_photo_tishi、logo_tishi、tv_takephoto、tv_choosepic、tv_cancel */
	public static Dialog showImg(Context context) {
		return show(context, R.layout.pop_headimg, Gravity.BOTTOM);
	}

	/** 查看聊天图片：photo_img，点击图片关闭 */
	public static Dialog showChatImg(Context context) {
		final Dialog dialog = show(context, R.layout.pop_review_dialog, Gravity.CENTER);
		// Replaces show's wrap-content height after the dialog is shown, so the image dialog fills
		// the whole screen.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		// Tapping the image is the way to close it, because a full-screen dialog leaves no outside
		// area to tap.
		dialog.findViewById(R.id.photo_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/** 开通会员：radio_0..radio_3、price、save_button */
	public static Dialog showVipDialog(Context context) {
		return show(context, R.layout.pop_open_vip, Gravity.BOTTOM);
	}

	private static Dialog show(Context context, int layout, int gravity) {
		Dialog dialog = new Dialog(context, R.style.CustomDialog);
		dialog.setContentView(layout);
		// Tapping outside the window cancels the dialog.
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setGravity(gravity);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		// The dialog is shown before it is returned, so callers receive it already visible.
		dialog.show();
		return dialog;
	}
}
