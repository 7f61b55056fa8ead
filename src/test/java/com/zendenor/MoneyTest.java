/*
 * Tests the money screens end to end: paying an accepted job order from the wallet, through Alipay
 * or through WeChat, opening VIP, withdrawing from the wallet and listing coupons. Each test
 * builds its accounts and data with direct server calls, drives the app's screens from the Mine
 * tab, then checks the result both on screen and through fresh server queries that use the token
 * the app is holding. The payment SDK classes expose switches (setAnswerPaid) that decide whether
 * a payment succeeds, and every test that turns one on turns it off again in a finally block.
 */
package com.zendenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zendenor.order.R;
import com.zendenor.order.wxapi.WXPayEntryActivity;
import com.zendenor.ui.mine.ChongzhiActivity;
import com.zendenor.ui.mine.MyCouponActivity;
import com.zendenor.ui.mine.MyWalletActivity;
import com.zendenor.ui.mine.OpenVipActivity;
import com.zendenor.ui.mine.PublisherFabuActivity;
import com.zendenor.ui.mine.PublisherOrderActivity;
import com.zendenor.ui.mine.ZhifuActivity;
import com.zendenor.ui.office.group.UnSureActivity;
import com.zendenor.ui.other.TixianActivity;

/** Paying an order, VIP, wallet and withdrawals, coupons. */
public class MoneyTest extends AppTestBase {

	// ---------------- helpers ----------------

	private static JSONObject data(String action, String... params) throws Exception {
		// Any non-zero code fails the test, with the server's msg as the failure message, so
		// callers only ever receive the data object of a successful call.
		JSONObject o = JSONObject.parseObject(post(action, params));
		assertEquals(o.getString("msg"), "0", o.getString("code"));
		return o.getJSONObject("data");
	}

	/** A personal publisher with a 100-yuan job a hunter applied to and the publisher agreed: awaiting payment. */
	private static String publisherWithUnpaidOrder() throws Exception {
		String p = account(2), tp = loginToken(2, p);
		data("UserPublishPeronal/infoSave", "token", tp, "true_name", "王老板", "sex", "1", "age", "40");
		// The start time is set two days ahead at 09:00 so that the job lies in the future when it
		// is saved.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 2);
		data("UserPublish/saveJob", "token", tp, "position_name", "服务员", "money", "100", "work_address", "北京",
				"work_des", "端盘子", "is_send_job", "0",
				"start_time", new SimpleDateFormat("yyyy-MM-dd 09:00:00").format(c.getTime()));
		// Takes the first listed job, relying on it being the one just saved for this fresh
		// publisher.
		String job = data("UserPublish/queryJob", "token", tp, "job_group_type", "1", "offset", "0", "length", "10")
				.getJSONArray("item_list").getJSONObject(0).getString("id");
		String h = account(1), th = loginToken(1, h);
		data("UserHunter/infoSave", "token", th, "true_name", "李四");
		// The hunter must apply before the publisher can agree; agreeing is what leaves the order
		// waiting for payment.
		data("OrderHunter/wantJob", "token", th, "id", job);
		data("UserPublish/agreeJob", "token", tp, "id", job);
		return p;
	}

	/** The app's start, login and Mine tab, then the Mine row. */
	private static <T extends Activity> T fromMine(int type, String mobile, int row, Class<T> next) {
		NavActivity nav = login(type, mobile, NavActivity.class);
		click(nav, R.id.mine_btn);
		// Runs the Mine tab's queued main-thread work, so that the row is present before it is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		click(nav, row);
		return waitStarted(next);
	}

