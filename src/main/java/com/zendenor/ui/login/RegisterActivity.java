/*
 * Drives one screen that either registers a new account or resets a password for a mobile number,
 * chosen by the "type" extra read in onCreate. onClick checks the form, then calls getCode to
 * request an SMS code or register to submit the form, both by async POST. A successful code
 * request starts a countdown through codeTimer and runnable and saves the send time for the
 * current login type, which onResume uses to restore the countdown. A successful submit saves the
 * returned token, and registerEmCh then closes the screen or moves on to the next one.
 */
package com.zendenor.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.mine.PersionInfoActivity;
import com.zendenor.ui.other.DetailActivity;

public class RegisterActivity extends BaseActivity{
	private Context context;
	/**
	 * Set once in onCreate; every branch compares it with Config.REGET_PASS, so any other value
	 * means registration.
	 */
	private int type = 0;//0 为忘记密码，其他为注册
	/**
	 * Filled from the inputs in onClick; register reads username and pwd from here, so it must
	 * only run after onClick has filled them.
	 */
	private String username = "" , pwd = "" , pwdNew ="";
	//验证码倒计时剩余秒数
	private int TOTAL_TIME = 60;
	private EditText nameEdit , passEdit , passEdit2 , code_edit , recommentId;
	private LinearLayout other_userid_ll , zhuce_xy_ll;
	private CheckBox baoxian_check;
	private Button register_btn;
	private TextView get_code_btn;
	/**
	 * True while a countdown runs; onClick checks it to refuse a second code request.
	 */
	private boolean isGetCode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		context = this;
		
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		getNavigationBar().setBackgroundColor(getResources().getColor(R.color.transparent));
		
		// getInt returns 0 when the extras bundle lacks the "type" key.
		type = getIntent().getExtras().getInt("type");
		
		// Must come after type is read, because initAttr chooses labels and visible rows by type.
		initAttr();
		
