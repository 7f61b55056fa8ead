/*
 * Shows the user's balance and a paged list of wallet entries loaded from URL.Money_myMoney, with
 * pull-down refresh and pull-up load-more. Opening or returning to the screen puts the pull view
 * into header-refresh state; pull-down resets the page counter size to 0 and pull-up increments
 * it, and each then posts getData after 500 ms. getData sends the token, an offset of size*10 and
 * Config.PAGE_SIZE. On a response, stop() clears the adapter only when size is 0, so a refresh
 * replaces the rows and a load-more appends to them. Buttons open the rules page, the earn-coins
 * page, or the withdrawal page, which is gated by the day of the week.
 */
package com.zendenor.ui.mine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.model.WalletModel;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.job.EarnCoinsActivity;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.mine.adapter.WalletAdapter;
import com.zendenor.ui.other.DetailActivity;
import com.zendenor.ui.other.TixianActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyWalletActivity extends BaseActivity{
	private Context context;
	private TextView money_balance,guize;
	private Button tixian,getMoney;
	private WalletAdapter adapter;
	private ListView listView;
	private PullToRefreshView mAbPullToRefreshView= null;
	/**
	 * Zero-based page index that drives the request offset: pull-down sets it to 0, pull-up
	 * increments it, and a network failure decrements it again.
	 */
	private int size=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallet_layout);
		context = this;
		initBar();
		initAttr();
	}
	
	private void initBar(){
		LinearLayout left_btn=(LinearLayout) this.findViewById(R.id.title_left_btn);
		left_btn.setOnClickListener(this);
	}
	
	private void initAttr(){
		money_balance = (TextView)findViewById(R.id.money_balance);
		guize = (TextView)findViewById(R.id.guize);
		tixian = (Button)findViewById(R.id.tixian);
		getMoney = (Button)findViewById(R.id.get_money);
		getMoney.setOnClickListener(this);
		tixian.setOnClickListener(this);
		// When login_type is 2, the earn-coins button is removed, the rules link is only made
		// invisible, and the withdraw button gets its alternate label; the rules link receives a
		// click listener only in the other branch.
		if(App.getInstance().getPreUtils().login_type.getValue()==2){
			getMoney.setVisibility(View.GONE);
			tixian.setText("余额提现");
			guize.setVisibility(View.INVISIBLE);
		}else{
			guize.setVisibility(View.VISIBLE);
			guize.setOnClickListener(this);
			tixian.setText("提现");
		}
		initListAttr();
	}
	
	private void initListAttr(){
		this.adapter=new WalletAdapter(context);
		listView = (ListView)findViewById(R.id.my_listview);
		listView.setAdapter(adapter);
		
		mAbPullToRefreshView = (PullToRefreshView) findViewById(R.id.mPullRefreshView);
		mAbPullToRefreshView.setLoadMoreEnable(true);
		mAbPullToRefreshView.setPullRefreshEnable(true);
		// 下拉刷新监听器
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
				// The footer spinner is stopped at once, before the delayed load runs; stop()
				// calls onFooterLoadFinish again when the response arrives.
				mAbPullToRefreshView.onFooterLoadFinish();
			}
		});
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Puts the pull view into header-refreshing state 500 ms after every resume, not only the
		// first, so coming back from withdrawal or login shows refreshed data.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mAbPullToRefreshView.headerRefreshing();
			}
		}, 500);
	}
	
	private void onPullDown(){
		// Resetting to 0 makes stop() clear the adapter when the response comes back, so the
		// refreshed rows replace the old ones instead of being appended.
		size=0;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getData();
			}
		}, 500);
	}
	
	private void onPullUp(){
		// The counter is advanced before the request; onFailure rolls it back, so a failed
		// load-more asks for the same page the next time.
		size++;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getData();
			}
		}, 500);
	}
	
	private void getData(){
		RequestParams params = new RequestParams();
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		// Example: on the third page size is 2, so the offset sent is 20.
		params.put("offset", String.valueOf(size*10));
		params.put("length", Config.PAGE_SIZE);
		AbLogUtil.d(URL.Money_myMoney);//打印出请求路径
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post(URL.Money_myMoney,params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				try {
					AbLogUtil.d(arg1);
					// stop() runs before parsing, so the spinners end and page-0 rows are dropped
					// even when the server answers with an error flag.
					stop();
					WalletModel model = JSONObject.parseObject(arg1, WalletModel.class);
					if(model.flag()){
						money_balance.setText(model.data.money_balance);
						bindData(model);
					}else{
						// isExit marks a reply that requires logging in again: LoginActivity is
						// opened, this screen finishes, and the server message is still toasted.
						if(model.isExit()){
							Intent intent = IIntent.getInstance();
							intent.setClass(context, LoginActivity.class);
							startActivity(intent);
							finish();
						 	ToastUtil.toast(context,model.msg);
						}else{
							ToastUtil.toast(context,model.msg);
						}
					}
				} catch (Exception e) {
					finish();
					ToastUtil.toast(context, "获取失败，请重试!");
				}
			}
			@Override
			public void onFailure(Throwable arg0, String arg1) {	
				super.onFailure(arg0, arg1);
				stop();
				// Only load-more pages are rolled back; a failed refresh leaves size at 0.
				if(size>0){
					size--;
				}
				linkError();
			}
		});
	}

	private void bindData(final WalletModel model){
		// Rows are always appended here; clearing for a refresh already happened in stop().
		adapter.addAll(model.data.detail_list);
	}
	
	private void stop(){
		hidDialog();
		if(size==0){
			adapter.clear();
		}
		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
	}
	
	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		Intent intent = IIntent.getInstance();
		switch (arg0.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		case R.id.guize:
			intent.setClass(context, DetailActivity.class);
			intent.putExtra("type", 3);
			startActivity(intent);
			break;
		case R.id.tixian:
			checkTime();
			break;
		case R.id.get_money:
			intent.setClass(context, EarnCoinsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void checkTime(){
		// cal starts at the device's current time; if StringUtil.getDate() cannot be parsed as
		// yyyy-MM-dd, the exception is only printed and that current time is used for the weekday
		// check.
		Calendar cal = Calendar.getInstance();
		String str = StringUtil.getDate();
		SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdformat.parse(str);
            cal.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Withdrawal opens only on Tuesdays and Fridays.
        int d = cal.get(Calendar.DAY_OF_WEEK);
        Intent intent = IIntent.getInstance();
        // Example: a date that falls on a Friday gives DAY_OF_WEEK equal to Calendar.FRIDAY and
        // opens TixianActivity; any other day except Tuesday only shows the tixian_toast string.
        if(d == Calendar.TUESDAY || d == Calendar.FRIDAY){
        	intent.setClass(context, TixianActivity.class);
			startActivity(intent);
        }else{
        	ToastUtil.toast(context, getString(R.string.tixian_toast));
        }
	}
}
