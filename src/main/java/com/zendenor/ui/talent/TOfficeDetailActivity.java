/*
 * Shows the details of one job posting and lets the user apply for it, save it to favourites, and
 * browse the publisher's profile, reviews and other jobs. onCreate reads the job id from the
 * launching intent, binds the views, and calls jobsShow, which posts the id and token to
 * URL.detailJob. A successful reply is parsed into a DetailModel and passed to refresh and
 * refreshCompany, which fill both panels and cache the address, coordinates, publisher id, avatar
 * URL and favourite flag for later clicks. check switches between the job panel and the publisher
 * panel, and isClickOtherOffice makes Back return to the publisher panel after the user opens
 * another job from that list.
 */
package com.zendenor.ui.talent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.MyListView;
import com.telrara.URL;
import com.telrara.dialog.SweetAlertDialog;
import com.welvetec.AbLogUtil;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.DetailModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendenor.App;
import com.zendenor.map.MapAddressActivity;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.mine.PersionInfoActivity;
import com.zendenor.ui.office.adapter.TalentPingjiaAdapter;
import com.zendenor.ui.other.DetailActivity;
import com.zendenor.ui.other.PhotoShowActivity;
import com.zendenor.ui.talent.adapter.TOfficeAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Screen for one job posting. Every view it touches is bound in initBar, initAttr and
 * initPublisher before any network reply can arrive.
 */
public class TOfficeDetailActivity extends BaseActivity {
	//1
	private TOfficeAdapter adapter;
	private MyListView job_listview;
	
	/**
	 * Id of the job shown now, sent with every request; it is replaced when another job of the
	 * same publisher is opened.
	 */
	private String id="";
	/**
	 * True after the user opened a job from the publisher's list, so Back or the title button
	 * returns to the publisher panel instead of closing.
	 */
	private boolean isClickOtherOffice=false;
	private TextView isCompanyOrPersionTitle;
	private Button saveBtn;
	/**
	 * Whether the shown job is in the user's favourites. It picks the add or remove endpoint in
	 * addCouon and the icon in isRefreshCollection.
	 */
	private boolean isCollent=false;
	
