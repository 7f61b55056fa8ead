// Stand-in for the AMap (Gaode) location SDK's AMapLocationClient. It acts as the device: once started it
// reports AMapLocation.fromSetting() to the listener on the main thread, at once and then every interval
// of its option, until stopLocation() or onDestroy().
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private AMapLocationListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable fix = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onLocationChanged(AMapLocation.fromSetting());
			}
			handler.postDelayed(this, option.getInterval());
		}
	};

	public AMapLocationClient(Context context) {
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void startLocation() {
		handler.removeCallbacks(fix);
		handler.post(fix);
	}

	public void stopLocation() {
		handler.removeCallbacks(fix);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}
}
