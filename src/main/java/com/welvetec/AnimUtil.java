package com.welvetec;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 面板的出现、隐藏动画
 */
public class AnimUtil {
	private static Animation showFromTop;
	private static Animation hideToBottom;

	public static void initAnimation() {
		showFromTop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
		showFromTop.setDuration(300);
		hideToBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		hideToBottom.setDuration(300);
	}

	public static void showViewFromTop(View view) {
		view.setVisibility(View.VISIBLE);
		view.startAnimation(showFromTop);
	}

	public static void hideViewToBottom(View view) {
		view.startAnimation(hideToBottom);
		view.setVisibility(View.GONE);
	}
}
