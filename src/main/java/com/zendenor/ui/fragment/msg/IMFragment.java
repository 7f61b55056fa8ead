/*
 * Shows the signed-in user's chat conversations in a pull-to-refresh list with swipe-to-delete,
 * and opens a chat screen when a row is tapped. Showing the fragment, resuming it, or a successful
 * delete asks the pull view to start a header refresh, and its header listener resets the page and
 * posts getAllMsg after 500 ms. getAllMsg posts the page request, stop() empties the adapter for
 * the first page and ends both refresh animations, and the parsed rows are appended to
 * SlideAdapter. A server reply flagged as an exit clears App state and sends the user to
 * LoginActivity. App.isNavFragment holds the visible tab's TAG, and some toasts are shown only
 * when it matches this one.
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
import com.model.MsgModel;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.fragment.BaseFragment;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.msg.chat.ChatActivity;

import java.util.ArrayList;
import java.util.List;

public class IMFragment extends BaseFragment {
	private View view;
	private SwipeMenuListView listView;
	/**
	 * Made in initListAttr and read by the click, swipe and network callbacks, so it holds the
	 * rows currently shown.
	 */
	private SlideAdapter adapter;
	/** 定义TAG */
	private String TAG = "IMFragment";
	/** 下拉刷新控件 */
	private PullToRefreshView mAbPullToRefreshView = null;
	/** 加载更多,刷新数据 当前页数 */
	private int size = 0;

	/**
	 * Records this fragment's TAG in App.isNavFragment so later toasts can tell whether this tab
	 * is the visible one.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup vg,
			Bundle savedInstanceState) {
		view = LayoutInflater.from(getActivity()).inflate(
				R.layout.msg_fragment_layout, vg, false);
		initListAttr();
		App.isNavFragment = TAG;
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Only on becoming visible again: the tab is marked current and a header refresh is posted
		// 500 ms later, once the view is laid out.
		if (!hidden) {
			App.isNavFragment = TAG;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// 触发自动刷新
					mAbPullToRefreshView.headerRefreshing();
				}
			}, 500);
		}
	}

	private void initListAttr() {
		listView = (SwipeMenuListView) view.findViewById(R.id.msg_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The chat is opened only when the list reports a non-null getmTouchView().
				if (null != listView.getmTouchView()) {
					Intent intent = IIntent.getInstance();
					intent.setClass(getActivity(),
							com.zendenor.ui.msg.chat.ChatActivity.class);
					// ChatActivity reads the other user's id and name from these two extras.
					MsgModel.Data model = adapter.getItem(position);
					intent.putExtra("im_to_user_id", model.im_to_user_id);
					intent.putExtra("im_to_user_name", model.im_to_user_name);
					startActivity(intent);
				}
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
		// The footer listener only ends the footer animation, so pulling up loads no further page.
		mAbPullToRefreshView
				.setOnFooterLoadListener(new PullToRefreshView.OnFooterLoadListener() {
					@Override
					public void onFooterLoad(PullToRefreshView view) {
						mAbPullToRefreshView.onFooterLoadFinish();
					}
				});
		// 设置进度条的样式
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(
				this.getResources().getDrawable(R.drawable.progress_circular));
		// The adapter is attached before the swipe menu is set up, because the menu callbacks read
		// rows through adapter.getItem.
		adapter = new SlideAdapter();
		listView.setAdapter(adapter);
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Each row gets a single delete button, so the menu index passed to the click
				// listener is always 0 and is not checked.
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity()
						.getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				// The width is 90 dp converted to pixels for this screen's density.
				deleteItem.setWidth(UIUtil.dp2px(getActivity(), 90));
				deleteItem.setIcon(R.drawable.delete_icon_normal);
				menu.addMenuItem(deleteItem);
			}
		};
		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				MsgModel.Data item = adapter.getItem(position);
				// Deletes the whole conversation with that user: the other user's id is sent, and
				// the message id is left empty.
				deleMsg(item.im_to_user_id, "", false);
			}
		});
	}

	/** 下拉刷新 */
	private void onPullDown() {
		// Resetting to page 0 makes stop() clear the old rows before the new reply is added.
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
		String url = URL.UserIm_msgAll;
		// The offset is size * 10; with size at 0 it is 0, so each request fetches the first page.
		params.put("offset", String.valueOf(size * 10));
		params.put("length", Config.PAGE_SIZE);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		AbLogUtil.d(url);
		new AsyncHttpClient().post(url, params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							AbLogUtil.d(content);
							// stop() runs before the reply is parsed, so on page 0 the list is
							// emptied even when the reply is an error.
							stop();
							MsgModel json = JSONObject.parseObject(content,MsgModel.class);
							// On success the rows are appended; because stop() has already cleared
							// them, a refresh replaces the list rather than growing it.
							if (json.flag()) {
								adapter.addAll(json.data);
							} else {
								// An exit reply drops the local session and returns to login; any
								// failure there, such as a detached activity, is ignored.
								if (json.isExit()) {
									try {
										Intent intent = IIntent.getInstance();
										App.getInstance().clear();
										intent.setClass(
												getActivity()
														.getApplicationContext(),
												LoginActivity.class);
										startActivity(intent);
										getActivity().finish();
									} catch (Exception e) {
									}
								}
								// Server error messages are toasted only when this tab is the one
								// marked in App.isNavFragment.
								if (App.isNavFragment.equals(TAG)) {
									ToastUtil.toast(getActivity(), json.msg);
								}
							}
						} catch (Exception e) {
							// A reply that cannot be read shows a retry message, as the system list does.
							ToastUtil.toast(getActivity(), "获取失败，请重试");
						}
					}

					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						// A network failure also ends the animations and, on page 0, empties the
						// list before linkError() reports the failure.
						stop();
						linkError();
					}
				});
	}

	/**
	 * Must run before rows are added for page 0, or the new page would be appended after the old
	 * rows.
	 */
	private void stop() {
		if (size == 0) {
			adapter.clear();
		}
		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
	}

	/** 删除某一条消息记录 */
	private void deleMsg(String other_id, String id, boolean isSys) {
		// A progress dialog is shown for the duration of the request and is hidden in both
		// callbacks.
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
						// Code "0" means the delete succeeded, and a header refresh then reloads
						// the list from the server.
						if (json.getString("code").equals("0")) {
							// 此处需要刷新
							mAbPullToRefreshView.headerRefreshing();
						} else if (json.getString("code").equals("20001")) {
							// Code "20001" clears the session and returns to login, as an exit
							// reply does in getAllMsg.
							Intent intent = IIntent.getInstance();
							App.getInstance().clear();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);
							getActivity().finish();
						}
						// This toast is shown for every reply code, whether or not this tab is
						// visible.
						ToastUtil.toast(getActivity(), json.getString("msg"));
					}

					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						hidDialog();
						linkError();
					}
				});
	}

	/**
	 * Each resume posts a header refresh 500 ms later, so returning from a chat reloads the
	 * counts.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 触发自动刷新
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 自动刷新
				mAbPullToRefreshView.headerRefreshing();
			}
		}, 500);
	}

	/** 适配器 */
	private class SlideAdapter extends BaseAdapter {
		/**
		 * Row data in list order; list positions index straight into it.
		 */
		private List<MsgModel.Data> datas = new ArrayList<MsgModel.Data>();
		private LayoutInflater mInflater;

		SlideAdapter() {
			super();
			mInflater = getActivity().getLayoutInflater();
		}

		public void addAll(List<MsgModel.Data> data) {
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
		public MsgModel.Data getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row's position is used as its id, so ids change when rows move.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.msg_list_item, null);
				holder.msg_count = (TextView) convertView
						.findViewById(R.id.msg_count);
				holder.title = (TextView) convertView
						.findViewById(R.id.msg_title);
				holder.date = (TextView) convertView.findViewById(R.id.msg_date);
				holder.desc = (TextView) convertView.findViewById(R.id.msg_desc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MsgModel.Data item = datas.get(position);
			// Shows the first 16 characters of create_time, so the value must be at least that
			// long.
			holder.date.setText(item.create_time.substring(0, 16));
			holder.desc
					.setText(StringUtil.isEmptyOrNull(item.msg_content) ? "  "
							: item.msg_content);
			String title;
			// Names longer than 12 characters are cut: a 15-character name shows its first 12
			// followed by "...".
			if (!StringUtil.isEmptyOrNull(item.im_to_user_name)
					&& item.im_to_user_name.length() > 12) {
				title = item.im_to_user_name.substring(0, 12) + "...";
			} else {
				title = item.im_to_user_name;
			}
			// An empty or null title is replaced by spaces so the row keeps its text height.
			title = StringUtil.isEmptyOrNull(title) ? "   " : title;
			holder.title.setText(title);
			// "0" hides the badge with INVISIBLE, which keeps its space in the layout.
			if (item.msg_count.equals("0")) {
				holder.msg_count.setVisibility(View.INVISIBLE);
			} else {
				holder.msg_count.setVisibility(View.VISIBLE);
				// Parsed as a float, so "150" shows "99+" and "99" shows as is; a value that is
				// not a number throws here.
				if (Float.parseFloat(item.msg_count) > 99) {
					holder.msg_count.setText("99+");
				} else {
					holder.msg_count.setText(item.msg_count);
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches the four text views of one row.
	 */
	private static class ViewHolder {
		public TextView msg_count;
		public TextView date;
		public TextView title;
		public TextView desc;
	}
}
