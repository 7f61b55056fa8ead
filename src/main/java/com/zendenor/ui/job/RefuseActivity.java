/*
 * Collects a reason for refusing or revoking a job and posts it to the server. A non-empty "title"
 * extra selects revoke mode, which needs free text and submits through UserPublish_deleteJob;
 * without a title, refuse mode accepts any toggled preset reason or free text and submits through
 * cancelJob. Each toggle or text edit posts message 1 to handler, which recomputes isCanceled and
 * the button background. The save branch of onClick only reads isCanceled. After a "0" reply code,
 * either request sets an App flag, calls App.clear and finishes.
 */
package com.zendenor.ui.job;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.dialog.SweetAlertDialog;
import com.welvetec.AbLogUtil;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.welvetec.UIUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.login.LoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class RefuseActivity extends BaseActivity {

	/**
	 * refuse_1 to refuse_3 act as toggles whose selected state is the chosen preset reason;
	 * refuse_4 holds the free text.
	 */
	private TextView refuse_1,refuse_2,refuse_3;
	private EditText refuse_4 ; 
	private Context context ;
	private Button button ;
	/**
	 * Filled from intent extras in onCreate; a non-empty title switches the screen to revoke mode
	 * everywhere it is tested.
	 */
	private String jobs_id = "",order_id = "",title = "",job_start_time = "";
	/**
	 * One-shot gate so a text change posts at most one message: beforeTextChanged arms it and
	 * afterTextChanged disarms it when posting.
	 */
	private boolean isRefresh = true;
	/**
	 * Written only by handler; onClick's save branch refuses to submit while it is false.
	 */
	private boolean isCanceled = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refuse_layout);
        context = this; 
        // job_start_time is later parsed as "yyyy-MM-dd HH:mm:ss"; if it cannot be parsed, the
        // catch in onClick submits without a warning.
        job_start_time = getIntent().getExtras().getString("job_start_time");
        jobs_id = getIntent().getExtras().getString("jobs_id");
        order_id = getIntent().getExtras().getString("order_id");
        title = getIntent().getExtras().getString("title");
        initBar();
        initAttr();
    }
    private void initBar()
    {
    	setupNavigationBar(R.id.navigation_top_bar);
    	addBackBtn(null);
    	if(!StringUtil.isEmptyOrNull(title))
    		setTitle(title);
    	else
    		setTitle("拒绝理由");
    }
    private void initAttr()
    {
    	refuse_1 = (TextView) findViewById(R.id.refuse_1);
    	refuse_2 = (TextView) findViewById(R.id.refuse_2);
    	refuse_3 = (TextView) findViewById(R.id.refuse_3);
    	refuse_4 = (EditText) findViewById(R.id.refuse_4);
    	// When login_type is 2, the third preset is hidden, so it can never become selected or
    	// join the string built in cancelJob.
    	if(App.getInstance().getPreUtils().login_type.getValue()==2)
    		refuse_3.setVisibility(View.GONE);
    	refuse_1.setOnClickListener(this);
    	refuse_2.setOnClickListener(this);
    	refuse_3.setOnClickListener(this);
    	refuse_4.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				isRefresh = true;
			}
			
			@Override
			public void afterTextChanged(Editable et) {
				if(isRefresh)
				{
					isRefresh = false;
					handler.sendMessage(handler.obtainMessage(1));
				}
			}
		});
    	// Revoke mode hides the is_del_job section and changes the hint, leaving refuse_4 as the
    	// only input handler checks.
    	if(!StringUtil.isEmptyOrNull(title)){
    		LinearLayout del = (LinearLayout) findViewById(R.id.is_del_job);
    		del.setVisibility(View.GONE);
    		UIUtil.setHint(refuse_4, "请填写撤销理由");
    	}
    	button = (Button) findViewById(R.id.save_button);
    	// Starts grey to match isCanceled starting false; only handler changes it afterwards.
    	button.setBackgroundResource(R.drawable.btn_grey);
    	button.setText("确认提交");
    	button.setOnClickListener(this);
    	
    }
    /**
     * Created during field initialisation on the main thread, so its messages run there and may
     * touch the views.
     */
    private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(!StringUtil.isEmptyOrNull(title)){
				if(!StringUtil.isEmptyOrNull(refuse_4.getText().toString().trim()))
				{
					isCanceled = true;
					button.setBackgroundResource(R.drawable.btn_blue);
				}else
				{
					isCanceled = false;
					button.setBackgroundResource(R.drawable.btn_grey);
				}
			}else{
				// Refuse mode: any selected preset or non-blank text enables submit. For example,
				// refuse_2 selected with empty text gives isCanceled true and a blue button.
				if(refuse_1.isSelected() == false&& refuse_2.isSelected()== false&& refuse_3.isSelected()==false&&StringUtil.isEmptyOrNull(refuse_4.getText().toString().trim()))
				{
					isCanceled = false;
					button.setBackgroundResource(R.drawable.btn_grey);
				}else{
					isCanceled = true;
					button.setBackgroundResource(R.drawable.btn_blue);
				}
			}
		}    	
    };
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.refuse_1:
			// Flips the selection, then has handler re-evaluate whether submit is allowed.
			if(refuse_1.isSelected()){
				refuse_1.setSelected(false);
			}else
				refuse_1.setSelected(true) ;
		 	handler.sendMessage(handler.obtainMessage(1));
			break;
		case R.id.refuse_2:
			if(refuse_2.isSelected()){
				refuse_2.setSelected(false);
			}else
				refuse_2.setSelected(true) ;
		 	handler.sendMessage(handler.obtainMessage(1));
			break;
		case R.id.refuse_3:
			if(refuse_3.isSelected()){
				refuse_3.setSelected(false);
			}else
				refuse_3.setSelected(true) ;
		 	handler.sendMessage(handler.obtainMessage(1));
			break;
		case R.id.save_button:
			if(!StringUtil.isEmptyOrNull(title)){
				if(!isCanceled)
				{
					ToastUtil.toast(context, "请填写撤单理由");
					return;
				}
				// Both the current time from StringUtil.getFullDate and job_start_time are parsed
				// with this pattern, so the two values are comparable epoch milliseconds.
				SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					long now = sfd.parse(StringUtil.getFullDate()).getTime();
					long start = sfd.parse(job_start_time).getTime();
					
					// A start still in the future deletes at once. A start now or past shows the
					// dialog, and deletion happens only through its content click.
					if(start - now>0){
						UserPublish_deleteJob();
					}else{
						SweetAlertDialog s = new SweetAlertDialog(context,4);
						s.setContentclick(new SweetAlertDialog.contentClick() {
							
							@Override
							public void click() {
								UserPublish_deleteJob();
								
							}
						});
						s.show();
						s.setTishiBtnText("继续撤单");
						s.setDialogTitle("保险已经开始生效"+"您现在如果撤销该订单的话为非正常撤单，由于保险已经开始生效您的保险费不会给您退返，如果您非正常撤单三次平台会对您的账号进行限制");
					}
				} catch (ParseException e) {
					UserPublish_deleteJob();
					
				}
				
				return;
			}
			if(!isCanceled)
			{
				ToastUtil.toast(context, "请填写拒绝理由");
				return;
			}
			cancelJob();
			break;
		}
	}
	/**
	 * Sends order_id, jobs_id, the trimmed text as breach_msg and the stored token. On code "0" it
	 * sets isPublisherDeleteJob, clears App and finishes. The server msg is toasted on every
	 * successful reply, and transport failures go to linkError.
	 */
	private void UserPublish_deleteJob()
	{
		RequestParams params = new RequestParams();
		params.put("order_id", order_id);
		params.put("id", jobs_id);
		params.put("breach_msg", refuse_4.getText().toString().trim());
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		AbLogUtil.d(URL.UserPublish_deleteJob);
		IHttp.getInstance(context).post(URL.UserPublish_deleteJob, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, String content) {
						super.onSuccess(arg0, content);
						hidDialog();
						AbLogUtil.d(content);
						JSONObject json = JSONObject.parseObject(content);
						if(json.getString("code").equals("0"))
						{
							App.isPublisherDeleteJob = true;
							App.getInstance().clear();
							finish();
						}
						ToastUtil.toast(context, json.getString("msg"));
					}
					@Override
					public void onFailure(Throwable arg0, String content) {
						super.onFailure(arg0, content);
						hidDialog();
						linkError();
					}
				});
	}
	private void cancelJob()
	{
		// Joins selected presets with commas, then adds the text. For example, presets "A" and "C"
		// with text "x" give "A,C,x". With empty text the trailing comma is cut, giving "A,C".
		// With no presets, only the text is sent.
		StringBuffer b = new StringBuffer();
		if(refuse_1.isSelected())
			b.append(refuse_1.getText().toString().trim()+","); 
		if(refuse_2.isSelected())
			b.append(refuse_2.getText().toString().trim()+","); 
		if(refuse_3.isSelected())
			b.append(refuse_3.getText().toString().trim()+","); 
		String refuse = refuse_4.getText().toString().trim(),re_str;
		if(b!=null && b.length()>0)
			re_str = StringUtil.isEmptyOrNull(refuse) ? b.substring(0, b.length()-1) : b+refuse;
		else 
			re_str = refuse;
			String url;
		RequestParams params = new RequestParams();
		// The endpoint depends on login_type: publisher_cancelJob when it is 2, otherwise
		// OrderHunter_canceJob.
		if(App.getInstance().getPreUtils().login_type.getValue()==2)
		{
			url = URL.publisher_cancelJob; 
		}else
		{ 
			url = URL.OrderHunter_canceJob;
		}
		params.put("cancel_msg", re_str);
		params.put("id", jobs_id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		AbLogUtil.d(url);
		IHttp.getInstance(context).post(url, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, String content) {
						super.onSuccess(arg0, content);
						hidDialog();
						AbLogUtil.d(content);
						JSONObject json = JSONObject.parseObject(content);
						if(json.getString("code").equals("0"))
						{
							App.isHunnterUnAgree = true;//猎手，雇主拒绝或者同意标记
							App.getInstance().clear();
							finish();
						}else if(json.getString("code").equals("20001")){
							Intent intent = IIntent.getInstance();
							App.getInstance().clear();
							intent.setClass(context, LoginActivity.class);
							startActivity(intent);
							finish();
						}
						ToastUtil.toast(context, json.getString("msg"));
					}
					@Override
					public void onFailure(Throwable arg0, String content) {
						super.onFailure(arg0, content);
						hidDialog();
						linkError();
					}
				});
	}
}
