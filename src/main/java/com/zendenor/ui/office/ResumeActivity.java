/*
 * Shows one person's profile, fetched from a server by the id passed in the launching intent, and
 * lets the viewer mark the person as a favourite and open related screens. onCreate reads the
 * extras, builds the navigation bar and binds all views, then waits 500 ms before getInfo posts
 * the id and stored token. On a successful parse, refresh fills the views and sets the fields
 * img_str, hasePj and isCollent. onClick and addCouon read those fields later, and addCouon flips
 * isCollent only when the server confirms.
 */
package com.zendenor.ui.office;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.MyListView;
import com.telrara.RoundImageView;
import com.telrara.URL;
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
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.office.adapter.TalentPingjiaAdapter;
import com.zendenor.ui.other.PhotoShowActivity;
import com.zendenor.ui.talent.ComPJTalentActivity;

public class ResumeActivity extends BaseActivity {

	private Context context = null;
	/**
	 * Read from the "id" extra and stays empty when there are no extras; sent as user_id by
	 * getInfo, as hunter_id by addCouon, and forwarded as "user_id" to the next screens.
	 */
	private String user_id = "";
	/**
	 * Taken from the "hidBtn" extra; Bundle.getBoolean yields false when the key is absent, so the
	 * invite button shows by default.
	 */
	private boolean hidBtn = false;

	private ImageView collentImg;

	private RoundImageView icon;
	private TextView jibie;
	private TextView persionId;
	private RatingBar ratingBar;
	private TextView order_autho_1;
	private TextView order_autho_2;
	private TextView order_autho_3;
	private TextView order_autho_4;
	private ImageView sex;
	private TextView pjCount;
	private Button save_button;

	private TextView title;
	private TextView jg;
	private TextView age;
	private TextView addressNow;
	private TextView gzjy;
	private TextView zhiwei;
	private TextView zhicheng;
	private TextView xinchou;
	private TextView other;
	private TextView edumax;

	/**
	 * Empty until refresh sets it to the same full image URL the icon is loaded from; passed to
	 * the photo screen when the icon is tapped.
	 */
	private String img_str = "";

	/**
	 * True only when the parsed review count is above zero; decides whether tapping the count
	 * opens the review list or just shows a toast.
	 */
	private boolean hasePj = false;
	/**
	 * Favourite state: set from the server item in refresh and inverted by a confirmed addCouon
	 * call; it chooses both the endpoint and the bar icon.
	 */
	private boolean isCollent = false;

	private MyListView list_pingjia;

