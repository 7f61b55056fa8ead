/*
 * Drives hunter scenarios under Robolectric. Each test first builds server state over HTTP: a
 * publisher account via publisher(), jobs via publish(), hunter accounts via hunter(), and orders
 * via working() or agreeAndPay(). It then logs the hunter into NavActivity, walks the screens,
 * checks view texts, toasts, dialogs and started intents, and cross-checks the outcome by querying
 * the server again through ok(). publisher() must run before publish, pubId, pubOrder, agreeAndPay
 * or working, because those read the pubMobile and pubToken fields it sets. Tests that need a
 * finished shift move the server clock forward and restore it in finally.
 */
package com.zendenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.Tencent;
import com.zendenor.map.MapAddressActivity;
import com.zendenor.order.R;
import com.telrara.URL;
import com.telrara.pullview.PullToRefreshView;
import com.zendenor.ui.job.EarnCoinsActivity;
import com.zendenor.ui.job.InviteRecordActivity;
import com.zendenor.ui.job.JobOrderDetailActivity;
import com.zendenor.ui.job.JobOrderDetailUnActivity;
import com.zendenor.ui.job.JobPartyOrderActivity;
import com.zendenor.ui.job.RefuseActivity;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.mine.PersionInfoActivity;
import com.zendenor.ui.mine.pingjia.PJActivity;
import com.zendenor.ui.mine.pingjia.PJFragmentActivity;
import com.zendenor.ui.talent.ComPJTalentActivity;
import com.zendenor.ui.talent.TOfficeDetailActivity;

/** What a hunter does, through the app's screens against the API replacement. */
public class HunterTest extends AppTestBase {
	/**
	 * Set by publisher() and read by the setup helpers during the running test; pubToken is reused
	 * for every publisher call, so the publisher is never logged in again.
	 */
	private String pubMobile, pubToken;

	/**
	 * Two jobs are published, so the detail page of the newest one lists the older one among the
	 * publisher's other jobs. Tapping that row must swap the page content in place, and the back
	 * button must return to the publisher tab instead of closing the screen.
	 */
	@Test
	public void viewJobFavouriteItAndSeeItsPlace() throws Exception {
		publisher();
		publish("装卸工", 2, "0");
		String job = publish("仓库搬运", 1, "0");
		String hunter = hunter(true);
		TOfficeDetailActivity d = openJob(login(1, hunter, NavActivity.class));
		until(() -> text(d, R.id.order_name).equals("仓库搬运"));
		// start(1) is 08:00 tomorrow, the same start_time publish() sends; only the prefix is
		// compared, so whatever the screen appends after the hour range is ignored.
		assertTrue(text(d, R.id.gzsj).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(start(1)) + " 08:00 - 17:00"));
		assertEquals("200 元/天", text(d, R.id.daiyu));
		assertEquals("李老板", text(d, R.id.bianhao_desc));
		assertEquals("东长安街1号", text(d, R.id.workaddress));
		assertEquals("抢单", text(d, R.id.is_send_job));

		click(d, R.id.t_office_collect);
		assertEquals("收藏成功", toast());
		// The server's favourite list is checked after each toggle, so a toast alone cannot pass
		// the test; the second click must remove the only entry.
		assertEquals(job, ok("UserHunter/jobFavList", "token", token()).getJSONArray("job_fav_list")
				.getJSONObject(0).getString("id"));
		click(d, R.id.t_office_collect);
		assertEquals("取消收藏成功", toast());
		assertTrue(ok("UserHunter/jobFavList", "token", token()).getJSONArray("job_fav_list").isEmpty());

		click(d, R.id.tab_title_2);
		assertEquals(View.VISIBLE, d.findViewById(R.id.publisher_detail_ll).getVisibility());
		assertEquals("李老板", text(d, R.id.p_company_name));
		assertEquals("联系地址:北京市东城区东长安街1号", text(d, R.id.p_company_address));
		// The publisher is new and has no reviews, so the count reads zero and the empty-state
		// view is shown.
		assertEquals("全0条", text(d, R.id.p_company_pj_count));
		assertEquals(View.VISIBLE, d.findViewById(R.id.is_no_pj).getVisibility());
		ListView others = (ListView) d.findViewById(R.id.job_listview);
		assertTrue(rowText(others, 0).contains("装卸工"));
		// performItemClick with a null view and position 0 fires the list's item listener as a tap
		// on the first row would.
		others.performItemClick(null, 0, 0);
		until(() -> text(d, R.id.order_name).equals("装卸工"));
		click(d, R.id.title_left_btn); // 返回发布方
		assertEquals(View.VISIBLE, d.findViewById(R.id.publisher_detail_ll).getVisibility());
		assertFalse(d.isFinishing());