	private Context context;
	//2
	private TextView gzjy,fuli,gzsj,xueli,yaoqiu,daiyu,
	workaddress,order_name,order_area,order_count,order_date,
	work_desc,company_name,business_image_uri_uploaded;
	private ImageView office_collent;
	private RelativeLayout work_address_pos;
	private RelativeLayout t_office_collect;
	private LinearLayout ll1,ll2;
	/**
	 * Copied from the last detail reply and passed unchanged to MapAddressActivity when the
	 * address row is tapped; they stay empty until a reply arrives.
	 */
	private String lat="",lon="",province="",city="",address="",city_area_name="";
	private ImageView tab1,tab2;
	private CheckBox baoxian_check;
	//3
	private TalentPingjiaAdapter pjAdapter;
	private MyListView pjListviewView;
	private ImageView publisher_item_icon_small,publisher_isvip;
	private TextView publisher_item_id_small;
	private RatingBar ratingBar_all;
	private TextView p_company_name,p_company_intro,p_company_address,p_company_pj_count,is_no_job,is_no_pj;
	/**
	 * user_id opens the publisher's full review list; publisher_face is the full avatar URL shown
	 * by PhotoShowActivity.
	 */
	private String user_id="",publisher_face="";
	private TextView is_send_job,company_pj_title,company_desc_title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talent_office_detail_layout);
		context=this;
		// Needs an "id" extra, which becomes the first job to load.
		id=getIntent().getExtras().getString("id");
		// initBar must run before initAttr, because initAttr calls check, which reads tab1 and
		// tab2.
		initBar();
		initAttr();
		// Runs last so the reply can only fill views that already exist.
		jobsShow();
    }
	private void initAttr() {
		is_send_job=(TextView) findViewById(R.id.is_send_job);
		company_pj_title=(TextView) findViewById(R.id.company_or_persion_pj_title);
		company_desc_title=(TextView) findViewById(R.id.company_or_persion_desc_title);
		baoxian_check=(CheckBox) findViewById(R.id.baoxian_check);
		TextView forbaoxianxieyi1=(TextView) findViewById(R.id.isbaoxianxieyi);
		forbaoxianxieyi1.setOnClickListener(this);
		((LinearLayout) findViewById(R.id.baoxian_check_ll)).setVisibility(View.VISIBLE);
		gzjy=(TextView) findViewById(R.id.gzjy);
		fuli=(TextView) findViewById(R.id.fuli);
		gzsj=(TextView) findViewById(R.id.gzsj);
		xueli=(TextView) findViewById(R.id.xueli);
		yaoqiu=(TextView) findViewById(R.id.yaoqiu);
		daiyu=(TextView) findViewById(R.id.daiyu);
		workaddress=(TextView) findViewById(R.id.workaddress);
		order_name=(TextView) findViewById(R.id.order_name);
		order_area=(TextView) findViewById(R.id.order_area);
		work_address_pos=(RelativeLayout) findViewById(R.id.work_address_pos);
		work_address_pos.setOnClickListener(this);
		
		office_collent=(ImageView) findViewById(R.id.office_collent);
		office_collent.setImageResource(R.drawable.icon_collect_un);
		order_count=(TextView) findViewById(R.id.order_count);
		order_count.setVisibility(View.VISIBLE);
		order_date=(TextView) findViewById(R.id.order_time_2);
		order_date.setVisibility(View.VISIBLE);
		business_image_uri_uploaded=(TextView) findViewById(R.id.business_image_uri_uploaded);
		
		TextView order_time=(TextView) findViewById(R.id.order_time);
		order_time.setVisibility(View.GONE);
		saveBtn=(Button) findViewById(R.id.save_button);
		saveBtn.setText("立即抢单");
		saveBtn.setOnClickListener(this);
		isCompanyOrPersionTitle=(TextView) findViewById(R.id.bianhao_title);
		isCompanyOrPersionTitle.setText("招  聘  方:");
		((TextView) findViewById(R.id.content_title)).setText("工作内容");
		work_desc=(TextView) findViewById(R.id.content_desc);
		company_name=(TextView) findViewById(R.id.bianhao_desc);
		
		t_office_collect=(RelativeLayout) findViewById(R.id.t_office_collect);
		t_office_collect.setOnClickListener(this);
		ll1=(LinearLayout) findViewById(R.id.office_detail_ll);
		ll2=(LinearLayout) findViewById(R.id.publisher_detail_ll);
		// Starts on the job panel; t_office_collect, ll1 and ll2 are bound just above, so this
		// call must stay after them.
		check(0);
		initPublisher();
	}
	/**
	 * Fills the job panel from the reply, caches the values later clicks need, and then fills the
	 * publisher panel through refreshCompany.
	 */
	private void refresh(DetailModel bean) {
		gzjy.setText(StringUtil.formatStr(bean.data.item.work_years));
		order_name.setText(StringUtil.formatStr(bean.data.item.position_name));
		
		String date=bean.data.item.start_time;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		try {
			Date dateTemp = formatter.parse(date);
			// end time is 9 hours after the start (8 hours work plus 1 hour break)
			long time = dateTemp.getTime()+1000*60*60*9;
			Date  d2 = new Date(time);
			// The end time is formatted in the same pattern so that its time part can be taken
			// after the space.
			String currStr = formatter.format(d2);
			String[] currStrTemp=currStr.split(" ");
			// Drops the seconds from the start and adds the end as HH:mm; a start ending in
			// 09:30:00 shows as "…09:30 - 18:30". A start that fails to parse leaves the field
			// unchanged.
			gzsj.setText(date.substring(0, date.length()-3)+" - "+currStrTemp[1].substring(0, 5)+"(一天工作时间为正常8小时工作时间外还包含1小时休息吃饭时间)");
		} catch (ParseException e) {}
		
		xueli.setText(StringUtil.formatStr(bean.data.item.edu_max));
		yaoqiu.setText(StringUtil.formatStr(bean.data.item.requirements));
		daiyu.setText(StringUtil.formatStr(bean.data.item.money)+" 元/天");
		workaddress.setText(StringUtil.formatStr(bean.data.item.work_address));
		work_address_pos.setVisibility(View.VISIBLE);
		company_name.setText(StringUtil.formatStr(bean.data.item.publisher_name));
		work_desc.setText(StringUtil.formatStr(bean.data.item.work_des));
		// A null or empty welfare shows a placeholder in the red colour; otherwise the text keeps
		// its default colour.
		if(StringUtil.isEmptyOrNull(bean.data.item.welfare)){
			fuli.setText("暂无");
			fuli.setTextColor(getResources().getColor(R.color.red_font1));
		}else{
			fuli.setText(StringUtil.formatStr(bean.data.item.welfare));
		}
		// Keeps only the part of update_time before the first space.
		order_date.setText(StringUtil.formatStr(bean.data.item.update_time.split(" ")[0]));
		order_count.setText(StringUtil.formatStr(bean.data.item.click_count));
		order_area.setText(StringUtil.formatStr(bean.data.item.city_area_name));
		// The badge is highlighted only when the value is "1"; otherwise it keeps its layout
		// styling.
		if(bean.data.item.business_image_uri_uploaded.equals("1")){
			business_image_uri_uploaded.setBackgroundResource(R.drawable.kuang_bg2);
			business_image_uri_uploaded.setTextColor(getResources().getColor(R.color.white));
		}
		
		lat=bean.data.item.loc_x;
		lon=bean.data.item.loc_y;
		province=bean.data.item.province_name;
		city=bean.data.item.city_name;
		city_area_name=bean.data.item.city_area_name;
		address=bean.data.item.work_address;
		// Sets the favourite state from the reply, so the icon matches the server each time a job
		// loads.
		isCollent=bean.data.item.isCollent();
		try{
			// Chooses the label by whether is_send_job is "0"; a missing value leaves the label
			// unchanged.
			is_send_job.setText(bean.data.item.is_send_job.equals("0")?"抢单":"找人");
		}catch(Exception e){}
		isRefreshCollection();
		refreshCompany(bean);
		// A user_type_sub of "2" labels the badge and reviews one way, and any other value uses
		// the personal labels.
		if(bean.data.item.user_type_sub.equals("2")){
			business_image_uri_uploaded.setText("营业执照副本");
			isCompanyOrPersionTitle.setText("招  聘  方:");
			company_pj_title.setText("收到的评价");
		}else{
			isCompanyOrPersionTitle.setText("招  聘  方:");
			business_image_uri_uploaded.setText("身份证");
			company_desc_title.setText("个人介绍");
			company_pj_title.setText("个人评价");
		}
	}
	/**
	 * Fills the publisher panel: name, avatar, code, intro, address, VIP mark, review count,
	 * reviews, other jobs and the overall rating.
	 */
	private void refreshCompany(DetailModel bean) {
		user_id=bean.data.item.user_id;
		p_company_name.setText(StringUtil.formatStr(bean.data.item.publisher_name));
		ImageLoader.getInstance().displayImage(URL.BASE_IMG+bean.data.item.publisher_icon_face, publisher_item_icon_small, App.getInstance().getOptionsP());
		publisher_face=URL.BASE_IMG+bean.data.item.publisher_icon_face;
		// The publisher code is shown in upper case after "ID:".
		publisher_item_id_small.setText("ID:"+StringUtil.formatStr(bean.data.item.code_self.toUpperCase()));
		
		p_company_intro.setText(StringUtil.formatStr(bean.data.item.publisher_description));
		if(bean.data.item.user_type_sub.equals("2")){
			p_company_address.setText("公司地址:"+StringUtil.formatStr(bean.data.item.publisher_address));
		}else{
			p_company_address.setText("联系地址:"+StringUtil.formatStr(bean.data.item.publisher_address));
		}
		if(bean.data.item.is_vip.equals("1")){publisher_isvip.setVisibility(View.VISIBLE);}
		
		// The count is parsed as a float, so "3" gives "全3条》" with a trailing marker, and "0"
		// gives no marker.
		if(Float.parseFloat(bean.data.item.target_discuss_list_count)>0){
			p_company_pj_count.setText("全"+bean.data.item.target_discuss_list_count+"条》");
		}else{
			p_company_pj_count.setText("全"+bean.data.item.target_discuss_list_count+"条");
		}
		// The placeholder shows only for the exact string "0". Otherwise the review list is
		// cleared and refilled so that a reload for another job replaces the old rows.
		if(bean.data.item.target_discuss_list_count.equals("0")){
			is_no_pj.setVisibility(View.VISIBLE);
		}else{
			pjAdapter.clear();
			pjAdapter.addAll(bean.data.item.target_discuss_list);
			is_no_pj.setVisibility(View.GONE);
		}
		
		// A null or empty job list shows the "no jobs" text and leaves the adapter's old rows in
		// place.
		if(bean.data.item.publish_other_job_list!=null&&bean.data.item.publish_other_job_list.size()>0){
			is_no_job.setVisibility(View.GONE);
			adapter.clear();
			adapter.addAll(bean.data.item.publish_other_job_list);
		}else{
			is_no_job.setVisibility(View.VISIBLE);
		}
		
		// score_sum is parsed as a float and used as the star rating.
		ratingBar_all.setRating(Float.parseFloat(bean.data.item.score_sum));
		
	}
	/**
	 * Binds the publisher panel and sets up both of its list adapters.
	 */
	private void initPublisher() {
		publisher_isvip=(ImageView) findViewById(R.id.publisher_isvip);
		publisher_item_id_small=(TextView) findViewById(R.id.publisher_item_id_small);
		ratingBar_all=(RatingBar) findViewById(R.id.ratingBar_all_publisher);
		
		publisher_item_icon_small=(ImageView) findViewById(R.id.publisher_item_icon_small);
		publisher_item_icon_small.setOnClickListener(this);
		p_company_name=(TextView) findViewById(R.id.p_company_name);
		p_company_intro=(TextView) findViewById(R.id.p_company_intro);
		p_company_address=(TextView) findViewById(R.id.p_company_address);
		
		is_no_job = (TextView) findViewById(R.id.is_no_job);
		job_listview=(MyListView) findViewById(R.id.job_listview);
		adapter = new TOfficeAdapter(context);
		job_listview.setAdapter(adapter);
		job_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the row position in the adapter.
				DetailModel.Data.Item.Publish_other_job_list bean=adapter.getItem(arg2);
				// Switches to the job panel and marks that Back should return to the publisher
				// panel, then loads the chosen job with the same request as the first load.
				check(0);
				isClickOtherOffice=true;
				id=bean.id;
				jobsShow();
			}

		});
		
		p_company_pj_count=(TextView) findViewById(R.id.p_company_pj_count);
		p_company_pj_count.setOnClickListener(this);
		is_no_pj = (TextView) findViewById(R.id.is_no_pj);
		pjListviewView=(MyListView) findViewById(R.id.company_pingjia_listview);

		pjAdapter = new TalentPingjiaAdapter(context);
		pjListviewView.setAdapter(pjAdapter);
		pjAdapter.setBlueColor(true);
	}
	/**
	 * Binds the back button and the two tab images; this class receives their clicks.
	 */
	private void initBar() {
		LinearLayout title_left_btn=(LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		tab1=(ImageView) findViewById(R.id.tab_title_1);
		tab2=(ImageView) findViewById(R.id.tab_title_2);
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
	 }
	 /**
	  * Index 0 shows the job panel and favourite button and selects tab2; index 1 shows the
	  * publisher panel, hides the favourite button, selects tab1 and clears isClickOtherOffice.
	  * Other values do nothing.
	  */
	 private void check(int index){
			switch (index) {
			case 0:
				t_office_collect.setVisibility(View.VISIBLE);
				ll1.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.GONE);
				tab2.setSelected(true);
				tab1.setSelected(false);
				break;
			case 1:
				isClickOtherOffice=false;
				tab1.setSelected(true);
				tab2.setSelected(false);
				ll2.setVisibility(View.VISIBLE);
				ll1.setVisibility(View.GONE);
				t_office_collect.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	  /**
	   * Back works like the title button, and after a return to the publisher panel the next Back
	   * closes the screen. Every other key returns false so the system handles it.
	   */
	  @Override  
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		  boolean flag=true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(isClickOtherOffice){
					check(1);
				}else{
					finish();
				}
				break;
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_MENU:
			default:
				flag=false;
				break;
			}
			return flag;
	 }
	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		// One shared intent from IIntent is reused by every branch that starts an activity.
		Intent intent =IIntent.getInstance();
		switch (arg0.getId()) {
		case R.id.title_left_btn:
			if(isClickOtherOffice){
				check(1);
			}else{
				finish();
			}
			break;
		// Opens the map with the location cached by the last refresh.
		case R.id.work_address_pos:
			intent.setClass(context, MapAddressActivity.class);
			intent.putExtra("province", province);
			intent.putExtra("city", city);
			intent.putExtra("address", address);
			intent.putExtra("city_area_name", city_area_name);
			intent.putExtra("lat", lat);
			intent.putExtra("lon", lon);
			startActivity(intent);
			break;
		case R.id.publisher_item_icon_small:
			intent.setClass(context, PhotoShowActivity.class);
			intent.putExtra("img_str", publisher_face);
			startActivity(intent);
			break;
		case R.id.isbaoxianxieyi:
			intent.setClass(context, DetailActivity.class);
			intent.putExtra("type", 6);
			startActivity(intent);
			break;
		case R.id.p_company_pj_count:
			intent.setClass(context, ComPJTalentActivity.class);
			intent.putExtra("user_id", user_id);
			startActivity(intent);
			break;
		// Applying needs info_saved to be "1" and the checkbox to be ticked. When info_saved is
		// not "1", the user is sent to fill in their resume.
		case R.id.save_button:
			if(App.getInstance().getPreUtils().info_saved.getValue().equals("1")){
				if(baoxian_check.isChecked()){
					save();
				}else{
					ToastUtil.toast(context, "请您阅读并同意投保须知");
				}
			}else{
				saveInfo();
			}
			break;
		// Both tabs clear isClickOtherOffice, so Back then closes the screen.
		case R.id.tab_title_1:
			isClickOtherOffice=false;
			check(0);
			break;
		case R.id.tab_title_2:
			isClickOtherOffice=false;
			check(1);
			break;
		case R.id.t_office_collect:
			addCouon();
			break;
		default:
			break;
		}
	}
	/**
	 * Applies for the current job. A reply with code "0" shows the success dialog, and any other
	 * code toasts the server message.
	 */
	private void save(){
		RequestParams params= new RequestParams();
		params.put("id", id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		AbLogUtil.e(URL.wantJob+"?id="+id);
		AsyncHttpClient client= new AsyncHttpClient();
		client.post(URL.wantJob, params,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				AbLogUtil.d(arg1);
				hidDialog();
				JSONObject json=JSONObject.parseObject(arg1);
				if(json.getString("code").equals("0")){
					qdSure();
				}else{
					ToastUtil.toast(context,json.getString("msg"));
				}
			}
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				hidDialog();
				linkError();
			}
		});
	}
	/**
	 * Loads the job named by id; called from onCreate and when a job in the publisher's list is
	 * tapped.
	 */
	private void jobsShow() {
		RequestParams params= new RequestParams();
		params.put("id", id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		AbLogUtil.d(URL.detailJob+"?id="+id);
		
		AsyncHttpClient client= new AsyncHttpClient();
		client.post(URL.detailJob, params,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				AbLogUtil.d(arg1);
				hidDialog();
				try{
					DetailModel data= JSONObject.parseObject(arg1, DetailModel.class);
					// If flag() is false, the view is left as it is and the server message is
					// toasted.
					if(data.flag()){
						refresh(data);
					}else{
						ToastUtil.toast(context,data.msg);
					}
				}catch( Exception e){
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				hidDialog();
				linkError();
			}
		});
	}
	/**
	 * Adds or removes the current job from the favourites, depending on isCollent.
	 */
	private void addCouon() {
		RequestParams params= new RequestParams();
		params.put("id", id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		String url="";
		if(isCollent){
			url=URL.UserHunter_removeJobFav;
		}else{
			url=URL.UserHunter_addJobFav;
		}
		AsyncHttpClient client= new AsyncHttpClient();
		client.post(url, params,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				AbLogUtil.d(arg1);
				hidDialog();
				try{
					JSONObject json=JSONObject.parseObject(arg1);
					// The local flag and icon flip only on code "0". The server message is toasted
					// in either case.
					if(json.getString("code").equals("0")){
						if(isCollent){
							isCollent=false;
						}else{
							isCollent=true;
						}
						isRefreshCollection();
					}
					ToastUtil.toast(context,json.getString("msg"));
				}catch( Exception e){}
			}
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				hidDialog();
				linkError();
			}
		});
	}
	/**
	 * Makes the favourite icon match isCollent.
	 */
	private void isRefreshCollection(){
		if(isCollent){
			office_collent.setImageResource(R.drawable.icon_collect);
		}else{
			office_collent.setImageResource(R.drawable.icon_collect_un);
		}
	}
	/**
	 * Tells the user to complete their resume; tapping the dialog content opens
	 * PersionInfoActivity.
	 */
	private void saveInfo(){
		final SweetAlertDialog dialog=new SweetAlertDialog(context,4);
		dialog.setContentclick(new SweetAlertDialog.contentClick() {
			@Override
			public void click() {
				Intent intent=IIntent.getInstance();
				intent.setClass(context, PersionInfoActivity.class);
				intent.putExtra("company_info","");
				intent.putExtra("isFirstRegister",false);
				startActivity(intent);
			}
		});
		dialog.show();
		dialog.setDialogTitle("请完善个人简历!");
	}
	/**
	 * Confirms the application, and tapping the dialog content closes this screen.
	 */
	private void qdSure() {
		SweetAlertDialog dl= new SweetAlertDialog(context, 3);
		dl.show();
		dl.setTishi("已成功递交简历请耐心等候通知");
		dl.setContentclick(new SweetAlertDialog.contentClick(){
			@Override
			public void click() {
				finish();
			}
		});
	}
}
