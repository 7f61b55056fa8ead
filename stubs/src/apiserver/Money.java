package apiserver;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer.Fail;
import apiserver.ApiServer.Raw;
import apiserver.ApiServer.Req;
import apiserver.Db.Coupon;
import apiserver.Db.M;
import apiserver.Db.Order;
import apiserver.Db.Trade;
import apiserver.Db.User;

/**
 * 钱包、提现、保险券、会员购买和订单付款。余额不够的部分生成第三方交易号，
 * 只有支付宝/微信的回调接口（NotifyUrl/alipay、NotifyUrl/wxPay，参数 out_trade_no）被调用才算付款成功。
 */
class Money {
	/** 会员套餐 vip_date_type 1..4：价格和月数。 */
	static final int[] VIP_PRICE = { 500, 1200, 2100, 3300 }, VIP_MONTHS = { 1, 3, 6, 12 };
	/** 每单保险费（App 显示为工资 + 5 元）。 */
	static final BigDecimal INSURANCE = new BigDecimal("5");

	private final Db db;

	Money(Db db) {
		this.db = db;
	}

	void register(ApiServer s) {
		s.on("Money/myMoney", r -> {
			User u = r.user();
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (int i = db.entries.size() - 1; i >= 0; i--)
				if (db.entries.get(i).get("user").equals(String.valueOf(u.id)))
					l.add(db.entries.get(i));
			return Db.m("money_balance", u.money, "detail_list", Db.page(l, r.offset(), r.length()));
		});
		s.on("Money/withdraw_3rd", r -> {
			User u = r.user();
			BigDecimal amount = Db.money(r.p("withdraw_money"));
			if (amount == null || amount.signum() <= 0)
				throw new Fail("提现金额不正确");
			if (amount.compareTo(u.money) > 0)
				throw new Fail("余额不足");
			String to;
			if (r.p("pay_account_type").equals("3")) {
				if (r.p("bank_name").isEmpty() || r.p("bank_code").isEmpty())
					throw new Fail("请填写银行卡信息");
				to = r.p("bank_name") + "(" + r.p("bank_code") + ")";
			} else {
				if (r.p("pay_account").isEmpty())
					throw new Fail("支付宝账号不能为空");
				to = "支付宝(" + r.p("pay_account") + ")";
			}
			if (r.p("pay_account_user_name").isEmpty())
				throw new Fail("姓名不能为空");
			db.ledger(u, amount.negate(), "提现到" + to + "，处理中");
			return Db.ok("提现申请已提交");
		});
		s.on("UserAny/moneyTicketList", r -> {
			User u = r.user();
			List<M> l = new ArrayList<M>();
			for (Coupon c : db.coupons)
				if (c.user == u.id && !c.used)
					l.add(Db.m("id", c.id, "balance", INSURANCE, "create_time", Db.fmt(c.time), "msg", "保险券", "stat", "0"));
			return Db.m("target_list", Db.page(l, r.offset(), r.length()));
		});
		s.on("OrderPublish/payVipQuery", r -> Db.m("my_money", r.user().money));
		s.on("OrderPublish/makeVipOutTradeNo", r -> {
			User u = Jobs.publisher(r);
			int type = Db.toInt(r.p("vip_date_type"), 0);
			if (type < 1 || type > 4)
				throw new Fail("请选择会员套餐");
			Trade t = trade(r, u, "vip", type, new BigDecimal(VIP_PRICE[type - 1]));
			if (t.paid)
				return Db.ok("会员开通成功").with("money_pay", BigDecimal.ZERO, "out_trade_id_str", t.no, "pay_expire", "");
			return Db.ok("请完成支付").with("money_pay", t.amount, "out_trade_id_str", t.no, "pay_expire", "30m");
		});
		s.on("OrderPublish/payQuery", r -> {
			payable(r);
			return Db.ok("可以支付");
		});
		s.on("OrderPublish/makeOutTradeNo", r -> {
			Order o = payable(r);
			User u = db.user(o.publisher);
			Coupon c = null;
			for (Coupon x : db.coupons)
				if (String.valueOf(x.id).equals(r.p("money_ticket_id")) && x.user == u.id && !x.used)
					c = x;
			if (c == null)
				throw new Fail("请选择优惠券（保险全券）");
			BigDecimal total = Db.money(db.job(String.valueOf(o.job)).f.get("money")).add(INSURANCE);
			Trade t = trade(r, u, "order", o.id, total);
			if (t.paid) {
				c.used = true;
				return Db.ok("支付成功").with("money_pay", BigDecimal.ZERO, "out_trade_id_str", t.no, "pay_expire", "");
			}
			t.coupon = c.id;
			long left = Math.max(1, (o.payUntil - db.now()) / Db.MIN);
			return Db.ok("请完成支付").with("money_pay", t.amount, "out_trade_id_str", t.no, "pay_expire", left + "m");
		});
		s.on("NotifyUrl/alipay", r -> notify(r, "success", "fail"));
		s.on("NotifyUrl/wxPay", r -> notify(r, "<xml><return_code><![CDATA[SUCCESS]]></return_code></xml>",
				"<xml><return_code><![CDATA[FAIL]]></return_code></xml>"));
	}

