/*
 * Shows a paged list of items near the device's stored location, with the list chosen by the
 * stored login role. onCreate reads the role, builds the bar, then initAttr picks the adapter and
 * wires pull-to-refresh: a header refresh resets the page to 0 and a footer load advances it, and
 * both call getData. getData posts the location and page offset, and its response handler first
 * calls stop, which empties the adapter for page 0, and then appends rows, sends an ended session
 * to login, or toasts the server message. size is the page state shared by the listeners, getData
 * and stop.
 */
package com.zendenor.ui.near;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.pullview.PullToRefreshView;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.DefaultModel;
import com.model.DetailModel;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.near.adapter.HunnterAdapter;
import com.zendenor.ui.near.adapter.PositionAdapter;
import com.zendenor.ui.office.ResumeActivity;
import com.zendenor.ui.talent.TOfficeDetailActivity;

/**
 * 附近：猎手看附近职位（Job/queryJob，order_by "2" 离我最近），发布者看附近人才
 * （Hunter/queryHunter，order_type "1" 离我最近），都按当前定位由近到远，每页 10 条。
 * 人才库只对会员开放（同职位/人才页），非会员的发布者只看到提示。
 */
public class NearActivity extends BaseActivity {

	private Context context;
	private boolean isPublisher;
	private PositionAdapter positionAdapter;
	private HunnterAdapter hunnterAdapter;
	private ListView listView;
	private PullToRefreshView mAbPullToRefreshView = null;
	/** 页号，从 0 开始 */
	private int size = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.near_layout);
		context = this;
		// Login type 2 selects the publisher view; every other value gets the job list.
		isPublisher = App.getInstance().getPreUtils().login_type.getValue() == 2;
		initBar();
		initAttr();
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		setTitle(isPublisher ? "附近人才" : "附近职位");
	}

	private void initAttr() {
		((TextView) findViewById(R.id.near_location_tx)).setText("当前位置："
				+ StringUtil.formatStr(App.getInstance().getAddress()));
		listView = (ListView) findViewById(R.id.my_listview);
		mAbPullToRefreshView = (PullToRefreshView) findViewById(R.id.mPullRefreshView);
		// Non-member publishers return here, so no adapter is created and no listener is set;
		// getData and stop are reached only through the listeners below.
		if (isPublisher && !App.getInstance().getPreUtils().is_vip.getValue()) {
			mAbPullToRefreshView.setVisibility(View.GONE);
			findViewById(R.id.is_no_vip).setVisibility(View.VISIBLE);
			return;
		}
		if (isPublisher) {
			hunnterAdapter = new HunnterAdapter(context);
			listView.setAdapter(hunnterAdapter);
		} else {
			positionAdapter = new PositionAdapter(context);
			listView.setAdapter(positionAdapter);
		}
		mAbPullToRefreshView.setLoadMoreEnable(true);
		mAbPullToRefreshView.setPullRefreshEnable(true);
		mAbPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				size = 0;
				getData();
			}
		});
		mAbPullToRefreshView.setOnFooterLoadListener(new PullToRefreshView.OnFooterLoadListener() {
			@Override
			public void onFooterLoad(PullToRefreshView view) {
				size++;
				getData();
			}
		});
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
				// Publishers open the hunter's resume by user_id; hunters open the job detail by
				// the job id.
				Intent intent = IIntent.getInstance();
				if (isPublisher) {
					DetailModel.Data.Item bean = hunnterAdapter.getItem(p);
					intent.setClass(context, ResumeActivity.class);
					intent.putExtra("id", bean.user_id);
				} else {
					DetailModel.Data.Item bean = positionAdapter.getItem(p);
					intent.setClass(context, TOfficeDetailActivity.class);
					intent.putExtra("id", bean.id);
				}
				startActivity(intent);
			}
		});
		// Puts the view into its header-refresh state as soon as the screen opens.
		mAbPullToRefreshView.headerRefreshing();
	}

	private void getData() {
		RequestParams params = new RequestParams();
		String url;
		if (isPublisher) {
			url = URL.queryHunter;
			params.put("order_type", "1");
		} else {
			url = URL.queryJob;
			params.put("order_by", "2");
		}
		// 经度 loc_x、纬度 loc_y，最多 11 个字符
		String loc_x = String.valueOf(App.getInstance().getLocX());
		String loc_y = String.valueOf(App.getInstance().getLocY());
		// Example: a longitude of 116.397128403 is cut to 116.3971284, which is 11 characters.
		if (loc_x.length() > 11)
			loc_x = loc_x.substring(0, 11);
		if (loc_y.length() > 11)
			loc_y = loc_y.substring(0, 11);
		params.put("loc_x", loc_x);
		params.put("loc_y", loc_y);
		params.put("city_name", App.getInstance().getCity());
		// offset is the page number times 10, so page 2 sends 20.
		params.put("offset", String.valueOf(size * 10));
		params.put("length", Config.PAGE_SIZE);
		AbLogUtil.d(url + "?" + params);
		// The token is added after the log line, so it does not appear in the logged request.
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		IHttp.getInstance(context).post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				AbLogUtil.d(content);
				// stop runs before parsing, so both indicators end and page 0 is cleared whatever
				// the answer turns out to be.
				stop();
				DefaultModel model = JSONObject.parseObject(content, DefaultModel.class);
				if (model.flag()) {
					if (model.data == null || model.data.item_list == null || model.data.item_list.size() == 0) {
						// An empty first page means nothing nearby; an empty later page means
						// everything is loaded. In both cases stop has already run.
						if (size == 0) {
							ToastUtil.toast(context, isPublisher ? "附近暂无人才" : "附近暂无职位");
						} else {
							ToastUtil.toast(context, "已全部加载");
						}
						return;
					}
					if (isPublisher) {
						hunnterAdapter.addAll(model.data.item_list);
					} else {
						positionAdapter.addAll(model.data.item_list);
					}
				} else if (model.isExit()) {
					// When the answer reports an ended session, the stored login is cleared,
					// LoginActivity opens and this screen closes.
					App.getInstance().clear();
					Intent intent = IIntent.getInstance();
					intent.setClass(context, LoginActivity.class);
					startActivity(intent);
					finish();
				} else {
					ToastUtil.toast(context, model.msg);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// stop also runs on a network failure, ending both indicators before linkError
				// queues its toast.
				stop();
				linkError();
			}
		});
	}

	/**
	 * 第 0 页先清空旧行，再结束上下两个刷新状态。
	 */
	private void stop() {
		// Clearing waits until an answer arrives, so the old rows stay visible while a refresh is
		// loading.
		if (size == 0) {
			if (isPublisher) {
				hunnterAdapter.clear();
			} else {
				positionAdapter.clear();
			}
		}
		// Both finish calls are made whichever indicator started the load.
		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
	}
}
