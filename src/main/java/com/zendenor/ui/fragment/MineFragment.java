/*
 * Shows the signed-in user's own page: name, avatar, ID and rows that open other screens, with
 * parts hidden or added according to the stored login_type (1 hides the VIP, publish and coupon
 * rows; 2 adds a share button to the bar). onCreateView builds the bar, the share dialog and the
 * views, then refresh() paints name and avatar from stored preferences while getInfo() posts the
 * token to a profile endpoint chosen by login_type and fabu_type and, on success, stores the new
 * showname and showface and paints again. getInfo also reruns whenever the fragment becomes
 * user-visible and whenever a started activity returns. onClick opens screens and clears red-dot
 * flags in preferences, and the static refreshPoint() turns two dot images on or off from those
 * flags on each onResume.
 */
package com.zendenor.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.DialogUtil;
import com.telrara.URL;
import com.telrara.navbar.NavigationBar;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.CompanyModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.share.ShareUtil;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.job.JobPartyOrderActivity;
import com.zendenor.ui.mine.CompanyInfoActivity;
import com.zendenor.ui.mine.MyCollectionActivity;
import com.zendenor.ui.mine.MyCouponActivity;
import com.zendenor.ui.mine.MyWalletActivity;
import com.zendenor.ui.mine.OpenVipActivity;
import com.zendenor.ui.mine.PersionInfoActivity;
import com.zendenor.ui.mine.PublisherFabuActivity;
import com.zendenor.ui.mine.PublisherOrderActivity;
import com.zendenor.ui.mine.SetActivity;
import com.zendenor.ui.mine.pingjia.PJFragmentActivity;

/**
 * Views and share rows register this fragment as their click listener, so every tap lands in
 * onClick below, which passes it to BaseFragment first.
 */
public class MineFragment extends BaseFragment {

	private TextView mineTitle, mineId, mineFabu, mineCoupon, openVip;
	private ImageView mineIcon;
	private View view;
	private ImageView mine_isvip;
	private LinearLayout mine_fabu_ll, mine_coupon_ll, open_vip_ll;
	/**
	 * Static so that the static refreshPoint() can reach them without an instance. They hold the
	 * views of the most recently created MineFragment, so refreshPoint() relies on onCreateView
	 * having run at least once; onDestroyView lets go of its own views.
	 */
	private static ImageView fabu_point_img, order_point_img;// 消息提示
	private Dialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = LayoutInflater.from(getActivity()).inflate(
				R.layout.wode_layout, container, false);

		initBar();

		initDialog();

