/*
 * Shows a paged, pull-to-refresh list that is either a talent list or a job list, chosen by
 * whether the stored login_type is 2; the title, spinners, list view, adapter, endpoint and detail
 * screen all follow that same test. Two spinners and an area picker set filter fields, and
 * changing them starts a header refresh, which resets the page counter and calls m_talent.
 * m_talent builds form parameters from the filters, the city and the page, and posts them to
 * queryHunter or queryJob. On reply, stop() clears the list for page 0 and ends the indicators,
 * then bindData appends the items; a server exit flag sends the user to the login screen.
 */
package com.zendenor.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.navbar.NavigationBar;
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
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.near.adapter.HunnterAdapter;
import com.zendenor.ui.near.adapter.PositionAdapter;
import com.zendenor.ui.office.ResumeActivity;
import com.zendenor.ui.office.SearchActivity;
import com.zendenor.ui.other.AreaActivity;
import com.zendenor.ui.talent.TOfficeDetailActivity;

public class OfficeFragment extends BaseFragment
{
	/**
	 * This value is written to App.isNavFragment each time the fragment is created or shown again.
	 */
	private String TAG = "OfficeFragment";
	private ListView listView = null;
	private View view = null;
	private View right = null;

	private Spinner tab1 = null;
	private Spinner tab2 = null;
	private LinearLayout is_vip = null;
	private LinearLayout is_novip = null;
	/**
	 * These flags let each spinner listener ignore its first onItemSelected call, which Android
	 * makes for the initial selection, so that call does not start a second refresh on top of the
	 * one initListAttr starts.
	 */
	private boolean isFist1 = true;
	private boolean isFirst2 = true;
	// 筛选
	private int tab1_index = 0;
	/**
	 * Spinner positions; m_talent treats 0 as no filter and otherwise uses the value as an index
	 * into the shown array or as the sort number.
	 */
	private int tab2_index = 0;
	private PositionAdapter positionAdapter = null;
	private HunnterAdapter hunnterAdapter = null;
	/**
	 * Assigned in initListAttr to the pull view that matches the mode; the spinner listeners,
	 * onResume, onActivityResult and stop all call it.
	 */
	private PullToRefreshView mAbPullToRefreshView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_office, container, false);
		// initBar, initAttr and initListAttr run in this order on the freshly inflated view, and
		// initListAttr ends by starting the first load.
		initBar();
		App.isNavFragment = TAG;
		initAttr();
		initListAttr();
		return view;
	}

	private void initBar()
	{
		right = LayoutInflater.from(getActivity()).inflate(R.layout.bar_img, null);
		NavigationBar bar = (NavigationBar) view.findViewById(R.id.navigation_top_bar);
		bar.setRightView(right);
		TextView title = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.navigation_bar_title, null);
		// In mode 2 the title reads 人才, otherwise 职位.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2)
		{
			title.setText("人才");
		} else
		{
			title.setText("职位");
		}
		bar.setMiddleView(title);
		right.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// In mode 2 the search screen opens only for a VIP user and others get a toast; in
				// every other mode it opens directly.
				if (App.getInstance().getPreUtils().login_type.getValue() == 2)
				{
					if (App.getInstance().getPreUtils().is_vip.getValue())
					{
						Intent intent = IIntent.getInstance();
						intent.setClass(getActivity(), SearchActivity.class);
						startActivity(intent);
					} else
					{
						ToastUtil.toast(getActivity(), " 对不起，您还不是会员，无法查看人才库!");
					}
				} else
				{
					Intent intent = IIntent.getInstance();
					intent.setClass(getActivity(), SearchActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	private void initAttr()
	{
		is_vip = (LinearLayout) view.findViewById(R.id.is_vip);
		is_novip = (LinearLayout) view.findViewById(R.id.is_no_vip);
		tab1 = (Spinner) view.findViewById(R.id.tab_spinner_1);
		tab2 = (Spinner) view.findViewById(R.id.tab_spinner_2);
		((TextView) view.findViewById(R.id.area_tx)).setOnClickListener(this);
		ArrayAdapter<String> adapter2 = null;
		// Mode 2 puts Config.work_year in tab1 and Config.sequence in tab2; otherwise refresh()
		// fills tab1 with StringUtil.cityArea and tab2 gets Config.sequenceHunter. m_talent reads
		// these same arrays by index, so the two places must stay paired.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2)
		{
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_style,
					Config.work_year);
			adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_style, Config.sequence);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			tab1.setAdapter(adapter1);
		} else
		{
			refresh();
			adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.spinner_style, Config.sequenceHunter);
		}
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tab2.setAdapter(adapter2);
		refreshVip();
		tab1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int p, long arg3)
			{
				tab1_index = p;
				if (isFist1)
				{
					isFist1 = false;
				} else
				{
					mAbPullToRefreshView.headerRefreshing();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		tab2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int p, long arg3)
			{
				tab2_index = p;
				if (isFirst2)
				{
					isFirst2 = false;
				} else
				{
					mAbPullToRefreshView.headerRefreshing();

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{

			}
		});
	}

	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (!hidden)
		{
			App.isNavFragment = TAG;
			// Outside mode 2, tab1 gets a new city-area adapter each time the fragment becomes
			// visible, built from StringUtil.cityArea as it stands then.
			if (!(App.getInstance().getPreUtils().login_type.getValue() == 2))
			{
				refresh();
			}
			refreshVip();
		}
	}

	private void refreshVip()
	{
		// Only a non-VIP user in mode 2 sees the is_novip panel; every other case shows the is_vip
		// panel.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2)
		{
			if (App.getInstance().getPreUtils().is_vip.getValue())
			{
				isVipOrJob();
			} else
			{
				is_vip.setVisibility(View.GONE);
				is_novip.setVisibility(View.VISIBLE);
			}
		} else
		{
			isVipOrJob();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The Handler is created on the UI thread, so the refresh runs there 500 ms after each
		// resume, on top of the one initListAttr starts at creation.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				mAbPullToRefreshView.headerRefreshing();
			}
		}, 500);
	}

	private void initListAttr()
	{
		positionAdapter = new PositionAdapter(getActivity());
		hunnterAdapter = new HunnterAdapter(getActivity());
		// Mode 2 uses my_listview2 with HunnterAdapter, other modes use my_listview with
		// PositionAdapter.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2)
		{
			listView = (ListView) view.findViewById(R.id.my_listview2);
			listView.setAdapter(hunnterAdapter);

		} else
		{
			listView = (ListView) view.findViewById(R.id.my_listview);
			listView.setAdapter(positionAdapter);
		}
		// The layout holds two pull views, and the one this mode does not use is hidden.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2)
		{
			((PullToRefreshView) view.findViewById(R.id.mPullRefreshView)).setVisibility(View.GONE);
			mAbPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.mPullRefreshView2);
		} else
		{
			((PullToRefreshView) view.findViewById(R.id.mPullRefreshView2)).setVisibility(View.GONE);
			mAbPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.mPullRefreshView);
		}
		mAbPullToRefreshView.setLoadMoreEnable(true);
		mAbPullToRefreshView.setPullRefreshEnable(true);
		mAbPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener()
		{
			@Override
			public void onHeaderRefresh(PullToRefreshView view)
			{
				onPullDown();
			}
		});
		mAbPullToRefreshView.setOnFooterLoadListener(new PullToRefreshView.OnFooterLoadListener()
		{
			public void onFooterLoad(PullToRefreshView view)
			{
				onPullUp();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int p, long id)
			{
				Intent intent = IIntent.getInstance();
				// The clicked position indexes the current mode's adapter: mode 2 opens
				// ResumeActivity with the item's user_id, other modes open TOfficeDetailActivity
				// with its id.
				if (App.getInstance().getPreUtils().login_type.getValue() == 2)
				{
					DetailModel.Data.Item bean = hunnterAdapter.getItem(p);
					intent.setClass(getActivity(), ResumeActivity.class);
					intent.putExtra("id", bean.user_id);
				} else
				{
					DetailModel.Data.Item bean = positionAdapter.getItem(p);
					intent.setClass(getActivity(), TOfficeDetailActivity.class);
					intent.putExtra("id", bean.id);
				}
				startActivity(intent);
			}
		});
		// 设置进度条的样式
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		// Starts the first load as soon as the list is set up.
		mAbPullToRefreshView.headerRefreshing();
	}

	private void isVipOrJob()
	{
		is_vip.setVisibility(View.VISIBLE);
		is_novip.setVisibility(View.GONE);
	}

	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId())
		{
			case R.id.area_tx:
			{
				Intent intent = IIntent.getInstance();
				intent.setClass(getActivity(), AreaActivity.class);
				// The picked area comes back in onActivityResult under Config.AREA_CHOICE.
				startActivityForResult(intent, Config.AREA_CHOICE);
			}
				break;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case Config.AREA_CHOICE:
			{
				// Both the intent and its extras must be present, or the old area filter is kept
				// and no refresh runs; the extras "str" and "id" become the position_name and
				// position_id parameters.
				if (data != null)
				{
					if (data.getExtras() != null)
					{
						area_tx = data.getExtras().getString("str");
						position_id = data.getExtras().getString("id");
						mAbPullToRefreshView.headerRefreshing();
					}
				}
			}
				break;
		}
	}

	private void refresh()
	{
		try
		{
			// tab1 is looked up again if it is still unassigned; any exception while building the
			// adapter is ignored and leaves the spinner unchanged.
			if (tab1 == null)
			{
				tab1 = (Spinner) view.findViewById(R.id.tab_spinner_1);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_style,
					StringUtil.cityArea);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			tab1.setAdapter(adapter);
		} catch (Exception e)
		{
		}
	}

	private void onPullDown()
	{
		// size is the zero-based page number; setting it to 0 makes stop() clear the list when the
		// reply arrives.
		size = 0;
		m_talent();
	}

	private void onPullUp()
	{
		// Asks for the next page; onFailure rolls this back if the request fails.
		size++;
		m_talent();
	}

	private int size = 0;

	private String loc_y = "";
	private String loc_x = "";
	private String area_tx = "";
	private String position_id = "";

	private void m_talent()
	{
		RequestParams params = new RequestParams();
		// 工作年限或城区筛选
		if (!(tab1_index == 0))
		{
			// Example: in mode 2 with tab1 at position 3, work_years is Config.work_year[3];
			// outside mode 2 the same position sends StringUtil.cityArea[3].
			if (App.getInstance().getPreUtils().login_type.getValue() == 2)
			{
				params.put("work_years", Config.work_year[tab1_index]);
			} else
			{
				params.put("city_area_name", StringUtil.cityArea[tab1_index]);
			}
		}
		if (!StringUtil.isEmptyOrNull(area_tx))
		{
			params.put("position_name", area_tx);
		}
		// Sent on every request, as an empty string until an area has been picked.
		params.put("position_id", position_id);
		if (!(tab2_index == 0))
		{
			if (App.getInstance().getPreUtils().login_type.getValue() == 2)
			{
				// The sort position itself is the sent value, under order_type in mode 2 and
				// order_by otherwise.
				params.put("order_type", String.valueOf(tab2_index));
			} else
			{
				params.put("order_by", String.valueOf(tab2_index));
			}
		}
		loc_x = String.valueOf(App.getInstance().getLocX());
		loc_y = String.valueOf(App.getInstance().getLocY());
		// The city picked in StringUtil.choice_city takes priority; the app's current city is used
		// only when it is empty or null.
		if (StringUtil.isEmptyOrNull(StringUtil.choice_city))
		{
			params.put("city_name", App.getInstance().getCity());
		} else
		{
			params.put("city_name", StringUtil.choice_city);
		}
		// offset steps by 10 per page, so size 2 gives offset 20; length is taken separately from
		// Config.PAGE_SIZE.
		params.put("offset", String.valueOf(size * 10));
		params.put("length", Config.PAGE_SIZE);
		String url = "";
		if (App.getInstance().getPreUtils().login_type.getValue() == 2)
		{
			url = URL.queryHunter;
		} else
		{
			url = URL.queryJob;
		}
		AbLogUtil.d(url + "?" + params);
		// token is added after logging so it does not end up in the log
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		IHttp.getInstance(getActivity()).post(url, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, String content)
			{
				super.onSuccess(statusCode, content);
				AbLogUtil.d(content);
				// stop() runs before parsing, so the indicators end and a page-0 list is cleared
				// even when the reply has no items; a missing or empty item_list then leaves the
				// list as it is.
				stop();
				DefaultModel model = JSONObject.parseObject(content, DefaultModel.class);
				if (model.flag())
				{
					if (model.data == null || model.data.item_list == null || model.data.item_list.size() == 0)
					{
						return;
					}
					bindData(model);
				} else
				{
					// When the server reports exit, the login screen opens and the hosting
					// activity is finished; any exception while doing this is ignored.
					if (model.isExit())
					{
						try
						{
							Intent intent = IIntent.getInstance();
							intent.setClass(getActivity().getApplicationContext(), LoginActivity.class);
							startActivity(intent);
							getActivity().finish();
						} catch (Exception e)
						{
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				// A failed page-0 request also clears the list and ends both the header and footer
				// indicators; a failed later page is asked for again on the next pull.
				stop();
				// size is only decremented while above 0, so it never drops below page 0.
				if (size > 0)
				{
					size--;
				}
				linkError();
			}
		});
	}

	private void stop()
	{
		// 数据更新
		if (size == 0)
		{
			// The decision uses size at the time the reply is handled, so a page-0 reply replaces
			// the list and later pages are appended by bindData.
			if (App.getInstance().getPreUtils().login_type.getValue() == 2)
			{
				hunnterAdapter.clear();
			} else
			{
				positionAdapter.clear();
			}
		}
		// Both indicators are ended, whichever one started the request.
		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
	}

	private void bindData(DefaultModel model)
	{
		// 类型
		if (App.getInstance().getPreUtils().login_type.getValue() == 2)
		{
			// Items are appended to the current mode's adapter without any duplicate check.
			hunnterAdapter.addAll(model.data.item_list);
		} else
		{
			positionAdapter.addAll(model.data.item_list);
		}
	}
}
