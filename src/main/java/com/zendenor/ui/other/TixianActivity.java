/*
 * A withdrawal form with two exclusive payout methods, an account option (type "1") and a
 * bank-card option (type "3"), each picked by its own CheckBox. Checking a box sets
 * pay_account_type, unchecks the other box and calls tixianType to relabel the fields and show or
 * hide the bank-name row. On save, onClick validates the fields for the current type, compares the
 * entered name with the stored profile name and checks the minimum amount through isTixianCount.
 * Only after those checks does tixian post the form, closing the screen when the server returns
 * code "0". Two other text views place phone calls.
 */
package com.zendenor.ui.other;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.dialog.SweetAlertDialog;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.welvetec.UIUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;

/** 功能：提现center
 */
public class TixianActivity extends BaseActivity{
	private Context context;
	private TextView account_name;
	private LinearLayout bank_ll;
	private CheckBox anyPay,bank_img;
	private EditText card_num,username,tixian_count,bank_name;
	private Button saveBtn;
	/**
	 * "1" means the account option and "3" means bank card. The value is sent to the server as-is
	 * and drives the branches in tixianType, onClick and tixian.
	 */
	private String pay_account_type="1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tixian_layout);
		context=this;	
		
		initBar();
		initAttr();
	}
	
	/** 功能：初始化 导航*/
	private void initBar(){
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
	}
	
	private void tixianType(){
		if(pay_account_type.equals("1")){
			bank_ll.setVisibility(View.GONE);
			account_name.setText("账号");
			UIUtil.setHintMid(card_num, "请输入支付宝账号");
			UIUtil.setHintMid(username, "请输入姓名");
		}else if(pay_account_type.equals("3")){
			bank_ll.setVisibility(View.VISIBLE);
			account_name.setText("卡号");
			UIUtil.setHintMid(bank_name, "请输入银行全称");
			UIUtil.setHintMid(username, "请输入绑定银行卡姓名");
			UIUtil.setHintMid(card_num, "请输入银行卡卡号");
		}
	}
	
	/** 功能：初始化 控件*/
	private void initAttr(){
		account_name=(TextView)findViewById(R.id.account_name);
		bank_ll=(LinearLayout)findViewById(R.id.bank_ll);
		card_num=(EditText)findViewById(R.id.card_num);
		username=(EditText)findViewById(R.id.username);
		bank_name=(EditText)findViewById(R.id.bank_name);
		tixian_count=(EditText)findViewById(R.id.tixian_count);
		UIUtil.setHintMid(tixian_count, "请输入金额");
		anyPay=(CheckBox)findViewById(R.id.anypay_img);
		bank_img=(CheckBox)findViewById(R.id.bank_img);
		
		saveBtn=(Button)this.findViewById(R.id.save_button);
		saveBtn.setText("确        认");
		saveBtn.setOnClickListener(this);
		
		anyPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					pay_account_type="1";
					// Unchecking the other box fires that box's listener with isChecked false,
					// which does nothing, so only the box being checked changes the type.
					bank_img.setChecked(false);
					tixianType();
				}
			}
		});
		
		bank_img.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					pay_account_type="3";
					anyPay.setChecked(false);
					tixianType();
				}
			}
		});
		

		// The form starts in account mode. tixianType is also called directly because setChecked
		// does not fire the listener when the box is already checked.
		anyPay.setChecked(true);
		tixianType();
		
		((TextView)findViewById(R.id.kefu_phone1)).setOnClickListener(this);
		((TextView)findViewById(R.id.kefu_phone2)).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.save_button:
			if(pay_account_type.equals("3")){
				if(StringUtil.isEmptyOrNull(card_num.getText().toString().trim())){
					ToastUtil.toast(context,"银行卡号不能为空");
					break;
				}
				if(StringUtil.isEmptyOrNull(username.getText().toString().trim())){
					ToastUtil.toast(context,"绑定银行卡姓名不能为空");
					break;
				}
				// The name check applies only to bank payouts. When login_type is 1, the entered
				// name must equal the stored showname. Otherwise it must match only when fabu_type
				// is Config.POST_GEREN. A mismatch opens the sendOffice dialog instead of
				// submitting.
				if(App.getInstance().getPreUtils().login_type.getValue().intValue() == 1){
					if (!App.getInstance().getPreUtils().showname.getValue()
							.equals(username.getText().toString().trim())) {
						sendOffice();
						break;
					}
				}else if(App.getInstance().getPreUtils().fabu_type.getValue().intValue() == Config.POST_GEREN
						&& !App.getInstance().getPreUtils().showname.getValue()
						.equals(username.getText().toString().trim())) {
					sendOffice();
					break;
				}
				if(StringUtil.isEmptyOrNull(bank_name.getText().toString().trim())){
					ToastUtil.toast(context,"银行全称不能为空");
					break;
				}
			}else{
				if(StringUtil.isEmptyOrNull(card_num.getText().toString().trim())){
					ToastUtil.toast(context,"支付宝账号不能为空");
					break;
				}
				if(StringUtil.isEmptyOrNull(username.getText().toString().trim())){
					ToastUtil.toast(context,"姓名不能为空");
					break;
				}
			}
			if(StringUtil.isEmptyOrNull(tixian_count.getText().toString().trim())){
				ToastUtil.toast(context,"提现金额不能为空");
			}else if(isTixianCount()){
				tixian();
			}else{
				ToastUtil.toast(context,"求职方最低提现金额300元");
			}
			break;
		case R.id.kefu_phone1:
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:01000000001")));
			break;
		case R.id.kefu_phone2:
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:01000000002")));
			break;
		default:
			break;
		}
	}
	
	private void sendOffice() {
		// Clicking the dialog content finishes this activity, so the user leaves the form rather
		// than going back to correct the name.
		SweetAlertDialog dl = new SweetAlertDialog(context, 3);
		dl.show();
		dl.setTishi("请您填写与个人资料中一致的姓名，否则将无法提现");
		dl.setContentclick(new SweetAlertDialog.contentClick() {

			@Override
			public void click() {
				finish();
			}
		});
	}
	
	private void tixian(){
		RequestParams params=new RequestParams();
		params.put("token",App.getInstance().getPreUtils().token.getValue());
		params.put("pay_account_type",pay_account_type);
		// Bank payouts send bank_name and bank_code, while the account option sends pay_account.
		// Both send the holder name and the amount.
		if(pay_account_type.equals("3")){
			params.put("bank_name",bank_name.getText().toString().trim());
			params.put("bank_code",card_num.getText().toString().trim());
		}else{
			params.put("pay_account",card_num.getText().toString().trim());
		}
		params.put("pay_account_user_name",username.getText().toString().trim());
		params.put("withdraw_money",tixian_count.getText().toString().trim());
		
		AbLogUtil.d(URL.Money_withdraw_3rd);
		showDialog();
		IHttp.getInstance(context).post(URL.Money_withdraw_3rd, params,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				AbLogUtil.d(content);
				hidDialog();
				JSONObject json=JSONObject.parseObject(content);
				// The server msg is shown as a toast whether or not the code is "0", so on success
				// it appears after finish has been called.
				if(json.getString("code").equals("0")){
					finish();
				}
				ToastUtil.toast(context,json.getString("msg"));
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				hidDialog();
				linkError();
			}
		});
	}

	/**
	 * Returns true without checking the amount when login_type is 2. Otherwise the amount must
	 * parse to at least 300: for example, "299.5" gives false and "300" gives true.
	 */
	private boolean isTixianCount() {
		boolean isTixian = true;
		if (App.getInstance().getPreUtils().login_type.getValue().intValue() != 2) {
			String count = tixian_count.getText().toString().trim();
			if (StringUtil.isEmptyOrNull(count)) {
				ToastUtil.toast(context, "请输入提现金额");
				isTixian = false;
			} else if (Double.parseDouble(tixian_count.getText().toString().trim()) < 300) {
				isTixian = false;
			}
		}
		return isTixian;
	}
}
