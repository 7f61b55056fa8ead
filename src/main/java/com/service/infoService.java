/*
 * Background Service that refuses binding, since onBind returns null; it can only be started.
 */
package com.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台服务，由NavActivity启动
 */
public class infoService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
