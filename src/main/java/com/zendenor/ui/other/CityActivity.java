/*
 * Lets the user pick a city and returns its name under the "city" extra with RESULT_OK. One
 * request fetches the full city list and a hot-city list, and ListAdapter shows them together: row
 * 0 also hosts a grid of hot cities, and letter headers appear where first_char changes.
 * ListAdapter.addAll records the first position of each letter in alphaIndexer, which the side
 * letter bar uses to jump the list. A translucent overlay window briefly shows the current letter.
 * A high-accuracy location client fills the located-city button, which returns its text as the
 * result. The client starts in onResume and stops in onPause.
 */
package com.zendenor.ui.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.city.MyLetterListView;
import com.telrara.pullview.PullToRefreshView;
import com.welvetec.AbLogUtil;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.model.CityModel;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CityActivity extends BaseActivity implements AbsListView.OnScrollListener {
	private Context context;
	private ListView personList;
	private ListAdapter adapter;
	private Button loc_city_btn;

	/**
	 * These hold the latest server response and are cleared and refilled together on each
	 * successful fetch.
	 */
	private ArrayList<CityModel.Data.Item> city_lists;
	private ArrayList<CityModel.Data.Item> city_hot;
	private MyLetterListView letterListView;

	private HotCityAdapter cityAdapter;

	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置

	private Handler handler;
	private OverlayThread overlayThread; // 显示首字母对话框
	/**
	 * Becomes true once the overlay is added to the window manager; onScroll updates the overlay
	 * only when it is true.
	 */
	private boolean mReady;

	private TextView overlay; // 对话框首字母textview
	private String[] sections;// 存放存在的汉语拼音首字母
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	private PullToRefreshView mAbPullToRefreshView = null;

	/**
	 * Gates onScroll's overlay updates; a touch on the letter bar sets it to false.
	 */
	private boolean isScroll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_layout);
		context = this;
		initBar();
		initAttr();
		initOverlay();

		// This empty item sits in city_lists only until getDataCityHot succeeds, which clears the
		// list before filling it.
		CityModel.Data.Item city = new CityModel.Data.Item();
		city_lists.add(city);

		// Created after initAttr, but before any row can be bound, because ListAdapter's row 0
		// binds this grid adapter and the list stays empty until data arrives.
		cityAdapter = new HotCityAdapter(context);
		getDataCityHot();
		initLocation();
	}

	private void initLocation() {
		mlocationClient = new AMapLocationClient(this);
		mLocationOption = new AMapLocationClientOption();
		mLocationOption
				.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		mlocationClient.setLocationOption(mLocationOption);
		mlocationClient.startLocation();
		 // Each fix stores latitude, longitude, address and city in App, saves the city as the
		 // last location, and shows it on the button. Any exception in that block is swallowed,
		 // and a null location is skipped.
		 mlocationClient.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation aLocation) {
				if (aLocation != null) {
					try {
						App.getInstance().setLocY(aLocation.getLatitude());
						App.getInstance().setLocX(aLocation.getLongitude());
						App.getInstance().setAddress(aLocation.getAddress());
						App.getInstance().setCity(aLocation.getCity());
						App.getInstance().getPreUtils().lastlocation.setValue(aLocation.getCity());
						loc_city_btn.setText(aLocation.getCity());
						App.getInstance().getPreUtils().lastlocation.setValue(aLocation.getCity());
	

					} catch (Exception e) {
					}

				
				}
			}
		});
	}

	
	/**
	 * On success both lists are rebuilt from city_list and city_top_list and handed to the list
	 * adapter. ListAdapter.addAll appends to what it already holds. A response whose flag() is
	 * false only shows its message.
	 */
	private void getDataCityHot() {
		showDialog();
		IHttp.getInstance(context).post(URL.Location_cityChoice,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						hidDialog();
						AbLogUtil.d(content);
						CityModel info = JSONObject.parseObject(content,
								CityModel.class);
						if (info.flag()) {
							city_hot.clear();
							city_lists.clear();
							city_lists.addAll(info.data.city_list);
							city_hot.addAll(info.data.city_top_list);
							adapter.addAll(city_lists, city_hot);
						} else {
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

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);

	}

	private void initAttr() {
		personList = (ListView) findViewById(R.id.list_view);
		letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		loc_city_btn = (Button) findViewById(R.id.location_city);
		loc_city_btn.setOnClickListener(this);

		mAbPullToRefreshView = (PullToRefreshView) findViewById(R.id.mPullRefreshView);
			mAbPullToRefreshView.setLoadMoreEnable(true);
			mAbPullToRefreshView.setPullRefreshEnable(true);
		// Pull-to-refresh reloads nothing here: the header spinner is finished after 1000 ms and
		// the footer spinner right away.
		mAbPullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								mAbPullToRefreshView.onHeaderRefreshFinish();
							}
						}, 1000);
					}
				});
		mAbPullToRefreshView.setOnFooterLoadListener(new PullToRefreshView.OnFooterLoadListener() {

			@Override
			public void onFooterLoad(PullToRefreshView view) {
				mAbPullToRefreshView.onFooterLoadFinish();
			}
		});
		mAbPullToRefreshView
				.getHeaderView()
				.setHeaderProgressBarDrawable(
						getResources().getDrawable(
								R.drawable.progress_circular));
		mAbPullToRefreshView
				.getFooterView()
				.setFooterProgressBarDrawable(
						getResources().getDrawable(
								R.drawable.progress_circular));

		city_lists = new ArrayList<CityModel.Data.Item>();
		city_hot = new ArrayList<CityModel.Data.Item>();
		alphaIndexer = new HashMap<String, Integer>();
		handler = new Handler();
		overlayThread = new OverlayThread();
		adapter = new ListAdapter(context);
		personList.setAdapter(adapter);
		personList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				CityModel.Data.Item bean = adapter.getItem(position);
				toResult(bean.city_name);
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.location_city:
			String city = loc_city_btn.getText().toString().trim();
			// The button text is returned only when StringUtil.isToast returns false for it;
			// before any location fix the button holds its layout text.
			if (!StringUtil.isToast(context, city, "暂未定位到当前城市"))
				toResult(city);
			break;
		default:
			break;
		}
	}

	private void toResult(String city) {
		Intent intent = IIntent.getInstance();
		intent.putExtra("city", city);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The client exists from onCreate, so it can be restarted on every resume and stopped on
		// every pause.
		mlocationClient.startLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mlocationClient.stopLocation();
	}

	/**
	 * The overlay is a separate application window flagged not focusable and not touchable, so
	 * touches pass through to the list. onDestroy removes it, balancing this addView.
	 */
	private void initOverlay() {
		mReady = true;
		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.city_overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The first visible row's first_char becomes the overlay text. Removing the pending hide
		// before posting a new one keeps a single hide scheduled, 1000 ms after the last update.
		if (isScroll && mReady) {
			String pinyin = city_lists.get(firstVisibleItem).first_char;
			overlay.setText(pinyin);
			overlay.setVisibility(View.VISIBLE);
			handler.removeCallbacks(overlayThread);
			handler.postDelayed(overlayThread, 1000);
		}

	}

	/**
	 * Orders items by plain String comparison of first_char.
	 */
	Comparator<CityModel.Data.Item> comparator = new Comparator<CityModel.Data.Item>() {
		@Override
		public int compare(CityModel.Data.Item lhs, CityModel.Data.Item rhs) {
			String l = lhs.first_char;
			String r = rhs.first_char;
			int flag = l.compareTo(r);
			if (flag == 0)
				flag = l.compareTo(r);
			return flag;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mlocationClient != null)
			mlocationClient.onDestroy();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
	}

	/**
	 * Binds city rows from list; hotList feeds the hot-city grid shown only in row 0.
	 */
	public class ListAdapter extends BaseAdapter {
		private Context context;

		private List<CityModel.Data.Item> list;
		private List<CityModel.Data.Item> hotList;

		public ListAdapter(Context context) {
			this.context = context;
			list = new ArrayList<CityModel.Data.Item>();
			hotList = new ArrayList<CityModel.Data.Item>();
		}

		/**
		 * Builds the letter index while appending. A position starts a section when its first_char
		 * differs from the previous row's, and position 0 is compared with " ". For example, with
		 * first_chars A, A, B, alphaIndexer becomes {A=0, B=2} and sections holds "A" at 0 and "B"
		 * at 2, with null elsewhere.
		 */
		public void addAll(List<CityModel.Data.Item> data,
				List<CityModel.Data.Item> hotLists) {
			hotList.addAll(hotLists);
			list.addAll(data);
			alphaIndexer.clear();
			sections = new String[list.size()];

			for (int i = 0; i < list.size(); i++) {
				// 当前汉语拼音首字母
				String currentStr = list.get(i).first_char;
				// 上一个汉语拼音首字母，如果不存在为“ ”
				String previewStr = (i - 1) >= 0 ? list.get(i - 1).first_char
						: " ";
				if (!previewStr.equals(currentStr)) {
					String name = list.get(i).first_char;
					alphaIndexer.put(name, i);
					sections[i] = name;
				}
			}
			notifyDataSetChanged();

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public CityModel.Data.Item getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.city_list_item, null);
				holder = new ViewHolder();
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.rencent_ll = (LinearLayout) convertView
						.findViewById(R.id.rencent_city_ll);
				holder.city_list_ll = (LinearLayout) convertView
						.findViewById(R.id.city_list_ll);
				holder.hotCity = (GridView) convertView
						.findViewById(R.id.recent_city);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Row 0 swaps in the hot-city block and refills the grid from hotList on every bind.
			// Other rows hide it, which also resets recycled views that were row 0 before.
			if (position == 0) {
				holder.city_list_ll.setVisibility(View.GONE);
				holder.rencent_ll.setVisibility(View.VISIBLE);
				holder.hotCity.setAdapter(cityAdapter);
				cityAdapter.clear();
				cityAdapter.addData(hotList);
			} else {
				holder.city_list_ll.setVisibility(View.VISIBLE);
				holder.rencent_ll.setVisibility(View.GONE);
			}
			holder.name.setText(list.get(position).city_name);
			if (position >= 0) {
				String currentStr = list.get(position).first_char;
				String previewStr = (position - 1) >= 0 ? list.get(position - 1).first_char
						: " ";
				// Same boundary test as in addAll, so a letter header is drawn exactly at
				// positions that alphaIndexer records.
				if (!previewStr.equals(currentStr)) {
					holder.alpha.setVisibility(View.VISIBLE);
					holder.alpha.setText(currentStr);
				} else {
					holder.alpha.setVisibility(View.GONE);
				}
			}

			// A grid tap returns the tapped hot city's name through the same toResult path as a
			// list tap.
			holder.hotCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					CityModel.Data.Item bean = cityAdapter.getItem(position);
					toResult(bean.city_name);
				}
			});
			return convertView;

		}

		private class ViewHolder {
			TextView alpha;
			TextView name;
			LinearLayout rencent_ll;
			LinearLayout city_list_ll;
			GridView hotCity;
		}
	}

	/**
	 * Backs the hot-city grid; getView inflates a new view on every call instead of reusing
	 * convertView.
	 */
	class HotCityAdapter extends BaseAdapter {
		private List<CityModel.Data.Item> hotCitys;

		private LayoutInflater inflater;
		private Context context;

		public HotCityAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.hotCitys = new ArrayList<CityModel.Data.Item>();
		}

		public void clear() {
			hotCitys.clear();
			notifyDataSetChanged();
		}

		public void addData(List<CityModel.Data.Item> hotCity) {
			hotCitys.addAll(hotCity);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return hotCitys.size();
		}

		@Override
		public CityModel.Data.Item getItem(int position) {
			return hotCitys.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = inflater.inflate(R.layout.city_grid_item, null);
			TextView city = (TextView) view.findViewById(R.id.city);
			city.setText(hotCitys.get(position).city_name);
			return view;
		}
	}

	/**
	 * A Runnable posted to handler on the main thread, despite its name; running it hides the
	 * letter overlay.
	 */
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		/**
		 * Letters with no entry in alphaIndexer are ignored. Otherwise the list jumps to that
		 * letter's first row and the overlay shows the letter, with its hide rescheduled one
		 * second later.
		 */
		@Override
		public void onTouchingLetterChanged(final String s) {
			isScroll = false;
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);

				personList.setSelection(position);
				overlay.setText(s);
				overlay.setVisibility(View.VISIBLE);
				handler.removeCallbacks(overlayThread);
				// 延迟一秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1000);
			}
		}

	}

}
