/*
 * Lists the evaluations the logged-in user has given, paged in a pull-to-refresh list. login_type
 * picks both the adapter and the endpoint: value 2 selects PingjiaAdapter in fromMe mode, and any
 * other value selects ComPJTalentAdapter. Pulling down sets the page counter size to 0 and pulling
 * up adds one. Each then calls discussList after 500 ms, and its response handler first calls
 * stop, which empties the adapter when size is 0, before appending the parsed entries and toggling
 * the empty view. A failed request moves size back one step, and a header refresh started 500 ms
 * after view creation loads the first page.
 */
package com.zendenor.ui.mine.pingjia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.model.PJModel;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.fragment.BaseFragment;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.mine.adapter.PingjiaAdapter;
import com.zendenor.ui.talent.adapter.ComPJTalentAdapter;

public class FromMeFragment extends BaseFragment {
	private View view;
	private TextView no_collection_data;
	private LinearLayout no_collection_data_ll;
	private PingjiaAdapter adapter;
	private ComPJTalentAdapter comPJTalentAdapter;
	private ListView listView;
	private LinearLayout ll;
	private PullToRefreshView mAbPullToRefreshView = null;
	/**
	 * Zero-based page index; the request offset is size * 10.
	 */
	private int size = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = LayoutInflater.from(getActivity()).inflate(
				R.layout.pj_by_company_layout, null);
		initAttr();
		// Starts the header refresh so the first page loads as if the user had pulled down. The
		// listener it relies on is registered in initAttr, which runs before this.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mAbPullToRefreshView.headerRefreshing();
			}
		}, 500);
		return view;
	}

	private void initAttr() {
		ll = (LinearLayout) view.findViewById(R.id.pingjia_info_ll);
		ll.setVisibility(View.GONE);
		initListAttr();
	}

	private void initListAttr() {
		comPJTalentAdapter = new ComPJTalentAdapter(getActivity());
		comPJTalentAdapter.setTome(false);
		adapter = new PingjiaAdapter(getActivity());
		adapter.setFromMe(true);
		adapter.setHidId(true);
		comPJTalentAdapter.setHidId(true);
		no_collection_data = (TextView) view.findViewById(R.id.no_collection_data);
		no_collection_data.setText("暂未给出评价");
		no_collection_data_ll = (LinearLayout) view.findViewById(R.id.no_collection_data_ll);
		listView = (ListView) view.findViewById(R.id.pj_by_company_listview);
		// The same login_type test is repeated in discussList and stop, so its value must not
		// change while this fragment is alive, or rows would go to the adapter that is not
		// attached.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			listView.setAdapter(adapter);
		} else {
			listView.setAdapter(comPJTalentAdapter);
		}
		mAbPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.mPullRefreshView);
		mAbPullToRefreshView.setLoadMoreEnable(true);
		mAbPullToRefreshView.setPullRefreshEnable(true);
		mAbPullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						FromMeFragment.this.onPullDown();
					}
				});
		mAbPullToRefreshView
				.setOnFooterLoadListener(new PullToRefreshView.OnFooterLoadListener() {

					@Override
					public void onFooterLoad(PullToRefreshView view) {
						FromMeFragment.this.onPullUp();
					}
				});
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
	}

	private void onPullDown() {
		// size is reset before the delayed request, so stop sees 0 when the response arrives and
		// clears the old rows.
		size = 0;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				discussList();
			}
		}, 500);
	}

	private void onPullUp() {
		size += 1;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				discussList();
			}
		}, 500);
	}
	// 评价
	private void discussList() {
		RequestParams params = new RequestParams();
		// For example, size 2 gives offset 20. The pages line up with length only while
		// Config.PAGE_SIZE is 10.
		params.put("offset", String.valueOf(size * 10));
		params.put("length", Config.PAGE_SIZE);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		String url = "";
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			url = URL.UserPublish_discussListFromMe;
		} else {
			url = URL.UserHunter_discussListFromMe;
		}
		AbLogUtil.d(url);
		new AsyncHttpClient().post(url, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						AbLogUtil.d(content);
						// stop runs before the new entries are added. On a refresh (size 0) it
						// clears the old rows first; calling it after addAll would wipe the page
						// just loaded.
						stop();
						PJModel model = JSONObject.parseObject(content,
								PJModel.class);
						// When flag() is false the server message is shown as a toast. On a
						// refresh the list has already been cleared, so the empty view appears.
						if (model.flag()) {
							if (App.getInstance().getPreUtils().login_type
									.getValue() == 2) {
								// Both roles read the entries from discuss_list_to_me.
								adapter.addAll(model.data.discuss_list_to_me);
							} else {
								comPJTalentAdapter.addAll(model.data.discuss_list_to_me);
							}
						} else {
							ToastUtil.toast(getActivity(), model.msg);
						}
						if (App.getInstance().getPreUtils().login_type
								.getValue() == 2) {
							if (adapter.getCount() == 0) {
								no_collection_data_ll
										.setVisibility(View.VISIBLE);
							} else {
								no_collection_data_ll.setVisibility(View.GONE);
							}
						} else {
							if (comPJTalentAdapter.getCount() == 0) {
								no_collection_data_ll
										.setVisibility(View.VISIBLE);
							} else {
								no_collection_data_ll.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						stop();
						// Moving back one page makes the next pull-up ask for the same page again:
						// for example, a failure at size 3 leaves 2, and pulling up returns it to
						// 3. On the first page stop also clears the list.
						if (size > 0) {
							size--;
						}
						linkError();
					}

				});
	}

	/**
	 * Hides the dialog, clears the active adapter only when size is 0, and ends both the header
	 * and footer indicators no matter which one started the load.
	 */
	private void stop() {
		hidDialog();
		if (size == 0) {
			if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
				adapter.clear();
			} else {
				comPJTalentAdapter.clear();
			}
		}
		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
	}

	/**
	 * Clears the app state held by App, opens LoginActivity and finishes the host activity, so the
	 * user cannot go back to this screen.
	 */
	private void toLogin() {
		App.getInstance().clear();
		Intent intent = IIntent.getInstance();
		intent.setClass(getActivity(), LoginActivity.class);
		startActivity(intent);
		getActivity().finish();
	}
}
