/*
 * Shows the user's saved favourites in a pull-to-refresh list whose rows can be swiped to delete.
 * The login_type value decides what the favourites are: 2 means talent profiles, and any other
 * value means job posts. Each refresh or load-more gesture adjusts the page counter size and runs
 * getData 500 ms later, which posts to one of two endpoints and appends the parsed items to
 * SlideAdapter. Deleting a row sends a removal request, and a successful reply triggers a header
 * refresh that reloads the list from page 0. onResume starts that same refresh, so the list is
 * rebuilt each time the screen returns to the front.
 */
package com.zendenor.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.URL;
import com.telrara.pullview.PullToRefreshView;
import com.telrara.swip.SwipeMenu;
import com.telrara.swip.SwipeMenuCreator;
import com.telrara.swip.SwipeMenuItem;
import com.telrara.swip.SwipeMenuListView;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.welvetec.UIUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.CollentModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.office.ResumeActivity;
import com.zendenor.ui.talent.TOfficeDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class MyCollectionActivity extends BaseActivity {

	private Context context;
	private SwipeMenuListView listView;
	private SlideAdapter adapter;
	private TextView no_collection_text;
	private LinearLayout no_collection_data_ll;
	/**
	 * Drives both reload paths: its header callback runs onPullDown and its footer callback runs
	 * onPullUp. onResume and the two delete handlers start a reload only by calling
	 * headerRefreshing on it.
	 */
	private PullToRefreshView mAbPullToRefreshView = null;

	/* 刷新 */
	private int size = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_layout);
		context = this;
		initBar();
		initListAttr();
	}

	@Override
	protected void onResume() {
		// The 500 ms post starts the header refresh after onResume has returned, and that refresh
		// runs onPullDown, so every resume, the first one included, clears the rows and reloads
		// page 0.
		super.onResume();
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mAbPullToRefreshView.headerRefreshing();
			}
		}, 500L);
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		setTitle("我的收藏");
	}

	/**
	 * Looks the empty-state views up on each call and shows the panel. The text depends on
	 * login_type: 2 gets the no-saved-talent message and any other value the no-saved-jobs one.
	 * onPullDown hides the panel again by id before the next load.
	 */
	private void noData() {
		no_collection_data_ll = (LinearLayout) findViewById(R.id.no_collection_data_ll);
		no_collection_text = (TextView) findViewById(R.id.no_collection_data);
		no_collection_data_ll.setVisibility(View.VISIBLE);
		if (App.getInstance().getPreUtils().login_type.getValue().intValue() == 2) {
			no_collection_text.setText("您暂无收藏的人才");
		} else {
			no_collection_text.setText("您暂无收藏的职位");
		}
	}

	private void initListAttr() {
		listView = (SwipeMenuListView) findViewById(R.id.collection_listview);
		mAbPullToRefreshView = (PullToRefreshView) findViewById(R.id.mPullRefreshView);
		mAbPullToRefreshView.setLoadMoreEnable(true);
		mAbPullToRefreshView.setPullRefreshEnable(true);
		// 设置监听器
		mAbPullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						onPullDown();
					}
				});

		mAbPullToRefreshView
				.setOnFooterLoadListener(new PullToRefreshView.OnFooterLoadListener() {
					@Override
					public void onFooterLoad(PullToRefreshView view) {
						onPullUp();
					}
				});
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		// Positions index SlideAdapter's list directly. Talent entries (login_type 2) open
		// ResumeActivity with the item's user_id, while other entries open TOfficeDetailActivity
		// with the item's own id, both under the extra name id.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CollentModel.Data.Item bean = adapter.getItem(position);
				Intent intent = IIntent.getInstance();
				if (App.getInstance().getPreUtils().login_type.getValue()
						.intValue() == 2) {
					intent.setClass(context, ResumeActivity.class);
					intent.putExtra("id", bean.user_id);
				} else {
					intent.setClass(context, TOfficeDetailActivity.class);
					intent.putExtra("id", bean.id);
				}
				startActivity(intent);
			}
		});
		adapter = new SlideAdapter();
		listView.setAdapter(adapter);
		// Each row gets exactly one menu button, 90 dp wide and red with a delete icon, so the
		// click listener below treats any tap as delete and never reads index.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				deleteItem.setWidth(UIUtil.dp2px(context, 90));
				deleteItem.setIcon(R.drawable.delete_icon_normal);
				menu.addMenuItem(deleteItem);
			}
		};
		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The delete request uses a different key per login_type: talent favourites go by
				// user_id to userPublish_removeFav, job favourites by id to qxCollention. The row
				// is not removed from the adapter here; the list changes only when the request
				// succeeds and the header refresh reloads it.
				CollentModel.Data.Item item = adapter.getItem(position);
				String id = item.id;
				String user_id = item.user_id;
				if (App.getInstance().getPreUtils().login_type.getValue()
						.intValue() == 2) {
					userPublish_removeFav(user_id);
				} else {
					qxCollention(id);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 下拉刷新
	 * 
	 */
	private void onPullDown() {
		// Page index goes back to 0 and the rows and the empty panel are dropped before the
		// reload, so a refresh replaces the list instead of appending to it.
		size = 0;
		adapter.clear();
		findViewById(R.id.no_collection_data_ll).setVisibility(View.GONE);
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				getData();
			}
		}, 500L);
	}

	/**
	 * 
	 * 上拉加载更多
	 * 
	 */
	private void onPullUp() {
		// Advances the page before the delayed load, and getData reads size only when it runs. For
		// example, the second pull-up after a refresh sets size to 2, so the request asks for
		// offset 20. onFailure steps size back so the same page is asked for again next time.
		size += 1;
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				getData();
			}
		}, 500L);
	}

	private void getData() {
		RequestParams params = new RequestParams();
		// The offset is size times 10, so size 0 asks for offset 0 and size 3 for offset 30; the
		// page length is sent separately from Config.PAGE_SIZE.
		params.put("offset", String.valueOf(size * 10));
		params.put("length", Config.PAGE_SIZE);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		String url = null;
		// Talent mode queries the hunter search endpoint with only_my_fav set and the current
		// city, while other modes use the job favourite list endpoint, which is sent no city.
		if (App.getInstance().getPreUtils().login_type.getValue().intValue() == 2) {
			url = URL.queryHunter;
			params.put("city_name", App.getInstance().getCity());
			params.put("only_my_fav", "1");
		} else {
			url = URL.UserHunter_jobFavList;
		}
		AbLogUtil.d(url + "?" + params.toString());
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new AsyncHttpResponseHandler() {

			// 在这里处理服务器返回的数据问题
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				AbLogUtil.d(content);
				// Both indicators are stopped before the body is parsed, so they finish whatever
				// the reply holds.
				stop();
				CollentModel info = JSONObject.parseObject(content,
						CollentModel.class);
				// An empty or missing list adds nothing; on the first page it shows the empty panel.
				// Which field holds the list depends on login_type: item_list or job_fav_list.
				if (info.flag()) {
					if (App.getInstance().getPreUtils().login_type.getValue()
							.intValue() == 2) {
						if (info.data == null || info.data.item_list == null
								|| info.data.item_list.size() == 0) {
							if (size == 0)
								noData();
						} else {
							adapter.addData(info.data.item_list);
						}
					} else {
						if (info.data == null || info.data.job_fav_list == null
								|| info.data.job_fav_list.size() == 0) {
							if (size == 0)
								noData();
						} else {
							adapter.addData(info.data.job_fav_list);
						}
					}
				} else {
					// A false flag shows the server's msg but leaves size as it is; only onFailure
					// steps the page back.
					ToastUtil.toast(context, info.msg);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				stop();
				// Only a network or HTTP failure undoes the page step from onPullUp. size never
				// drops below 0, so a failed first load stays at page 0.
				if (size > 0) {
					size--;
				}
				linkError();
			}
		});
	}

	/**
	 * Ends both indicators because the same response handler serves header refreshes and footer
	 * loads, and it does not track which one is running.
	 */
	private void stop() {
		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
	}

	/**
	 * 取消持有收藏
	 * 
	 */
	private void qxCollention(String id) {
		// Removes one job favourite by its id while a progress dialog is shown. Only a reply whose
		// code field is the string "0" reloads the list through the header refresh; any other code
		// just closes the dialog and leaves the list unchanged, with no message.
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL.UserHunter_removeJobFav, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						AbLogUtil.d(content);
						hidDialog();
						if (JSONObject.parseObject(content).getString("code")
								.equals("0")) {
							mAbPullToRefreshView.headerRefreshing();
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

	/**
	 * Talent counterpart of qxCollention: the favourite's user_id is sent as hunter_id, and the
	 * same code "0" check decides whether the list is reloaded.
	 */
	private void userPublish_removeFav(String id) {
		RequestParams params = new RequestParams();
		params.put("hunter_id", id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL.UserPublish_removeHunterFav, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						AbLogUtil.d(content);
						hidDialog();
						if (JSONObject.parseObject(content).getString("code")
								.equals("0")) {
							mAbPullToRefreshView.headerRefreshing();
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

	/**
	 * @Description: 自定义适配器Adapter
	 */
	private class SlideAdapter extends BaseAdapter {

		private LayoutInflater mInflater = getLayoutInflater();
		/**
		 * Rows in load order: addData appends and clear empties, each one notifying the list.
		 * Click and swipe positions index this list directly.
		 */
		private List<CollentModel.Data.Item> data = new ArrayList<CollentModel.Data.Item>();

		SlideAdapter() {
			super();
		}

		public void clear() {
			data.clear();
			notifyDataSetChanged();
		}

		public void addData(List<CollentModel.Data.Item> beans) {
			data.addAll(beans);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public CollentModel.Data.Item getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// The row layout is chosen by login_type when a view is first inflated: 1 uses the job
			// layout with its refuse label hidden, and any other value uses the person layout.
			// Recycled views keep the holder made at inflation, so only the fields filled in that
			// branch are set.
			if (convertView == null) {
				holder = new ViewHolder();
				if (App.getInstance().getPreUtils().login_type.getValue()
						.intValue() == 1) {
					convertView = mInflater.inflate(R.layout.near_office_item,
							null);
					holder.office_name = (TextView) convertView
							.findViewById(R.id.office_name);
					holder.quyu = (TextView) convertView
							.findViewById(R.id.quyu);
					holder.office_price = (TextView) convertView
							.findViewById(R.id.office_price);
					holder.company_name = (TextView) convertView
							.findViewById(R.id.company_name);
					holder.distance = (TextView) convertView
							.findViewById(R.id.distance);
					TextView job_party_refuse_item = (TextView) convertView
							.findViewById(R.id.job_party_refuse_item);
					job_party_refuse_item.setVisibility(View.GONE);
				} else {
					convertView = mInflater.inflate(
							R.layout.near_persion_item, null);
					holder.sex = (ImageView) convertView.findViewById(R.id.sex);
					holder.icon = (ImageView) convertView
							.findViewById(R.id.icon);
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.office = (TextView) convertView
							.findViewById(R.id.office);
					holder.ratingBar_persion = (RatingBar) convertView
							.findViewById(R.id.ratingBar_persion);
					holder.price = (TextView) convertView
							.findViewById(R.id.price);
					holder.year = (TextView) convertView
							.findViewById(R.id.hunner_work_year);
					holder.edu = (TextView) convertView
							.findViewById(R.id.hunner_max_edu);
					holder.distance = (TextView) convertView
							.findViewById(R.id.order_area);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CollentModel.Data.Item item = data.get(position);
			// Binding tests login_type the same way as inflation, so it touches only the holder
			// fields that the matching branch filled.
			if (App.getInstance().getPreUtils().login_type.getValue()
					.intValue() == 1) {
				holder.office_name.setText(StringUtil
						.formatStr(item.position_name));
				holder.office_price.setText(StringUtil.formatStr(item.money)
						+ "元/天");
				holder.company_name.setText(StringUtil
						.formatStr(item.publisher_name));
				holder.distance.setText(StringUtil
						.formatStr(item.distance_txt));
				holder.quyu
						.setText(StringUtil.formatStr(item.city_area_name));
			} else {
				// The avatar URL is URL.BASE_IMG followed by the item's icon_face path, loaded
				// with the display options from App.
				ImageLoader.getInstance().displayImage(
						URL.BASE_IMG + item.icon_face, holder.icon,
						App.getInstance().getOptionsJ());
				holder.name.setText(StringUtil.formatStr(item.true_name));
				holder.office.setText(StringUtil.formatStr(item.position_name));
				// score_sum arrives as text and is parsed for the rating; for example, "4.5" sets
				// a rating of 4.5.
				holder.ratingBar_persion.setRating(Float
						.parseFloat(item.score_sum));
				holder.price.setText("￥ "
						+ StringUtil.formatStr(item.express_money) + "/天");
				holder.year.setText(StringUtil.formatStr(item.work_years));
				holder.edu.setText(StringUtil.formatStr(item.edu_max));
				// sex "2" (as the résumé saves it) shows the female icon and any other non-empty value
				// shows the male one. An empty or null sex leaves the image as it was.
				if (!StringUtil.isEmptyOrNull(item.sex)) {
					if (item.sex.equals("2")) {
						holder.sex.setImageResource(R.drawable.icon_nv);
					} else {
						holder.sex.setImageResource(R.drawable.icon_nan);
					}
				}
				// In the person layout, distance points at the order_area view, which shows the
				// area name and the distance text separated by one space.
				holder.distance.setText(StringUtil
						.formatStr(item.city_area_name)
						+ " "
						+ StringUtil.formatStr(item.distance_txt));
			}
			return convertView;
		}
	}

	/**
	 * One holder type serves both layouts. sex, icon, name, office, price, edu, year and
	 * ratingBar_persion are set only for the person layout, and office_name, quyu, office_price
	 * and company_name only for the job layout. distance is set in both, bound to a different view
	 * in each.
	 */
	private static class ViewHolder {
		private ImageView sex, icon;
		private TextView name, office, price, edu, year;
		private RatingBar ratingBar_persion;
		private TextView office_name, quyu, office_price, distance, company_name;
	}
}
