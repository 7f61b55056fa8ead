/*
 * Lists the user's coupons with pull-to-refresh and load-more. When opened with isResult true, it
 * lets the user pick a coupon and returns its id to the caller. Each gesture sets the page counter
 * size and calls getData after 500 ms, and stop clears the adapter when size is 0, so page 0
 * replaces the rows and later pages append. The first load is started by a delayed header refresh
 * posted from initListAttr.
 */
package com.zendenor.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.URL;
import com.telrara.pullview.PullToRefreshView;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.CouponModel;
import com.umeng.analytics.MobclickAgent;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.mine.adapter.CouponAdapter;

/**
 * Desc: 我的优惠券
 * 
 */
public class MyCouponActivity extends BaseActivity {

	private Context context;
	private ListView listView;
	private CouponAdapter adapter;
	/**
	 * Read from the launching intent's extras. When true, it turns on selection in CouponAdapter
	 * and adds the confirm button to the bar.
	 */
	private boolean isResult = false;

	private PullToRefreshView mAbPullToRefreshView = null;

	/* 刷新 */
	private int size = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_layout);
		context = this;
		isResult = getIntent().getExtras().getBoolean("isResult");
		initBar();
		MobclickAgent.reportError(context, "start MyCouponActivity");
		try {
			noCoupon();
			initListAttr();
		} catch (Exception e) {
			MobclickAgent.reportError(context, e);
		}
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		LayoutInflater mInflater = LayoutInflater.from(context);
		TextView right = (TextView) mInflater.inflate(
				R.layout.navigation_bar_right, null);
		// The button always sends clicks to this activity's onClick, but it is attached to the bar
		// only when isResult is true.
		right.setOnClickListener(this);
		if (isResult) {
			getNavigationBar().setRightView(right);
		}
		setTitle("优惠券");
	}

	private void noCoupon() {
		TextView no_coupon_text = (TextView) findViewById(R.id.no_collection_data);
		no_coupon_text.setText("暂无优惠券");
	}

	private void initListAttr() {
		adapter = new CouponAdapter(context);
		listView = (ListView) findViewById(R.id.my_listview_2);
		listView.setAdapter(adapter);
		adapter.setResult(isResult);
		adapter.setClick(new CouponAdapter.checkChoice() {
			@Override
			public void position() {
				adapter.reset();
			}
		});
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
		// The first load is started 500 ms later through the header refresh, which runs
		// onPullDown.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mAbPullToRefreshView.headerRefreshing();
			}
		}, 500L);

	}

	/**
	 * 下拉刷新
	 * 
	 */
	private void onPullDown() {
		// Nothing is cleared here; stop empties the adapter when the reply arrives while size is
		// still 0.
		size = 0;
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
		size += 1;
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					getData();
				} catch (Exception e) {
					MobclickAgent.reportError(context, e);
				}
			}
		}, 500L);
	}

	private void getData() {
		RequestParams params = new RequestParams();
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		// Same paging as the collection screen: size 2 asks for offset 20.
		params.put("offset", String.valueOf(size * 10));
		params.put("length", Config.PAGE_SIZE);
		AbLogUtil.d(URL.UserAny_moneyTicketList + "?" + params.toString());
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL.UserAny_moneyTicketList, params,
				new AsyncHttpResponseHandler() {
					// 在这里处理服务器返回的数据问题
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							AbLogUtil.d(content);
							stop();
							CouponModel model = JSONObject.parseObject(content,
									CouponModel.class);
							if (model.flag()) {
								bindData(model);
							} else {
								// A false flag counts as a failed page: size is stepped back so
								// the next pull-up asks for the same offset, and the server's msg
								// is shown.
								if (size > 0) {
									size--;
								}
								ToastUtil.toast(context, model.msg);
							}
						} catch (Exception e) {
							// Any exception while parsing or binding is reported to MobclickAgent
							// and shown to the user as a generic retry message.
							MobclickAgent.reportError(context, e);
							ToastUtil.toast(context, "获取失败，请重试!");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						stop();
						if (size > 0) {
							size--;
						}
						linkError();
					}
				});
	}

	private void bindData(CouponModel model) {
		// An empty or missing list only shows the no-coupon toast. For page 0, stop has already
		// emptied the adapter; for later pages, the existing rows stay.
		if (model != null && model.data != null
				&& model.data.target_list != null
				&& model.data.target_list.size() > 0) {
			adapter.addAll(model.data.target_list);
		} else {
			ToastUtil.toast(context, "暂无优惠券");
		}
	}

	private void stop() {
		hidDialog();
		// Clearing only at size 0 makes a refresh replace the rows and a load-more keep them. stop
		// also runs on failure, so a failed refresh leaves the list empty.
		if (size == 0) {
			adapter.clear();
		}
		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.title_right_btn:
			Intent intent = IIntent.getInstance();
			// When rows exist, a selection is required and the first id from getIds is returned.
			// With no coupons at all, an empty id is returned, and the caller still gets
			// RESULT_OK.
			if (adapter.getCount() > 0) {
				if (adapter.getIds().size() == 0) {
					ToastUtil.toast(context, "请选择优惠券");
					return;
				}
				intent.putExtra("coupon_count_id", adapter.getIds().get(0));
			} else {
				intent.putExtra("coupon_count_id", "");
			}
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

}
