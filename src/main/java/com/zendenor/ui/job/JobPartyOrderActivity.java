/*
 * Shows the hunter's orders in five tabs, one per status group, in a pull-to-refresh list that is
 * loaded page by page from the order-list service. A tab click or a resume runs check, which
 * slides the cursor image under the chosen tab and, after a delay, starts a header refresh. That
 * refresh calls onPullDown, which resets paging and calls getData, while a footer pull goes
 * through onPullUp to fetch the next page. Replies pass through stop, which clears the list for
 * page 0, and then bindData, which appends rows. The fields type_index, size, isReqing and req_no
 * are shared by all these steps and decide which tab, which page and which reply counts.
 */
package com.zendenor.ui.job;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.welvetec.UIUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.CompanyModel;
import com.model.DetailModel;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.near.adapter.PositionAdapter;

import java.util.List;

public class JobPartyOrderActivity extends BaseActivity {
	private ListView listView;
	private ImageView img_cursor1;
	private TextView tv_guid1,tv_guid2,tv_guid3,tv_guid4,tv_guid5;
	private Context context;
	/**
	 * Screen width in pixels, set in initAttr and used to split the tab strip into fifths.
	 */
	private int screenW;
	
	private PositionAdapter adapter;
	private PullToRefreshView mAbPullToRefreshView = null;

	List<CompanyModel.Data> list;

	int offset = 0;// 动画图片偏移量
	/**
	 * Evaluated when the object is built, while screenW and offset are still 0, so it starts at 0;
	 * check then stores each cursor target here so the next animation starts where the last one
	 * ended.
	 */
	private int current_point = screenW /3 + offset;
	
	/**
	 * getData sends this value plus one as order_group_type, so tabs 0 to 4 request groups 1 to 5.
	 */
	private int type_index=0;//0,1,2,3,4
	/**
	 * A page index rather than a row count: it goes up by one per footer pull and is sent as the
	 * offset parameter.
	 */
	private int size = 0;// 分页偏移
	/**
	 * True from getData until stop runs for the latest reply; onPullUp checks it so a second page
	 * request is not sent while one is pending.
	 */
	private boolean isReqing = false;
	private int req_no = 0;// 最近一次请求的序号，旧请求的回复不再处理
	
