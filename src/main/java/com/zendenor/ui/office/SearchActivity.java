/*
 * Runs a keyword search and pages the results into a pull-to-refresh list. The result kind depends
 * on login_type from preferences: for 2, people from queryHunter are shown through hunnterAdapter
 * and open ResumeActivity; for any other value, positions from queryJob are shown through
 * positionAdapter and open TOfficeDetailActivity. Tapping search stores the trimmed input and
 * starts a header refresh, which resets size to 0, while footer loading increments it. m_talent
 * posts the query, then stop ends the indicators and clears the list on the first page, and
 * bindData appends items.
 */
package com.zendenor.ui.office;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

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
import com.zendenor.ui.near.adapter.HunnterAdapter;
import com.zendenor.ui.near.adapter.PositionAdapter;
import com.zendenor.ui.talent.TOfficeDetailActivity;

public class SearchActivity extends BaseActivity {

	private Context context = null;

	/**
	 * Only the adapter matching login_type is created; the other stays null.
	 */
	private HunnterAdapter hunnterAdapter;
	private PositionAdapter positionAdapter;

	private PullToRefreshView mAbPullToRefreshView = null;
	private ListView listView;

	/**
	 * Zero-based page index; m_talent sends it as an offset of size * 10.
	 */
	private int size = 0;

	private EditText input_edit;
	
	/**
	 * Set only by the search button; until then, a pull sends the empty string.
	 */
	private String search_str = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		context = this;
		initBar();
		initAttr();
		initListAttr();
	};

	private void initAttr() {

		input_edit = (EditText) findViewById(R.id.search_edit);

		((ImageView) findViewById(R.id.search_img)).setOnClickListener(this);
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		setTitle("搜索");
	}

	private void initListAttr() {
		listView = (ListView) findViewById(R.id.listview_near);
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			hunnterAdapter = new HunnterAdapter(context);
			listView.setAdapter(hunnterAdapter);
		} else {
			positionAdapter = new PositionAdapter(context);
			listView.setAdapter(positionAdapter);
		}

		mAbPullToRefreshView = (PullToRefreshView) findViewById(R.id.mPullRefreshView);
		mAbPullToRefreshView.setLoadMoreEnable(true);
		mAbPullToRefreshView.setPullRefreshEnable(true);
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

		// arg2 indexes the active adapter; for login_type 2, the item's user_id goes out under
		// "id", which ResumeActivity reads, and otherwise the item's id.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				Intent intent = IIntent.getInstance();

				if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
					DetailModel.Data.Item bean = hunnterAdapter.getItem(arg2);
					intent.setClass(context, ResumeActivity.class);
					intent.putExtra("id", bean.user_id);
				} else {
					DetailModel.Data.Item bean = positionAdapter.getItem(arg2);
					intent.setClass(context, TOfficeDetailActivity.class);
					intent.putExtra("id", bean.id);
				}
				startActivity(intent);
			}
		});

		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
	}
	
	/**
	 * Returns to the first page so stop clears the old results before the new ones are bound.
	 */
	private void onPullDown() {
		size = 0;
		m_talent();
	}

	private void onPullUp() {
		// The page is advanced before the request; a failed request steps it back, an empty page
		// does not.
		size++;
		m_talent();
	}

	private void m_talent() {
		RequestParams params = new RequestParams();

		params.put("search_str", search_str);
		// For example, size 2 sends offset 20; length is sent separately from Config.PAGE_SIZE.
		params.put("offset", String.valueOf(size * 10));
		params.put("length", Config.PAGE_SIZE);
		params.put("city_name", App.getInstance().getCity());

		params.put("token", App.getInstance().getPreUtils().token.getValue());
		String url = "";
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			url = URL.queryHunter;
		} else {
			url = URL.queryJob;
		}

		AbLogUtil.d(url);

		IHttp.getInstance(context).post(url, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, String arg1) {
						super.onSuccess(arg0, arg1);
						AbLogUtil.d(arg1);
						// stop runs before parsing, so on page 0 the list is cleared and the
						// indicators end even when the result is empty or rejected.
						stop();
						DefaultModel bean = JSONObject.parseObject(arg1,
								DefaultModel.class);

						if (bean.flag()) {
							// A missing data object, a null list or an empty list all lead only to
							// a toast, and nothing is appended.
							if (bean.data == null
									|| bean.data.item_list == null
									|| bean.data.item_list.size() == 0) {
								if (App.getInstance().getPreUtils().login_type
										.getValue() == 2) {
									ToastUtil.toast(context, "暂无人才");
								} else {
									ToastUtil.toast(context, "暂无职位");
								}
							} else
								bindData(bean);
						} else {
							ToastUtil.toast(context, bean.msg);
						}
					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						stop();
						// Undoes the increment from onPullUp so the next load retries the same
						// page; it never goes below 0.
						if (size > 0) {
							size--;
						}
						linkError();
					}
				});
	}

	/**
	 * Clears only when size is 0, so a refresh replaces the list while later pages append to it.
	 */
	private void stop() {

		if (size == 0) {
			if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
				hunnterAdapter.clear();
			} else {
				positionAdapter.clear();
			}
		}

		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
	}

	/**
	 * Appends to whichever adapter login_type selects, the same test used when creating it.
	 */
	private void bindData(DefaultModel bean) {
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			hunnterAdapter.addAll(bean.data.item_list);
		} else {
			positionAdapter.addAll(bean.data.item_list);
		}
	};

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		switch (arg0.getId()) {
		case R.id.search_img:
			String input = input_edit.getText().toString().trim();

			// The search goes ahead only when isToast returns false for the trimmed input;
			// otherwise search_str keeps its previous value.
			if (!StringUtil.isToast(context, input, "请输入搜索条件")) {
				search_str = input;
				// Starts a header refresh of the list instead of calling m_talent directly.
				mAbPullToRefreshView.headerRefreshing();
			}
			break;
		}
	}

}
