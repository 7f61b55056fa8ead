package com.welvetec;

import android.content.Intent;

/**
 * 每次返回一个新的Intent
 */
public class IIntent {
	public static Intent getInstance() {
		return new Intent();
	}
}