	/**
	 * Set by onResume and cleared once its delayed query has been posted.
	 */
	private boolean isFirst=true;//是否查询
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_party_order_layout);
        context=this;
        initBar();
        initAttr();
        initListAttr();
        App.getInstance().reset();
        
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	// Tabs 0–2 re-query on every resume. The App flags set by other screens then switch to the
    	// tab the user should see next, query it, and are reset so they act only once.
    	if(type_index==0||type_index==1||type_index==2) 
    		isFirst=true;
    	if(App.isHunnterUnAgree)
    	{
    		App.isHunnterUnAgree=false;
    		type_index=4;
    		isFirst=true;
    	}else if(App.isHunnterAgree)
    	{
    		App.isHunnterAgree=false;
    		type_index=1;
    		isFirst=true;
    	}else if(App.isHunnterEnd)
    	{
    		App.isHunnterEnd=false;
    		type_index=3;
    		isFirst=true;
    	}
    	// The query runs after 500 ms. isFirst is cleared, and tabs 3 and 4 only get it back
    	// through the App flags, so a plain resume leaves their list as it was.
    	if(isFirst)
    	{
    		new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					check(type_index);
				}
			}, 500);
    		isFirst=false;
    	}
    }
    
    
    private void initListAttr() {
		listView = (ListView) findViewById(R.id.job_party_order_listview);
		
		mAbPullToRefreshView = (PullToRefreshView) findViewById(R.id.mPullRefreshView);
		mAbPullToRefreshView.setLoadMoreEnable(true);
		mAbPullToRefreshView.setPullRefreshEnable(true);
		mAbPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				// The header refresh waits 500 ms before onPullDown, which waits another 500 ms
				// before getData.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						onPullDown();
					}
				}, 500);
			}
		});
		mAbPullToRefreshView.setOnFooterLoadListener(new PullToRefreshView.OnFooterLoadListener() {

			@Override
			public void onFooterLoad(PullToRefreshView view) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						onPullUp();
					}
				}, 500);
			}
		});
	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				DetailModel.Data.Item bean = adapter.getItem(arg2);
				Intent intent = IIntent.getInstance();
				intent.putExtra("type", type_index);
				// Tabs 0 and 4 open JobOrderDetailUnActivity with only the order id; tabs 1 to 3
				// open JobOrderDetailActivity and also pass from_hunter. Both paths pass the tab
				// index as type.
				if(type_index==0||type_index==4)
				{
					intent.setClass(context, JobOrderDetailUnActivity.class);
					intent.putExtra("jobs_id", bean.order_id);
				}
				else
				{
					intent.setClass(context, JobOrderDetailActivity.class);
					intent.putExtra("from_hunter", bean.from_hunter);
					intent.putExtra("jobs_id", bean.order_id);
				}
				startActivity(intent);
			}
		});
		mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(
				getResources().getDrawable(R.drawable.progress_circular));
		adapter = new PositionAdapter(context);
		listView.setAdapter(adapter);

	}
    
    private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null) ;
		setTitle("我的订单");
	}

    private void initAttr()
    {
    	screenW = UIUtil.getScreenWidth(context);
		img_cursor1 = (ImageView) findViewById(R.id.cursor_1);
		tv_guid1 = (TextView) findViewById(R.id.tv_guid1);
		tv_guid2 = (TextView) findViewById(R.id.tv_guid2);
		tv_guid3 = (TextView) findViewById(R.id.tv_guid3);
		tv_guid4 = (TextView) findViewById(R.id.tv_guid4);
		tv_guid5 = (TextView) findViewById(R.id.tv_guid5);
		
		tv_guid1.setOnClickListener(this);
		tv_guid2.setOnClickListener(this);
		tv_guid3.setOnClickListener(this);
		tv_guid4.setOnClickListener(this);
		tv_guid5.setOnClickListener(this);
		
		// The 200 ms delay lets the first layout pass run so that tv_guid3 has a measured width;
		// the cursor is sized to that width plus 10, and InitImageView centres it using the plain
		// width.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				UIUtil.setImageViewParams(context, img_cursor1, tv_guid3.getMeasuredWidth()+10, UIUtil.getImageWidthHeight(context, R.drawable.cursor)[0], UIUtil.getImageWidthHeight(context, R.drawable.cursor)[1], 4);
				InitImageView(tv_guid3.getMeasuredWidth());
			}
		}, 200);
    }
    
    /**
	 * 变换选项并发起查询
	 * 
	 * @param index
	 */
	private void check(int index) {
		// Each branch slides the cursor from current_point to the tab's x and stores that x. With
		// screenW 1080 and offset 58, tab 1 lands at 216+58-5=269 and tab 2 at 432+58-5=485. Only
		// tab 4 passes true to addDate.
		type_index = index;
		Animation animation = null;
		if (index == 0) {
			addDate(false);
			animation = new TranslateAnimation(current_point, (screenW /5 - offset) /5, 0, 0);
			current_point = (screenW /5 - offset) /5;
			tv_guid1.setSelected(true);
			tv_guid2.setSelected(false);
			tv_guid3.setSelected(false);
			tv_guid4.setSelected(false);
			tv_guid5.setSelected(false);
		}else if (index == 1) {
			addDate(false);
			animation = new TranslateAnimation(current_point, (screenW /5 + offset ) -5, 0, 0);
			current_point = screenW /5 + offset -5 ;
			tv_guid1.setSelected(false);
			tv_guid2.setSelected(true);
			tv_guid3.setSelected(false);
			tv_guid4.setSelected(false);
			tv_guid5.setSelected(false);
		} else if (index == 2) {
			addDate(false);
			animation = new TranslateAnimation(current_point, (screenW * 2 /5 + offset) -5, 0, 0);
			current_point = screenW * 2 / 5 + offset -5;
			tv_guid1.setSelected(false);
			tv_guid2.setSelected(false);
			tv_guid3.setSelected(true);
			tv_guid4.setSelected(false);
			tv_guid5.setSelected(false);
		}else if(index==3){
			addDate(false);
			animation=new TranslateAnimation(current_point, (screenW*3 /5+offset)-5, 0, 0);
			current_point=screenW*3/5+offset-5;
			tv_guid1.setSelected(false);
			tv_guid2.setSelected(false);
			tv_guid3.setSelected(false);
			tv_guid4.setSelected(true);
			tv_guid5.setSelected(false);
		}else if(index==4){
			addDate(true);
			animation=new TranslateAnimation(current_point, (screenW*4 /5+offset)-5, 0, 0);
			current_point=screenW*4/5+offset-5;
			tv_guid1.setSelected(false);
			tv_guid2.setSelected(false);
			tv_guid3.setSelected(false);
			tv_guid4.setSelected(false);
			tv_guid5.setSelected(true);
		}
		
		// setFillAfter keeps the cursor at its end position after the 300 ms slide; without it the
		// view would snap back to its laid-out place.
		animation.setFillAfter(true);
		animation.setDuration(300);
		img_cursor1.startAnimation(animation);
		
		// The header refresh fires onHeaderRefresh, so a tab switch always reloads page 0 through
		// onPullDown.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mAbPullToRefreshView.headerRefreshing();
			}
		}, 500);
	}

    /**
	 * 初始化动画图片的初始位置
	 */
	private void InitImageView(int bmpW) {
		// Centres a cursor of width bmpW inside one fifth of the screen: with screenW 1080 and
		// bmpW 100, (216-100)/2 gives 58.
		offset = (screenW / 5 - bmpW) / 2;// 计算偏移量

		Matrix matrix = new Matrix();
		
		matrix.postTranslate(offset, 0);// 移动到初始位置
		img_cursor1.setImageMatrix(matrix);
	}
    
	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		switch(arg0.getId())
		{
			case R.id.tv_guid1:
				// Clearing first removes the previous tab's rows at once, before the new query
				// returns.
				adapter.clear();
				check(0);
				break;
			case R.id.tv_guid2:
				adapter.clear();
				check(1);
				break;
			case R.id.tv_guid3:
				adapter.clear();
				check(2);
				break;
			case R.id.tv_guid4:
				adapter.clear();
				check(3);
				break;
			case R.id.tv_guid5:
				adapter.clear();
				check(4);
				break;
		}
	}
	
	/**
	 * A pull-down (or a tab switch) restarts paging from page 0. It is sent even while an older
	 * request is in flight; that request's reply is then ignored (req_no).
	 */
	private void onPullDown() {
		// Resetting isReqing lets the delayed check below send a request even while an older one
		// is unanswered.
		size = 0;
		isReqing = false;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isReqing)
					getData();
			}
		}, 500);
	}

	/**
	 * Moves to the next page index. When no request is sent because isReqing is set, the index
	 * goes back.
	 */
	private void onPullUp() {
		size++;
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isReqing)
					getData();
				else
					size--;
			}
		}, 500);
	}

	private void getData() {
		isReqing = true;
		// Each request takes a new number, and the callbacks compare it with req_no, so only the
		// latest request's reply or failure touches the list, the paging or the spinners.
		final int no = ++req_no;
		RequestParams params = new RequestParams();
		params.put("offset", String.valueOf(size));
		params.put("length", Config.PAGE_SIZE);
		params.put("order_group_type",String.valueOf(type_index+1));
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		
		AbLogUtil.d(URL.OrderHunter_orderList);
		IHttp.getInstance(context).post(URL.OrderHunter_orderList, params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				if (no != req_no)
					return;
				AbLogUtil.d(arg1);// json数据
				// stop runs before parsing, so the spinners end and, for page 0, the old rows are
				// cleared before bindData appends the new ones.
				stop();
				DetailModel info = JSONObject.parseObject(arg1, DetailModel.class);
				if (info.flag()) {
					// An empty page still reaches bindData; the toast names the current tab's
					// status group.
					if(info.data.order_list==null||info.data.order_list.size()==0)
					{
						if(type_index==0)
							ToastUtil.toast(context, "暂无待确认的订单");
						else if(type_index==1)
							ToastUtil.toast(context, "暂无待付款的订单");
						else if(type_index==2)
							ToastUtil.toast(context, "暂无待完成的订单");
						else if(type_index==3)
							ToastUtil.toast(context, "暂无已完成的订单");
						else if(type_index==4)
							ToastUtil.toast(context, "暂无已拒绝的订单");
					}
					bindData(info);
				}
				else {
					// When isExit is true, the app state is cleared and the login screen replaces
					// this one; the server message is shown in both cases.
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
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if (no != req_no)
					return;
				stop();
				// Stepping back one page lets the next footer pull ask for the same page again;
				// page 0 stays at 0.
				if (size > 0) {
					size--;
				}
				linkError();
			}
	   });
	}
	
	/**
	 * Only appends; stop has already decided whether the list was emptied first.
	 */
	private void bindData(DetailModel info) {
		adapter.addAll(info.data.order_list);
	}
	
	private void stop() {
		// A page-0 reply replaces the list, and later pages are appended to it.
		if (size == 0)
			adapter.clear();
		isReqing = false;
		mAbPullToRefreshView.onHeaderRefreshFinish();
		mAbPullToRefreshView.onFooterLoadFinish();
	}
	
	private void addDate(boolean isShow) {
		adapter.setJobParty(isShow);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// getBoolean returns false when ischange is absent, so a result with extras but no such
		// key also triggers a refresh; only a true value keeps the list as it is.
		if(data!=null&&data.getExtras()!=null)
		{
			boolean isChange=data.getExtras().getBoolean("ischange");
			if(!isChange)
			{
				// The header refresh reloads the current tab from page 0 through onPullDown.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mAbPullToRefreshView.headerRefreshing();
					}
				}, 500);
			}
		}
	}
}
