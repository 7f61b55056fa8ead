/*
 * Shows system and push messages in a pull-to-refresh list with swipe-to-delete. A tapped row
 * opens a job detail screen when it carries a job id, and a message detail screen otherwise. A
 * refresh is posted when the view is created and when any result returns, and the pull view's
 * header listener resets the page and posts getAllMsg after 500 ms. getAllMsg calls stop(), which
 * empties the adapter on page 0 and ends both animations, then appends data.msg_list from the
 * parsed ChatModel. Replies flagged as an exit clear App state and open LoginActivity, and
 * App.isNavFragment, set to this TAG, gates the delete toast.
 */
package com.zendenor.ui.fragment.msg;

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
import com.model.ChatModel;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.fragment.BaseFragment;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.msg.PushMsgDetailActivity;
import com.zendenor.ui.talent.TOfficeDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class SysFragment extends BaseFragment {
	private View view;
	private SwipeMenuListView listView;
	private SlideSysAdapter adapter;
	/** 定义TAG */
	private String TAG = "SysFragment";
	/** 下拉刷新控件 */
	private PullToRefreshView mAbPullToRefreshView = null;
	/** 加载更多,刷新数据 当前页数 */
	private int size = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup vg,
			Bundle savedInstanceState) {
		view = LayoutInflater.from(getActivity()).inflate(
				R.layout.msg_fragment_layout, vg, false);
		initListAttr();
		App.isNavFragment = TAG;
		// The first load is posted 500 ms after the view is created, giving the pull view time to
		// be laid out.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mAbPullToRefreshView.headerRefreshing();
			}
		}, 500);
		return view;
	}

	private void initListAttr() {
		listView = (SwipeMenuListView) view.findViewById(R.id.msg_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = IIntent.getInstance();
				ChatModel.Data.Item item = adapter.getItem(position);
				// A null, empty or "0" job_id means a plain message, so its content, time and
				// title are passed to PushMsgDetailActivity.
				if (StringUtil.isEmptyOrNull(item.job_id)
						|| item.job_id.equals("0")) {
					// 此时跳转到详情界面
					intent.setClass(getActivity(), PushMsgDetailActivity.class);
					intent.putExtra("msg_content", item.msg_content);
					intent.putExtra("create_time", item.create_time);
					intent.putExtra("msg_title", item.msg_title);
				} else {
					// Otherwise only the job id is passed, and TOfficeDetailActivity looks up the
					// rest from it.
					intent.setClass(getActivity(), TOfficeDetailActivity.class);
					intent.putExtra("id", item.job_id);
				}
				startActivity(intent);
			}

		});
		// 刷新加载更多
		mAbPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.mPullRefreshView);
		// 设置可以加载更多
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
						// Ends the footer animation at once; no next page is requested.
						mAbPullToRefreshView.onFooterLoadFinish();
					}
				});
		// 设置进度条的样式
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		adapter = new SlideSysAdapter();
		listView.setAdapter(adapter);
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity()
						.getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				deleteItem.setWidth(UIUtil.dp2px(getActivity(), 90));
				deleteItem.setIcon(R.drawable.delete_icon_normal);
				menu.addMenuItem(deleteItem);
			}
		};
		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				ChatModel.Data.Item item = adapter.getItem(position);
				// System messages are deleted by their own id, with "0" sent as the other user's
				// id.
				deleMsg("0", item.id, true);
			}
		});
	}

	/** 下拉刷新 */
	private void onPullDown() {
		// Page 0 tells stop() to clear the current rows before the reply is added.
		size = 0;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getAllMsg();
			}
		}, 500);
	}

	/** 获取所有消息列表数据 */
	private void getAllMsg() {
		RequestParams params = new RequestParams();
		String url = URL.UserIm_msgSystem;
		// The offset is size * 10, so page 0 starts at 0.
		params.put("offset", String.valueOf(size * 10));
		params.put("length", Config.PAGE_SIZE);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		AbLogUtil.d(url);
		new AsyncHttpClient().post(url, params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						AbLogUtil.d(content);

						// Called outside the try, so the list is cleared and the animations end
						// even when parsing throws.
						stop();
						try {
							ChatModel json = JSONObject.parseObject(content,
									ChatModel.class);
							if (json.flag()) {
								// For this endpoint the rows sit in data.msg_list, not directly in
								// data.
								adapter.addAll(json.data.msg_list);
							} else {
								if (json.isExit()) {
									Intent intent = IIntent.getInstance();
									App.getInstance().clear();
									intent.setClass(getActivity(),
											LoginActivity.class);
									startActivity(intent);
									getActivity().finish();
								}
								// The server message is toasted on every failed reply, whichever
								// tab is visible.
								ToastUtil.toast(getActivity(), json.msg);
							}
						} catch (Exception e) {
							ToastUtil.toast(getActivity(), "获取失败，请重试");
						}
					}

					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						stop();
						linkError();
					}
				});
	}

	private void stop() {
		if (size == 0) {
			adapter.clear();
		}
		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
	}

	/** 删除某一条消息记录 */
	private void deleMsg(String other_id, String id, boolean isSys) {
		showDialog();
		RequestParams params = new RequestParams();
		params.put("im_to_user_id", other_id);
		params.put("id", id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		AbLogUtil.e(URL.UserIm_msgDeleteWith);
		new AsyncHttpClient().post(URL.UserIm_msgDeleteWith, params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						hidDialog();
						AbLogUtil.d(content);

						JSONObject json = JSONObject.parseObject(content);
						// Code "0" means the delete succeeded and the list is reloaded; "20001"
						// returns to login.
						if (json.getString("code").equals("0")) {
							// 此处需要刷新
							mAbPullToRefreshView.headerRefreshing();
						} else if (json.getString("code").equals("20001")) {
							Intent intent = IIntent.getInstance();
							App.getInstance().clear();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);
							getActivity().finish();
						}
						// The reply message is toasted only while this tab is the one marked in
						// App.isNavFragment.
						if (App.isNavFragment.equals(TAG)) {
							ToastUtil.toast(getActivity(), json.getString("msg"));
						}
					}

					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						hidDialog();
						linkError();
					}
				});

	}

	/**
	 * Any returning result marks this tab as current and reloads the list; an exception, such as
	 * the pull view not yet existing, is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			App.isNavFragment = TAG;
			mAbPullToRefreshView.headerRefreshing();
		} catch (Exception e) {
		}
	}

	/** 适配器 */
	private class SlideSysAdapter extends BaseAdapter {
		/**
		 * Row data in list order; getItem and the click handlers index it by position.
		 */
		private List<ChatModel.Data.Item> datas = new ArrayList<ChatModel.Data.Item>();
		private LayoutInflater mInflater;

		SlideSysAdapter() {
			super();
			mInflater = getActivity().getLayoutInflater();
		}

		public void addAll(List<ChatModel.Data.Item> data) {
			datas.addAll(data);
			notifyDataSetChanged();
		}

		public void clear() {
			datas.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public ChatModel.Data.Item getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderSys holder;
			if (convertView == null) {
				holder = new ViewHolderSys();
				convertView = mInflater.inflate(R.layout.sys_msg_item, null);
				holder.msg_desc_sys = (TextView) convertView
						.findViewById(R.id.msg_desc_sys);
				holder.msg_date_sys = (TextView) convertView
						.findViewById(R.id.msg_date_sys);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderSys) convertView.getTag();
			}
			ChatModel.Data.Item item = datas.get(position);
			// Shows the first 16 characters of create_time, which must be at least that long.
			holder.msg_date_sys.setText(item.create_time.substring(0, 16));
			String desc;
			// Content over 12 characters is cut: a 20-character message shows its first 12
			// followed by "...".
			if (!StringUtil.isEmptyOrNull(item.msg_content)
					&& item.msg_content.length() > 12) {
				desc = item.msg_content.substring(0, 12) + "...";
			} else {
				desc = item.msg_content;
			}
			holder.msg_desc_sys.setText(desc);
			return convertView;
		}

		/**
		 * Holds the two text views of one recycled row, stored in the row's tag.
		 */
		class ViewHolderSys {
			public TextView msg_date_sys;
			public TextView msg_desc_sys;
		}
	}

}
