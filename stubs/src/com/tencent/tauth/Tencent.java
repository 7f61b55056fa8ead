// Stand-in for the QQ (Tencent open platform) SDK's Tencent and for the QQ app behind it. There is no QQ
// here: a share is only kept (lastShare, test-visible); nothing answers it, as the app hands no
// activity result back to the SDK.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
	/** The last share requested (test-visible). */
	public static Bundle lastShare;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		lastShare = params;
	}
}
