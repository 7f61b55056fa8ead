/*
 * Hosts a two-tab message screen: tapping either label swaps an IMFragment and a SysFragment in a
 * child container and slides a cursor image under the chosen label. Label widths are zero until
 * layout, so cursor sizing and creation of the child pair are posted 200 ms later, once from the
 * first onResume and again on each unhide. setupFragment makes the pair, check() animates the
 * cursor and marks the selected label, and setFragment adds, shows and hides children through the
 * child FragmentManager, remembering the shown one in tempFragment. App.isNavFragment is set to
 * this fragment's tag on create, resume and unhide.
 */
package com.zendenor.ui.fragment;

import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrara.navbar.NavigationBar;
import com.welvetec.UIUtil;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.fragment.msg.IMFragment;
import com.zendenor.ui.fragment.msg.SysFragment;

/**
 * 消息
 */
public class MsgFragment extends BaseFragment {

	private View view;

	/**
	 * Both stay null until the first delayed setup runs.
	 */
	private Fragment sysFragment, imFragment;// 系统消息，及时通讯
	/**
	 * The child currently shown; setFragment compares against it so tapping the active tab does
	 * nothing.
	 */
	private Fragment tempFragment;
	private ImageView img_cursor1;
	/**
	 * Screen width in pixels; each tab takes half of it.
	 */
	private int screenW;
	private TextView tv_guid1, tv_guid2;
	private String TAG = "MsgFragment";
	/**
	 * Limits onResume's setup to the first resume of this instance; later rebuilds come from
	 * onHiddenChanged.
	 */
	private boolean isFirst = true;
	/** Runs the delayed setups; what it still holds is dropped in onDestroy. */
	private Handler setupHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = LayoutInflater.from(getActivity()).inflate(R.layout.msg_layout,
				container, false);
		initAttr();
		initBar();
		App.isNavFragment = TAG;
		return view;
	}

	private void initBar() {
		NavigationBar bar = (NavigationBar) view
				.findViewById(R.id.navigation_top_bar);

		TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(
				R.layout.navigation_bar_title, null);
		tv.setText("消息");
		bar.setMiddleView(tv);
	}

	@Override
	public void onResume() {
		super.onResume();
		App.isNavFragment = this.TAG;
		if (isFirst) {// 第一次执行
			isFirst = false;
			setupHandler.postDelayed(new Runnable() {// 解决onCreate()时无法获取组件宽度
				public void run() {
					// The cursor is sized from the first label's measured width and the cursor
					// drawable's width and height.
					UIUtil.setImageViewParams(getActivity(), img_cursor1,
							tv_guid1.getMeasuredWidth(), UIUtil
									.getImageWidthHeight(getActivity(),
											R.drawable.cursor)[0], UIUtil
									.getImageWidthHeight(getActivity(),
											R.drawable.cursor)[1], 4);
					InitImageView(tv_guid1.getMeasuredWidth());
					setupFragment();
				}
			}, 200);// 解决onCreate中获取控件宽度为0
		}
	}

	/**
	 * 初始化光标和 Fragment
	 */
	private void initSetup() {
		try {
			// Same work as the delayed runnable in onResume, posted here on every unhide.
			setupHandler.postDelayed(new Runnable() {// 解决onCreate()时无法获取组件宽度
				public void run() {
					UIUtil.setImageViewParams(getActivity(), img_cursor1,
							tv_guid1.getMeasuredWidth(), UIUtil
									.getImageWidthHeight(getActivity(),
											R.drawable.cursor)[0], UIUtil
									.getImageWidthHeight(getActivity(),
											R.drawable.cursor)[1], 4);
					InitImageView(tv_guid1.getMeasuredWidth());
					setupFragment();
				}
			}, 200);// 解决onCreate中获取控件宽度为0
		} catch (Exception e) {
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			App.isNavFragment = TAG;
			// Each time this fragment is unhidden, new SysFragment and IMFragment instances replace
			// the old ones and the first tab is selected again.
			initSetup();
		}
	}

	private void initAttr() {
		img_cursor1 = (ImageView) view.findViewById(R.id.cursor_1);
		tv_guid1 = (TextView) view.findViewById(R.id.tv_guid1);
		tv_guid1.setText("即时通讯");
		tv_guid2 = (TextView) view.findViewById(R.id.tv_guid2);
		tv_guid2.setText("系统消息");
		tv_guid1.setOnClickListener(this);
		tv_guid2.setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		setupHandler.removeCallbacksAndMessages(null);
	}

	private void setupFragment() {
		// The pair of an earlier setup is removed, not left hidden, before the new pair is made.
		if (imFragment != null) {
			getChildFragmentManager().beginTransaction().remove(sysFragment).remove(imFragment).commit();
			tempFragment = null;
		}
		sysFragment = new SysFragment();
		imFragment = new IMFragment();
		// The instant-message tab is selected first after each setup.
		check(0);
	}

	int offset = 0;

	/**
	 * 初始化动画
	 * 
	 * @param bmpW
	 */
	private void InitImageView(int bmpW) {
		// Centres the cursor inside the left half. Example: screenW 1080 and bmpW 300 give (540 -
		// 300) / 2 = 120.
		offset = ((screenW / 2) - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		img_cursor1.setImageMatrix(matrix);
	}

	/** 操作 Fragment 换页 **/
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_guid1:
			check(0);
			break;
		case R.id.tv_guid2:
			check(1);
			break;
		}
	}

	/**
	 * 换页
	 * 
	 * @param index
	 */
	private void check(int index) {
		img_cursor1.setVisibility(View.VISIBLE);
		Animation am1;

		if (index == 0) {// 即时通讯
			// 移动----会动画
			am1 = new TranslateAnimation((screenW / 2) + offset, offset, 0, 0);
			tv_guid1.setSelected(true);
			tv_guid2.setSelected(false);
			setFragment(imFragment);
		} else {
			// Reverse slide, 120 to 660 with the same numbers.
			am1 = new TranslateAnimation(offset, (screenW
					/ 2 + offset), 0, 0);
			tv_guid1.setSelected(false);
			tv_guid2.setSelected(true);
			setFragment(sysFragment);
		}
		am1.setFillAfter(true);
		am1.setDuration(300);
		img_cursor1.startAnimation(am1);
	}

	/**
	 * 设置显示的Fragment
	 * 
	 * @param fragment
	 */
	private void setFragment(Fragment fragment) {
		if (fragment != tempFragment) {
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			// A fragment not yet added reports id 0, which this lookup does not find, so it is
			// added to the container; once added its id is the container's, so later calls only
			// show it.
			if (fm.findFragmentById(fragment.getId()) == null) {
				transaction.add(R.id.ll_activity_main_fragment_home, fragment);
			}
			transaction.show(fragment);
			if (tempFragment != null) {// 隐藏上一个Fragment
				transaction.hide(tempFragment);
			}
			// The hide of the previous child and the show of the new one go through in this single
			// commit.
			transaction.commit();
			tempFragment = fragment;// 记录上一个Fragment
		}
	}
}