		// initAttr must run before refresh(), which writes into mineTitle, mineIcon and the three
		// row layouts that initAttr looks up.
		initAttr();
		refresh();
		getInfo();
		return view;
	}

	private void initBar() {
		NavigationBar bar = (NavigationBar) view
				.findViewById(R.id.navigation_top_bar);

		TextView title = (TextView) LayoutInflater.from(getActivity())
				.inflate(R.layout.navigation_bar_title, null);
		title.setText("我的");
		bar.setMiddleView(title);

		// Only login_type 2 gets the share button; its click shows the dialog that initDialog
		// builds after this method, which is in place before any tap can happen.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			View right = LayoutInflater.from(getActivity()).inflate(
					R.layout.bar_img, null);
			ImageView loca_img = (ImageView) right
					.findViewById(R.id.fragment_bar_img);
			loca_img.setImageResource(R.drawable.share_img);
			right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.show();
				}
			});
			bar.setRightView(right);
		}// if 结束
	}

	private void initDialog() {
		// The dialog is dismissed at the end so it stays hidden until the bar's share button calls
		// show(); it is built once per view and reused for every share.
		dialog = DialogUtil.showShare(getActivity());
		LinearLayout qq_zone = (LinearLayout) dialog
				.findViewById(R.id.share_qq_zone);
		// The four share rows use this fragment as listener, so their ids arrive in onClick as the
		// share_* cases.
		qq_zone.setOnClickListener(this);
		LinearLayout qq = (LinearLayout) dialog.findViewById(R.id.share_qq);
		qq.setOnClickListener(this);
		LinearLayout we_friend = (LinearLayout) dialog
				.findViewById(R.id.share_wechatmoments);
		we_friend.setOnClickListener(this);
		LinearLayout we_chat = (LinearLayout) dialog
				.findViewById(R.id.share_wechat);
		we_chat.setOnClickListener(this);

		dialog.dismiss();
	}

	private void initAttr() {
		// These assignments fill the static fields that refreshPoint() reads, so they point at
		// this view's dot images from here on.
		fabu_point_img = (ImageView) view.findViewById(R.id.fabu_point_img);
		order_point_img = (ImageView) view.findViewById(R.id.order_point_img);
		
		mine_isvip = (ImageView) view.findViewById(R.id.mine_isvip);
		mine_coupon_ll = (LinearLayout) view
				.findViewById(R.id.mine_coupon_ll);
		mine_fabu_ll = (LinearLayout) view
				.findViewById(R.id.mine_fabu_ll);
		open_vip_ll = (LinearLayout) view
				.findViewById(R.id.open_vip_ll);
		
		openVip = (TextView) view.findViewById(R.id.open_vip);
		openVip.setOnClickListener(this);
		// The badge is only made visible here, never hidden, so a non-VIP user sees whatever the
		// layout sets by default.
		if (App.getInstance().getPreUtils().is_vip.getValue()) {
			mine_isvip.setVisibility(View.VISIBLE);
			openVip.setText("我的会员");
		}else{
			openVip.setText("开通会员");
		}
		mineFabu = (TextView) view.findViewById(R.id.mine_fabu);
		mineFabu.setOnClickListener(this);
		mineCoupon = (TextView) view.findViewById(R.id.mine_coupon);
		mineCoupon.setOnClickListener(this);
		mineIcon = (ImageView) view.findViewById(R.id.mine_icon);
		mineIcon.setOnClickListener(this);
		mineTitle = (TextView) view.findViewById(R.id.mine_title);
		mineId = (TextView) view.findViewById(R.id.mine_id);
		// code_self must hold a non-null value here, since it is upper-cased directly.
		mineId.setText("ID：" + App.getInstance().getPreUtils().code_self.getValue().toUpperCase());
		((TextView) view.findViewById(R.id.mine_wallet))
				.setOnClickListener(this);
		((TextView) view.findViewById(R.id.mine_set)).setOnClickListener(this);
		((TextView) view.findViewById(R.id.mine_collection))
				.setOnClickListener(this);
		((TextView) view.findViewById(R.id.mine_order)).setOnClickListener(this);
		((TextView) view.findViewById(R.id.mine_pingjia)).setOnClickListener(this);
		// refresh() repeats the hiding for login_type 1; any other login_type keeps the rows and
		// gets the second default head picture.
		if (App.getInstance().getPreUtils().login_type.getValue() == 1) {
			mineIcon.setImageResource(R.drawable.head_pic1);
			open_vip_ll.setVisibility(View.GONE);
			mine_fabu_ll.setVisibility(View.GONE);
			mine_coupon_ll.setVisibility(View.GONE);
		} else {
			mineIcon.setImageResource(R.drawable.head_pic2);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Every case below sets its target class and extras on this one Intent before starting it.
		Intent intent = IIntent.getInstance();
		switch (v.getId()) {
		/** 分享 **/
		case R.id.share_qq_zone:
			// The first argument picks the target: true for QQ Zone here, false for plain QQ in
			// the next case.
			ShareUtil.addQQQZonePlatform(true, getActivity(), getActivity(),
					"极客工作", "你觉得工资够用吗？\n人才好找吗？\n 赚钱/找人，竟如此简单！",
					"http://share.example/");
			dialog.dismiss();
			break;

		case R.id.share_qq:
			ShareUtil.addQQQZonePlatform(false, getActivity(), getActivity(),
					"极客工作", "你觉得工资够用吗？\n人才好找吗？\n 赚钱/找人，竟如此简单！",
					"http://share.example/");
			dialog.dismiss();
			break;

		case R.id.share_wechatmoments:
			// The logo bitmap is decoded again on each tap; true sends to WeChat Moments, false in
			// the next case to a WeChat chat.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.share_logo);
			ShareUtil.wechatShare(true, getActivity(), intent, "极客工作",
					"你觉得工资够用吗？\n人才好找吗？\n 赚钱/找人，竟如此简单！", bmp);
			dialog.dismiss();
			break;

		case R.id.share_wechat:
			Bitmap bmp2 = BitmapFactory.decodeResource(getResources(),
					R.drawable.share_logo);
			ShareUtil.wechatShare(false, getActivity(), intent, "极客工作",
					"你觉得工资够用吗？\n人才好找吗？\n 赚钱/找人，竟如此简单！", bmp2);
			dialog.dismiss();
			break;

		case R.id.mine_icon:// 个人信息
			// The company screen opens only for login_type 2 with fabu_type POST_QIYE; every other
			// user gets the personal screen. It is started for result 101 so that onActivityResult
			// reloads the profile when it closes.
			if (App.getInstance().getPreUtils().login_type.getValue() == 2) {// 雇主
				if (App.getInstance().getPreUtils().fabu_type.getValue() == Config.POST_QIYE) {
					intent.setClass(getActivity(), CompanyInfoActivity.class);
				} else {
					intent.setClass(getActivity(), PersionInfoActivity.class);
				}
			} else {
				intent.setClass(getActivity(), PersionInfoActivity.class);
			}
			intent.putExtra("isFirstRegister", false);
			startActivityForResult(intent, 101);
			break;

		case R.id.open_vip:
			intent.setClass(getActivity(), OpenVipActivity.class);
			startActivity(intent);
			break;
		case R.id.mine_collection:// 我的收藏
			intent.setClass(getActivity(), MyCollectionActivity.class);
			startActivity(intent);
			break;

		case R.id.mine_pingjia:// 我的评价
			intent.setClass(getActivity(), PJFragmentActivity.class);
			startActivity(intent);
			break;

		case R.id.mine_fabu:// 我的发布 获得红点提示对应有序订单
			// Clearing the publish flag drops the combined tip_any_job_order flag only when no
			// order tip is left. Example: tip_any_job and tip_any_order both true, after this tap
			// tip_any_job is false and tip_any_job_order stays true because tip_any_order still
			// is.
			App.getInstance().getPreUtils().tip_any_job.setValue(false);
			if (!App.getInstance().getPreUtils().tip_any_order.getValue()) {
				// 如果没有新订单        我的-订单也没未读订单  让首页无工作与我无关
				App.getInstance().getPreUtils().tip_any_job_order.setValue(false);
			}
			intent.setClass(getActivity(), PublisherFabuActivity.class);
			startActivity(intent);
			break;

		case R.id.mine_order:// 我的订单 获得红点提示对应有序发布
			App.getInstance().getPreUtils().tip_any_order.setValue(false);
			// For login_type 2 the combined flag falls only when tip_any_job is also false; for
			// any other login_type it is cleared outright. The dots themselves update when
			// onResume calls refreshPoint after the opened screen returns.
			if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
				intent.setClass(getActivity(), PublisherOrderActivity.class);
				if (!App.getInstance().getPreUtils().tip_any_job.getValue()) {
					// 雇主如果没有新工作，和新雇主他的订单也没消息,让首页红点消息消失
					App.getInstance().getPreUtils().tip_any_job_order.setValue(false);
				}
			} else {
				intent.setClass(getActivity(), JobPartyOrderActivity.class);
				App.getInstance().getPreUtils().tip_any_job_order.setValue(false);
			}
			startActivity(intent);
			break;

		case R.id.mine_wallet:// 我的钱包
			intent.setClass(getActivity(), MyWalletActivity.class);// 我的钱包
			intent.putExtra("isChongzhi", false);
			startActivity(intent);
			break;

		case R.id.mine_coupon:
			intent.setClass(getActivity(), MyCouponActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("isResult", false);
			startActivity(intent);
			break;

		case R.id.mine_set:// 设置
			intent.setClass(getActivity(), SetActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void refresh() {
		// The avatar URL is URL.BASE_IMG followed by the stored showface; login_type 2 uses
		// getOptionsP display options and all others getOptionsJ.
		mineTitle.setText(App.getInstance().getPreUtils().showname.getValue());
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			ImageLoader.getInstance().displayImage(
					URL.BASE_IMG
							+ App.getInstance().getPreUtils().showface
									.getValue(), mineIcon,
					App.getInstance().getOptionsP());
		} else {
			ImageLoader.getInstance().displayImage(
					URL.BASE_IMG
							+ App.getInstance().getPreUtils().showface
									.getValue(), mineIcon,
					App.getInstance().getOptionsJ());
		}
		if (App.getInstance().getPreUtils().login_type.getValue() == 1) {
			open_vip_ll.setVisibility(View.GONE);
			mine_fabu_ll.setVisibility(View.GONE);
			mine_coupon_ll.setVisibility(View.GONE);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			getInfo();
		}
	}

	private void getInfo() {
		RequestParams params = new RequestParams();
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		String url;
		// Same choice as the mine_icon case: company endpoint for login_type 2 with POST_QIYE,
		// publisher endpoint for other login_type 2 users, hunter endpoint otherwise.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			if (App.getInstance().getPreUtils().fabu_type.getValue() == Config.POST_QIYE) {
				url = URL.company_info_query;
			} else {
				url = URL.userpublisher_info_query;
			}
		} else {
			url = URL.userhunter_info_query;
		}
		AbLogUtil.d(url + "?" + params.toString());
		new AsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					AbLogUtil.d(content);
					// The stored name comes from company_name for company publishers and true_name
					// for everyone else. refresh() runs whether flag() is true or not, so a failed
					// flag repaints the old stored values; any exception from parsing or missing
					// data is swallowed and leaves the screen as it was.
					CompanyModel info = JSONObject.parseObject(content,
							CompanyModel.class);
					if (info.flag()) {
						if (App.getInstance().getPreUtils().login_type
								.getValue() == 2) {
							if (App.getInstance().getPreUtils().fabu_type
									.getValue() == Config.POST_QIYE) {
								App.getInstance().getPreUtils().showname
										.setValue(info.data.info.company_name);
							} else {
								App.getInstance().getPreUtils().showname
										.setValue(info.data.info.true_name);
							}
						} else {
							App.getInstance().getPreUtils().showname
									.setValue(info.data.info.true_name);
						}
						App.getInstance().getPreUtils().showface
								.setValue(info.data.info.icon_face);
					}
					refresh();
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// Network failures are handed to BaseFragment's linkError; the stored profile is
				// left untouched.
				linkError();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the dots from the flags, e.g. after returning from the publish list, where
		// tip_any_job was cleared on the way in.
		refreshPoint();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A newer fragment may already hold the fields; only this one's views are let go.
		if (fabu_point_img == view.findViewById(R.id.fabu_point_img)) {
			fabu_point_img = order_point_img = null;
		}
	}

	/**
	 * Each dot follows one flag: the publish dot tracks tip_any_job, the order dot tracks
	 * tip_any_order; tip_any_job_order is not shown here.
	 */
	public static void refreshPoint() {
		if (App.getInstance().getPreUtils().tip_any_job.getValue()) {
			fabu_point_img.setVisibility(View.VISIBLE);
		}else{
			fabu_point_img.setVisibility(View.GONE);
		}
		
		if (App.getInstance().getPreUtils().tip_any_order.getValue()) {
			order_point_img.setVisibility(View.VISIBLE);
		}else{
			order_point_img.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result, whatever its request or result code, triggers a fresh profile fetch so
		// edits made in the opened screen show up.
		getInfo();
	}
}
