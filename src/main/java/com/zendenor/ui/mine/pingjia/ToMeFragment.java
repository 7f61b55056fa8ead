/*
 * Shows the reviews the user has received: summary ratings on top and a paged list below, with a
 * reply action on each entry. onCreateView inflates the layout, picks one of two adapters by
 * login_type and starts a header refresh after 500 ms. Pull-down resets the page counter size and
 * pull-up increments it; both call discussList after a delay. The response first runs stop, which
 * clears the list on page zero, then appends entries, fills the summary and toggles between the
 * list and the empty message. A successful reply triggers another header refresh.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.URL;
import com.telrara.pullview.PullToRefreshView;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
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

/**
 * ToMeFragment评价我的
 */
public class ToMeFragment extends BaseFragment {

	private TextView pingjia_all, pingjia_item_tx1, pingjia_item_tx2, pingjia_item_tx3, no_collection_data;
	private RatingBar bar1, bar2, bar3, bar4;
	private ListView listView;
	private PullToRefreshView mAbPullToRefreshView = null;
	/**
	 * Zero-based page counter; discussList sends size * 10 as the offset, so page 2 starts at
	 * entry 20.
	 */
	private int size = 0;
	private LinearLayout no_collection_data_ll, pingjia_info_ll;
	/**
	 * Only one of the two adapters is attached to the list, chosen by login_type; every later add,
	 * clear and count must use the same branch.
	 */
	private PingjiaAdapter adapter;
	private ComPJTalentAdapter comPJTalentAdapter;
	private View view;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =LayoutInflater.from(getActivity()).inflate(R.layout.pj_by_persion_layout, null);
        initAttr();
        // Starts the first load after 500 ms through the same header-refresh path that a user pull
        // takes.
        new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mAbPullToRefreshView.headerRefreshing();
			}
		}, 500);
	    return view;
    }
	
	private void initAttr() {
		pingjia_item_tx1 = (TextView) view.findViewById(R.id.pingjia_item_tx1);
		pingjia_item_tx2 = (TextView) view.findViewById(R.id.pingjia_item_tx2);
		pingjia_item_tx3 = (TextView) view.findViewById(R.id.pingjia_item_tx3);

		no_collection_data = (TextView) view.findViewById(R.id.no_collection_data);
		no_collection_data.setText("暂未收到评价");

		no_collection_data_ll = (LinearLayout) view.findViewById(R.id.no_collection_data_ll);
		pingjia_info_ll = (LinearLayout) view.findViewById(R.id.pingjia_info_ll);

		pingjia_all = (TextView) view.findViewById(R.id.pingjia_all);
		bar1 = (RatingBar) view.findViewById(R.id.ratingBar_all);
		bar2 = (RatingBar) view.findViewById(R.id.ratingBar_work);
		bar3 = (RatingBar) view.findViewById(R.id.ratingBar_work_2);
		bar4 = (RatingBar) view.findViewById(R.id.ratingBar_work_3);

		initListAttr();
	}

	private void initListAttr() {
		comPJTalentAdapter = new ComPJTalentAdapter(getActivity());
		comPJTalentAdapter.setTome(true);
		comPJTalentAdapter.setHidId(false);
		adapter = new PingjiaAdapter(getActivity());
		adapter.setHidId(false);
		listView = (ListView) view.findViewById(R.id.pj_by_persion_listview);
		// login_type 2 uses PingjiaAdapter and any other value uses ComPJTalentAdapter; both route
		// reply taps to replyDiscuss with the entered text and the review id.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			listView.setAdapter(adapter);
			adapter.setHfclick(new PingjiaAdapter.hfclick() {
				@Override
				public void position(String content, String pjid) {
					replyDiscuss(content, pjid);
				}
			});
		} else {
			listView.setAdapter(comPJTalentAdapter);
			comPJTalentAdapter.setHfclick(new ComPJTalentAdapter.hfclick() {
				@Override
				public void position(String content, String pjid) {
					replyDiscuss(content, pjid);
				}
			});
		}
		mAbPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.mPullRefreshView);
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
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
	}

	private void onPullDown() {
		// Reset to page zero; stop() then clears the list when the response arrives, so the reload
		// replaces the entries rather than appending to them.
		size = 0;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				discussList();
			}
		}, 500);

	}

	private void onPullUp() {
		// Advanced before the request; onFailure steps it back so a failed page is requested again
		// on the next pull-up.
		size++;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				discussList();
			}
		}, 500);
	}

	private void discussList() {
		RequestParams params = new RequestParams();
		params.put("offset", String.valueOf(size * 10));
		params.put("length", Config.PAGE_SIZE);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		String url = "";
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			url = URL.UserPublish_discussListToMe;
		} else {
			url = URL.UserHunter_discussListToMe;
		}
		AbLogUtil.d(url);
		new AsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				AbLogUtil.d(content);
				// Runs before parsing, so the page-zero clear happens before new entries are
				// appended, and both refresh indicators are closed.
				stop();
				PJModel model = JSONObject.parseObject(content, PJModel.class);
				if (model.flag()) {
					if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
						adapter.addAll(model.data.discuss_list_to_me);
					} else {
						comPJTalentAdapter.addAll(model.data.discuss_list_to_me);
					}
				} else {
					// isExit() responses send the user to login; the message is toasted whether or
					// not that happens.
					if (model.isExit())
						toLogin();
					ToastUtil.toast(getActivity(), model.msg);
				}
				// Called even when flag() is false; refresh updates the ratings only when data and
				// its summary are present, but it always sets the labels.
				refresh(model.data);
				// Visibility follows the attached adapter's count after this page is merged, so an
				// empty first page shows the no-reviews message and hides the summary block.
				if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
					if (adapter.getCount() > 0) {
						pingjia_info_ll.setVisibility(View.VISIBLE);
						no_collection_data_ll.setVisibility(View.GONE);
					} else {
						no_collection_data_ll.setVisibility(View.VISIBLE);
						pingjia_info_ll.setVisibility(View.GONE);
					}
				} else {
					if (comPJTalentAdapter.getCount() > 0) {
						pingjia_info_ll.setVisibility(View.VISIBLE);
						no_collection_data_ll.setVisibility(View.GONE);
					} else {
						no_collection_data_ll.setVisibility(View.VISIBLE);
						pingjia_info_ll.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				stop();
				// Undoes the pull-up increment; page zero stays at zero.
				if (size > 0) {
					size--;
				}
				linkError();
			}
		});
	}

	private void replyDiscuss(String reply, String id) {
		RequestParams params = new RequestParams();
		params.put("reply", reply);
		params.put("id", id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		String url = "";
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			url = URL.UserPublish_replyDiscuss;
		} else {
			url = URL.UserHunter_replyDiscuss;
		}
		AbLogUtil.d(url);
		new AsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				AbLogUtil.d(content);
				hidDialog();
				JSONObject json = JSONObject.parseObject(content);
				// Code "20001" leads to login and "0" reloads the list from the first page through
				// a header refresh; msg is toasted in all cases.
				if (json.getString("code").equals("20001"))
					toLogin();
				if (json.getString("code").equals("0"))
					mAbPullToRefreshView.headerRefreshing();
				ToastUtil.toast(getActivity(), json.getString("msg"));
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				hidDialog();
				linkError();
			}
		});
	}

	private void refresh(PJModel.Data info) {
		if (info != null && info.discuss_to_me != null) {
			// Score fields arrive as strings and are parsed as floats; score_sum also feeds the
			// overall text through StringUtil.currentPJ.
			bar1.setRating(Float.parseFloat(info.discuss_to_me.score_sum));
			bar2.setRating(Float.parseFloat(info.discuss_to_me.score1_sum));
			bar3.setRating(Float.parseFloat(info.discuss_to_me.score2_sum));
			bar4.setRating(Float.parseFloat(info.discuss_to_me.score3_sum));
			pingjia_all.setText(StringUtil.currentPJ(info.discuss_to_me.score_sum));
		}
		// The labels depend only on login_type, so they are set even when no summary came back.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			pingjia_item_tx1.setText("工作环境:");
			pingjia_item_tx2.setText("工作气氛:");
			pingjia_item_tx3.setText("工作匹配度:");
		} else {
			pingjia_item_tx1.setText("到岗时间:");
			pingjia_item_tx2.setText("工作态度:");
			pingjia_item_tx3.setText("工作效率:");
		}
	}

	private void stop() {
		// Clearing only on page zero is what turns a header refresh into a replace and a footer
		// load into an append.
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
	 * Clears app state before opening login, then finishes the host activity so Back does not
	 * return to it. Does nothing once the user has left the screen and the fragment has no activity.
	 */
	private void toLogin() {
		if (getActivity() == null)
			return;
		App.getInstance().clear();
		Intent intent = IIntent.getInstance();
		intent.setClass(getActivity(), LoginActivity.class);
		startActivity(intent);
		getActivity().finish();
	}
}
