/*
 * Drives the publisher side of the app end to end under Robolectric. Each test first builds its
 * accounts, jobs and orders straight through server calls (publisher, hunter, job, paidOrder),
 * then logs in through the login screen and clicks through the app's activities, and finally
 * checks on-screen text and toasts as well as the server's JSON lists. The UI helpers navigate to
 * screens and read list rows as "position status" strings, and the data helpers create fixtures
 * and query job and order lists. Two pieces of shared state are always put back in a finally
 * block: the amap.pois system property and the server clock. After a UI login the tests query with
 * token() rather than the fixture token.
 */
package com.zendenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.model.DetailModel;
import com.welvetec.Config;
import com.telrara.pullview.PullToRefreshView;
import com.zendenor.order.R;
import com.zendenor.ui.job.RefuseActivity;
import com.zendenor.ui.mine.PublisherFabuActivity;
import com.zendenor.ui.mine.PublisherOrderActivity;
import com.zendenor.ui.mine.pingjia.PJActivity;
import com.zendenor.ui.office.ChoiceOfficeActivity;
import com.zendenor.ui.office.FabuActivity;
import com.zendenor.ui.office.ResumeActivity;
import com.zendenor.ui.office.group.OfficeDetailActivity;
import com.zendenor.ui.office.group.OrderCancelActivity;
import com.zendenor.ui.office.group.OrderDealActivity;
import com.zendenor.ui.office.group.UnSureActivity;
import com.zendenor.ui.other.AreaActivity;

/** What a publisher does, from login through the app's own screens. */
public class PublisherTest extends AppTestBase {

	// ---------------- publish a job ----------------