	private static void clickRow(Activity a, int listId, int pos) {
		ListView lv = (ListView) a.findViewById(listId);
		// Waits until the adapter holds more than pos items; for pos 0 that means at least one
		// row.
		until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > pos);
		// A fresh row view is built for the click, and pos is passed as both position and id.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	/** Publisher: Mine → 我的发布 → the order awaiting payment → 立即支付. */
	private static ZhifuActivity openPay(String publisher) {
		PublisherFabuActivity fabu = fromMine(2, publisher, R.id.mine_fabu, PublisherFabuActivity.class);
		clickRow(fabu, R.id.my_listview, 0);
		UnSureActivity unsure = waitStarted(UnSureActivity.class);
		until(() -> text(unsure, R.id.order_name).equals("服务员"));
		assertEquals("立即支付", text(unsure, R.id.tab_1));
		click(unsure, R.id.tab_1);
		return waitStarted(ZhifuActivity.class);
	}

	/** 使用优惠券 → MyCouponActivity in picking mode → first coupon → confirm; the result goes back to pay. */
	private static void pickCoupon(ZhifuActivity pay) {
		click(pay, R.id.zhifu_use_coupon);
		MyCouponActivity coupons = waitStarted(MyCouponActivity.class);
		ListView lv = (ListView) coupons.findViewById(R.id.my_listview_2);
		until(() -> lv.getAdapter().getCount() > 0);
		// Confirming before any coupon is chosen must be refused with a toast and must leave the
		// picker open.
		click(coupons, R.id.title_right_btn);
		assertEquals("请选择优惠券", toast());
		View row = lv.getAdapter().getView(0, null, lv);
		row.findViewById(R.id.coupon_choice).performClick();
		click(coupons, R.id.title_right_btn);
		assertTrue(coupons.isFinishing());
		// The picker's result intent is handed to the pay screen by hand, because Robolectric does
		// not return activity results on its own.
		shadowOf(pay).receiveResult(shadowOf(pay).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(coupons).getResultIntent());
	}

