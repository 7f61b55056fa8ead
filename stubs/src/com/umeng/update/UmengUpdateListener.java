// Stand-in for the Umeng auto-update SDK's UmengUpdateListener.
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