	@Test
	public void publishJobWithPickers() throws Exception {
		// Writes a one-line places file of pipe-separated fields so the address picker can find
		// 科技园; the checks at the end trace its fields through: third 22.5405 to loc_y, fourth
		// 113.9345 to loc_x, seventh 南山区 to city_area_name.
		File pois = File.createTempFile("pois", ".txt");
		Files.write(pois.toPath(), "科技园|深圳市南山区科苑路|22.5405|113.9345|广东省|深圳市|南山区\n"
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty("amap.pois", pois.getPath());
		try {
			NavActivity nav = login(publisher());
			FabuActivity fabu = openFabu(nav);
			pickPosition(fabu);
			// Picking the first row at each of the three levels yields 电工, the same position the
			// job helper sends with position_id 10101.
			assertEquals("电工", text(fabu, R.id.area_choice));
			type(fabu, R.id.fabu_daiyu, "200");
			type(fabu, R.id.renzhiyaoqiu, "持电工证");
			// Two days ahead at 08:30 passes the date rules that the next test shows being
			// enforced.
			pickDate(fabu, 2, 8, 30);
			// The address field joins the picked place and the typed detail with no separator.
			pickAddress(fabu, R.id.fabu_address, "科技园", "A座3楼");
			assertEquals("科技园A座3楼", text(fabu, R.id.fabu_address));
			type(fabu, R.id.fabu_content, "检修线路");
			click(fabu, R.id.save_button);
			assertEquals("发布职位成功", toast());
			assertTrue(fabu.isFinishing());
			// The publisher account is new, so exactly one row is expected in my published jobs.
			PublisherFabuActivity mine = openMine(nav, R.id.mine_fabu, PublisherFabuActivity.class);
			until(() -> rows(mine).size() == 1);
			assertEquals("[电工 发布中]", rows(mine).toString());
		} finally {
			// Cleared even when an assertion fails, so later tests get the default place described
			// in publishFormRefusesMissingFields.
			System.clearProperty("amap.pois");
		}
		// the hunter's browse list has it, with the picked place and coordinates
		JSONObject job = find(jobs("Job/queryJob", hunter(), "city_name", "深圳市"), "work_des", "检修线路");
		assertEquals("电工", job.getString("position_name"));
		assertEquals("10101", job.getString("position_id"));
		assertEquals("南山区", job.getString("city_area_name"));
		assertEquals("22.5405", job.getString("loc_y"));
		assertEquals("113.9345", job.getString("loc_x"));
		assertEquals("200", job.getString("money"));
	}

	@Test
	public void publishFormRefusesMissingFields() throws Exception {
		FabuActivity fabu = openFabu(login(publisher()));
		// Without vip() this publisher is not a member, so radio_1 is refused with a toast and
		// is_send_job stays 0 (checked below).
		click(fabu, R.id.radio_1);
		assertEquals("只有会员才能够找人", toast());
		// Each save stops at the first missing or invalid field, so the steps follow the form's
		// order: position, pay, requirements, time, address, content.
		click(fabu, R.id.save_button);
		assertEquals("请选择招聘岗位", toast());
		pickPosition(fabu);
		click(fabu, R.id.save_button);
		assertEquals("请输入工资待遇", toast());
		type(fabu, R.id.fabu_daiyu, "3500");
		click(fabu, R.id.save_button);
		// 3500 exceeds the 3000 cap named in the toast; 300 passes.
		assertEquals("薪资不能大于3000", toast());
		type(fabu, R.id.fabu_daiyu, "300");
		click(fabu, R.id.save_button);
		assertEquals("请输入任职要求", toast());
		type(fabu, R.id.renzhiyaoqiu, "会木工");
		click(fabu, R.id.save_button);
		assertEquals("请选择工作时间", toast());
		pickDate(fabu, 0, 8, 0);
		// A day offset of 0 is refused as soon as it is picked, without a save.
		assertEquals("不允许发布小于当天的职位", toast());
		pickDate(fabu, 3, 13, 0);
		click(fabu, R.id.save_button);
		// Three days ahead at 13:00 is accepted by the picker but refused on save by the evening
		// end-time rule, while 09:00 on the same day passes.
		assertEquals("工作结束时间累积不能晚于晚上9点", toast());
		pickDate(fabu, 3, 9, 0);
		click(fabu, R.id.save_button);
		assertEquals("请输入工作地点", toast());
		// without a places file the map finds the device's own place (amap defaults: Beijing)
		pickAddress(fabu, R.id.fabu_address, "北京市东城区东长安街", "1号");
		click(fabu, R.id.save_button);
		assertEquals("请输入工作内容", toast());
		pickDate(fabu, 0, 10, 0); // today is refused again; the day picked before stays
		assertEquals("不允许发布小于当天的职位", toast());
		type(fabu, R.id.fabu_content, "做家具");
		click(fabu, R.id.save_button);
		assertEquals("发布职位成功", toast());
		// token() is used because the UI login replaced the fixture token; on a new account, index
		// 0 of open group 1 is this job.
		JSONObject job = jobs("UserPublish/queryJob", token(), "job_group_type", "1").getJSONObject(0);
		assertEquals("电工", job.getString("position_name"));
		assertEquals("0", job.getString("is_send_job"));
		// day(3, "09:00") gives the date three days ahead in the form yyyy-MM-dd followed by
		// 09:00:00, the value the picker stored.
		assertEquals(day(3, "09:00"), job.getString("start_time"));
		// These coordinates come from the default place picked above, not from a places file.
		assertEquals("39.9042", job.getString("loc_y"));
		assertEquals("116.4074", job.getString("loc_x"));
	}

	@Test
	public void editJob() throws Exception {
		String pub = publisher();
		// The job helper fixes the pay at 200, which is what the detail screen is awaited on
		// below.
		job(pub, "电工", day(2, "08:30"), "0");
		PublisherFabuActivity mine = openMine(login(pub), R.id.mine_fabu, PublisherFabuActivity.class);
		OfficeDetailActivity detail = openRow(mine, "电工", OfficeDetailActivity.class);
		until(() -> text(detail, R.id.daiyu).startsWith("200"));
		assertEquals("发布中", text(detail, R.id.status_title));
		// On an open job tab_1 opens the publish form prefilled for editing.
		click(detail, R.id.tab_1);
		FabuActivity edit = waitStarted(FabuActivity.class);
		assertEquals("电工", text(edit, R.id.area_choice));
		type(edit, R.id.fabu_daiyu, "260");
		click(edit, R.id.save_button);
		assertEquals("发布职位成功", toast());
		JSONArray open = jobs("UserPublish/queryJob", token(), "job_group_type", "1");
		// Still one open job after saving, so editing changes the existing job instead of adding
		// one, and it keeps position_id 10101.
		assertEquals(1, open.size());
		assertEquals("260", open.getJSONObject(0).getString("money"));
		assertEquals("10101", open.getJSONObject(0).getString("position_id"));
	}

	@Test
	public void repostKeepsPosition() throws Exception {
		String pub = publisher();
		job(pub, "电工", day(2, "08:30"), "0");
		String old = lastJob(pub);
		// deleteJob with an empty order_id withdraws a job that has no order, moving it to the
		// history tab.
		post("UserPublish/deleteJob", "token", pub, "id", old, "order_id", "");
		PublisherFabuActivity mine = openMine(login(pub), R.id.mine_fabu, PublisherFabuActivity.class);
		// re-post the withdrawn job from the history tab
		click(mine, R.id.tv_guid2);
		OfficeDetailActivity hist = openRow(mine, "电工", OfficeDetailActivity.class);
		// Waits for both the history label on tab_1 and the pay, so the screen has loaded before
		// it is clicked.
		until(() -> text(hist, R.id.tab_1).equals("重新发布") && text(hist, R.id.daiyu).startsWith("200"));
		click(hist, R.id.tab_1);
		FabuActivity repost = waitStarted(FabuActivity.class);
		assertEquals("电工", text(repost, R.id.area_choice));
		click(repost, R.id.save_button);
		assertEquals("发布职位成功", toast());
		String id = lastJob(token());
		// The repost gets a new id, so it creates a job rather than restoring the withdrawn one.
		assertTrue(!id.equals(old));
		// hunters filtering by the position find it
		find(jobs("Job/queryJob", hunter(), "position_id", "10101"), "id", id);
	}

	// ---------------- my published jobs ----------------

	@Test
	public void myJobsInThreeTabs() throws Exception {
		// Sets up three jobs in three states: one applied for, one applied for and then cancelled
		// with a reason, and one withdrawn with no applicant.
		String pub = publisher();
		job(pub, "电工", day(2, "08:30"), "0");
		String applied = lastJob(pub);
		post("OrderHunter/wantJob", "token", hunter(), "id", applied);
		job(pub, "木工", day(3, "08:30"), "0");
		String refused = lastJob(pub);
		post("OrderHunter/wantJob", "token", hunter(), "id", refused);
		// Cancelling after an application puts the job under tv_guid3 as 已拒绝, and its reason shows
		// on the cancel screen.
		post("UserPublish/canceJob", "token", pub, "id", refused, "cancel_msg", "人已招满");
		job(pub, "油漆工", day(4, "08:30"), "0");
		post("UserPublish/deleteJob", "token", pub, "id", lastJob(pub), "order_id", "");
		PublisherFabuActivity mine = openMine(login(pub), R.id.mine_fabu, PublisherFabuActivity.class);
		until(() -> rows(mine).size() == 2);
		// The first tab lists newest first (木工 was created after 电工), and the cancelled 木工 job
		// still shows there as 发布中.
		assertEquals("[木工 发布中, 电工 待确认]", rows(mine).toString());
		click(mine, R.id.tv_guid2);
		until(() -> rows(mine).size() == 1);
		assertEquals("[油漆工 已撤销]", rows(mine).toString());
		click(mine, R.id.tv_guid3);
		until(() -> rows(mine).size() == 1);
		assertEquals("[木工 已拒绝]", rows(mine).toString());
		// the refused row opens the cancelled order with its reason
		OrderCancelActivity cancel = openRow(mine, "木工", OrderCancelActivity.class);
		until(() -> text(cancel, R.id.content_desc).equals("人已招满"));
		assertEquals("木工", text(cancel, R.id.order_name));
		// 历史发布 pulled up past its last page, then once more when a row has joined that page
		for (int i = 0; i < 9; i++) {
			job(token(), "焊工", day(5, "08:30"), "0");
			post("UserPublish/deleteJob", "token", token(), "id", lastJob(token()), "order_id", "");
		}
		click(mine, R.id.tv_guid2);
		until(() -> rows(mine).size() == 10);
		// Resets toasts so toast() reads the one from this pull-up and not an earlier toast.
		ShadowToast.reset();
		pullUp((ListView) mine.findViewById(R.id.my_listview), (PullToRefreshView) mine.findViewById(R.id.mPullRefreshView));
		assertEquals("已全部加载", toast());
		// Withdrawing the earlier 木工 job adds an eleventh history row, which the next pull-up
		// appends at index 10.
		post("UserPublish/deleteJob", "token", token(), "id", refused, "order_id", "");
		pullUp((ListView) mine.findViewById(R.id.my_listview), (PullToRefreshView) mine.findViewById(R.id.mPullRefreshView));
		until(() -> rows(mine).size() == 11);
		assertEquals("木工 已撤销", rows(mine).get(10));
	}

	// ---------------- applicant, withdraw ----------------

	@Test
	public void acceptAndRefuseApplicants() throws Exception {
		// Two hunters, so each job's resulting order can be checked in its own hunter's lists.
		String pub = publisher(), h1 = hunter(), h2 = hunter();
		job(pub, "电工", day(2, "08:30"), "0");
		post("OrderHunter/wantJob", "token", h1, "id", lastJob(pub));
		job(pub, "木工", day(3, "08:30"), "0");
		post("OrderHunter/wantJob", "token", h2, "id", lastJob(pub));
		PublisherFabuActivity mine = openMine(login(pub), R.id.mine_fabu, PublisherFabuActivity.class);
		until(() -> rows(mine).size() == 2);
		// accept
		UnSureActivity one = openRow(mine, "电工", UnSureActivity.class);
		// Waits on both the button label and the applicant's name so the loaded screen is clicked.
		until(() -> text(one, R.id.tab_2).equals("同意") && text(one, R.id.hunner_name).equals("猎手"));
		assertEquals("请您在倒计时结束之前对该人才进行操作", text(one, R.id.watting_desc));
		click(one, R.id.tab_2);
		assertEquals("已同意，请在20分钟内付款", toast());
		until(() -> text(one, R.id.tab_1).equals("立即支付"));
		assertEquals("待付款", text(one, R.id.status_title));
		// After acceptance the order appears in the first hunter's group 2.
		assertEquals("电工", orders(h1, "2").getJSONObject(0).getString("position_name"));
		// refuse
		UnSureActivity two = openRow(mine, "木工", UnSureActivity.class);
		until(() -> text(two, R.id.tab_1).equals("拒绝") && text(two, R.id.hunner_name).equals("猎手"));
		click(two, R.id.tab_1);
		RefuseActivity refuse = waitStarted(RefuseActivity.class);
		click(refuse, R.id.save_button);
		// An empty reason is refused before anything is sent.
		assertEquals("请填写拒绝理由", toast());
		type(refuse, R.id.refuse_4, "时间不合适");
		until(() -> true);
		click(refuse, R.id.save_button);
		assertEquals("已拒绝", toast());
		assertTrue(refuse.isFinishing());
		// The refusal lands in the second hunter's group 5 with the typed reason, leaves group 1
		// empty, and moves the job into the publisher's job group 3.
		JSONObject o = orders(h2, "5").getJSONObject(0);
		assertEquals("木工", o.getString("position_name"));
		assertEquals("时间不合适", o.getString("cancel_msg"));
		assertEquals(0, orders(h2, "1").size());
		assertEquals("木工", jobs("UserPublish/queryJob", token(), "job_group_type", "3").getJSONObject(0)
				.getString("position_name"));
	}

	@Test
	public void withdrawJob() throws Exception {
		String pub = publisher();
		job(pub, "弱电工", day(2, "08:30"), "0");
		String id = lastJob(pub);
		PublisherFabuActivity mine = openMine(login(pub), R.id.mine_fabu, PublisherFabuActivity.class);
		OfficeDetailActivity detail = openRow(mine, "弱电工", OfficeDetailActivity.class);
		until(() -> text(detail, R.id.daiyu).startsWith("200"));
		// The withdraw button shows on an open job that has no applicant.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tab_2).getVisibility());
		click(detail, R.id.tab_2);
		confirm();
		assertEquals("撤销成功", toast());
		assertTrue(detail.isFinishing());
		// back on 我的发布 the history tab opens with the withdrawn job
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(mine);
		until(() -> mine.findViewById(R.id.tv_guid2).isSelected() && rows(mine).size() == 1);
		assertEquals("[弱电工 已撤销]", rows(mine).toString());
		assertEquals(0, jobs("UserPublish/queryJob", token(), "job_group_type", "1").size());
		assertEquals(id, jobs("UserPublish/queryJob", token(), "job_group_type", "2").getJSONObject(0).getString("id"));
		// Searches the raw hunter browse response for the id text, so the withdrawn job must be
		// absent from the first 100 jobs.
		assertTrue(!post("Job/queryJob", "token", hunter(), "offset", "0", "length", "100").contains("\"id\":\"" + id + "\""));
	}

	// ---------------- résumé, favourite, invite ----------------

	@Test
	public void resumeFavouriteAndInvite() throws Exception {
		String pub = publisher();
		// The invite path needs membership, and the job is saved with is_send_job 1.
		vip(pub);
		job(pub, "焊工", day(2, "08:30"), "1");
		String h = hunter();
		// the talents list pages every test's talents, earlier ones first: give this one years no other has
		post("UserHunter/infoSave", "token", h, "true_name", "猎手", "work_years", "5-10年");
		// The hunter's user_id is what the talent list rows are matched against.
		String hid = JSONObject.parseObject(post("Account/baseInfo", "token", h)).getJSONObject("data").getString("user_id");
		NavActivity nav = login(pub);
		click(nav, R.id.office_btn);
		until(() -> nav.findViewById(R.id.my_listview2) != null);
		ListView talents = nav.findViewById(R.id.my_listview2);
		// and filter by them
		((Spinner) nav.findViewById(R.id.tab_spinner_1)).setSelection(Arrays.asList(Config.work_year).indexOf("5-10年"));
		until(() -> indexOf(talents, hid) >= 0);
		// The index is looked up again because the item click needs the row's current position.
		talents.performItemClick(null, indexOf(talents, hid), 0);
		ResumeActivity resume = waitStarted(ResumeActivity.class);
		until(() -> text(resume, R.id.title).equals("猎手"));
		((View) resume.findViewById(R.id.fragment_bar_img).getParent()).performClick();
		assertEquals("关注成功", toast());
		// is_my_fav 1 confirms the favourite on the server, not only the toast.
		assertEquals("1", JSONObject.parseObject(post("Hunter/detailHunter", "token", token(), "user_id", hid))
				.getJSONObject("data").getJSONObject("item").getString("is_my_fav"));
		click(resume, R.id.save_button);
		ChoiceOfficeActivity choice = waitStarted(ChoiceOfficeActivity.class);
		ListView mineJobs = choice.findViewById(R.id.my_listview);
		until(() -> mineJobs.getAdapter().getCount() == 1);
		// The single row is the publisher's only job, chosen as the invitation.
		mineJobs.performItemClick(null, 0, 0);
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("已经将您的职位邀请发送给该求职者，请耐心等待求职者确认",
				text(ShadowDialog.getLatestDialog(), R.id.tishi_text));
		// The invite arrives in the hunter's group 1 with from_hunter 0.
		JSONObject o = orders(h, "1").getJSONObject(0);
		assertEquals("焊工", o.getString("position_name"));
		assertEquals("0", o.getString("from_hunter"));
	}

	// ---------------- my orders ----------------

	@Test
	public void orderArrivalRatingAndInviteAgain() throws Exception {
		String pub = publisher(), h = hunter();
		// A start time two minutes away lets the order be confirmed and worked today; the returned
		// order id is used to end it.
		String order = paidOrder(pub, h, soon());
		PublisherOrderActivity orders = openMine(login(pub), R.id.mine_order, PublisherOrderActivity.class);
		until(() -> rows(orders).size() == 1);
		OrderDealActivity deal = openRow(orders, "电工", OrderDealActivity.class);
		until(() -> text(deal, R.id.hunner_name).equals("猎手"));
		assertEquals("确认到岗", text(deal, R.id.tab_2));
		assertEquals("申请撤单", text(deal, R.id.tab_1));
		click(deal, R.id.tab_2);
		assertEquals("已确认到岗", toast());
		assertTrue(deal.isFinishing());
		// Confirming arrival moves the order into the hunter's group 3 with order_stat 7.
		assertEquals("7", orders(h, "3").getJSONObject(0).getString("order_stat"));
		OrderDealActivity working = openRow(orders, "电工", OrderDealActivity.class);
		until(() -> working.findViewById(R.id.group_item_watting_2).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, working.findViewById(R.id.tab_group).getVisibility());
		// span is 10 * 3600 = 36000; the finally block advances by -span so later tests see the
		// clock unchanged.
		long span = 10 * 3600;
		server.advanceClock(span);
		try {
			// The hunter ends the work through the server once the clock has moved forward.
			post("OrderHunter/end", "token", h, "id", order);
			// back on the working order's screen after the work ended: its buttons come back
			ShadowInstrumentation.getInstrumentation().callActivityOnResume(working);
			until(() -> working.findViewById(R.id.tab_group).getVisibility() == View.VISIBLE);
			assertEquals("开始评价", text(working, R.id.tab_1));
			assertEquals(View.GONE, working.findViewById(R.id.group_item_watting_2).getVisibility());
			click(orders, R.id.tv_guid2);
			until(() -> rows(orders).size() == 1);
			OrderDealActivity done = openRow(orders, "电工", OrderDealActivity.class);
			until(() -> text(done, R.id.hunner_name).equals("猎手"));
			assertEquals("开始评价", text(done, R.id.tab_1));
			// 205.00 matches the 205 put into the wallet by paidOrder.
			assertEquals("成功支付 205.00元", text(done, R.id.zhifu_dexc));
			click(done, R.id.tab_1);
			PJActivity pj = waitStarted(PJActivity.class);
			click(pj, R.id.save_button);
			// Saving without any stars is refused.
			assertEquals("请打分", toast());
			((RatingBar) pj.findViewById(R.id.pingji_1)).setRating(5);
			((RatingBar) pj.findViewById(R.id.pingji_2)).setRating(4);
			((RatingBar) pj.findViewById(R.id.pingji_3)).setRating(4);
			type(pj, R.id.discuss_content, "准时认真");
			until(() -> true);
			click(pj, R.id.save_button);
			assertEquals("评价成功", toast());
			// hunter_id comes from the hunter's group 4 order, where the ended order now sits.
			JSONObject d = JSONObject.parseObject(post("UserAny/hunterDiscussList", "token", token(), "user_id_to",
					orders(h, "4").getJSONObject(0).getString("hunter_id"), "offset", "0", "length", "10"))
					.getJSONObject("data");
			assertEquals("准时认真", d.getJSONArray("target_discuss_list").getJSONObject(0).getString("des"));
			// 继续邀请: the same job again for the same hunter, on a new day
			OrderDealActivity again = openRow(orders, "电工", OrderDealActivity.class);
			until(() -> text(again, R.id.hunner_name).equals("猎手"));
			// After rating, tab_1 is hidden and tab_2 starts 继续邀请 with the job prefilled.
			assertEquals(View.GONE, again.findViewById(R.id.tab_1).getVisibility());
			click(again, R.id.tab_2);
			FabuActivity fabu = waitStarted(FabuActivity.class);
			assertEquals("电工", text(fabu, R.id.area_choice));
			pickDate(fabu, 3, 8, 0);
			click(fabu, R.id.save_button);
			until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			assertEquals("您已发送邀请成功，请耐心等待求职者确认", text(ShadowDialog.getLatestDialog(), R.id.dialog_title));
			JSONObject invite = orders(h, "1").getJSONObject(0);
			assertEquals("0", invite.getString("from_hunter"));
			// Only the first 10 characters of day()'s output, the yyyy-MM-dd date, are compared.
			assertTrue(invite.getString("start_time").startsWith(day(3, "08:00").substring(0, 10)));
		} finally {
			server.advanceClock(-span);
		}
	}

	@Test
	public void cancelPaidOrder() throws Exception {
		String pub = publisher(), h = hunter();
		// A start two days ahead keeps the paid order from starting, so 申请撤单 is offered.
		paidOrder(pub, h, day(2, "08:30"));
		PublisherOrderActivity orders = openMine(login(pub), R.id.mine_order, PublisherOrderActivity.class);
		until(() -> rows(orders).size() == 1);
		OrderDealActivity deal = openRow(orders, "电工", OrderDealActivity.class);
		until(() -> text(deal, R.id.hunner_name).equals("猎手"));
		assertEquals("申请撤单", text(deal, R.id.tab_1));
		click(deal, R.id.tab_1);
		RefuseActivity refuse = waitStarted(RefuseActivity.class);
		click(refuse, R.id.save_button);
		assertEquals("请填写撤单理由", toast());
		type(refuse, R.id.refuse_4, "项目取消");
		until(() -> true);
		click(refuse, R.id.save_button);
		assertEquals("撤单成功", toast());
		// The cancelled order sits in the hunter's group 5 with order_stat 6.
		assertEquals("6", orders(h, "5").getJSONObject(0).getString("order_stat"));
		// back on the order list the 已撤销 tab opens, and its row shows the reason
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(orders);
		// After resuming, the list is expected to have selected tv_guid3 on its own and to show
		// the cancelled row.
		until(() -> orders.findViewById(R.id.tv_guid3).isSelected() && rows(orders).size() == 1);
		OrderCancelActivity cancel = openRow(orders, "电工", OrderCancelActivity.class);
		until(() -> text(cancel, R.id.content_desc).equals("项目取消"));
		assertEquals("已撤单", text(cancel, R.id.status_title));
	}

	// ---------------- helpers ----------------

	private static void confirm() {
		// Waits for a dialog that is showing, then presses its tishi_btn.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.tishi_btn).performClick();
	}

	/** 招聘岗位 through the three levels of AreaActivity, the first row of each. */
	private static void pickPosition(FabuActivity fabu) {
		click(fabu, R.id.area_choice);
		AreaActivity area = waitStarted(AreaActivity.class);
		// AreaActivity reuses one my_listview for all three levels; waiting for rows before each
		// click makes sure the next level has loaded, and giveBack passes the result to the form.
		for (int level = 0; level < 3; level++) {
			ListView list = area.findViewById(R.id.my_listview);
			until(() -> list.getAdapter().getCount() > 0);
			list.performItemClick(null, 0, 0);
		}
		giveBack(fabu, area);
	}

	/** Picks today + days at hh:mm in the DateDialog. */
	private static void pickDate(FabuActivity fabu, int days, int hh, int mm) {
		// Resets toasts so the toast read after picking belongs to this pick.
		ShadowToast.reset();
		click(fabu, R.id.show_fabu_date);
		Dialog d = ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls month and year as needed, and MONTH is zero-based, hence the + 1
		// below.
		c.add(Calendar.DAY_OF_MONTH, days);
		((NumberPicker) d.findViewById(R.id.year)).setValue(c.get(Calendar.YEAR));
		((NumberPicker) d.findViewById(R.id.month)).setValue(c.get(Calendar.MONTH) + 1);
		((NumberPicker) d.findViewById(R.id.day)).setValue(c.get(Calendar.DAY_OF_MONTH));
		((NumberPicker) d.findViewById(R.id.hour)).setValue(hh);
		((NumberPicker) d.findViewById(R.id.minute)).setValue(mm);
		d.findViewById(R.id.date_sure).performClick();
	}

	private static String day(int days, String hm) {
		// The long literal keeps days * 86400000 from overflowing int; day(2, "08:30") gives the
		// date two days ahead plus " 08:30:00".
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L)) + " "
				+ hm + ":00";
	}

	/** Two minutes from now: a job that can be taken, paid and started today. */
	private static String soon() {
		// 120000 ms is two minutes, formatted with seconds to match the start_time format.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 120000));
	}

	/** Logs the publisher in through the login screen; NavActivity opens. */
	private static NavActivity login(String token) throws Exception {
		// Reads the account's mobile and logs in as type 2, the type publisher() creates.
		String mobile = JSONObject.parseObject(post("Account/baseInfo", "token", token)).getJSONObject("data")
				.getString("mobile");
		return login(2, mobile, NavActivity.class);
	}

	private static FabuActivity openFabu(NavActivity nav) {
		// Waits for the home layout before tapping the entry that opens the publish form.
		until(() -> nav.findViewById(R.id.main_second_ll) != null);
		click(nav, R.id.main_second_ll);
		return waitStarted(FabuActivity.class);
	}

	private static <T extends Activity> T openMine(NavActivity nav, int row, Class<T> cls) {
		click(nav, R.id.mine_btn);
		// The row view exists only after the mine tab is shown.
		until(() -> nav.findViewById(row) != null);
		click(nav, row);
		return waitStarted(cls);
	}

	/** Taps the list row whose position is name. */
	private static <T extends Activity> T openRow(Activity screen, String name, Class<T> cls) {
		ListView l = screen.findViewById(R.id.my_listview);
		// Clicks the first row whose text starts with the name followed by a space, so 电工 does not
		// select a 弱电工 row.
		until(() -> rows(screen).toString().contains(name));
		List<String> r = rows(screen);
		for (int i = 0; i < r.size(); i++) {
			if (r.get(i).startsWith(name + " ")) {
				l.performItemClick(null, i, i);
				break;
			}
		}
		return waitStarted(cls);
	}

	/** "position status" of each row of the screen's list. */
	private static List<String> rows(Activity a) {
		ListView l = a.findViewById(R.id.my_listview);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Builds each row view fresh from the adapter with no recycled view, so every row is
			// read whether or not it is on screen.
			View v = l.getAdapter().getView(i, null, l);
			out.add(((TextView) v.findViewById(R.id.office_name)).getText() + " "
					+ ((TextView) v.findViewById(R.id.order_status)).getText());
		}
		return out;
	}

	private static int indexOf(ListView l, String userId) {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Items are DetailModel.Data.Item; returns -1 when no item has the user id.
			if (userId.equals(((DetailModel.Data.Item) l.getAdapter().getItem(i)).user_id)) {
				return i;
			}
		}
		return -1;
	}

	private static String tokenOf(int type) throws Exception {
		// Creates an account of the given type and returns its login token.
		return loginToken(type, account(type));
	}

	/** A personal publisher with a saved profile; returns its token (a UI login replaces it). */
	private static String publisher() throws Exception {
		String t = tokenOf(2);
		// Sets user_type_sub 1 before saving the personal profile.
		post("UserAny/setUserTypeSub", "token", t, "user_type_sub", "1");
		post("UserPublishPeronal/infoSave", "token", t, "true_name", "张老板", "sex", "1", "age", "40", "email",
				"a@b.cn", "work_address", "北京市东城区", "user_mobile", "13800000000");
		return t;
	}

	/** A hunter with a saved résumé; returns its token. */
	private static String hunter() throws Exception {
		String t = tokenOf(1);
		post("UserHunter/infoSave", "token", t, "true_name", "猎手", "sex", "1", "age", "30", "edu_max", "大专",
				"work_years", "3-5年", "tech_title", "中级", "position_name", "电工", "express_money", "200");
		return t;
	}

	private static void vip(String pub) throws Exception {
		String mobile = JSONObject.parseObject(post("Account/baseInfo", "token", pub)).getJSONObject("data")
				.getString("mobile");
		// Funds the wallet with 500 and buys membership with the same wallet parameters that
		// paidOrder uses.
		server.addMoney(mobile, "2", "500");
		post("OrderPublish/makeVipOutTradeNo", "token", pub, "vip_date_type", "1", "user_my_money", "1",
				"pay_account_type", "-1");
	}

	private static void job(String pub, String position, String start, String sendJob) throws Exception {
		// The pay is always 200 with a fixed Beijing address and coordinates, and position_id is
		// set only for 电工.
		String r = post("UserPublish/saveJob", "token", pub, "position_name", position, "money", "200",
				"position_id", position.equals("电工") ? "10101" : "", "requirements", "有证", "work_years", "1-3年", "edu_max", "大专", "start_time", start, "work_address",
				"东长安街1号", "work_des", "检修", "welfare", "", "is_send_job", sendJob, "city_name", "北京市",
				"province_name", "北京市", "city_area_name", "东城区", "loc_x", "116.4074", "loc_y", "39.9042");
		// A failed save fails the test with the raw response as the message.
		assertTrue(r, r.contains("\"code\":\"0\""));
	}

	private static String lastJob(String pub) throws Exception {
		// Returns the first open job, which is the newest (see the tab order in
		// myJobsInThreeTabs), so it is called right after job().
		return jobs("UserPublish/queryJob", pub, "job_group_type", "1").getJSONObject(0).getString("id");
	}

	/** An order of a new 电工 job, applied for by the hunter, accepted and paid from the wallet. */
	private static String paidOrder(String pub, String h, String start) throws Exception {
		job(pub, "电工", start, "0");
		post("OrderHunter/wantJob", "token", h, "id", lastJob(pub));
		// The applied job stays in open group 1, so lastJob still names it when it is accepted.
		post("UserPublish/agreeJob", "token", pub, "id", lastJob(pub));
		String order = orders(h, "2").getJSONObject(0).getString("order_id");
		String mobile = JSONObject.parseObject(post("Account/baseInfo", "token", pub)).getJSONObject("data")
				.getString("mobile");
		// Adds 205 to the wallet, and the first coupon in the list is used for the payment.
		server.addMoney(mobile, "2", "205");
		String coupon = JSONObject.parseObject(post("UserAny/moneyTicketList", "token", pub, "offset", "0", "length",
				"10")).getJSONObject("data").getJSONArray("target_list").getJSONObject(0).getString("id");
		String r = post("OrderPublish/makeOutTradeNo", "token", pub, "id", order, "user_my_money", "1",
				"money_ticket_id", coupon, "pay_account_type", "-1");
		assertTrue(r, r.contains("支付成功"));
		return order;
	}

	private static JSONArray jobs(String action, String token, String... kv) throws Exception {
		// Puts token, offset 0 and length 100 ahead of the given pairs; two extra pairs (kv of
		// length 4) give a 10-element array.
		String[] p = new String[kv.length + 6];
		System.arraycopy(new String[] { "token", token, "offset", "0", "length", "100" }, 0, p, 0, 6);
		System.arraycopy(kv, 0, p, 6, kv.length);
		return JSONObject.parseObject(post(action, p)).getJSONObject("data").getJSONArray("item_list");
	}

	/** The hunter's orders of a group (1 待确认 … 5 已拒绝). */
	private static JSONArray orders(String h, String group) throws Exception {
		// Reads the first 10 orders of the group.
		return JSONObject.parseObject(post("OrderHunter/orderList", "token", h, "offset", "0", "length", "10",
				"order_group_type", group)).getJSONObject("data").getJSONArray("order_list");
	}

	private static JSONObject find(JSONArray rows, String key, String value) {
		for (int i = 0; i < rows.size(); i++) {
			if (value.equals(rows.getJSONObject(i).getString(key))) {
				return rows.getJSONObject(i);
			}
		}
		// The error names the key, the value and the rows searched.
		throw new AssertionError("no row " + key + "=" + value + " in " + rows);
	}
}