		if (type == Config.REGET_PASS){
			setTitle("忘记密码");
		}else{
			setTitle("注册");
		}
	}
	
	private void initAttr(){
		((TextView) findViewById(R.id.zhucexiyi)).setOnClickListener(this);
		
		baoxian_check = (CheckBox) findViewById(R.id.zcxy_cb);
		zhuce_xy_ll = (LinearLayout) findViewById(R.id.zhuce_xy_ll);
		
		code_edit = (EditText) findViewById(R.id.code_edit);
		nameEdit = (EditText) findViewById(R.id.register_username);
		passEdit = (EditText) findViewById(R.id.register_pass);
		passEdit2 = (EditText) findViewById(R.id.register_pass_2);
		recommentId = (EditText) findViewById(R.id.register_recomment_id);
		
		get_code_btn = (TextView) findViewById(R.id.get_code_btn);
		get_code_btn.setOnClickListener(this);
		
		other_userid_ll = (LinearLayout) findViewById(R.id.other_userid_ll);
		
		register_btn = (Button) findViewById(R.id.register_btn);
		register_btn.setOnClickListener(this);
		
		
		// Reset mode hides the other_userid_ll row; register mode shows the agreement row
		// zhuce_xy_ll instead.
		if (type == Config.REGET_PASS){//忘记密码
			register_btn.setText("确认");
			other_userid_ll.setVisibility(View.GONE);
		}else{//注册
			register_btn.setText("确认注册");
			zhuce_xy_ll.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.get_code_btn:
			username = nameEdit.getText().toString().trim();
			if (StringUtil.isEmptyOrNull(username)) {
	    		ToastUtil.toast(context, getString(R.string.User_name_cannot_be_empty));
	    		return;
	    	}
			if (!StringUtil.isMobileNO(username)) {
	    		ToastUtil.toast(context, "手机号码格式不正确");
	    		return;
	    	}
			// Blocks a new SMS request until runnable clears the flag at the end of the countdown.
			if (isGetCode){
				ToastUtil.toast(context, "验证码已发送");
				return;
			}
			getCode();
			break;
		case R.id.zhucexiyi:
			Intent intent = IIntent.getInstance();
			intent.setClass(context, DetailActivity.class);
			// The value 7 is passed to DetailActivity as given.
			intent.putExtra("type", 7);
			startActivity(intent);
			
			break;
		case R.id.register_btn:
			username = nameEdit.getText().toString().trim();
			pwd = passEdit.getText().toString().trim();
			pwdNew = passEdit2.getText().toString().trim();
			
			String codeStr = code_edit.getText().toString().trim();
			
	    	if (StringUtil.isEmptyOrNull(username)) {
	    		ToastUtil.toast(context, getString(R.string.User_name_cannot_be_empty));
	    		return;
	    	}
	    	
	    	if (!StringUtil.isMobileNO(username)) {
	    		ToastUtil.toast(context, "手机号码格式不正确");
	    		return;
	    	}
	    	
	    	if (StringUtil.isEmptyOrNull(codeStr)) {
	    		ToastUtil.toast(context, "请输入验证码");
	    		return;
	    	}
	    	
	    	if (StringUtil.isEmptyOrNull(pwd)) {
	    		ToastUtil.toast(context, getString(R.string.Password_cannot_be_empty));
	    		return;
	    	}

	    	if (StringUtil.isEmptyOrNull(pwdNew)) {
	    		ToastUtil.toast(context, getString(R.string.Password_again_cannot_be_empty));
	    		return;
	    	}

	    	// Both entries are compared after trimming, so trailing spaces in one of them do not
	    	// cause a mismatch.
	    	if (!pwd.equals(pwdNew)) {
	    		ToastUtil.toast(context, getString(R.string.Password_connot_line));
	    		return;
	    	}
	    	
	    	// The agreement checkbox is only required when registering, not when resetting a
	    	// password.
	    	if (type != Config.REGET_PASS && !baoxian_check.isChecked()){
	    		ToastUtil.toast(context, "请阅读并同意《用户注册协议》");
	    		return;
	    	}
	    	
	    	register();
			break;
		}
	}
	
	/**
	 * 服务器获取验证码
	 */
	private void getCode(){
		RequestParams params = new RequestParams();
		params.put("mobile", username);
		// A login_type of 2 sends "2"; any other value sends "1". register uses the same mapping.
		params.put("user_type", App.getInstance().getPreUtils().login_type.getValue() == 2 ? "2" : "1");
		showDialog();
		
		String url;
		if (type == Config.REGET_PASS){
			url = URL.regetpass_sms;
		}else{
			url = URL.register_sms;
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				hidDialog();
				AbLogUtil.d(arg1);
				Result model = JSONObject.parseObject(arg1, Result.class);
				
				// The countdown starts only when the server reports success, but the server
				// message is shown as a toast in both cases.
				if (model.flag()){
					codeTimer();
				}
				
				ToastUtil.toast(context, model.msg);
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				hidDialog();
				linkError();
			}
			
		});
	}
	
	private void register(){
		RequestParams params = new RequestParams();
		
		String url;
		if (type == Config.REGET_PASS){
			url = URL.resetPass;
		}else{
			url = URL.account_register;
			
			params.put("province_name", App.getInstance().getProvince());
			params.put("city_name", App.getInstance().getCity());
			params.put("city_area_name", App.getInstance().getDistrict());
			params.put("loc_address", App.getInstance().getAddress());
			
			// Coordinates are sent as text cut to at most 11 characters, e.g. "116.40739812345"
			// becomes "116.4073981".
			String loc_x = String.valueOf(App.getInstance().getLocX());
			String loc_y = String.valueOf(App.getInstance().getLocY());
			
			if(loc_x.length() > 11)
				loc_x = loc_x.substring(0, 11);
			params.put("loc_x", loc_x);
			if(loc_y.length() > 11)
				loc_y = loc_y.substring(0, 11);
			params.put("loc_y", loc_y);
			
			
			// The invitation code may be empty; it is sent without any check.
			params.put("invitation_code", recommentId.getText().toString().trim());
		}
		
		// These fields are sent in both modes; the verification code is read again from the input,
		// not taken from onClick.
		params.put("psd", pwd);
		params.put("user_type", App.getInstance().getPreUtils().login_type.getValue() == 2 ? "2" : "1");
		params.put("verification", code_edit.getText().toString().trim());
		params.put("mobile", username);
		
		showDialog();
		
		AbLogUtil.d(url);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				hidDialog();
				AbLogUtil.d(arg1);
				Result info = JSONObject.parseObject(arg1, Result.class);
				
				// On success the token is always saved; info_saved is saved only after a
				// registration.
				if (info.flag()){
					if (type != Config.REGET_PASS){
						App.getInstance().getPreUtils().info_saved.setValue(info.data.info_saved);
					}
					App.getInstance().getPreUtils().token.setValue(info.data.token);
					registerEmCh(info);
				}else{
					ToastUtil.toast(context, info.msg);
				}
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				hidDialog();
				linkError();
			}
			
		});
	}
	
	private void registerEmCh(Result info){
		if (type == Config.REGET_PASS){
			// Password reset shows a dialog of type 2, then closes the screen 2000 ms later.
			SweetAlertDialog d = new SweetAlertDialog(context, 2);
			d.show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 2000);
		}else{
			Intent intent = IIntent.getInstance();
			// After registering, login_type 2 goes to FabuChoiceActivity with the username; any
			// other type goes to PersionInfoActivity marked as a first registration.
			if (App.getInstance().getPreUtils().login_type.getValue() == 2){
				intent.setClass(context, FabuChoiceActivity.class);
				intent.putExtra("username", username);
			}else{
				intent.putExtra("isFirstRegister", true);
				intent.setClass(context, PersionInfoActivity.class);
			}
			startActivity(intent);
			finish();
		}
	}
	
	
	private void codeTimer(){
		// A delay of 0 makes the first tick run right away, so the label shows "59秒" at once.
		timerHandler.postDelayed(runnable, 0);
		
		// The send time is stored per login type, so onResume only restores a countdown that
		// belongs to the current type.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2){
			App.getInstance().getPreUtils().last_code_type_publisher.setValue(System.currentTimeMillis());
		}else{
			App.getInstance().getPreUtils().last_code_type_job.setValue(System.currentTimeMillis());
		}
	}
	
    private Handler timerHandler = new Handler();
    /**
     * Each tick lowers TOTAL_TIME by one and posts itself again 1 s later while the value is above
     * 0. Starting from 60, the 60th tick runs about 59 s after sending, resets the count to 60,
     * clears isGetCode and shows "再次获取".
     */
    Runnable runnable = new Runnable() {
        public void run() {
        	TOTAL_TIME = TOTAL_TIME - 1;
        	if (TOTAL_TIME > 0) {
	            isGetCode = true;
	            get_code_btn.setText(TOTAL_TIME + "秒");
	            timerHandler.postDelayed(this, 1000);
        	}else{
        		TOTAL_TIME = 60;
        		// Drops any pending post of this runnable before the countdown stops.
        		timerHandler.removeCallbacks(runnable);
        		isGetCode = false;
        		
        		get_code_btn.setText("再次获取");
        	}
        }
    };

    @Override
    protected void onResume() {
		super.onResume();
		if (App.getInstance().getPreUtils().login_type.getValue() == 2){
			if (App.getInstance().getPreUtils().last_code_type_publisher.getValue() > 0){
				
				// A code sent less than 60 s ago restores the countdown: sent 25 s ago gives 60 -
				// 25 = 35, so "35秒" is shown and the next tick 1 s later shows 34.
				if (System.currentTimeMillis() - App.getInstance().getPreUtils().last_code_type_publisher.getValue() < 60*1000l){
					isGetCode = true;
					TOTAL_TIME = 60 - (int) ((System.currentTimeMillis() - App.getInstance().getPreUtils().last_code_type_publisher.getValue()) / 1000);
					get_code_btn.setText(TOTAL_TIME + "秒");
					// Removing pending posts first stops two chains from running at once, which
					// would make the count fall twice per second.
					timerHandler.removeCallbacks(runnable);
					timerHandler.postDelayed(runnable, 1000);
				}else{
					isGetCode = false;
					get_code_btn.setText("获取");
				}
			}
		}else{
			// A stored value of 0 means no code was sent yet, so the button label is left as it
			// is.
			if (App.getInstance().getPreUtils().last_code_type_job.getValue() > 0){
				
				if (System.currentTimeMillis() - App.getInstance().getPreUtils().last_code_type_job.getValue() < 60*1000l){
					isGetCode = true;
					TOTAL_TIME = 60 - (int) ((System.currentTimeMillis() - App.getInstance().getPreUtils().last_code_type_job.getValue()) / 1000);
					get_code_btn.setText(TOTAL_TIME + "秒");
					timerHandler.removeCallbacks(runnable);
					timerHandler.postDelayed(runnable, 1000);
				}else{
					isGetCode = false;
					get_code_btn.setText("获取");
				}
			}
		}
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();
		// Stops pending ticks so they do not update a destroyed screen; the saved send time lets a
		// new instance resume the countdown.
		timerHandler.removeCallbacks(runnable);
    }
    
}