		click(d, R.id.tab_title_1);
		click(d, R.id.work_address_pos);
		// The expected coordinates are the loc_x and loc_y values that publish() saved for the
		// job.
		MapAddressActivity map = waitStarted(MapAddressActivity.class);
		assertEquals("东长安街1号", text(map, R.id.address_title));
		assertEquals("北京市 北京市 东城区", text(map, R.id.map_address_area));
		assertEquals("经度：116.41    纬度：39.91", text(map, R.id.map_address_loc));
	}

	/**
	 * A hunter without a saved profile is blocked from grabbing. After saveProfile and a fresh
	 * login, the grab also requires the insurance box. Once it is sent, the server lists the order
	 * in group 1 as made by the hunter, and a second hunter's grab of the same job is refused.
	 */
	@Test
	public void grabIsRefusedUntilTheProfileIsSaved() throws Exception {
		publisher();
		String job = publish("临时电工", 1, "0");
		String hunter = hunter(false);
		TOfficeDetailActivity d = openJob(login(1, hunter, NavActivity.class));
		until(() -> text(d, R.id.order_name).equals("临时电工"));
		((CheckBox) d.findViewById(R.id.baoxian_check)).setChecked(true);
		// The insurance box is ticked first, so only the missing profile can stop the grab here.
		click(d, R.id.save_button);
		assertEquals("请完善个人简历!", text(dialog(), R.id.dialog_title));
		dialog().findViewById(R.id.tishi_btn).performClick();
		waitStarted(PersionInfoActivity.class);
		// Nothing reached the server: order group 1 is still empty for this hunter.
		assertTrue(orders(token(), 1).isEmpty());

		saveProfile(token()); // as on the résumé screen; the next login brings info_saved "1"
		TOfficeDetailActivity d2 = openJob(login(1, hunter, NavActivity.class));
		until(() -> text(d2, R.id.order_name).equals("临时电工"));
		// d2 is a new screen whose insurance box starts unticked, so the first tap must produce
		// the insurance toast; trim() drops any padding around the toast text.
		click(d2, R.id.save_button);
		assertEquals("请您阅读并同意投保须知", toast().trim());
		((CheckBox) d2.findViewById(R.id.baoxian_check)).setChecked(true);
		click(d2, R.id.save_button);
		until(() -> text(dialog(), R.id.tishi_text).equals("已成功递交简历请耐心等候通知"));
		dialog().findViewById(R.id.tishi_btn).performClick();
		assertTrue(d2.isFinishing());
		JSONArray pending = orders(token(), 1);
		assertEquals(job, pending.getJSONObject(0).getString("job_id"));
		// from_hunter must be "1" for an order made by grabbing.
		assertEquals("1", pending.getJSONObject(0).getString("from_hunter"));

		// 同一个职位再抢一次：服务器拒绝
		String again = hunter(true);
		// The server answers this second grab with a non-zero code, so the raw post() reply is
		// parsed here; ok() would fail the test.
		assertEquals("该职位已被接单或已结束",
				JSONObject.parseObject(post("OrderHunter/wantJob", "token", login(again, 1), "id", job)).getString("msg"));
	}

	/**
	 * Fourteen grabbed jobs are spread over the tabs: jobs 0 to 10 stay pending, 11 is agreed, 12
	 * is agreed and paid, and 13 is cancelled. The pending tab pages by ten with the newest first,
	 * so page one runs from 岗位10 down to 岗位1, and the pull-up adds 岗位0 as row 10.
	 */
	@Test
	public void ordersByTabWithPaging() throws Exception {
		publisher();
		String hunter = hunter(true);
		String ht = login(hunter, 1);
		String[] jobs = new String[14];
		for (int i = 0; i < jobs.length; i++) {
			// Job i starts on day i+1, so no two jobs share a start date.
			jobs[i] = publish("岗位" + i, i + 1, "0");
			ok("OrderHunter/wantJob", "token", ht, "id", jobs[i]);
		}
		// The last three jobs are moved out of the pending group: one agreed, one agreed and paid,
		// and one cancelled with a reason.
		ok("UserPublish/agreeJob", "token", pubToken, "id", jobs[11]);
		agreeAndPay(jobs[12]);
		ok("UserPublish/canceJob", "token", pubToken, "id", jobs[13], "cancel_msg", "人已招满");

		ActivityController<JobPartyOrderActivity> c = myOrders(login(1, hunter, NavActivity.class));
		JobPartyOrderActivity a = c.get();
		ListView lv = (ListView) a.findViewById(R.id.job_party_order_listview);
		until(() -> lv.getAdapter().getCount() == 10);
		assertTrue(rowText(lv, 0).contains("岗位10"));
		// The row must show the 200 wage that publish() sends, with a per-day unit.
		assertTrue(rowText(lv, 0).contains("200/天"));
		pullUp(lv, (PullToRefreshView) a.findViewById(R.id.mPullRefreshView));
		until(() -> lv.getAdapter().getCount() == 11);
		assertTrue(rowText(lv, 10).contains("岗位0"));

		// a tab picked while a load-more still waits for its answer loads at once
		ServerSocket mute = new ServerSocket(0); // takes the connection, answers nothing
		String list = URL.OrderHunter_orderList;
		URL.OrderHunter_orderList = "http://127.0.0.1:" + mute.getLocalPort() + "/";
		pullUp(lv, (PullToRefreshView) a.findViewById(R.id.mPullRefreshView));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the load-more is sent
		URL.OrderHunter_orderList = list;
		// Toasts from the earlier loads are cleared, so the toast check below sees only what the
		// tab clicks produce.
		ShadowToast.reset();
		click(a, R.id.tv_guid2);
		// The agreed job must be the only row in tab 2, even though the load-more sent to the
		// silent socket never got an answer.
		until(() -> lv.getAdapter().getCount() == 1);
		assertTrue(rowText(lv, 0).contains("岗位11"));
		// Closing the socket ends the waiting request only after the tab switch has been checked.
		mute.close();
		click(a, R.id.tv_guid4);
		// No order has been completed, so the finished tab must show its empty toast and an empty
		// list.
		assertEquals("暂无已完成的订单", toast());
		assertEquals(0, lv.getAdapter().getCount());
		click(a, R.id.tv_guid5);
		until(() -> lv.getAdapter().getCount() == 1);
		assertTrue(rowText(lv, 0).contains("岗位13"));
		// The cancelled job appears in tab 5 with the refusal label.
		assertTrue(rowText(lv, 0).contains("拒绝"));
		click(a, R.id.tv_guid3);
		until(() -> lv.getAdapter().getCount() == 1);
		assertTrue(rowText(lv, 0).contains("岗位12"));
		lv.performItemClick(null, 0, 0);
		JobOrderDetailActivity paid = waitStarted(JobOrderDetailActivity.class);
		until(() -> text(paid, R.id.status_title).equals("待到岗"));
		// For a paid order waiting for arrival, the button group is hidden.
		assertEquals(View.GONE, paid.findViewById(R.id.tab_group).getVisibility());
		click(paid, R.id.chat_img_in_publisher);
		// The chat intent must carry the publisher's server id and the true_name saved by
		// publisher().
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(pubId(), chat.getStringExtra("im_to_user_id"));
		assertEquals("李老板", chat.getStringExtra("im_to_user_name"));
		click(paid, R.id.navigation_imageview);
		// The call button must dial the mobile number of the account created in publisher().
		assertEquals("tel:" + pubMobile,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString());
	}

	/**
	 * The publisher gets wallet money and buys membership before sending two invitations. The
	 * hunter accepts the first and refuses the second. Each time the order list is resumed, it
	 * must select the tab that now holds the changed order.
	 */
	@Test
	public void acceptOneInvitationAndRefuseAnother() throws Exception {
		publisher();
		server.addMoney(pubMobile, "2", "500");
		ok("OrderPublish/makeVipOutTradeNo", "token", pubToken, "vip_date_type", "1", "user_my_money", "1");
		String hunter = hunter(true);
		String hid = ok("Account/baseInfo", "token", login(hunter, 1)).getString("user_id");
		// Invitations are published with is_send_job "1"; the detail screen shows that flag with
		// the other label than the grab jobs in the first test.
		String j1 = publish("邀请一", 1, "1"), j2 = publish("邀请二", 2, "1");
		ok("OrderPublish/sendJob", "token", pubToken, "job_id", j1, "hunter_id", hid);
		ok("OrderPublish/sendJob", "token", pubToken, "job_id", j2, "hunter_id", hid);

		ActivityController<JobPartyOrderActivity> c = myOrders(login(1, hunter, NavActivity.class));
		ListView lv = (ListView) c.get().findViewById(R.id.job_party_order_listview);
		// Newest first: j2 is row 0 and j1, published earlier, is row 1.
		until(() -> lv.getAdapter().getCount() == 2);
		assertTrue(rowText(lv, 1).contains("邀请一"));

		lv.performItemClick(null, 1, 1);
		JobOrderDetailUnActivity un = waitStarted(JobOrderDetailUnActivity.class);
		until(() -> text(un, R.id.order_name).equals("邀请一"));
		assertEquals("请您在倒计时结束之前进行操作 ", text(un, R.id.watting_desc));
		// The pattern accepts anything from 01:50:00 to 01:59:59, which leaves ten minutes of
		// slack for the test's own run time.
		assertTrue(text(un, R.id.watting_desc_time_seconds).matches("01:5\\d:\\d\\d")); // 2 小时内确认
		assertEquals("找人", text(un, R.id.is_send_job));
		click(un, R.id.tab_2);
		// Accepting is refused until the insurance box is ticked.
		assertEquals("请先阅读并同意《保险协议》", toast());
		((CheckBox) un.findViewById(R.id.baoxian_check)).setChecked(true);
		click(un, R.id.tab_2);
		until(un::isFinishing);
		// On the publisher side order_stat "1" shows that the acceptance reached the server.
		assertEquals("1", pubOrder(j1).getString("order_stat"));
		c.pause().resume(); // 回到列表：跳到待付款
		// Selection and row count are checked together, so a stale list under a newly selected tab
		// cannot satisfy the wait.
		until(() -> c.get().findViewById(R.id.tv_guid2).isSelected() && lv.getAdapter().getCount() == 1);
		assertTrue(rowText(lv, 0).contains("邀请一"));
		lv.performItemClick(null, 0, 0);
		JobOrderDetailActivity unpaid = waitStarted(JobOrderDetailActivity.class);
		until(() -> text(unpaid, R.id.status_title).equals("待付款"));
		assertEquals("等待发布方付款~", text(unpaid, R.id.status_desc));
		assertEquals(View.GONE, unpaid.findViewById(R.id.tab_group).getVisibility());

		// Back on the first tab, only j2 is still pending.
		click(c.get(), R.id.tv_guid1);
		until(() -> lv.getAdapter().getCount() == 1);
		lv.performItemClick(null, 0, 0);
		JobOrderDetailUnActivity un2 = waitStarted(JobOrderDetailUnActivity.class);
		click(un2, R.id.tab_1);
		RefuseActivity r = waitStarted(RefuseActivity.class);
		click(r, R.id.save_button);
		// Saving with no reason chosen or typed must be rejected.
		assertEquals("请填写拒绝理由", toast());
		click(r, R.id.refuse_1);
		type(r, R.id.refuse_4, "家里有事");
		// Without this step, the typed reason may not yet be handled by the screen when save is
		// tapped.
		step();
		click(r, R.id.save_button);
		assertEquals("已拒绝", toast());
		assertTrue(r.isFinishing() && un2.isFinishing());
		// The stored reason joins the chosen preset's label and the typed text with a comma.
		// Reading the label from the screen keeps the test independent of its wording.
		String reason = text(r, R.id.refuse_1) + ",家里有事";
		JSONObject refusedRow = ok("UserPublish/queryJob", "token", pubToken, "job_group_type", "3", "offset", "0",
				"length", "10").getJSONArray("item_list").getJSONObject(0);
		assertEquals(j2, refusedRow.getString("id"));
		// The publisher must see the refused invitation in group 3 with order_stat "4" and the
		// exact joined reason.
		assertEquals("4", refusedRow.getString("order_stat"));
		assertEquals(reason, refusedRow.getString("cancel_msg"));
		c.pause().resume(); // 跳到已拒绝
		until(() -> c.get().findViewById(R.id.tv_guid5).isSelected() && lv.getAdapter().getCount() == 1);
		lv.performItemClick(null, 0, 0);
		// started() is used instead of waitStarted() because the controller is needed later to
		// pause and resume this screen.
		ActivityController<JobOrderDetailUnActivity> rc = started(JobOrderDetailUnActivity.class);
		JobOrderDetailUnActivity refused = rc.get();
		until(() -> text(refused, R.id.content_desc2).equals(reason));
		assertEquals("已拒绝", text(refused, R.id.status_title));
		assertEquals(View.GONE, refused.findViewById(R.id.tab_group).getVisibility());

		login(hunter, 1); // 在别处登录：这里的登录失效，再回到详情就去登录
		// The test expects that resuming with the replaced token closes the detail and starts
		// LoginActivity.
		rc.pause().resume();
		until(refused::isFinishing);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * A working order is built through the API. The server clock is then moved to just after the
	 * shift ends on the start day, so the hunter may end work, and the hunter rates the publisher
	 * on screen.
	 */
	@Test
	public void endWorkAndRateThePublisher() throws Exception {
		publisher();
		String hunter = hunter(true);
		String job = publish("装修小工", 1, "0");
		String order = working(job, login(hunter, 1));
		// start(1) plus 9 h is 17:00 tomorrow. Subtracting now and dividing by 1000 gives the
		// seconds left, and +120 lands two minutes past it. If now is 10:00 today, that is 31 h =
		// 111600 s, and shift = 111720.
		long shift = (start(1) + 9 * 3600000L - System.currentTimeMillis()) / 1000 + 120;
		server.advanceClock(shift);
		// The shift is undone in finally, so a failed assertion cannot leave the server clock
		// moved for later tests.
		try {
			ActivityController<JobPartyOrderActivity> c = myOrders(login(1, hunter, NavActivity.class));
			ListView lv = (ListView) c.get().findViewById(R.id.job_party_order_listview);
			click(c.get(), R.id.tv_guid3);
			until(() -> lv.getAdapter().getCount() == 1);
			lv.performItemClick(null, 0, 0);
			JobOrderDetailActivity d = waitStarted(JobOrderDetailActivity.class);
			until(() -> text(d, R.id.status_title).equals("工作中"));
			// The screen shows the order id with a D prefix.
			assertEquals("D" + order, text(d, R.id.bianhao_desc));
			assertEquals(View.VISIBLE, d.findViewById(R.id.tab_2).getVisibility());
			assertEquals("工作结束", text(d, R.id.tab_2));

			click(d, R.id.tab_2);
			until(() -> text(d, R.id.status_title).equals("已完成"));
			assertEquals("本次收入：200元", text(d, R.id.status_desc));
			assertEquals("3", pubOrder(job).getString("order_stat"));
			// After ending work, the hunter's balance must equal the 200 wage of the job.
			assertEquals("200.00", ok("Money/myMoney", "token", token()).getString("money_balance"));
			assertEquals("开始评价", text(d, R.id.tab_1));
			assertEquals(View.VISIBLE, d.findViewById(R.id.tab_1).getVisibility());

			click(d, R.id.tab_1);
			PJActivity pj = waitStarted(PJActivity.class);
			click(pj, R.id.save_button);
			// Saving before any star is set must be rejected.
			assertEquals("请打分", toast());
			((RatingBar) pj.findViewById(R.id.pingji_1)).setRating(4);
			((RatingBar) pj.findViewById(R.id.pingji_2)).setRating(5);
			((RatingBar) pj.findViewById(R.id.pingji_3)).setRating(3);
			type(pj, R.id.discuss_content, "老板人很好");
			step();
			click(pj, R.id.save_button);
			assertEquals("评价成功", toast());
			assertTrue(pj.isFinishing());
			JSONObject list = ok("UserAny/publishDiscussList", "token", token(), "user_id_to", pubId(), "offset", "0",
					"length", "10");
			assertEquals("老板人很好", list.getJSONArray("target_discuss_list").getJSONObject(0).getString("des"));
			// score1_sum is 4 because this is the only review and its first rating bar was set to
			// 4.
			assertEquals("4", list.getJSONObject("publish_discuss").getString("score1_sum"));
			c.pause().resume(); // 评价后跳到已完成
			until(() -> c.get().findViewById(R.id.tv_guid4).isSelected() && lv.getAdapter().getCount() == 1);
		} finally {
			server.advanceClock(-shift);
		}
	}

	/**
	 * Both reviews are posted over the API inside the moved-clock window. A second job by the same
	 * publisher is then opened, so its publisher tab lists the hunter's review, and the hunter
	 * replies on screen to the publisher's review.
	 */
	@Test
	public void allReviewsOfThePublisherAndReplyToMine() throws Exception {
		publisher();
		String hunter = hunter(true);
		String ht = login(hunter, 1);
		String job = publish("会场布置", 1, "0");
		String order = working(job, ht);
		long shift = (start(1) + 9 * 3600000L - System.currentTimeMillis()) / 1000 + 120;
		server.advanceClock(shift);
		try {
			ok("OrderHunter/end", "token", ht, "id", order);
			ok("OrderHunter/discuss", "token", ht, "id", order, "score1", "5", "score2", "4", "score3", "3", "des",
					"环境不错");
			ok("OrderPublish/discuss", "token", pubToken, "id", order, "score1", "5", "score2", "5", "score3", "5",
					"des", "准时到岗");
		} finally {
			server.advanceClock(-shift);
		}
		// Published on day 2 after the clock is restored, this is the newest job, so openJob picks
		// it.
		publish("会场拆除", 2, "0");

		NavActivity nav = login(1, hunter, NavActivity.class);
		TOfficeDetailActivity d = openJob(nav);
		until(() -> text(d, R.id.order_name).equals("会场拆除"));
		click(d, R.id.tab_title_2);
		// With one review the count reads "全1条》"; the first test's empty publisher shows "全0条".
		assertEquals("全1条》", text(d, R.id.p_company_pj_count));
		assertTrue(rowText((ListView) d.findViewById(R.id.company_pingjia_listview), 0).contains("环境不错"));
		click(d, R.id.p_company_pj_count);
		ComPJTalentActivity all = waitStarted(ComPJTalentActivity.class);
		ListView lv = (ListView) all.findViewById(R.id.talent_pingjialistview);
		until(() -> lv.getAdapter().getCount() == 1);
		assertTrue(rowText(lv, 0).contains("环境不错"));
		// The row must show the reviewer's true_name from saveProfile().
		assertTrue(rowText(lv, 0).contains("王小二"));
		assertEquals("工作环境", text(all, R.id.pingjia_item_tx1));

		click(nav, R.id.mine_btn);
		until(() -> nav.findViewById(R.id.mine_pingjia) != null);
		click(nav, R.id.mine_pingjia);
		PJFragmentActivity mine = waitStarted(PJFragmentActivity.class);
		ListView toMe = (ListView) mine.findViewById(R.id.pj_by_persion_listview);
		until(() -> toMe.getAdapter().getCount() == 1);
		assertTrue(rowText(toMe, 0).contains("准时到岗"));
		// The reply button lives in the row view, so a row is drawn from the adapter and its
		// button is tapped directly.
		View row = toMe.getAdapter().getView(0, null, toMe);
		row.findViewById(R.id.pingjia_hf_img).performClick();
		Dialog hf = ShadowDialog.getLatestDialog();
		assertTrue(hf.isShowing());
		hf.findViewById(R.id.send_btn_detail).performClick();
		// An empty reply must be rejected.
		assertEquals("请输入回复内容", toast());
		((TextView) hf.findViewById(R.id.review_content)).setText("谢谢老板");
		hf.findViewById(R.id.send_btn_detail).performClick();
		assertEquals("回复成功", toast());
		// The list must still hold one row, and that row now includes the reply text.
		until(() -> toMe.getAdapter().getCount() == 1 && rowText(toMe, 0).contains("谢谢老板"));
	}

	/**
	 * A friend registers with the hunter's user id as invitation code and saves a profile. The
	 * records screen must show one invite worth 5.00 with a masked number and the
	 * completed-profile state. Ten more invites then make eleven records, so a second page is
	 * needed, and a failed pull-up must be retried.
	 */
	@Test
	public void earnCoinsShareAndSeeInviteRecords() throws Exception {
		String hunter = hunter(true);
		String hid = ok("Account/baseInfo", "token", login(hunter, 1)).getString("user_id");
		String friend = newMobile();
		post("Sms/register", "mobile", friend, "user_type", "1");
		ok("Account/register", "mobile", friend, "psd", "123456", "user_type", "1", "verification",
				server.smsCode(friend), "invitation_code", hid);
		saveProfile(login(friend, 1));

		NavActivity nav = login(1, hunter, NavActivity.class);
		click(nav, R.id.main_second_ll);
		EarnCoinsActivity e = waitStarted(EarnCoinsActivity.class);
		assertEquals("ID:" + hid, text(e, R.id.jober_id_tx));
		click(e, R.id.qq);
		// The QQ share must target the share URL, and the moments button must send a
		// timeline-scene request.
		assertEquals("http://share.example/", Tencent.lastShare.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
		click(e, R.id.wechat_moment);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);

		click(e, R.id.yaoqing_his);
		InviteRecordActivity r = waitStarted(InviteRecordActivity.class);
		ListView lv = (ListView) r.findViewById(R.id.invite_record_listview);
		until(() -> lv.getAdapter().getCount() == 1);
		assertEquals("5.00元", text(r, R.id.invitation_money_all));
		assertEquals("1人", text(r, R.id.invitation_count_all));
		String row = rowText(lv, 0);
		// Masking keeps the first three digits and the digits from index 7 on; for 13812345678
		// that reads 138****5678. The row is passed as the message, so a failure shows what was
		// drawn.
		assertTrue(row, row.contains(friend.substring(0, 3) + "****" + friend.substring(7)));
		assertTrue(row, row.contains("资料已完善"));

		// a load-more that fails is asked again for the same page
		for (int i = 0; i < 10; i++) {
			String f = newMobile();
			post("Sms/register", "mobile", f, "user_type", "1");
			ok("Account/register", "mobile", f, "psd", "123456", "user_type", "1", "verification",
					server.smsCode(f), "invitation_code", hid);
		}
		click(e, R.id.yaoqing_his);
		InviteRecordActivity r2 = waitStarted(InviteRecordActivity.class);
		ListView lv2 = (ListView) r2.findViewById(R.id.invite_record_listview);
		// The first page holds ten of the eleven records.
		until(() -> lv2.getAdapter().getCount() == 10);
		String list = URL.UserAny_invitationList;
		URL.UserAny_invitationList = list + "Gone"; // the server can't be reached for a moment
		pullUp(lv2, (PullToRefreshView) r2.findViewById(R.id.mPullRefreshView));
		// The failed load-more must show the connection error toast.
		assertEquals("连接服务器失败，请稍后再试", toast());
		URL.UserAny_invitationList = list;
		// Once the URL is restored, the retry must fetch the same second page, giving exactly 11
		// rows with none skipped or repeated.
		pullUp(lv2, (PullToRefreshView) r2.findViewById(R.id.mPullRefreshView));
		until(() -> lv2.getAdapter().getCount() == 11);
	}

	// ---------- setup through the API ----------

	/** A personal publisher with a saved profile; its token stays valid (it never logs in on screen). */
	private void publisher() throws Exception {
		// The profile is saved before any job is published, so its true_name and address appear on
		// the job and map screens.
		pubMobile = account(2);
		pubToken = login(pubMobile, 2);
		// The sub-type is set before the call to the personal-publisher infoSave endpoint.
		ok("UserAny/setUserTypeSub", "token", pubToken, "user_type_sub", "1");
		ok("UserPublishPeronal/infoSave", "token", pubToken, "true_name", "李老板", "work_address", "北京市东城区东长安街1号",
				"self_des", "个人发布");
	}

	/**
	 * Looked up on each call rather than stored, so it only needs pubToken.
	 */
	private String pubId() throws Exception {
		return ok("Account/baseInfo", "token", pubToken).getString("user_id");
	}

	/** 08:00 on the day `day` days from today. */
	private static long start(int day) {
		// Calendar.add rolls over month and year, so day 1 on a month's last day gives the 1st of
		// the next month. The time fields are then set to 08:00:00.000 in the default time zone.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, 8);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Publishes a job in 北京市东城区 (where the location stand-in puts the phone); returns its id. */
	private String publish(String position, int day, String sendJob) throws Exception {
		// start_time is formatted from the same start(day), so screens can be checked against
		// start(1).
		ok("UserPublish/saveJob", "token", pubToken, "province_name", "北京市", "city_name", "北京市", "city_area_name",
				"东城区", "loc_x", "116.41", "loc_y", "39.91", "position_id", "", "position_name", position, "money", "200",
				"requirements", "能吃苦", "work_years", "1-3年", "edu_max", "本科", "start_time",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start(day)), "work_address", "东长安街1号", "work_des",
				"搬运货物", "welfare", "", "is_send_job", sendJob);
		// The id is read as the single row of group 1 with length 1, which relies on the server
		// listing the newest job first.
		return ok("UserPublish/queryJob", "token", pubToken, "job_group_type", "1", "offset", "0", "length", "1")
				.getJSONArray("item_list").getJSONObject(0).getString("id");
	}

	/** The hunter grabs the job, the publisher agrees, pays and confirms arrival; returns the order id. */
	private String working(String job, String hunterToken) throws Exception {
		// Order matters: the grab creates the order, agreeAndPay needs it before agreeing, and
		// setWorking needs the paid order's id.
		ok("OrderHunter/wantJob", "token", hunterToken, "id", job);
		String order = agreeAndPay(job);
		ok("OrderPublish/setWorking", "token", pubToken, "id", order);
		return order;
	}

	/** The publisher agrees to the hunter's grab and pays (coupon + wallet); returns the order id. */
	private String agreeAndPay(String job) throws Exception {
		// Each call adds 1000 to the publisher wallet and pays with the first listed coupon plus
		// wallet money (user_my_money "1").
		ok("UserPublish/agreeJob", "token", pubToken, "id", job);
		String order = pubOrder(job).getString("order_id");
		server.addMoney(pubMobile, "2", "1000");
		// Precondition: the publisher has at least one coupon, because getJSONObject(0) reads the
		// first one.
		String coupon = ok("UserAny/moneyTicketList", "token", pubToken, "offset", "0", "length", "10")
				.getJSONArray("target_list").getJSONObject(0).getString("id");
		ok("OrderPublish/makeOutTradeNo", "token", pubToken, "id", order, "money_ticket_id", coupon, "user_my_money", "1");
		return order;
	}

	/** The job's order as the publisher sees it. */
	private JSONObject pubOrder(String job) throws Exception {
		return ok("UserPublish/detailJob", "token", pubToken, "id", job).getJSONObject("job");
	}

	/**
	 * Returns the mobile number, not a token. With saved false, the account has no profile, which
	 * the grab test uses to reach the résumé prompt.
	 */
	private static String hunter(boolean saved) throws Exception {
		String m = account(1);
		if (saved)
			saveProfile(login(m, 1));
		return m;
	}

	private static void saveProfile(String token) throws Exception {
		// The fields are fixed, so every saved hunter is named 王小二 and expects a wage of 200.
		ok("UserHunter/infoSave", "token", token, "true_name", "王小二", "sex", "1", "age", "28", "edu_max", "本科",
				"work_years", "1-3年", "position_name", "电工", "express_money", "200", "live_address", "北京市东城区");
	}

	/** Logs in over HTTP; returns the token. */
	private static String login(String mobile, int type) throws Exception {
		// Every account shares one password, so only mobile and type vary. Each call issues a new
		// token, and the invitation test relies on this to end the on-screen session.
		return ok("Account/login", "mobile", mobile, "psd", "123456", "user_type", String.valueOf(type)).getString("token");
	}

	private static JSONArray orders(String token, int group) throws Exception {
		// Fetches one page of up to 20 orders from the given server-side group.
		return ok("OrderHunter/orderList", "token", token, "order_group_type", String.valueOf(group), "offset", "0",
				"length", "20").getJSONArray("order_list");
	}

	private static JSONObject ok(String action, String... kv) throws Exception {
		// Fails the test, naming the action and the server's msg, unless code is "0". It returns
		// data, or an empty object when data is absent, so callers can chain getters without a
		// null check.
		JSONObject j = JSONObject.parseObject(post(action, kv));
		assertEquals(action + ": " + j.getString("msg"), "0", j.getString("code"));
		return j.getJSONObject("data") == null ? new JSONObject() : j.getJSONObject("data");
	}

	// ---------- screens ----------

	/** 职位 tab, then the first (newest) job. */
	private static TOfficeDetailActivity openJob(NavActivity nav) {
		// The list is used only once it exists and has rows, because the job tab fills it after
		// its request returns. Toasts are then reset, so checks see only those raised on the
		// detail screen.
		click(nav, R.id.office_btn);
		until(() -> nav.findViewById(R.id.my_listview) != null
				&& ((ListView) nav.findViewById(R.id.my_listview)).getAdapter().getCount() > 0);
		ListView lv = (ListView) nav.findViewById(R.id.my_listview);
		lv.performItemClick(null, 0, 0);
		ShadowToast.reset();
		return waitStarted(TOfficeDetailActivity.class);
	}

	/** 我的 tab, then 我的订单. */
	private static ActivityController<JobPartyOrderActivity> myOrders(NavActivity nav) {
		// The order entry is clicked only once the mine tab has built it; toasts are reset as in
		// openJob.
		click(nav, R.id.mine_btn);
		until(() -> nav.findViewById(R.id.mine_order) != null);
		click(nav, R.id.mine_order);
		ShadowToast.reset();
		return started(JobPartyOrderActivity.class);
	}

	/** As waitStarted, keeping the controller to take the screen through pause and resume. */
	private static <T extends Activity> ActivityController<T> started(Class<T> cls) {
		// Takes the next started intent, checks that it targets cls, then builds and sets up the
		// activity from that same intent, so its extras reach the screen.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Lets the screen handle what was just typed or tapped (its handlers post messages). */
	private static void step() {
		// Advances the main looper by 100 ms of fake time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static Dialog dialog() {
		// Fails at once instead of returning null when no dialog has been shown.
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return d;
	}

	/** All texts of a list row, as drawn by its adapter. */
	private static String rowText(ListView lv, int i) {
		// Draws a new row with no recycled view, so the text reflects the adapter's current data.
		StringBuilder b = new StringBuilder();
		texts(lv.getAdapter().getView(i, null, lv), b);
		return b.toString();
	}

	/**
	 * Depth-first: each text is followed by '|', so a row holding "a" and then "b" gives "a|b|".
	 * Views that are not VISIBLE, and everything under them, are skipped. Buttons and edit fields
	 * count as TextViews.
	 */
	private static void texts(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			b.append(((TextView) v).getText()).append('|');
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), b);
	}

}