	private TalentPingjiaAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resume_layout);
		context = this;
		if (getIntent().getExtras() != null) {
			user_id = getIntent().getExtras().getString("id");
			hidBtn = getIntent().getExtras().getBoolean("hidBtn");
		}
		initBar();
		initAttr();
		// Runs the fetch 500 ms later on the UI thread's looper, after initBar and initAttr have
		// bound every view that refresh and its callbacks write to.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				getInfo();
			}
		}, 500);
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		View right = LayoutInflater.from(context).inflate(R.layout.bar_img,
				null);

		// Starts with the not-collected icon; refresh replaces it once the real state arrives.
		collentImg = ((ImageView) right.findViewById(R.id.fragment_bar_img));
		collentImg.setImageResource(R.drawable.icon_collect_un);
		getNavigationBar().setRightView(right);
		// The whole right view triggers the toggle; before getInfo succeeds, isCollent is still
		// false, so a tap then uses the add endpoint.
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addCouon();
			}
		});
		addBackBtn(null);
		setTitle("人才简历");
	}

	private void initAttr() {
		adapter = new TalentPingjiaAdapter(context);
		list_pingjia = (MyListView) findViewById(R.id.list_pingjia);
		list_pingjia.setAdapter(adapter);

		sex = (ImageView) findViewById(R.id.sex);

		jibie = (TextView) findViewById(R.id.jibie);

		icon = (RoundImageView) findViewById(R.id.item_icon_small);
		// The icon, the review count and the invite button all send clicks to this activity's
		// onClick, which dispatches by view id.
		icon.setOnClickListener(this);
		persionId = (TextView) findViewById(R.id.item_id_small);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar_all);
		order_autho_1 = (TextView) findViewById(R.id.order_autho_1);
		order_autho_2 = (TextView) findViewById(R.id.order_autho_2);
		order_autho_3 = (TextView) findViewById(R.id.order_autho_3);
		order_autho_4 = (TextView) findViewById(R.id.order_autho_4);

		pjCount = (TextView) findViewById(R.id.resume_pj_count);
		// Placeholder count shown until refresh writes the real one.
		pjCount.setText("共0条");
		pjCount.setOnClickListener(this);

		save_button = (Button) findViewById(R.id.save_button);
		save_button.setOnClickListener(this);
		save_button.setText("邀请");
		if (hidBtn) {
			save_button.setVisibility(View.GONE);
		}
		setupDetail();
	}

	private void setupDetail() {
		title = (TextView) findViewById(R.id.title);
		jg = (TextView) findViewById(R.id.jg);
		age = (TextView) findViewById(R.id.age);
		addressNow = (TextView) findViewById(R.id.addressNow);
		gzjy = (TextView) findViewById(R.id.gzjy);
		zhiwei = (TextView) findViewById(R.id.zhiwei);
		zhicheng = (TextView) findViewById(R.id.zhicheng);
		xinchou = (TextView) findViewById(R.id.xinchou);
		other = (TextView) findViewById(R.id.other);
		edumax = (TextView) findViewById(R.id.edumax);
	}

	private void refresh(DetailModel bean) {
		// score_sum is parsed as a whole number, so "4" sets four stars.
		ratingBar.setRating(Integer.parseInt(bean.data.item.score_sum));
		jibie.setText(StringUtil.currentPJ("3"));

		title.setText(StringUtil.formatStr(bean.data.item.true_name));
		jg.setText(StringUtil.formatStr(bean.data.item.birth_address));
		age.setText(StringUtil.formatStr(bean.data.item.age) + "岁");
		addressNow.setText(StringUtil.formatStr(bean.data.item.live_address));
		gzjy.setText(StringUtil.formatStr(bean.data.item.work_years));
		zhiwei.setText(StringUtil.formatStr(bean.data.item.position_name));
		zhicheng.setText(StringUtil.formatStr(bean.data.item.tech_title));
		xinchou.setText(StringUtil.formatStr(bean.data.item.express_money)
				+ " 元/天");
		other.setText(StringUtil.formatStr(bean.data.item.other_tech));
		edumax.setText(StringUtil.formatStr(bean.data.item.edu_max));

		// "1" picks one drawable and any other non-empty value picks the other; null or empty
		// leaves the layout's default image.
		if (!StringUtil.isEmptyOrNull(bean.data.item.sex)) {
			if (bean.data.item.sex.equals("1"))
				sex.setImageResource(R.drawable.icon_nan);
			else
				sex.setImageResource(R.drawable.icon_nv);
		}

		img_str = URL.BASE_IMG + bean.data.item.icon_face;
		ImageLoader.getInstance().displayImage(URL.BASE_IMG
				+ bean.data.item.icon_face, icon,
				App.getInstance().getOptionsJ());
		// Each badge is shown selected only when its document URI is non-empty.
		order_autho_1
				.setSelected(!StringUtil.isEmptyOrNull(bean.data.item.id_card_uri));
		order_autho_2
				.setSelected(!StringUtil.isEmptyOrNull(bean.data.item.edu_image_uri));
		order_autho_3
				.setSelected(!StringUtil.isEmptyOrNull(bean.data.item.tech_title_image_uri));
		order_autho_4
				.setSelected(!StringUtil.isEmptyOrNull(bean.data.item.other_image_uri));

		// code_self is upper-cased for display.
		persionId.setText("ID:" + bean.data.item.code_self.toUpperCase());

		isCollent = bean.data.item.isCollent();
		isRefreshCollection();

		// Items are appended before the count is read. The count is parsed as a float, so "3"
		// gives 3.0 > 0, sets hasePj and adds the arrow suffix, while "0" keeps hasePj false. If
		// parsing throws, hasePj has already been reset to false and the label keeps its old text.
		try {
			adapter.addAll(bean.data.target_discuss_list);
			String count = "0";
			hasePj = false;
			if (Float.parseFloat(bean.data.item.target_discuss_list_count) > 0) {
				hasePj = true;
				count = bean.data.item.target_discuss_list_count;
				pjCount.setText("全" + count + "条》");
			} else {
				pjCount.setText("全" + count + "条");
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		Intent intent = IIntent.getInstance();
		switch (arg0.getId()) {
		case R.id.item_icon_small:
			intent.setClass(context, PhotoShowActivity.class);
			intent.putExtra("img_str", img_str);
			startActivity(intent);
			break;
		case R.id.resume_pj_count:
			// Only opens the review list once refresh has seen a positive count.
			if (hasePj) {
				intent.setClass(context, ComPJTalentActivity.class);
				intent.putExtra("user_id", user_id);
				startActivity(intent);
			} else {
				ToastUtil.toast(context, "暂无评价");
			}
			break;

		case R.id.save_button:
			intent.setClass(context, ChoiceOfficeActivity.class);
			intent.putExtra("user_id", user_id);
			startActivity(intent);
			break;
		}
	}

	/**
	 * The endpoint is fixed from isCollent at call time; the progress dialog is hidden in both the
	 * success and failure callbacks.
	 */
	private void addCouon() {
		RequestParams params = new RequestParams();
		params.put("hunter_id", user_id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();

		String url = "";
		if (isCollent) {
			url = URL.UserPublish_removeHunterFav;
		} else {
			url = URL.UserPublish_addHunterFav;
		}

		new AsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, String arg1) {
				super.onSuccess(arg0, arg1);
				AbLogUtil.d(arg1);
				hidDialog();
				try {
					JSONObject json = JSONObject.parseObject(arg1);
					// Only code "0" inverts isCollent and redraws the icon; the server's msg is
					// toasted for any code, and a parse error is swallowed after the dialog is
					// closed.
					if (json.getString("code").equals("0")) {
						if (isCollent) {
							isCollent = false;
						} else {
							isCollent = true;
						}
						isRefreshCollection();
					}
					ToastUtil.toast(context, json.getString("msg"));
				} catch (Exception e) {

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
	 * Loads the profile; when the parse fails or refresh throws, the exception is swallowed and
	 * the views keep their placeholders.
	 */
	private void getInfo() {
		RequestParams params = new RequestParams();
		params.put("user_id", user_id);
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		showDialog();
		AbLogUtil.d(URL.detailHunter);
		IHttp.getInstance(context).post(URL.detailHunter, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, String arg1) {
						super.onSuccess(arg0, arg1);
						hidDialog();
						AbLogUtil.d(arg1);

						try {
							DetailModel bean = JSONObject.parseObject(arg1,
									DetailModel.class);
							// flag() decides between filling the screen and showing the server's
							// msg.
							if (bean.flag()) {
								refresh(bean);
							} else {
								ToastUtil.toast(context, bean.msg);
							}
						} catch (Exception e) {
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
	 * Keeps the bar icon in step with isCollent; called after refresh and after each confirmed
	 * toggle.
	 */
	private void isRefreshCollection() {
		if (isCollent) {
			collentImg.setImageResource(R.drawable.icon_collect);
		} else {
			collentImg.setImageResource(R.drawable.icon_collect_un);
		}
	}
}
