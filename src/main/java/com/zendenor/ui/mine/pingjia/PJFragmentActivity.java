/*
 * Hosts two review-list fragments behind two tabs and slides a cursor image under the selected
 * tab. onCreate builds the navigation bar, wires the tab labels and creates both fragments, then
 * calls check(0) to show the first one. Every tab switch goes through check, which swaps fragments
 * with setFragment and animates the cursor using offset. offset stays zero until the delayed
 * runnable measures the first tab label, so the first animation uses uncentred positions.
 */
package com.zendenor.ui.mine.pingjia;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrara.navbar.NavigationBar;
import com.welvetec.UIUtil;
import com.zendenor.order.R;

public class PJFragmentActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * The fragment currently shown; setFragment hides it on the next switch and compares against
	 * it to skip repeats.
	 */
	private Fragment tempFragment;
	private Fragment toMeFragment;
	private Fragment fromMeFragment;
	private Context context;
	private TextView tv_guid1, tv_guid2;
	private ImageView img_cursor1;
	private int screenW;
	int offset = 0; // 动画图片偏移量
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pj_fragment_layout);
        context = this;
        initBar();
        initAttr();
        setupFragment();
	}

	private void setupFragment() {
		toMeFragment = new ToMeFragment();
		fromMeFragment = new FromMeFragment();
		check(0);
	}

	/**
	 * Adds the fragment to the container only when the manager does not already hold it, shows it
	 * and hides the previous one; passing the fragment already shown changes nothing.
	 */
	private void setFragment(Fragment fragment) {
		if (fragment != tempFragment) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			if (fm.findFragmentById(fragment.getId()) == null) {
				transaction.add(R.id.ll_activity_main_fragment_home, fragment);
			}
			transaction.show(fragment);
			if (tempFragment != null) {
				transaction.hide(tempFragment);
			}
			transaction.commit();
			tempFragment = fragment;
		}
	}

	/**初始化顶部栏**/
	private void initBar(){
		NavigationBar bar = (NavigationBar) findViewById(R.id.navigation_top_bar);
		TextView titleV = (TextView)LayoutInflater.from(context).inflate(R.layout.navigation_bar_title, null);
		titleV.setText("我的评价");
		bar.setMiddleView(titleV);
		
		View leftV = LayoutInflater.from(context).inflate(R.layout.navigation_bar_left, null);
		bar.setLeftView(leftV);
		leftV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	private void initAttr() {
		img_cursor1 = (ImageView) findViewById(R.id.cursor_1);
		tv_guid1 = (TextView) findViewById(R.id.tv_guid1);
		tv_guid2 = (TextView) findViewById(R.id.tv_guid2);
		
		tv_guid1.setOnClickListener(this);
		tv_guid2.setOnClickListener(this);
		DisplayMetrics dm = new DisplayMetrics();
		// Full screen width in pixels; the cursor math treats each tab as half of it.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;

		// 延迟执行，等待导航文字测量完成
		new Handler().postDelayed(new Runnable() {
			public void run() {
				//统一设置滑动条大小
				UIUtil.setImageViewParams(context, img_cursor1, tv_guid1.getMeasuredWidth(), UIUtil.getImageWidthHeight(context, R.drawable.cursor)[0],UIUtil.getImageWidthHeight(context, R.drawable.cursor)[1], 4);
				InitImageView(tv_guid1.getMeasuredWidth());
				// The fragment is already shown at this point, so this call only replays the
				// cursor animation with the real offset, under the tab shown by then.
				check(tempFragment == fromMeFragment ? 1 : 0);
			}
		}, 200);
	}

	/**
	 * 初始化动画
	 */
	private void InitImageView(int bmpW) {
		// Centres the cursor within a half-screen tab: with screenW 1080 and bmpW 200, offset is
		// (540 - 200) / 2 = 170.
		offset = (screenW / 2 - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		img_cursor1.setImageMatrix(matrix);// 设置动画初始位置
	}

	@Override
	public void onClick(View v) {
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
	 * 切换页签并移动滑动条
	 * 
	 * @param index
	 */
	private void check(int index) {
		img_cursor1.setVisibility(View.VISIBLE);
		Animation animation;
		if (index == 0) {
			setFragment(toMeFragment);
			// With screenW 1080 and offset 170, the cursor slides from x 710 to (540 - 170) / 2 -
			// 30 = 155; before offset is measured, it goes from 540 to 240.
			animation = new TranslateAnimation(screenW / 2 + offset, (screenW / 2 - offset) / 2 - 30, 0f, 0f);
			tv_guid1.setSelected(true);
			tv_guid2.setSelected(false);
		} else {
			setFragment(fromMeFragment);
			// The reverse path: with the same numbers, the cursor slides from 185 to 710.
			animation = new TranslateAnimation((screenW / 2 - offset) / 2, screenW / 2 + offset, 0f, 0f);
			tv_guid1.setSelected(false);
			tv_guid2.setSelected(true);
		}
		animation.setFillAfter(true);// True:图片停在动画结束位置
		// Fill-after keeps the cursor at the end of each 300 ms slide; every new animation starts
		// from its fixed from-position, not from where the last one stopped.
		animation.setDuration(300);
		img_cursor1.startAnimation(animation);
	}
}