	/** 发布方待付款且未超时的订单。 */
	private Order payable(Req r) {
		User u = Jobs.publisher(r);
		Order o = db.order(r.p("id"));
		if (o == null || o.publisher != u.id)
			throw new Fail("订单不存在");
		if (!o.stat.equals("1"))
			throw new Fail(o.stat.equals("4") ? "订单已取消" : "订单不是待付款状态");
		return o;
	}

	/** 建交易：勾选余额时先用余额；余额够就当场完成，否则等第三方回调。 */
	private Trade trade(Req r, User u, String kind, int ref, BigDecimal price) {
		Trade t = new Trade();
		t.no = "T" + db.next() + System.currentTimeMillis() % 100000;
		t.user = u.id;
		t.kind = kind;
		t.ref = ref;
		t.wallet = r.p("user_my_money").equals("1") ? price.min(u.money.max(BigDecimal.ZERO)) : BigDecimal.ZERO;
		t.amount = price.subtract(t.wallet);
		if (t.amount.signum() == 0)
			complete(t);
		else if (!r.p("pay_account_type").equals("0") && !r.p("pay_account_type").equals("1"))
			throw new Fail("余额不足，请选择支付方式");
		else
			db.trades.put(t.no, t);
		return t;
	}

	private void complete(Trade t) {
		User u = db.user(t.user);
		t.paid = true;
		if (t.wallet.signum() > 0)
			db.ledger(u, t.wallet.negate(), t.kind.equals("vip") ? "开通会员" : "订单付款");
		if (t.kind.equals("vip")) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(Math.max(db.now(), u.vipExpire));
			c.add(Calendar.MONTH, VIP_MONTHS[t.ref - 1]);
			u.vipExpire = c.getTimeInMillis();
			db.notice(u, "会员通知", "会员开通成功，有效期至 " + Db.fmt(u.vipExpire), 0);
		} else {
			for (Coupon c : db.coupons)
				if (c.id == t.coupon)
					c.used = true;
			db.orderPaid(db.order(String.valueOf(t.ref)), t.wallet.add(t.amount));
		}
	}

	/** 第三方支付回调：out_trade_no（表单参数，或微信 XML 里的 <out_trade_no>）。 */
	private Raw notify(Req r, String ok, String fail) {
		String no = r.p("out_trade_no");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<out_trade_no>(?:<!\\[CDATA\\[)?([^<\\]]+)").matcher(r.body);
		if (no.isEmpty() && m.find())
			no = m.group(1);
		Trade t = db.trades.get(no);
		boolean good = t != null && !t.paid && db.user(t.user).money.compareTo(t.wallet) >= 0;
		if (good)
			complete(t);
		else if (t != null && t.paid)
			good = true; // 重复回调
		return new Raw("text/plain;charset=utf-8", (good ? ok : fail).getBytes(StandardCharsets.UTF_8));
	}
}
