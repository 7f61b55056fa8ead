/*
 * Receives the result of a WeChat payment and reports it to the user. The WeChat API handles the
 * launching intent in onCreate and any later intent in onNewIntent, and calls back onResp. Pay
 * responses go to payResult, which shows a dialog the user can't dismiss. A click on it either
 * refreshes account data through Account_baseInfo after success, or clears App's state and closes
 * after failure or cancel. After a successful refresh, the returned profile is written to App's
 * preferences, the order screen opens if an order id is pending, and the activity finishes.
 */
package com.zendenor.order.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONObject;
import com.telrara.URL;
import com.telrara.dialog.SweetAlertDialog;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.Result;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.mine.PublisherOrderActivity;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	
	private static final String TAG = "TAG";
	private IWXAPI api;
    private Context context;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
        context = this;
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // Storing the new intent keeps getIntent() in step with the intent just handled.
        setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		// 5: WeChat pay response
		if (resp.getType() == 5) {
			payResult(resp.errCode);
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press is consumed by returning true; only back has an effect, which is closing
		// the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return true;
	}

	/**
	 * Keeps the last errCode so the dialog's click listener, created later, can choose the success
	 * or failure path.
	 */
	private int result = 0;
	private void payResult(int errCode){
		SweetAlertDialog dl = new SweetAlertDialog(this, 3);
		dl.setCanceledOnTouchOutside(false);
		dl.setCancelable(false);
		dl.show();
		String tishi = "";
		result = errCode;
		// Codes other than 0, -1 and -2 leave the dialog text empty, and a click then still takes
		// the failure path.
		if(errCode == 0){
			tishi = "支付成功";
		}else if(errCode == -1){
			tishi = "支付失败";
		}else if(errCode == -2){
			tishi = "支付取消";
		}
		dl.setCanceledOnTouchOutside(false);
		dl.setTishi(tishi);
		dl.setContentclick(new SweetAlertDialog.contentClick() {
			@Override
			public void click() { 
				if(result == 0 ){
					Account_baseInfo();
				}else{
					App.getInstance().clearFb();
					App.getInstance().reset();
					finish();
				}
			}
		});
}
	/**
	 * Posts the cached location to the account endpoint and, on success, replaces the locally
	 * saved profile and token with the ones the server returns.
	 */
	private void Account_baseInfo() {
		RequestParams params = new RequestParams();
		params.put("province_name",App.getInstance().getProvince());
		params.put("city_name",App.getInstance().getCity());
		params.put("city_area_name",App.getInstance().getDistrict());
		params.put("loc_address",App.getInstance().getAddress());
		String loc_x = String.valueOf(App.getInstance().getLocX());
		String loc_y = String.valueOf(App.getInstance().getLocY());
		// Each coordinate is cut to its first 11 characters; for example 116.40739123456 becomes
		// 116.4073912.
		if(loc_x.length()>11){
			loc_x = loc_x.substring(0,11);
		} 
		params.put("loc_x", loc_x);
		if(loc_y.length()>11){
			loc_y = loc_y.substring(0,11);
		} 
		params.put("loc_y",loc_y);
		// The progress dialog shown here is hidden again in both onSuccess and onFailure.
		showDialog();
		AbLogUtil.d(URL.Account_baseInfo+"?"+params.toString());
		// token is added after logging so it does not end up in the log
		params.put("token",App.getInstance().getPreUtils().token.getValue());
		new AsyncHttpClient().post(URL.Account_baseInfo,params,
				new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, String responseString) {
						super.onSuccess(statusCode, responseString);
						AbLogUtil.d(responseString);
						hidDialog();
						Result info = JSONObject.parseObject(responseString, Result.class);
						if(info.flag()){
							App.getInstance().getPreUtils().is_jpush_live_address.setValue(info.data.is_jpush_live_address);
							App.getInstance().getPreUtils().is_jpush_usual_address.setValue(info.data.is_jpush_usual_address);
							App.getInstance().getPreUtils().code_self.setValue(info.data.code_self);
							App.getInstance().getPreUtils().user_id.setValue(info.data.user_id);
							App.getInstance().getPreUtils().icon_face.setValue(info.data.icon_face);
							App.getInstance().getPreUtils().is_vip.setValue(info.data.isVip());
							App.getInstance().getPreUtils().vip_expire.setValue(info.data.vip_expire);
							App.getInstance().getPreUtils().showname.setValue(info.data.show_name);
							App.getInstance().getPreUtils().showface.setValue(info.data.icon_face);
							App.getInstance().getPreUtils().info_saved.setValue(info.data.info_saved);
							App.getInstance().getPreUtils().token.setValue(info.data.token);
							// A user_type of 1 sets login type 1. A user_type of 2 sets login type
							// 2 and, when user_type_sub is 1 or 2, sets Config.POST_GEREN or
							// Config.POST_QIYE. Any other value leaves the stored type unchanged.
							if(info.data.user_type.equals("1")){
								App.getInstance().getPreUtils().login_type.setValue(1);
							}else if(info.data.user_type.equals("2")){
								App.getInstance().getPreUtils().login_type.setValue(2);
								if(!info.data.user_type_sub.equals("0")){//0 未设置发布类型
									if(info.data.user_type_sub.equals("1")){
										App.getInstance().getPreUtils().fabu_type.setValue(Config.POST_GEREN);
									}else if(info.data.user_type_sub.equals("2")){
										App.getInstance().getPreUtils().fabu_type.setValue(Config.POST_QIYE);
									}
								}
							}
							// An exception while opening the order screen is swallowed, so
							// App.clear and finish still run.
							try{
								if(!StringUtil.isEmptyOrNull(App.order_id)){
									Intent intent = IIntent.getInstance();
									intent.setClass(context, PublisherOrderActivity.class);
									startActivity(intent);
								}
							}catch(Exception e){
								
							}
							App.getInstance().clear();
							finish();
						}else{
							// When the flag is false, the server message is toasted and the screen
							// stays open.
							ToastUtil.toast(context, info.msg);
						}
					}
			
					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						hidDialog();
						linkError();
					}
				});
	}
}
