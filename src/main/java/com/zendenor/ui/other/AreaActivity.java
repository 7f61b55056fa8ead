/*
 * Lets the user pick a job position by drilling down through three server-backed lists. A tap on a
 * first-level row stores its id and loads the second level. A tap on a second-level row does the
 * same for the third level. A tap on a third-level row returns that row's name and id as the
 * activity result. currentType, group_id1, group_id2 and the page counter size are shared state
 * that tell getData which endpoint to call and with which parent id. A synthetic second-level "其他"
 * row opens a free-text panel whose button returns the typed text with an empty id, and back steps
 * up one level at a time.
 */
package com.zendenor.ui.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.pullview.PullToRefreshView;
import com.welvetec.AbLogUtil;
import com.welvetec.AnimUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.AreaModel;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.other.adapter.AreaAdapter;

public class AreaActivity extends BaseActivity {
	private ListView listView;
	private Context context;
	private AreaAdapter adapter;

	/**
	 * Besides picking the endpoint in getData, currentType decides what a row tap and a back press
	 * do, so it must change before each onPullDown call.
	 */
	private int currentType = 0; // 一级、二级、三级
	private int TYPE_FIRST = 0;
	private int TYPE_SECOND = 1;
	private int TYPE_THIRD = 2;
	private PullToRefreshView mAbPullToRefreshView = null;

	// 自定义选项
	private LinearLayout input_area_rl;
	private EditText input_area_edit;