	/** The text of the notice dialog (SweetAlertDialog) showing. */
	private static String tishi() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails unless the most recent dialog is still showing, so a stale, dismissed dialog
		// cannot pass.
		assertTrue(d.isShowing());
		return ((TextView) d.findViewById(R.id.tishi_text)).getText().toString();
	}

	/** The payment result dialog (WXPayEntryActivity): its text, after tapping it. */
	private static String tapResultDialog() {
		String t = tishi();
		ShadowDialog.getLatestDialog().findViewById(R.id.tishi_btn).performClick();
		return t;
	}

	/** The token the logged-in app holds (a new login would end the app's session). */
	private static String appToken() {
		return App.getInstance().getPreUtils().token.getValue();
	}

	private static String orderStat() throws Exception {
		// Reads the first job's order_stat; the tests expect "1" while the order is unpaid and "2"
		// once it is paid.
		return data("UserPublish/queryJob", "token", appToken(), "job_group_type", "1", "offset", "0",
				"length", "10").getJSONArray("item_list").getJSONObject(0).getString("order_stat");
	}

	private static JSONObject wallet() throws Exception {
		return data("Money/myMoney", "token", appToken(), "offset", "0", "length", "10");
	}

	private static int coupons() throws Exception {
		return data("UserAny/moneyTicketList", "token", appToken(), "offset", "0", "length", "10")
				.getJSONArray("target_list").size();
	}

	// ---------------- pay an order ----------------

	@Test
	public void payOrderFromWalletNeedsCoupon() throws Exception {
		String p = publisherWithUnpaidOrder();
		server.addMoney(p, "2", "200");
		ZhifuActivity pay = openPay(p);
		// Waiting for the balance text makes sure the wallet query has returned before any button
		// is pressed.
		until(() -> text(pay, R.id.current_yue).equals("余额: 200.00元"));
		assertEquals("100元", text(pay, R.id.job_money));
		// Clears earlier toasts, such as any raised during login, so the next check sees the toast
		// from this click.
		ShadowToast.reset();
		click(pay, R.id.save_button);
		assertEquals("请选择优惠券（保险全券）", toast());

		// The same button succeeds once a coupon is chosen; the wallet is charged and the coupon
		// count drops from 3 to 2.
		pickCoupon(pay);
		click(pay, R.id.save_button);
		assertEquals("支付成功", toast());
		waitStarted(PublisherOrderActivity.class);
		assertEquals("2", orderStat());
		JSONObject w = wallet();
		// The balance goes from 200 to 95 after paying the 100-yuan job.
		assertEquals(95, w.getBigDecimal("money_balance").intValue());
		assertEquals("订单付款", w.getJSONArray("detail_list").getJSONObject(0).getString("des"));
		assertEquals(2, coupons());
	}

	@Test
	public void payOrderThroughAlipay() throws Exception {
		String p = publisherWithUnpaidOrder();
		ZhifuActivity pay = openPay(p);
		until(() -> text(pay, R.id.current_yue).equals("余额: 0.00元"));
		pickCoupon(pay);
		click(pay, R.id.anypay_img);
		ShadowToast.reset();
		click(pay, R.id.save_button);
		// With the Alipay switch off the payment fails, and both the order state and the three
		// coupons must stay as they were.
		assertEquals("支付失败", toast());
		assertEquals("1", orderStat());
		assertEquals(3, coupons());

		PayTask.setAnswerPaid(true);
		// The switch is reset in finally so a failing assertion cannot leave later tests paying
		// successfully.
		try {
			click(pay, R.id.save_button);
			assertEquals("支付成功", toast());
		} finally {
			PayTask.setAnswerPaid(false);
		}
		waitStarted(PublisherOrderActivity.class);
		assertEquals("2", orderStat());
		assertEquals(2, coupons());
	}

	@Test
	public void payOrderThroughWeChat() throws Exception {
		String p = publisherWithUnpaidOrder();
		ZhifuActivity pay = openPay(p);
		until(() -> text(pay, R.id.current_yue).equals("余额: 0.00元"));
		pickCoupon(pay);
		click(pay, R.id.wechatpay_img);
		WXAPIFactory.setAnswerPaid(true);
		try {
			click(pay, R.id.save_button);
			// WeChat reports its result through WXPayEntryActivity, whose dialog is read below
			// rather than a toast.
			waitStarted(WXPayEntryActivity.class);
		} finally {
			WXAPIFactory.setAnswerPaid(false);
		}
		assertEquals("支付成功", tapResultDialog());
		waitStarted(PublisherOrderActivity.class);
		assertEquals("2", orderStat());
	}

	// ---------------- VIP ----------------

	/** A personal publisher who can log in straight to the tabs. */
	private static String publisher() throws Exception {
		String p = account(2);
		// Filling in the personal profile lets the account log in straight to the tabs, without a
		// profile screen in between.
		data("UserPublishPeronal/infoSave", "token", loginToken(2, p), "true_name", "王老板", "sex", "1", "age", "40");
		return p;
	}

	/** OpenVipActivity: open the plan dialog, pick a plan, 确认开通 → ChongzhiActivity. */
	private static ChongzhiActivity pickPlan(OpenVipActivity vip, int radio, String price) {
		assertEquals(View.VISIBLE, vip.findViewById(R.id.vip_con_ll).getVisibility());
		click(vip, R.id.open_rl);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(radio).performClick();
		assertEquals(price, ((TextView) d.findViewById(R.id.price)).getText().toString());
		d.findViewById(R.id.save_button).performClick();
		// Waits until some start is queued before waitStarted looks for the recharge screen.
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		ChongzhiActivity pay = waitStarted(ChongzhiActivity.class);
		// The recharge screen must show the same price that the dialog showed for the chosen plan.
		assertEquals(price, text(pay, R.id.chongzhi_num));
		return pay;
	}

	@Test
	public void vipThroughWeChat() throws Exception {
		String p = publisher();
		OpenVipActivity vip = fromMine(2, p, R.id.open_vip, OpenVipActivity.class);
		ChongzhiActivity pay = pickPlan(vip, R.id.radio_1, "1200元");
		until(() -> text(pay, R.id.yue_num).equals("0.00元"));
		ShadowToast.reset();
		click(pay, R.id.sure_chongzhi);
		// Without a chosen payment method, the confirm button only raises a toast.
		assertEquals("请选择支付方式", toast());

		click(pay, R.id.wechatpay_img);
		click(pay, R.id.sure_chongzhi);
		waitStarted(WXPayEntryActivity.class);
		// With the switch off, WeChat answers with a cancel, and the server must still report
		// is_vip "0".
		assertEquals("支付取消", tapResultDialog());
		assertEquals("0", data("Account/baseInfo", "token", appToken()).getString("is_vip"));

		WXAPIFactory.setAnswerPaid(true);
		try {
			click(pay, R.id.sure_chongzhi);
			waitStarted(WXPayEntryActivity.class);
		} finally {
			WXAPIFactory.setAnswerPaid(false);
		}
		assertEquals("支付成功", tapResultDialog());
		// Waits until the app's stored VIP flag turns true after the successful result, before the
		// server is asked.
		until(() -> App.getInstance().getPreUtils().is_vip.getValue());
		JSONObject me = data("Account/baseInfo", "token", appToken());
		assertEquals("1", me.getString("is_vip"));

		// A second visit to Mine shows the renewal layout, and the date shown is the first ten
		// characters of vip_expire followed by 到期.
		OpenVipActivity again = fromMine(2, p, R.id.open_vip, OpenVipActivity.class);
		assertEquals(View.VISIBLE, again.findViewById(R.id.renewals_ll).getVisibility());
		assertEquals(me.getString("vip_expire").substring(0, 10) + "到期", text(again, R.id.vip_date));
	}

	@Test
	public void vipPartlyFromWalletThroughWeChat() throws Exception {
		String p = publisher();
		server.addMoney(p, "2", "200");
		ChongzhiActivity pay = pickPlan(fromMine(2, p, R.id.open_vip, OpenVipActivity.class), R.id.radio_0, "500元");
		until(() -> text(pay, R.id.yue_num).equals("200.00元"));
		click(pay, R.id.wechatpay_img);
		click(pay, R.id.sure_chongzhi);
		waitStarted(WXPayEntryActivity.class);
		// WeChat is asked for what the wallet leaves: 300 yuan in fen
		String asked = ((PayReq) WXAPIFactory.lastReq).extData;
		// The surrounding ampersands keep the check from matching a longer value that starts with
		// 30000.
		assertTrue(asked, asked.contains("&total_fee=30000&"));
	}

	// ---------------- VIP from the wallet, then the wallet shows it ----------------

	@Test
	public void vipFromWalletShowsInWallet() throws Exception {
		String p = publisher();
		server.addMoney(p, "2", "600");
		OpenVipActivity vip = fromMine(2, p, R.id.open_vip, OpenVipActivity.class);
		ChongzhiActivity pay = pickPlan(vip, R.id.radio_0, "500元");
		until(() -> text(pay, R.id.yue_num).equals("600.00元"));
		ShadowToast.reset();
		click(pay, R.id.sure_chongzhi);
		// The 600 in the wallet covers the 500-yuan plan, so no payment method is asked for and
		// VIP opens at once.
		assertEquals("会员开通成功", toast());
		until(pay::isFinishing);
		assertTrue(App.getInstance().getPreUtils().is_vip.getValue());

		MyWalletActivity wallet = fromMine(2, p, R.id.mine_wallet, MyWalletActivity.class);
		// 600 − 500 leaves 100.00; the list holds two rows, with the newest, the −500.00 VIP
		// charge, first.
		until(() -> text(wallet, R.id.money_balance).equals("100.00"));
		ListView lv = (ListView) wallet.findViewById(R.id.my_listview);
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("-500.00元", ((TextView) row.findViewById(R.id.wallet_count)).getText().toString());
		assertEquals("开通会员", ((TextView) row.findViewById(R.id.wallet_type)).getText().toString());
		assertEquals("余额提现", text(wallet, R.id.tixian));
	}

	// ---------------- withdraw ----------------

	@Test
	public void hunterWithdrawsWithChecks() throws Exception {
		String h = account(1);
		data("UserHunter/infoSave", "token", loginToken(1, h), "true_name", "李四");
		server.addMoney(h, "1", "400");
		MyWalletActivity wallet = fromMine(1, h, R.id.mine_wallet, MyWalletActivity.class);
		until(() -> text(wallet, R.id.money_balance).equals("400.00"));
		ShadowToast.reset();
		click(wallet, R.id.tixian);
		// The wallet opens the withdrawal screen only on Tuesdays and Fridays, so the test follows
		// whichever branch today's weekday gives.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		TixianActivity t;
		if (day == Calendar.TUESDAY || day == Calendar.FRIDAY) {
			t = waitStarted(TixianActivity.class);
		} else {
			// other days the wallet refuses; open the screen it opens on Tuesdays and Fridays
			assertEquals("每周二、周五可以提现", toast());
			t = Robolectric.buildActivity(TixianActivity.class, new Intent()).setup().get();
		}
		// The bank fields stay hidden until the bank-card option is chosen.
		assertEquals(View.GONE, t.findViewById(R.id.bank_ll).getVisibility());
		// Each row holds account, name and amount, then the toast expected after saving: empty
		// fields are checked in order, 299 and 299.5 are both under the 300 minimum, and 500 is
		// more than the 400 balance.
		String[][] steps = { { "", "", "", "支付宝账号不能为空" }, { "li@example.com", "", "", "姓名不能为空" },
				{ "li@example.com", "李四", "", "提现金额不能为空" }, { "li@example.com", "李四", "299", "求职方最低提现金额300元" },
				{ "li@example.com", "李四", "299.5", "求职方最低提现金额300元" },
				{ "li@example.com", "李四", "500", "余额不足" } };
		for (String[] st : steps) {
			type(t, R.id.card_num, st[0]);
			type(t, R.id.username, st[1]);
			type(t, R.id.tixian_count, st[2]);
			click(t, R.id.save_button);
			assertEquals(st[3], toast());
		}
		// to a bank card: the holder must be the name of the résumé, and the bank is asked for
		click(t, R.id.bank_img);
		assertEquals(View.VISIBLE, t.findViewById(R.id.bank_ll).getVisibility());
		type(t, R.id.card_num, "6222020000000001");
		type(t, R.id.username, "张三");
		type(t, R.id.tixian_count, "300");
		click(t, R.id.save_button);
		// A holder name that differs from the résumé name is stopped with a notice dialog instead
		// of a toast.
		assertEquals("请您填写与个人资料中一致的姓名，否则将无法提现", tishi());
		type(t, R.id.username, "李四");
		click(t, R.id.save_button);
		assertEquals("银行全称不能为空", toast());
		type(t, R.id.bank_name, "中国银行");
		click(t, R.id.save_button);
		assertEquals("提现申请已提交", toast());
		assertTrue(t.isFinishing());
		JSONObject w = wallet();
		// 400 − 300 leaves 100.00, and the newest detail line names the bank and card and says the
		// withdrawal is being processed.
		assertEquals("100.00", w.getString("money_balance"));
		assertEquals("提现到中国银行(6222020000000001)，处理中",
				w.getJSONArray("detail_list").getJSONObject(0).getString("des"));
	}

	// ---------------- my coupons ----------------

	@Test
	public void myCoupons() throws Exception {
		String p = publisher();
		MyCouponActivity c = fromMine(2, p, R.id.mine_coupon, MyCouponActivity.class);
		ListView lv = (ListView) c.findViewById(R.id.my_listview_2);
		// A fresh publisher is expected to hold exactly three coupons.
		until(() -> lv.getAdapter().getCount() == 3);
		View row = lv.getAdapter().getView(0, null, lv);
		// The coupon title is stacked one character per line.
		assertEquals("保\n险\n券", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// Opened from Mine, the list is not in picking mode: the choice control is hidden and
		// there is no confirm button in the title bar.
		assertEquals(View.GONE, row.findViewById(R.id.coupon_choice).getVisibility());
		assertEquals(null, c.findViewById(R.id.title_right_btn));
	}
}
