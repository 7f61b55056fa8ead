/*
 * A role-selection screen shown before login. Two text buttons store login_type 2 or 1 in
 * preferences, open LoginActivity and finish this screen. While the screen is in the foreground,
 * an AMap location client started in onResume pushes latitude, longitude, province, district, city
 * and address into the App singleton, and onPause destroys that client. Back uses a double-press
 * exit: the first press shows a toast, and a second press within one second clears App state and
 * finishes.
 */
package com.zendenor.ui.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.zendenor.App;
import com.zendenor.NavActivity;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.login.LoginActivity;

public class WelcomActivity extends BaseActivity {

	private Context context;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcom);
		context = this;
		App.getInstance().addActivity(this);
		initViews();
		try {
			NavActivity.isRun = false;
		} catch (Exception e) {}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A new client is built on each resume, paired with the destroy call in onPause, so
			// location updates run only while the screen is visible.
			initLocation();
		} catch (Exception e) {}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mlocationClient.onDestroy();
	}
	
	private void initLocation(){
		mlocationClient = new AMapLocationClient(this);
		mLocationOption = new AMapLocationClientOption();
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		// The interval is in milliseconds, so updates arrive about every two seconds.
		mLocationOption.setInterval(2000);
		mlocationClient.setLocationOption(mLocationOption);
		mlocationClient.startLocation();
		mlocationClient.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation aLocation) {
				if (aLocation != null) {
					try {
						// Only positive coordinates and non-empty strings overwrite the stored
						// values, so a fix reporting 0 for a coordinate keeps the previous value.
						if (aLocation.getLatitude() > 0) {
							App.getInstance().setLocY(aLocation.getLatitude());
						}
						if (aLocation.getLongitude() > 0) {
							App.getInstance().setLocX(aLocation.getLongitude());
						}
						if (!StringUtil.isEmptyOrNull(aLocation.getProvince())) {
							App.getInstance().setProvince(aLocation.getProvince());
						}
						if (!StringUtil.isEmptyOrNull(aLocation.getDistrict())) {
							App.getInstance().setDistrict(aLocation.getDistrict());
						}
						if (!StringUtil.isEmptyOrNull(aLocation.getCity())) {
							App.getInstance().setCity(aLocation.getCity());
							// The city is also written to the lastlocation preference.
							App.getInstance().getPreUtils().lastlocation.setValue(aLocation.getCity());
						}
						if (!StringUtil.isEmptyOrNull(aLocation.getAddress())) {
							App.getInstance().setAddress(aLocation.getAddress());
						}
					} catch (Exception e) {}
				}
			}
		});
	}

	private void initViews() {
		((TextView) findViewById(R.id.to_fabu)).setOnClickListener(this);
		((TextView) findViewById(R.id.to_qiuzhi)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = IIntent.getInstance();
		super.onClick(v);
		switch (v.getId()) {
		case R.id.to_fabu:
			//发布信息
			App.getInstance().getPreUtils().login_type.setValue(2);
			intent.setClass(context, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.to_qiuzhi:
			//进入首页
			App.getInstance().getPreUtils().login_type.setValue(1);
			intent.setClass(context, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	/**
	 * 按两次退出程序
	 */
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held Back key counts. Other keys return false, so default
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exitApp();
            return true;
        } else {
            return false;
        }
    }
	
	private void exitApp() {
        // For example, presses at 0 ms and 700 ms exit the app. Presses at 0 ms and 1500 ms only
        // show the toast again and restart the one-second window.
        if (System.currentTimeMillis() - exitTime > 1000) {
            ToastUtil.toast(context,getResources().getString(R.string.exit));
            exitTime = System.currentTimeMillis();
        } else {
            try {
                // The analytics sign-off and process-kill reporting run 100 ms later on this
                // thread's looper, after App state has been cleared and finish has been called.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        MobclickAgent.onProfileSignOff();
                        MobclickAgent.onKillProcess(context);

                    }
                }, 100);
            } catch (Exception e) {
            }
            App.getInstance().clear();
            App.getInstance().clearFb();
            finish();
        }
    }
}