	/**
	 * group_id1 is set by a first-level tap and sent as group1_id for the second level; group_id2
	 * is set by a second-level tap and sent as group2_id for the third. Neither is cleared when
	 * going back.
	 */
	private String group_id1 = "";
	private String group_id2 = "";
	/**
	 * Zero-based page index: onPullDown resets it to 0, onPullUp increments it, and a failed
	 * request rolls it back.
	 */
	private int size = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.area_layout);
		context = this;

		initBar();
		initAttr();
		AnimUtil.initAnimation();

		currentType = TYPE_FIRST;
		onPullDown();
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toBack();
			}
		});

		setTitle("岗位类型");
	}

	private void initAttr() {
		adapter = new AreaAdapter(context);
		listView = (ListView) findViewById(R.id.my_listview);
		listView.setAdapter(adapter);

		mAbPullToRefreshView = (PullToRefreshView) findViewById(R.id.mPullRefreshView);
		mAbPullToRefreshView.setLoadMoreEnable(true);
		mAbPullToRefreshView.setPullRefreshEnable(true);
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

		
		currentType = TYPE_FIRST;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long id) {
				AreaModel.Data.Item bean = adapter.getItem(position);
				// Taps act only when isReqing() returns false, so the level cannot switch while a
				// load for the previous level is still being handled.
				if (!isReqing()) {
					if (currentType == TYPE_FIRST) {
						group_id1 = bean.id;
						currentType = TYPE_SECOND;
						onPullDown();
					} else if (currentType == TYPE_SECOND) {
						// At the second level the id-less row is the "其他" item that bindData
						// appends, so tapping it opens the free-text panel instead of loading the
						// third level.
						if(bean.id == null){
							AnimUtil.showViewFromTop(input_area_rl);
						}else{
							group_id2 = bean.id;
							currentType = TYPE_THIRD;
							onPullDown();
						}
					} else if (currentType == TYPE_THIRD) {
						// The result carries the position name under "str" and its server id under
						// "id".
						Intent intent = IIntent.getInstance();
						intent.putExtra("str", bean.name);
						intent.putExtra("id", bean.id);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			}
		});
		other();
	}

	private void other() {
		input_area_rl = (LinearLayout) findViewById(R.id.input_area_rl);
		input_area_rl.setVisibility(View.GONE);
		input_area_edit = (EditText) findViewById(R.id.input_area_edit);

		TextView input_area_btn = (TextView) findViewById(R.id.input_area_btn);
		// The activity itself is the click listener; onClick dispatches on the view id.
		input_area_btn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = IIntent.getInstance();
		switch (v.getId()) {
		case R.id.input_area_btn:
			// Whitespace-only input counts as empty and only shows a toast; otherwise the typed
			// text is returned with id "", unlike list rows, which carry a server id.
			String input = input_area_edit.getText().toString().trim();
			if (StringUtil.isEmptyOrNull(input))
				ToastUtil.toast(context, "请输入职位");
			else {
				intent.putExtra("str", input);
				intent.putExtra("id", "");
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Order matters: the first level always closes the screen, deeper levels ignore back while
	 * isReqing() is true, and at the second level an open input panel is hidden before the level
	 * changes. For example, at the third level, back sets the second level and reloads it using
	 * the still-stored group_id1.
	 */
	private void toBack() {
		if (currentType == TYPE_FIRST)
			finish();
		else if (isReqing())
			return;
		else if (currentType == TYPE_SECOND) {
			if (input_area_rl.getVisibility() == View.VISIBLE) {
				AnimUtil.hideViewToBottom(input_area_rl);
			} else {
				currentType = TYPE_FIRST;
				onPullDown();
			}
		} else if (currentType == TYPE_THIRD) {
			currentType = TYPE_SECOND;
			onPullDown();
		}
	}

	/**
	 * Restarts from page 0 and empties the adapter before the 500 ms delayed fetch. The loading
	 * dialog is shown here only when the list was already empty, though getData shows it again
	 * anyway.
	 */
	private void onPullDown() {
		size = 0;

		if (adapter.getCount() == 0)
			showDialog();
		adapter.clear();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				getData();
			}
		}, 500);
	}

	/**
	 * Moves to the next page and appends to the rows already in the adapter, because the adapter
	 * is not cleared here.
	 */
	private void onPullUp() {
		size++;

		new Handler().postDelayed(new Runnable() {
			public void run() {
				getData();
			}
		}, 500);
	}

	private void getData() {
		RequestParams params = new RequestParams();
		String url;
		if (currentType == TYPE_FIRST) {
			url = URL.group1List;
		} else if (currentType == TYPE_SECOND) {
			url = URL.group2List;
			params.put("group1_id", group_id1);
		} else {
			url = URL.positionList;
			params.put("group2_id", group_id2);
		}
		// The offset is the page index times 10: for size 2 the request sends offset "20", with
		// length taken from Config.PAGE_SIZE.
		params.put("offset", String.valueOf(size * 10));
		params.put("length", Config.PAGE_SIZE);

		showDialog();
		AbLogUtil.d(url + "?" + params.toString());
		IHttp.getInstance(context).post(url, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						AbLogUtil.d(content);
						hidDialog();
						stop();
						AreaModel info = JSONObject.parseObject(content,
								AreaModel.class);
						if (info.flag()) {
							bindData(info);
						} else
							ToastUtil.toast(context, info.msg);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						stop();
						hidDialog();
						linkError();
						// Rolling the page back keeps the next pull-up on the same page, and the
						// counter never drops below 0.
						if (size > 0)
							size--;
					}
				});
	}

	private void bindData(AreaModel bean) {
		if (currentType == TYPE_SECOND && size == 0) {
			// The item is appended to the first page only; it sets only a name and no id.
			AreaModel.Data.Item data = new AreaModel.Data.Item();
			data.name = "其他";
			bean.data.items.add(data);
		}
		adapter.addAll(bean.data.items);
	}

	private void stop() {
		// A page-0 request was started by a pull-down, so the header spinner is finished; any
		// later page came from a pull-up and finishes the footer.
		if (size == 0)
			mAbPullToRefreshView.onHeaderRefreshFinish();
		else
			mAbPullToRefreshView.onFooterLoadFinish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key, super.onKeyDown is not called, so the level-by-level navigation in
		// toBack replaces the default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toBack();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
