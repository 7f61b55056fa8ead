/*
 * Shows the user's published jobs in three tabs, with a cursor image that slides under the
 * selected tab. The tab index picks the job group sent to the server, and `size` tracks the page.
 * Pull-down resets `size`, and pull-up advances it. Each reply clears the adapter on page 0 and
 * then appends the rows. Tapping a row opens one of three screens, chosen by the row's order_stat.
 * `type_index`, `size`, `offset` and `current_point` are shared between the tab switcher, the
 * loader and the row click handler.
 */
package com.zendenor.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.pullview.PullToRefreshView;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.ToastUtil;
import com.welvetec.UIUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.DefaultModel;
import com.model.DetailModel;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.mine.adapter.OrderAdapter;
import com.zendenor.ui.office.group.OfficeDetailActivity;
import com.zendenor.ui.office.group.OrderCancelActivity;
import com.zendenor.ui.office.group.UnSureActivity;

public class PublisherFabuActivity extends BaseActivity {

	private Context context;
	private TextView tv_guid1, tv_guid2, tv_guid3;
	private ImageView img_cursor1;
	private int screenW;
	private OrderAdapter adapter;
	private boolean isFirst = true;
	/**
	 * Zero-based page number: 0 means the first page, and the loader multiplies it by 10 to build
	 * the request offset.
	 */
	private int size = 0;
	private ListView listView;
	/**
	 * Left margin that centres the cursor inside one third of the screen; it stays 0 until
	 * InitImageView runs.
	 */
	int offset = 0;
	private PullToRefreshView mAbPullToRefreshView = null;
	/**
	 * The initializer runs before `screenW` and `offset` are assigned, so this starts at 0.
	 * check() then keeps it at the cursor's last target x.
	 */
	private int current_point = screenW / 3 + offset;

