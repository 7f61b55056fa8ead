/*
 * Shows the ratings received by one user: an overall score, three sub-scores with labels, and a
 * pull-to-refresh list of individual comments. Pulling down resets the page counter to 0 and
 * pulling up advances it; both wait 500 ms and then request one page from an endpoint chosen by
 * the stored login type. On a response, stop() ends the refresh animations and clears the list
 * when on page 0, then the page is appended and the summary views are filled. A failed request
 * steps the page counter back, so the next pull-up asks for the same page again.
 */
package com.zendenor.ui.talent;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.DialogUtil;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.pullview.PullToRefreshView;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.StringUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.PJModel;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.talent.adapter.ComPJTalentAdapter;

public class ComPJTalentActivity extends BaseActivity {
	private Context context;
	private RatingBar bar1, bar2, bar3, bar4;
	private ComPJTalentAdapter adapter;
	private ListView listView;
	private Dialog dialog;
	private TextView tx1, tx2, tx3, pingjia_all, no_collection_data;
	private LinearLayout no_collection_data_ll, pingjia_info_ll;
	/**
	 * Id of the user whose ratings are listed, sent as user_id_to.
	 */
	private String user_id = "";
	private PullToRefreshView mAbPullToRefreshView = null;
	/**
	 * Zero-based page counter; each page starts at size * 10 in the request offset.
	 */
	private int size = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_pingjia_talent_pingjia_layout);
		context = this;
		// The launching intent must carry extras with a user_id entry, otherwise getExtras()
		// returns null here.
		user_id = getIntent().getExtras().getString("user_id");
		initBar();
		initAttr();

		hfPopDialog();
		initRatingBar();
		// Starts the first load after 500 ms by putting the pull view into header refresh, the
		// same path a manual pull-down takes.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mAbPullToRefreshView.headerRefreshing();

			}
		}, 500);

	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		setTitle("评价");
	}

	private void initRatingBar() {
		bar1 = (RatingBar) findViewById(R.id.ratingBar_all);
		bar2 = (RatingBar) findViewById(R.id.ratingBar_work);
		bar3 = (RatingBar) findViewById(R.id.ratingBar_work_2);
		bar4 = (RatingBar) findViewById(R.id.ratingBar_work_3);
		initListAttr();
	}

	private void initAttr() {
		no_collection_data_ll = (LinearLayout) findViewById(R.id.no_collection_data_ll);
		no_collection_data = (TextView) findViewById(R.id.no_collection_data);
		no_collection_data.setText("暂未收到评价");
		pingjia_info_ll = (LinearLayout) findViewById(R.id.pingjia_info_ll);

		pingjia_all = (TextView) findViewById(R.id.pingjia_all);
		tx1 = (TextView) findViewById(R.id.pingjia_item_tx1);
		tx2 = (TextView) findViewById(R.id.pingjia_item_tx2);
		tx3 = (TextView) findViewById(R.id.pingjia_item_tx3);
		initListAttr();
	}

	/**
	 * The empty check uses the adapter count after the new page was added, so an empty first page
	 * shows the no-data panel while later empty pages keep the existing list.
	 */
	private void refresh(PJModel bean) {
		if (adapter.getCount() == 0)
			noData();
		else {
			no_collection_data_ll.setVisibility(View.GONE);
			pingjia_info_ll.setVisibility(View.VISIBLE);
		}
		// Login type 2 reads the hunter_discuss scores and uses one set of labels; any other value
		// reads publish_discuss with another set. getPjList uses the same test to pick the
		// endpoint.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {// 猎头
			pingjia_all.setText(StringUtil
					.currentPJ(bean.data.hunter_discuss.score_sum));
			// The scores arrive as strings; a null or non-numeric value throws here, and the catch
			// in onSuccess then shows the no-data panel.
			bar1.setRating(Float.parseFloat(bean.data.hunter_discuss.score_sum));
			bar2.setRating(Float
					.parseFloat(bean.data.hunter_discuss.score1_sum));
			bar3.setRating(Float
					.parseFloat(bean.data.hunter_discuss.score2_sum));
			bar4.setRating(Float
					.parseFloat(bean.data.hunter_discuss.score3_sum));
			tx1.setText("到岗时间");
			tx2.setText("工作态度");
			tx3.setText("工作效率");
		} else {// 发单
			pingjia_all.setText(StringUtil
					.currentPJ(bean.data.publish_discuss.score_sum));
			bar1.setRating(Float.parseFloat(bean.data.publish_discuss.score_sum));
			bar2.setRating(Float
					.parseFloat(bean.data.publish_discuss.score1_sum));
			bar3.setRating(Float
					.parseFloat(bean.data.publish_discuss.score2_sum));
			bar4.setRating(Float
					.parseFloat(bean.data.publish_discuss.score3_sum));
			tx1.setText("工作环境");
			tx2.setText("工作氛围");
			tx3.setText("工作匹配度");
		}
	}

	private void noData() {
		no_collection_data_ll.setVisibility(View.VISIBLE);
		pingjia_info_ll.setVisibility(View.GONE);
	}

	/**
	 * Creates the adapter, attaches it to the list, and wires pull-down to onPullDown and pull-up
	 * to onPullUp.
	 */
	private void initListAttr() {
		adapter = new ComPJTalentAdapter(context);
		listView = (ListView) findViewById(R.id.talent_pingjialistview);
		listView.setAdapter(adapter);
		adapter.setTome(true);
		adapter.setHidId(true);
		adapter.setHidHf(true);
		adapter.setTOffice(true);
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
	}

	private void hfPopDialog() {
		dialog = DialogUtil.showHf(context);
		dialog.dismiss();
	}

	private void onPullUp() {
		// Advances to the next page before the request; onFailure undoes this if the request
		// fails.
		size++;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				getPjList();
			}
		}, 500);
	}

	private void onPullDown() {
		// Returning to page 0 makes stop() clear the list when the response arrives, so the new
		// first page replaces the old rows.
		size = 0;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				getPjList();
			}
		}, 500);
	}

	private void getPjList() {
		RequestParams params = new RequestParams();
		params.put("user_id_to", user_id);
		// For example, after two pull-ups size is 2 and the offset sent is "20".
		params.put("offset", String.valueOf(size * 10));
		params.put("length", Config.PAGE_SIZE);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		String url;
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			url = URL.UserAny_hunterDiscussList;
		} else {
			url = URL.UserAny_publishDiscussList;
		}
		// params carry the session token, so only the url is logged
		AbLogUtil.d(url);
		IHttp.getInstance(context).post(url, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						// Must run before addAll: on page 0 it empties the adapter, so the page
						// just received is not removed along with the old rows.
						stop();
						AbLogUtil.d(content);
						// Any parse failure, or a missing data field in the response, is caught
						// and treated as no data.
						try {
							PJModel pjModel = JSONObject.parseObject(content,
									PJModel.class);
							adapter.addAll(pjModel.data.target_discuss_list);
							refresh(pjModel);
						} catch (Exception e) {
							noData();
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						stop();
						// Steps back the page counter so a retried pull-up requests the same
						// offset; on page 0 it stays at 0.
						if (size > 0) {
							size--;
						}
						linkError();
					}
				});
	}

	private void stop() {
		// Clearing only on page 0 means pull-down replaces the list while pull-up appends to it.
		if (size == 0)
			adapter.clear();
		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
	}

}
