/*
 * Lets the user build a work address from a part picked on the map and a typed detail part, then
 * hands it back to the calling screen. onCreate fills both views from the intent extras. Tapping
 * the map label opens SearchMapAddressActivity with request code 101, and an OK result from it is
 * forwarded unchanged to this screen's caller. The save button joins the two parts and returns
 * them with the location fields received at start.
 */
package com.zendenor.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;

/**
 * 从地图获取到信息
 */
public class SearchAddressActivity extends BaseActivity {

	private Context context;
	private EditText edit;
	private TextView choice_address_map; 

	private String lat = "", lon = "";// 纬度，经度
	private String quxian = "";// 区县
	private String city_name = "";// 城市
	private String province = "";// 省份
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_address_layout);
		context = this;
		initBar();
		initAttr();
		
		// Every extra is read through getExtras(), so the starting intent must carry a bundle; a
		// missing key leaves its field null instead of the empty-string default.
		String addressString = getIntent().getExtras().getString("address1");
		String addressString2 = getIntent().getExtras().getString("address2");
		quxian = getIntent().getExtras().getString("quxian");
		city_name = getIntent().getExtras().getString("city_name");
		lat = getIntent().getExtras().getString("lat");
		province = getIntent().getExtras().getString("province");
		lon = getIntent().getExtras().getString("lon");
		
		// When only one address is present it goes to the map label and the edit box is cleared;
		// for example address1 "X" with address2 null shows "X" and an empty box. When both are
		// present, address1 labels the map and address2 fills the box.
		if(StringUtil.isEmptyOrNull(addressString) || StringUtil.isEmptyOrNull(addressString2)){
			if(!StringUtil.isEmptyOrNull(addressString)){
				choice_address_map.setText(addressString);
				edit.setText("");
			}else{
				choice_address_map.setText(addressString2);
				edit.setText("");
			}
		}else{
			choice_address_map.setText(addressString);
			edit.setText(addressString2);
		}
		
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		setTitle("工作地址");
	}

	private void initAttr() {
		edit = (EditText) findViewById(R.id.search_edit);
		choice_address_map = (TextView) findViewById(R.id.choice_address_map);
		choice_address_map.setOnClickListener(this);
		((Button)findViewById(R.id.save_button)).setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		Intent intent = IIntent.getInstance();
		switch (arg0.getId()) {
		case R.id.save_button:
			String address1 = choice_address_map.getText().toString().trim();
			// A label still showing this prompt means nothing was picked on the map, so it adds
			// nothing to the result.
			if(address1.equals("请选择地址")){
				address1 = "";
			} 
			// The parts are joined with no separator, so label "A路" and box "3号" give "A路3号". The
			// result is returned only when StringUtil.isToast, given the prompt 请输入详细地址, returns
			// false for it.
			String address = address1+edit.getText().toString().trim();
			if(!StringUtil.isToast(context, address, "请输入详细地址")){
				intent.putExtra("address", address);
				intent.putExtra("lat",lat);
				intent.putExtra("lon",lon);
				intent.putExtra("quxian",quxian);
				intent.putExtra("city_name",city_name);
				intent.putExtra("province",province);
				// The coordinates and region fields go back exactly as they came in.
				setResult(RESULT_OK,intent);
				finish();
			}
			break;
		case R.id.choice_address_map:
			intent.setClass(context, SearchMapAddressActivity.class);
			// The typed detail goes to the map screen under the key address.
			intent.putExtra("address", edit.getText().toString().trim());
			startActivityForResult(intent,101);
			break; 
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The address picked again on the map (101) goes back to this screen's caller.
		if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