	/**
	 * The server's job_group_type is this value plus one.
	 */
	private int type_index = 0;// 0进行中 1历史发布 2已拒绝

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.order_layout);
		context = this;
		initBar();
		initAttr();
		initListAttr();
		// onResume resets the App registry and registers this activity again.
		App.getInstance().addActivityFb(this);
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		setTitle("我的发布");
	}

	private void initAttr() {
		img_cursor1 = (ImageView) this.findViewById(R.id.cursor_1);
		tv_guid1 = (TextView) this.findViewById(R.id.tv_guid1);
		tv_guid2 = (TextView) this.findViewById(R.id.tv_guid2);
		tv_guid3 = (TextView) this.findViewById(R.id.tv_guid3);
		tv_guid1.setText("进行中");
		tv_guid2.setText("历史发布");
		tv_guid3.setText("已拒绝");
		tv_guid1.setOnClickListener(this);
		tv_guid2.setOnClickListener(this);
		tv_guid3.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.rl_guide1))
				.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.rl_guide2))
				.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.rl_guide3))
				.setOnClickListener(this);
		screenW = UIUtil.getScreenWidth(context);
		// The delay gives tv_guid2 time to be measured, because getMeasuredWidth returns 0 before
		// layout. The cursor is then sized to that label's width.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				UIUtil.setImageViewParams(context, img_cursor1,
						tv_guid2.getMeasuredWidth(),
						UIUtil.getImageWidthHeight(context, R.drawable.cursor)[0],
						UIUtil.getImageWidthHeight(context, R.drawable.cursor)[1],
						4);
				// Example: screenW 1080 and label width 300 give offset = (360 - 300) / 2 = 30.
				InitImageView(tv_guid2.getMeasuredWidth());
			}
		}, 200);
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.getInstance().reset();
		App.getInstance().addActivityFb(this);
		App.isTohunterFragment=false;
		// A pending resend always brings the list back to the in-progress tab.
		if (App.isReSend) {
			App.isReSend = false;
			type_index = 0;
		}
		// The in-progress tab reloads on every resume; the other tabs reload only on first
		// display.
		if (type_index == 0) {
			isFirst = true;
		}
		if (isFirst) {
			isFirst = false;
			// This runnable is posted after initAttr's runnable with the same delay, so the cursor
			// offset is normally set before check() animates.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// A one-shot flag moves the view to the history tab, then clears itself.
					if (App.isDeleteJobToHis) {
						type_index = 1;
						App.isDeleteJobToHis = false;
					}
					check(type_index);
				}
			}, 200);
		}
	}

	/**
	 * 下拉方法
	 */
	private void onPullDown() {
		// Page 0 makes stop() clear the old rows when the reply arrives.
		size = 0;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getData();
			}
		}, 500);
	}

	/**
	 * 上拉方法
	 */
	private void onPullUp() {
		// The increment happens before the request; an empty or failed reply rolls it back.
		size++;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getData();
			}
		}, 500);
	}

	/**
	 * 请求数据
	 */
	private void getData() {
		RequestParams params = new RequestParams();
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		// Example: size 2 sends "20".
		params.put("offset", String.valueOf(size * 10));
		params.put("length", Config.PAGE_SIZE);
		// Tabs 0, 1 and 2 map to job groups 1, 2 and 3.
		params.put("job_group_type", String.valueOf(type_index + 1));
		AbLogUtil.d(URL.job_queryJob + "?" + params.toString());
		IHttp.getInstance(context).post(URL.job_queryJob, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						AbLogUtil.d(content);
						// stop() runs before parsing, so the refresh indicators close whatever the
						// result. On page 0 it also empties the list before new rows are added.
						stop();
						try {
							DefaultModel info = JSONObject.parseObject(content,
									DefaultModel.class);
							if (info.flag()) {
								if (info.data != null
										&& info.data.item_list != null
										&& info.data.item_list.size() > 0) {
									bindData(info);
								} else {
									// An empty first page gets a tab-specific message; an empty
									// later page means nothing more is left.
									if (size == 0) {
										if (type_index == 0) {
											ToastUtil.toast(context, "暂无进行中任务");
										} else if (type_index == 1) {
											ToastUtil.toast(context, "暂无历史发布任务");
										} else {
											ToastUtil.toast(context, "暂无已拒绝任务");
										}
									} else {
										ToastUtil.toast(context, "已全部加载");
									}
									// Undoes the pull-up increment so the next pull-up asks for
									// the same page again. For example, an empty page 3 sets size
									// back to 2.
									if (size > 0) {
										size--;
									}
								}
							} else {
								// 暂无发布
								ToastUtil.toast(context, "暂无发布");
							}
						} catch (Exception e) {
							// Any exception from parsing or binding ends up here.
							ToastUtil.toast(context, "获取失败，请重试");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						stop();
						// Rolls back the page number just as an empty reply does. Page 0 is never
						// lowered.
						if (size > 0) {
							size--;
						}
						PublisherFabuActivity.this.linkError();
					}
				});
	}

	private void stop() {
		hidDialog();
		// Later pages keep the existing rows so that new ones append.
		if (size == 0) {
			adapter.clear();
		}
		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
	}

	/**
	 * Shifts the cursor's image matrix by `offset`, which places it under the first tab.
	 */
	private void InitImageView(int bmpW) {
		offset = (screenW / 3 - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		img_cursor1.setImageMatrix(matrix);
	}

	private void initListAttr() {
		listView = (ListView) this.findViewById(R.id.my_listview);
		// 下拉刷新 上拉加载更多
		mAbPullToRefreshView = (PullToRefreshView) this
				.findViewById(R.id.mPullRefreshView);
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
		// setting pull param UI refresh progress bar
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));

		// The listener reads `adapter` when it fires, so creating the adapter later in this method
		// still works.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DetailModel.Data.Item bean = adapter.getItem(position);
				Log.e("TAG", "bean.order_stat = " + bean.order_stat);
				Intent intent = IIntent.getInstance();
				// States "0" and "1" go to UnSureActivity, which also receives job_stat. Every
				// branch uses request code 101 and passes the current tab as a string.
				if (bean.order_stat.equals("0") || bean.order_stat.equals("1")) {
					intent.setClass(context, UnSureActivity.class);
					intent.putExtra("type", bean.order_stat);
					intent.putExtra("id", bean.id);
					intent.putExtra("type_index", String.valueOf(type_index));
					intent.putExtra("order_stat", bean.order_stat);
					intent.putExtra("order_id", bean.order_id);
					intent.putExtra("job_stat", bean.job_stat);
					intent.putExtra("order_stat_txt", bean.order_stat_txt);
					PublisherFabuActivity.this.startActivityForResult(intent,
							101);
				} else {
					// State "4" opens the cancel screen and marks it with fromFabu; it does not
					// pass job_stat.
					if (bean.order_stat.equals("4")) {
						intent.setClass(context, OrderCancelActivity.class);
						intent.putExtra("type", bean.order_stat);
						intent.putExtra("type_index",
								String.valueOf(type_index));
						intent.putExtra("order_stat", bean.order_stat);
						intent.putExtra("id", bean.id);
						intent.putExtra("fromFabu", true);
						intent.putExtra("order_id", bean.order_id);
						intent.putExtra("order_stat_txt", bean.order_stat_txt);
						startActivityForResult(intent, 101);
					} else {
						// Any other state opens the job detail screen.
						intent.setClass(context, OfficeDetailActivity.class);
						intent.putExtra("type", bean.order_stat);
						intent.putExtra("id", bean.id);
						intent.putExtra("type_index",
								String.valueOf(type_index));
						intent.putExtra("job_stat", bean.job_stat);
						intent.putExtra("order_id", bean.order_id);
						intent.putExtra("order_stat", bean.order_stat);
						intent.putExtra("order_stat_txt", bean.order_stat_txt);
						PublisherFabuActivity.this.startActivityForResult(
								intent, 101);
					}
				}
			}
		});
		// The adapter is switched to publisher mode before it is attached.
		adapter = new OrderAdapter(context);
		adapter.setFabu(true);
		listView.setAdapter(adapter);
	}

	/**
	 * Appends the rows, and relies on stop() having cleared the list for page 0.
	 */
	public void bindData(DefaultModel info) {
		adapter.addAll(info.data.item_list);
	}

	/**
	 * Switches the tab, slides the cursor from its last x to the tab's x, clears the rows and
	 * starts the header refresh 500 ms later. With screenW 1080 and offset 30, the targets are
	 * 30, 360 + 30 = 390 and 720 + 30 = 750.
	 */
	private void check(int index) {
		type_index = index;
		Animation animation = null;
		if (index == 0) {
			animation = new TranslateAnimation(current_point, offset, 0, 0);
			// Storing the target makes the next tab switch start its slide from here.
			current_point = offset;
			tv_guid1.setSelected(true);
			tv_guid2.setSelected(false);
			tv_guid3.setSelected(false);
			adapter.setJujue(false);
		} else if (index == 1) {
			animation = new TranslateAnimation(current_point, screenW / 3
					+ offset, 0, 0);
			current_point = screenW / 3 + offset;
			tv_guid1.setSelected(false);
			tv_guid2.setSelected(true);
			tv_guid3.setSelected(false);
			adapter.setJujue(false);
		} else if (index == 2) {
			animation = new TranslateAnimation(current_point, screenW * 2 / 3
					+ offset, 0, 0);
			current_point = screenW * 2 / 3 + offset;
			tv_guid1.setSelected(false);
			tv_guid2.setSelected(false);
			tv_guid3.setSelected(true);
			// Only the rejected tab turns on the adapter's setJujue flag.
			adapter.setJujue(true);
		}
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(300);
		img_cursor1.startAnimation(animation);
		// Uses the same plus-one group number that getData sends.
		adapter.setGroupType(type_index + 1);
		// Clearing at once empties the list during the 500 ms before the header refresh starts.
		adapter.clear();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mAbPullToRefreshView.headerRefreshing();
			}
		}, 500);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// The tab container and its label both select the same tab.
		switch (view.getId()) {
		case R.id.rl_guide1:// 进行中
		case R.id.tv_guid1:// 进行中
			check(0);
			break;
		case R.id.rl_guide2:// 历史发布
		case R.id.tv_guid2:// 历史发布
			check(1);
			break;
		case R.id.rl_guide3:// 已拒绝
		case R.id.tv_guid3:// 已拒绝
			check(2);
			break;
		default:
			break;
		}
	}

}
