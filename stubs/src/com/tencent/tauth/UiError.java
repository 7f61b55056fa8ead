// Stand-in for the QQ (Tencent open platform) SDK's UiError.
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;
}
