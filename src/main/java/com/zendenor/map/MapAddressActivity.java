package com.zendenor.map;

import android.os.Bundle;
import android.widget.TextView;

import com.welvetec.StringUtil;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;

/**
 * 工作地点：显示给定地点的文字（省、市、区、地址、经纬度），不画地图。
 * 调用方把服务器的 loc_x（经度）放在 "lat"、loc_y（纬度）放在 "lon"，所以这里按内容显示：
 * "lat" 是经度，"lon" 是纬度。
 */
public class MapAddressActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_map_layout);
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		setTitle("工作地点");

		Bundle extras = getIntent().getExtras();
		String province = "", city = "", area = "", address = "", lng = "", lat = "";
		if (extras != null) {
			province = StringUtil.formatStr(extras.getString("province"));
			city = StringUtil.formatStr(extras.getString("city"));
			area = StringUtil.formatStr(extras.getString("city_area_name"));
			address = StringUtil.formatStr(extras.getString("address"));
			lng = StringUtil.formatStr(extras.getString("lat"));
			lat = StringUtil.formatStr(extras.getString("lon"));
		}
		((TextView) findViewById(R.id.address_title)).setText(address);
		((TextView) findViewById(R.id.map_address_area)).setText(province + " " + city + " " + area);
		((TextView) findViewById(R.id.map_address_loc)).setText("经度：" + lng + "    纬度：" + lat);
	}
}
