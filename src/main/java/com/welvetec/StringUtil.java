package com.welvetec;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 字符串工具
 */
public class StringUtil {
	/** 城区下拉框的第一项（不筛选） */
	public static String[] first = {"城区"};
	/** 当前城市的城区列表，first在前 */
	public static String[] cityArea = first;
	/** 首页选择的城市，优先于定位城市 */
	public static String choice_city = "";

	public static boolean isEmptyOrNull(String str) {
		return str == null || str.length() == 0;
	}

	/** null转为"" */
	public static String formatStr(String str) {
		return str == null ? "" : str;
	}

	/** value为空时提示msg并返回true */
	public static boolean isToast(Context ctx, String value, String msg) {
		if (isEmptyOrNull(value)) {
			ToastUtil.toast(ctx, msg);
			return true;
		}
		return false;
	}

	public static boolean isMobileNO(String mobile) {
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}

	public static boolean isEmail(String email) {
		return email != null && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/** yyyy-MM-dd */
	public static String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
	}

	/** yyyy-MM-dd HH:mm:ss */
	public static String getFullDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}

	/** 倒计时：不足一小时为mm:ss，否则HH:mm:ss */
	public static String formatTime(int seconds) {
		int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.CHINA, "%02d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.CHINA, "%02d:%02d", m, s);
	}

	/** 评分（0-5）对应的等级 */
	public static String currentPJ(String score_sum) {
		float score;
		try {
			score = Float.parseFloat(score_sum);
		} catch (Exception e) {
			return "";
		}
		if (score >= 4.5f) {
			return "很好";
		} else if (score >= 3.5f) {
			return "好";
		} else if (score >= 2.5f) {
			return "一般";
		} else if (score >= 1.5f) {
			return "差";
		}
		return "很差";
	}

	public static String[] concat(String[] a, String[] b) {
		String[] c = new String[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
