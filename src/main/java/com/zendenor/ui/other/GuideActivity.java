/*
 * An entry screen that starts JPush, then either shows a swipeable guide or jumps straight to
 * WelcomActivity, depending on the stored IS_FIRST preference. On the guide path, init finds three
 * indicator dots and a SwitchLayout. That layout's page-change callback updates which dot is
 * selected and finishes the activity once the page index passes its last child. The SwitchLayout
 * is also given WelcomActivity as its target class. JPush resume and pause calls run on each
 * lifecycle pass, whichever path was taken.
 */
package com.zendenor.ui.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.telrara.guid.OnViewChangeListener;
import com.telrara.guid.SwitchLayout;
import com.welvetec.IIntent;
import com.zendenor.App;
import com.zendenor.order.R;

public class GuideActivity extends Activity {

	private ImageView guide0, guide1, guide2;
	LinearLayout linearLayout;
	int mViewCount;

	SwitchLayout switchLayout;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		JPushInterface.init(getApplicationContext());
		
		// When the flag is false, the guide views are never looked up and guide0 to guide2 stay
		// null. Only the path through init uses them.
		if (App.getInstance().getPreUtils().IS_FIRST.getValue()) {
			init();
		} else {
			Intent intent = IIntent.getInstance();  
			intent.setClass(GuideActivity.this, WelcomActivity.class);
			startActivity(intent);	
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(GuideActivity.this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(GuideActivity.this);		
	}
	
	private void init() {
		guide0 = (ImageView) findViewById(R.id.guide_img0);
		guide1 = (ImageView) findViewById(R.id.guide_img1);
		guide2 = (ImageView) findViewById(R.id.guide_img2);
		switchLayout = (SwitchLayout) findViewById(R.id.switchLayoutID);
		linearLayout = (LinearLayout) findViewById(R.id.linerLayoutID);

		switchLayout.setClass(WelcomActivity.class);
		mViewCount = switchLayout.getChildCount();

		// 挂上事件
		switchLayout.setOnViewChangeListener(new MOnViewChangeListener());
		setCurPoint(0);
	}

	// 切换小圆点
	private void setCurPoint(int pos) {
		// Exactly one dot is selected for pos 0 to 2. Any other pos clears all three.
		if (pos == 0) {
			guide0.setSelected(true);
		} else {
			guide0.setSelected(false);
		}
		if (pos == 1) {
			guide1.setSelected(true);
		} else {
			guide1.setSelected(false);
		}
		if (pos == 2) {
			guide2.setSelected(true);
		} else {
			guide2.setSelected(false);
		}
	}

	/** Viewpage滑动状态事件监听 内部类定义 **/
	private class MOnViewChangeListener implements OnViewChangeListener {

		@Override
		public void onViewChange(int view) {
			// If the layout holds three children, mViewCount is 3, so a view index of 3 or more
			// finishes the activity. setCurPoint still runs after that and clears every dot.
			if (view > mViewCount - 1) {
				finish();
			}
			setCurPoint(view);
		}
	}

}
