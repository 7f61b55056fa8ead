/*
 * Home screen fragment with a city picker in the navigation bar, two shortcut tiles that depend on
 * the login type, and an image banner that scrolls by itself. When the view is created it sends
 * the stored last location to the city-area request. Unless a banner was already loaded, it also
 * fetches banner data, and a successful response fills the pages and indicator dots, sets the
 * pager adapter and starts a Handler loop that turns the page every 4000 ms. That loop, the
 * page-change listener and onResume share currentIndex and total_size. A city chosen in
 * CityActivity comes back under request code 100 and repeats the city-area request for that city.
 */
package com.zendenor.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.URL;
import com.telrara.navbar.NavigationBar;
import com.welvetec.AbLogUtil;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.BannerModel;
import com.model.CityModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.job.EarnCoinsActivity;
import com.zendenor.ui.near.NearActivity;
import com.zendenor.ui.office.FabuActivity;
import com.zendenor.ui.other.CityActivity;
import com.zendenor.ui.other.DetailActivity;

/**
 * 主页
 * 
 */
public class MainFragment extends BaseFragment{


	/**
	 * Root view inflated in onCreateView; initBar, initAttr and initBanner look up their widgets
	 * inside it, so they must run after the inflation.
	 */
	private View view;
	
	private ViewPager mViewPager;
	private ViewGroup viewPoints;
	/**
	 * mImageViews holds one inflated banner page per item and backs MyAdapter; imageViews holds
	 * the matching indicator dots in viewPoints, with the same length and order.
	 */
	private View[] mImageViews; // 主要是页卡
	private ImageView[] imageViews;
	private ImageView imageView;
	private ImageView first_img,second_img,third_img;
	/**
	 * Set only when a banner response has flag() true; onDestroyView clears it again.
	 */
	private boolean isAleradyBanner=false;

	
	private TextView first_text,second_text;
	private TextView city;

