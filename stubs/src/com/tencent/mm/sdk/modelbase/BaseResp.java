// Stand-in for the old WeChat SDK's BaseResp (com.tencent.mm.sdk): WeChat's answer to a request.
// errCode: 0 success, -1 failure, -2 cancelled by the user.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;
	public String errStr;
	public String transaction;

	public abstract int getType();
}
