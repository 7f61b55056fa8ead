/*
 * Lists the user's invitation records page by page and shows the total invited money and count.
 * Pull-down sets the page index size to 0 and pull-up increments it; each waits 500 ms, then
 * getData posts offset, page length and token. The response handler clears the list on page 0
 * through stop(), then fills the totals and appends entries. A rejected session instead clears app
 * state and goes to login. size links the gestures, the request offset and the failure rollback.
 */
package com.zendenor.ui.job;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.pullview.PullToRefreshView;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.InviteRecordModel;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.talent.adapter.InviteAdapter;

public class InviteRecordActivity extends BaseActivity {
	private Context context;
	private TextView invitation_money_all;
	private TextView invitation_count_all;
	private ListView listView;
	private InviteAdapter adapter;
	private PullToRefreshView mAbPullToRefreshView = null;
	/**
	 * Zero-based page index; the request offset is this value times 10.
	 */
	private int size = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_record_layout);
		context = this;
		initBar();
		initAttr();
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		setTitle("邀请记录");
	}

	private void initAttr() {
		invitation_money_all = (TextView) findViewById(R.id.invitation_money_all);
		invitation_count_all = (TextView) findViewById(R.id.invitation_count_all);
		
		adapter=new InviteAdapter(context);
		listView = (ListView) findViewById(R.id.invite_record_listview);
        listView.setAdapter(adapter);
        

		mAbPullToRefreshView = (PullToRefreshView) findViewById(R.id.mPullRefreshView);
		mAbPullToRefreshView.setLoadMoreEnable(true);
		mAbPullToRefreshView.setPullRefreshEnable(true);
		mAbPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				onPullDown();
			}

		});
		mAbPullToRefreshView.setOnFooterLoadListener(new PullToRefreshView.OnFooterLoadListener() {
			@Override
			public void onFooterLoad(PullToRefreshView view) {
				onPullUp();
			}
		});

		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		// Half a second after setup, calls headerRefreshing on the pull view without any user
		// gesture.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mAbPullToRefreshView.headerRefreshing();
			}
		}, 500);
	
	}

	private void onPullDown() {
		size = 0;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getData();
			}
		}, 500);
	}

	private void onPullUp() {
		size++;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getData();
			}
		}, 500);
	}

	private void getData() {
		RequestParams params = new RequestParams();
		// Offset is sent as a string built from the page index, so size 2 gives "20".
		params.put("offset", size*10+ "");
		params.put("length", Config.PAGE_SIZE);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		// the params hold the session token, so only the address is logged
		AbLogUtil.d(URL.UserAny_invitationList);
		IHttp.getInstance(context).post(URL.UserAny_invitationList, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int code, String content) {
						super.onSuccess(code, content);
						AbLogUtil.d(content);
						// stop() runs before parsing, so on page 0 the old rows are cleared before
						// the new ones are appended and the list is replaced rather than extended.
						stop();
						InviteRecordModel info = JSONObject.parseObject(content, InviteRecordModel.class);
						if (info.flag()) {
							invitation_money_all.setText(info.data.invitation_money_all+"元");
							invitation_count_all.setText(info.data.invitation_count_all+"人");
							bindData(info);

						} else {
							// When the flag fails and isExit is set, app state is cleared, login
							// opens and this screen closes; the message toast shows in either
							// failure case.
							if (info.isExit()) {
								Intent intent = IIntent.getInstance();
								App.getInstance().clear();
								intent.setClass(context, LoginActivity.class);
								startActivity(intent);
								finish();
							}
							ToastUtil.toast(context, info.msg);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						stop();
						// Rolls back the page index after a failed load-more, so the next pull-up
						// asks for the same offset again; at 0 it stays 0.
						if (size > 0) {
							size--;
						}
						linkError();
					}
				});

	}
	private void bindData(InviteRecordModel info) {
		adapter.addAll(info.data.target_list);
	}

	private void stop() {
		// Only a fresh load (size 0) clears the adapter; both pull indicators are finished
		// whichever gesture started the request.
		if (size == 0) {
		adapter.clear();
		}
		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
	}

}