	/**
	 * Written to App.isNavFragment whenever this fragment is shown; the city-area callback
	 * compares against it so its error toast appears only while this fragment is the current tab.
	 */
	private String TAG="MainFragment";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the framework adds the returned view to container itself.
		view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_main_layout, container, false);
		initBar();

		// initAttr ends in initBanner, which must set mViewPager and viewPoints before the banner
		// response reaches dealWithBanner.
		initAttr();
		
		App.isNavFragment =TAG;
		if (!isAleradyBanner) {
			
			//请求失败时再调用然后getbanner

			getBanner();	
		}
		
		return view;
	}


	/**
	 * Does nothing for a null or empty city. Otherwise it stores the city in
	 * StringUtil.choice_city and posts it to the city-area endpoint. On a success flag,
	 * StringUtil.cityArea becomes StringUtil.first joined with the returned target_list. On a
	 * failed flag, the server message is toasted. On a network failure, linkError runs. Both
	 * callbacks hide the dialog shown here.
	 */
	private void init(String choiceCity) {
		if (!StringUtil.isEmptyOrNull(choiceCity)) {

			showDialog();
			RequestParams params =new RequestParams();
			StringUtil.choice_city=choiceCity;
			params.put("city", choiceCity);
			AbLogUtil.d(URL.Location_cityAreaList+"?"+params.toString());
			AsyncHttpClient client =new AsyncHttpClient();
			client.post(URL.Location_cityAreaList, params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					hidDialog();
					AbLogUtil.d(content);
					// fastjson maps the body onto CityModel; flag() decides success and msg
					// carries the server text.
					CityModel cityModel=JSONObject.parseObject(content,CityModel.class);
					if (cityModel.flag()) {
						StringUtil.cityArea=StringUtil.concat(StringUtil.first,cityModel.data.target_list);
					}else {
						if (App.isNavFragment.equals(TAG)) {
							ToastUtil.toast(getActivity(), cityModel.msg);
						}	
					}
				};
				
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					hidDialog();
					linkError();
				}
			});
		}
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {

			// A fragment switched by show and hide is not recreated, so this reclaims the
			// active-tab marker each time it becomes visible again.
			App.isNavFragment =TAG;
		}
	}
	

	private void initBar() {
		final View left=LayoutInflater.from(getActivity()).inflate(R.layout.bar_city, null);
		city=(TextView) left.findViewById(R.id.fragment_bar_city);
		city.setTextColor(0xEEFFFFFF);
		// The label and the request both use the last stored location, so the bar and the area
		// list start out on the same city.
		city.setText(App.getInstance().getPreUtils().lastlocation.getValue());
		
		init(App.getInstance().getPreUtils().lastlocation.getValue());
		
		NavigationBar head_bar=(NavigationBar) view.findViewById(R.id.navigation_top_bar);
		head_bar.setLeftView(left);
		TextView title_tx=(TextView) LayoutInflater.from(getActivity()).inflate(R.layout.navigation_bar_title, null);
		title_tx.setText("主页");
		head_bar.setMiddleView(title_tx);
		
		
		left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=IIntent.getInstance();
				intent.setClass(getActivity(), CityActivity.class);
				// Request code 100 is matched in onActivityResult to read the chosen city.
				startActivityForResult(intent, 100);
			}
		});
	}
	private void initAttr() {

		first_img=(ImageView)view.findViewById(R.id.first_image);
		second_img=(ImageView)view.findViewById(R.id.second_image);
		third_img=(ImageView)view.findViewById(R.id.third_img);
		((ImageView)view.findViewById(R.id.forth_img)).setOnClickListener(this);
		third_img.setOnClickListener(this);
		first_text=(TextView) view.findViewById(R.id.main_first_tx);
		((LinearLayout)view.findViewById(R.id.main_first_ll)).setOnClickListener(this);
		((LinearLayout)view.findViewById(R.id.main_second_ll)).setOnClickListener(this);
		
		
		second_text=(TextView) view.findViewById(R.id.main_sencond_tx);
		// A login_type of 1 selects the nearby-jobs and earn-money set; every other value selects
		// the nearby-talent and post-job set.
		if (App.getInstance().getPreUtils().login_type.getValue()==1) {
			first_text.setText("附近职位");
			second_text.setText("赚零钱");
			first_img.setImageResource(R.drawable.near_office);
			second_img.setImageResource(R.drawable.get_money);
		}else {
			first_img.setImageResource(R.drawable.near_psersion);
			second_img.setImageResource(R.drawable.send_office);
			
			first_text.setText("附近人才");
			second_text.setText("发布职位");
		}
		((TextView)view.findViewById(R.id.main_sencond_tx)).setOnClickListener(this);
		initBanner();
	}


	private void initBanner() {

		viewPoints = (ViewGroup)view.findViewById(R.id.banner_point_group);
		mViewPager = (ViewPager)view.findViewById(R.id.banner_pager);
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent=IIntent.getInstance();
		// Each tile layout and image registered in initAttr is routed here by id; ids without a
		// case fall through to default and do nothing.
		switch (v.getId()) {
		case R.id.main_first_ll:
			intent.setClass(getActivity(), NearActivity.class);
			startActivity(intent);
			break;
		case R.id.main_second_ll:
		{
			// login_type 2 opens FabuActivity; every other value, including 1, opens
			// EarnCoinsActivity.
			if (App.getInstance().getPreUtils().login_type.getValue()==2) {
				intent.setClass(getActivity(),FabuActivity.class);
				
			}else {
				intent.setClass(getActivity(), EarnCoinsActivity.class);
			}
			
			startActivity(intent);
		}
			
			break;
		case R.id.third_img:
			intent.setClass(getActivity(), DetailActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		case R.id.forth_img:

			intent.setClass(getActivity(), DetailActivity.class);
			intent.putExtra("type", 8);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 100:
		{
			// Without returned extras, the label, the request and the stored city all stay as they
			// were.
			if (data!=null&&data.getExtras()!=null) {
			String city_result=	data.getExtras().getString("city");
			city.setText(city_result);
				init(city_result);
				// The chosen city updates the label, repeats the area request and is saved through
				// App.setCity.
				App.getInstance().setCity(city_result);
			}
			
		}
			break;

		default:
			break;
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		// The auto-scroll stops while the screen is away; onResume starts it again.
		timerHandler.removeCallbacks(runnable);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A new view gets a new pager, which needs the banner again.
		isAleradyBanner = false;
	}

    /**
     * Next page the timer shows; onPageSelected overwrites it with a swiped-to page, so the timer
     * continues from there.
     */
    private int currentIndex = 0;
    private Handler timerHandler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
        	// Each run shows currentIndex and then advances it, so with total_size 3 successive
        	// runs show pages 0, 1, 2 and, once the index reaches 3, page 0 again.
        	if(currentIndex == total_size){currentIndex = 0;};
            mViewPager.setCurrentItem(currentIndex);
            // Reposts itself, so the loop keeps running until its callbacks are removed from
            // timerHandler, as onPause does.
            timerHandler.postDelayed(runnable, 4000);
            currentIndex ++;
        }
    };
    
	/**
	 * Stays 0 until dealWithBanner builds pages; onResume restarts the loop only when it is above
	 * 0.
	 */
	private int total_size=0;
	/**
	 * 获取图片
	 */
	private void getBanner() {
		// Posts to the banner endpoint without parameters. On failure, linkError runs and
		// isAleradyBanner stays false, so the next onCreateView requests again.
		showDialog();
		AsyncHttpClient client =new AsyncHttpClient();
		client.post(URL.banner, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				AbLogUtil.d(content);
				hidDialog();
				final BannerModel model=JSONObject.parseObject(content, BannerModel.class);
				// A fragment already detached from its activity has nothing to show the banner in.
				if (model.flag() && getActivity() != null) {
					isAleradyBanner=true;
					dealWithBanner(model);
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error,content);
				hidDialog();
				linkError();
			}

			
		});
	}

	
	/**
	 * A missing or empty item list only shows a toast and leaves earlier pages in place. Otherwise
	 * it sizes both arrays to the item count and clears the old dots so a reload does not
	 * duplicate them. For each item it inflates a page whose image loads from URL.BASE_IMG plus
	 * image_uri, with a progress bar shown only while loading, and adds a dot.
	 */
	private void dealWithBanner(final BannerModel model) {

		if (model.data==null||model.data.item_list==null||model.data.item_list.size()<=0) {
			ToastUtil.toast(getActivity(), "暂无图片");
		}else {
			total_size = model.data.item_list.size();
			mImageViews = new View[total_size];
			imageViews = new ImageView[total_size];
			viewPoints.removeAllViews();
			// 显示的点
			mViewPager.setOnPageChangeListener(new MyPageChangeListener());
			for (int i = 0; i < total_size; i++) {
				
				final View view=LayoutInflater.from(getActivity()).inflate(R.layout.binner_item, null);
				ImageView img=(ImageView) view.findViewById(R.id.async_imageview);
				final ProgressBar progressBar =(ProgressBar) view.findViewById(R.id.isloading_progress);

				ImageLoader.getInstance().displayImage(URL.BASE_IMG+model.data.item_list.get(i).image_uri, img,new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						progressBar.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						progressBar.setVisibility(View.GONE);
					}
					
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
						progressBar.setVisibility(View.GONE);
					}
					
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						progressBar.setVisibility(View.GONE);
						
					}
				});

				// Copied into a final local so each click listener reads the item for its own
				// page.
				final int index=i;
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String href=model.data.item_list.get(index).href;
						// An empty href leaves the tap without effect; otherwise DetailActivity
						// opens with the href and type 5.
						if (!StringUtil.isEmptyOrNull(href)) {
							Intent intent =IIntent.getInstance();
							intent.setClass(getActivity(), DetailActivity.class);
							intent.putExtra("href", href);
							intent.putExtra("type", 5);
							startActivity(intent);
						}
					}
				});
				
				mImageViews[i] = view;


	            
				imageView = new ImageView(getActivity());
				// 设置imageview的左右padding的值
	            imageView.setPadding(5, 0, 5, 0);
				imageViews[i]=imageView;
				
				// Only the first dot starts checked, matching page 0, which the pager shows first.
				if (i == 0) {
					imageViews[i].setImageResource(R.drawable.point);
				} else {
					imageViews[i].setImageResource(R.drawable.point_uncheck);
				}
				
				viewPoints.addView(imageViews[i]);
			}
			 // Set after both arrays are filled, because getCount reads mImageViews.length.
			 mViewPager.setAdapter(new MyAdapter());
			 // Removing pending callbacks before posting keeps a single loop running when the
			 // banner is built again.
			 timerHandler.removeCallbacks(runnable);
	            
			 timerHandler.postDelayed(runnable, 4000);
	            
		}
	}

	/**
	 * Pages are the prebuilt views in mImageViews. instantiateItem adds the view for a position to
	 * the pager and returns that view as its key, which isViewFromObject matches by identity and
	 * destroyItem removes.
	 */
	public class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImageViews.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mImageViews[position]);

			return mImageViews[position];
		}

		
	}

	/**
	 * 当ViewPager中页面的状态发生改变时调用
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
		
		/**
		 * Marks the selected page's dot as point and every other dot as point_uncheck; selecting
		 * page 2 of 4 checks dot 2 and unchecks dots 0, 1 and 3.
		 */
		@Override
		public void onPageSelected(int arg0) {
            currentIndex = arg0;
            for(int i=0;i < imageViews.length;i++){
            	imageViews[arg0].setImageResource(R.drawable.point);
              if(arg0 !=i){
            	  imageViews[i].setImageResource(R.drawable.point_uncheck);
              }
              
            }
		}

	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarts, after 4000 ms, the loop that onPause stopped; before any banner is built there
		// is nothing to scroll, and dealWithBanner starts the loop itself.
		if (total_size > 0) {
			timerHandler.removeCallbacks(runnable);
			timerHandler.postDelayed(runnable, 4000);
		}
	}

}
