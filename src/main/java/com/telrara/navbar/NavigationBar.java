/*
 * Title bar that inflates navigation_bar into itself and exposes three FrameLayout slots: left,
 * middle and right. Each setter replaces the slot's content with the given view after detaching
 * that view from any earlier parent. The middle slot accepts only a TextView.
 */
package com.telrara.navbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendenor.order.R;

/**
 * 顶部导航栏：左、中、右三个位置各放一个 View。
 */
public class NavigationBar extends RelativeLayout {

	private FrameLayout left;
	private FrameLayout middle;
	private FrameLayout right;

	public NavigationBar(Context context) {
		this(context, null);
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.navigation_bar, this, true);
		left = (FrameLayout) findViewById(R.id.fl_navi_left);
		middle = (FrameLayout) findViewById(R.id.fl_navi_mid);
		right = (FrameLayout) findViewById(R.id.fl_navi_right);
		// 布局没给背景时用蓝色，白字标题看得清
		if (getBackground() == null) {
			setBackgroundColor(0xFF1E88E5);
		}
	}

	public void setLeftView(View view) {
		put(left, view);
	}

	public void setMiddleView(TextView view) {
		put(middle, view);
	}

	public void setRightView(View view) {
		put(right, view);
	}

	/** true 隐藏右边的 View，false 显示 */
	public void hidRightView(boolean hide) {
		// Hides the whole right slot, whatever view it holds; GONE also frees its space.
		right.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	private void put(FrameLayout box, View view) {
		// Clearing the slot first keeps one view per slot.
		box.removeAllViews();
		// A view can have only one parent, and addView throws if the view is still attached
		// elsewhere.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		// The view wraps its width, fills the bar's height and is centred vertically.
		box.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL));
	}
}
