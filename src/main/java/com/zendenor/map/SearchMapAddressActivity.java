package com.zendenor.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.other.adapter.AddressAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择地址：用高德 POI 搜索列出地点。搜索框为空时列出定位点附近的地点（由近到远），
 * 否则在当前城市按关键字搜索。点一个地点后在 SearchAddressActivity 里补充详细地址并确认，
 * 它的结果（address, lat, lon, quxian, city_name, province）原样交回调用方。
 * 附近列表的第一行是定位点本身（当前位置）。
 * 调用方传入的 "json"（现地址）或 "address"（SearchAddressActivity 的详细地址）显示在搜索框的提示里，
 * 打开时先列出附近地点。
 */
public class SearchMapAddressActivity extends BaseActivity implements PoiSearch.OnPoiSearchListener {

	private static final int REQ_DETAIL = 100;
	/** 附近搜索的半径（米） */
	private static final int RADIUS = 5000;

	private Context context;
	private EditText edit;
	private ListView listView;
	private AddressAdapter adapter;
	/** 本次搜索的关键字，空表示附近 */
	private String key = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_address_map_layout);
		context = this;
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		setTitle("选择地址");

		edit = (EditText) findViewById(R.id.search_edit);
		findViewById(R.id.search_address_go).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.my_listview);
		adapter = new AddressAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setPosition(position);
				adapter.refresh();
				toDetail(adapter.getItem(position));
			}
		});

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String text = extras.getString("json");
			if (StringUtil.isEmptyOrNull(text)) {
				text = extras.getString("address");
			}
			if (!StringUtil.isEmptyOrNull(text)) {
				edit.setHint("现地址：" + text);
			}
		}
		search();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.search_address_go:
			search();
			break;
		default:
			break;
		}
	}

	private void search() {
		key = edit.getText().toString().trim();
		PoiSearch.Query query = new PoiSearch.Query(key, "", App.getInstance().getCity());
		query.setPageSize(30);
		query.setPageNum(0);
		PoiSearch poiSearch = new PoiSearch(context, query);
		if (StringUtil.isEmptyOrNull(key)) {
			// 纬度是 LocY，经度是 LocX
			poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(App.getInstance().getLocY(),
					App.getInstance().getLocX()), RADIUS));
		}
		poiSearch.setOnPoiSearchListener(this);
		showDialog();
		poiSearch.searchPOIAsyn();
	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		hidDialog();
		adapter.setPosition(-1);
		adapter.clear();
		if (rCode != AMapException.CODE_AMAP_SUCCESS || result == null) {
			ToastUtil.toast(context, "搜索失败，请重试");
			return;
		}
		List<PoiItem> list = new ArrayList<PoiItem>();
		// 附近搜索时第一行是定位点本身，标为“当前位置”；结果里同名的地点不再重复列出
		String here = App.getInstance().getAddress();
		boolean nearby = StringUtil.isEmptyOrNull(key) && !StringUtil.isEmptyOrNull(here);
		if (nearby) {
			PoiItem item = new PoiItem("", new LatLonPoint(App.getInstance().getLocY(), App.getInstance().getLocX()),
					here, App.getInstance().getCity() + App.getInstance().getDistrict());
			item.setProvinceName(App.getInstance().getProvince());
			item.setCityName(App.getInstance().getCity());
			item.setAdName(App.getInstance().getDistrict());
			list.add(item);
		}
		if (result.getPois() != null) {
			for (PoiItem item : result.getPois()) {
				if (!nearby || !here.equals(item.getTitle())) {
					list.add(item);
				}
			}
		}
		if (list.size() == 0) {
			ToastUtil.toast(context, "没有找到相关地点");
			return;
		}
		adapter.setCheckFirst(nearby);
		adapter.addAll(list);
	}

	/**
	 * 地点名放在地图地址一行（没有名称时用地址），详细地址由用户补充。
	 */
	private void toDetail(PoiItem item) {
		Intent intent = IIntent.getInstance();
		intent.setClass(context, SearchAddressActivity.class);
		String name = item.getTitle();
		if (StringUtil.isEmptyOrNull(name)) {
			name = item.getSnippet();
		}
		intent.putExtra("address1", StringUtil.formatStr(name));
		intent.putExtra("address2", "");
		intent.putExtra("quxian", StringUtil.formatStr(item.getAdName()));
		intent.putExtra("city_name", StringUtil.formatStr(item.getCityName()));
		intent.putExtra("province", StringUtil.formatStr(item.getProvinceName()));
		intent.putExtra("lat", String.valueOf(item.getLatLonPoint().getLatitude()));
		intent.putExtra("lon", String.valueOf(item.getLatLonPoint().getLongitude()));
		startActivityForResult(intent, REQ_DETAIL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_DETAIL && data != null && data.getExtras() != null) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
