package apiserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apiserver.ApiServer.Fail;
import apiserver.ApiServer.Req;
import apiserver.Db.Discuss;
import apiserver.Db.Job;
import apiserver.Db.M;
import apiserver.Db.Order;
import apiserver.Db.User;

/**
 * 订单状态：0 待确认 → 1 待付款 → 2 已付款待到岗 → 7 工作中 → 3 已完成；
 * 4 被拒绝/取消/超时（付款前），6 付款后发布方撤单。from_hunter "1" 猎手抢单，"0" 发布方邀请。
 * 还有双方互评和回复。
 */
class Orders {
	private final Db db;

	Orders(Db db) {
		this.db = db;
	}

	/** 当前用户（hunter 或 publisher 一方）的订单。 */
	private Order mine(Req r, User u, String id) {
		Order o = db.order(id);
		if (o == null || (u.type.equals("1") ? o.hunter : o.publisher) != u.id)
			throw new Fail("订单不存在");
		return o;
	}

	private Job jobOf(Order o) {
		return db.job(String.valueOf(o.job));
	}

	/** 发布方自己的职位上待确认的订单。 */
	private Order pending(Req r, String fromHunter) {
		User u = Jobs.publisher(r);
		Job j = db.job(r.p("id"));
		if (j == null || j.publisher != u.id)
			throw new Fail("职位不存在");
		Order o = db.current(j);
		if (o == null || !o.stat.equals("0") || !o.fromHunter.equals(fromHunter))
			throw new Fail("没有待确认的订单");
		return o;
	}

	private void refuse(Order o, String txt, String msg) {
		o.stat = "4";
		o.closedTxt = txt;
		o.cancelMsg = msg;
	}

	void register(ApiServer s) {
		s.on("OrderHunter/wantJob", r -> {
			User u = Jobs.hunter(r);
			if (!u.infoSaved)
				throw new Fail("请先完善个人简历");
			Job j = open(r.p("id"));
			if (!j.f.get("is_send_job").equals("0"))
				throw new Fail("该职位不接受抢单");
			String day = j.f.get("start_time").substring(0, 10);
			for (Order o : db.orders)
				if (o.hunter == u.id && Arrays.asList("0", "1", "2", "7").contains(o.stat)
						&& jobOf(o).f.get("start_time").startsWith(day))
					throw new Fail("该时间段您已有工作");
			Order o = db.newOrder(j, u, "1");
			db.event(o, false, "有求职者申请了您的职位，请尽快确认");
			return Db.ok("已成功递交简历，请耐心等候通知");
		});
		s.on("OrderPublish/sendJob", r -> {
			User u = Jobs.publisher(r);
			if (!db.isVip(u))
				throw new Fail("只有会员才能够找人");
			Job j = open(r.p("job_id"));
			User h = db.user(r.p("hunter_id"));
			if (j.publisher != u.id)
				throw new Fail("职位不存在");
			if (h == null || !h.type.equals("1") || !h.infoSaved)
				throw new Fail("该人才不存在");
			Order o = db.newOrder(j, h, "0");
			db.event(o, true, "发布方邀请您接单，请尽快确认");
			return Db.ok("邀请已发送");
		});
		s.on("UserPublish/agreeJob", r -> {
			Order o = pending(r, "1");
			o.stat = "1";
			o.payUntil = db.now() + Db.PAY_SPAN;
			db.event(o, true, "发布方已同意您的申请，等待付款");
			return Db.ok("已同意，请在20分钟内付款");
		});
		s.on("UserPublish/canceJob", r -> {
			Order o = pending(r, "1");
			refuse(o, "已拒绝", r.p("cancel_msg"));
			db.event(o, true, "发布方拒绝了您的申请");
			return Db.ok("已拒绝");
		});
		s.on("OrderHunter/agreeJob", r -> {
			Order o = mine(r, Jobs.hunter(r), r.p("id"));
			if (!o.stat.equals("0") || !o.fromHunter.equals("0"))
				throw new Fail("订单状态已变更");
			o.stat = "1";
			o.payUntil = db.now() + Db.PAY_SPAN;
			db.event(o, false, "求职者已接受邀请，请在20分钟内付款");
			return Db.ok("已接单，等待发布方付款");
		});
		s.on("OrderHunter/canceJob", r -> {
			Order o = mine(r, Jobs.hunter(r), r.p("id"));
			if (!o.stat.equals("0") || !o.fromHunter.equals("0"))
				throw new Fail("订单状态已变更");
			refuse(o, "已拒绝", r.p("cancel_msg"));
			db.event(o, false, "求职者拒绝了您的邀请");
			return Db.ok("已拒绝");
		});
		s.on("UserPublish/deleteJob", this::deleteJob);
		s.on("OrderPublish/setWorking", r -> {
			Order o = mine(r, Jobs.publisher(r), r.p("id"));
			if (!o.stat.equals("2"))
				throw new Fail("订单状态已变更");
			o.stat = "7";
			db.event(o, true, "发布方已确认到岗，开始工作");
			return Db.ok("已确认到岗");
		});
		s.on("OrderHunter/end", r -> {
			User u = Jobs.hunter(r);
			Order o = mine(r, u, r.p("id"));
			if (!o.stat.equals("7"))
				throw new Fail("订单状态已变更");
			if (db.workUntil(o) > db.now())
				throw new Fail("工作时间未结束");
			o.stat = "3";
			Job j = jobOf(o);
			j.stat = "3";
			db.ledger(u, Db.money(j.f.get("money")), "订单收入：" + j.f.get("position_name"));
			db.event(o, false, "求职者已完成工作，请评价");
			db.event(o, true, "工作已完成，收入已转入余额");
			return Db.ok("工作已结束");
		});
		s.on("OrderHunter/orderList", r -> {
			User u = Jobs.hunter(r);
			u.tipOrder = false;
			List<String> stats = Arrays.asList(new String[][] { { "0" }, { "1" }, { "2", "7" }, { "3" }, { "4", "6" } }[Math
					.max(0, Math.min(4, Db.toInt(r.p("order_group_type"), 1) - 1))]);
			List<M> rows = new ArrayList<M>();
			for (int i = db.orders.size() - 1; i >= 0; i--) {
				Order o = db.orders.get(i);
				if (o.hunter == u.id && stats.contains(o.stat))
					rows.add(db.hunterOrderRow(o, u));
			}
			// 这里 App 传的 offset 是页码
			return Db.m("order_list", Db.page(rows, r.offset() * r.length(), r.length()));
		});
		s.on("OrderPublish/orderList", r -> {
			User u = Jobs.publisher(r);
			u.tipOrder = false;
			List<String> stats = Arrays.asList(new String[][] { { "2", "7" }, { "3" }, { "6" } }[Math.max(0,
					Math.min(2, Db.toInt(r.p("order_group_type"), 1) - 1))]);
			List<M> rows = new ArrayList<M>();
			for (int i = db.orders.size() - 1; i >= 0; i--) {
				Order o = db.orders.get(i);
				if (o.publisher == u.id && stats.contains(o.stat))
					rows.add(db.hunterOrderRow(o, u));
			}
			return Db.m("order_list", Db.page(rows, r.offset(), r.length()));
		});
		s.on("OrderHunter/detail", r -> {
			User u = Jobs.hunter(r);
			return Db.m("order", db.hunterOrderRow(mine(r, u, r.p("id")), u));
		});
		s.on("OrderPublish/detail", r -> {
			User u = Jobs.publisher(r);
			Order o = mine(r, u, r.p("order_id").isEmpty() ? r.p("id") : r.p("order_id"));
			M job = db.jobRow(jobOf(o), u).with("cancel_msg", o.cancelMsg);
			return Db.m("target_hunter", db.targetHunter(o, u), "target_job", job, "order_stat_txt", Db.statTxt(o));
		});
		// ---- 评价 ----
		s.on("OrderPublish/discuss", r -> discuss(r, Jobs.publisher(r)));
		s.on("OrderHunter/discuss", r -> discuss(r, Jobs.hunter(r)));
		s.on("UserAny/hunterDiscussList", r -> {
			r.user();
			int to = Db.toInt(r.p("user_id_to"), -1);
			return Db.m("target_discuss_list", db.discussRows(Db.page(db.discussTo(to), r.offset(), r.length())),
					"hunter_discuss", db.scoreSums(to));
		});
		s.on("UserAny/publishDiscussList", r -> {
			r.user();
			int to = Db.toInt(r.p("user_id_to"), -1);
			return Db.m("target_discuss_list", db.discussRows(Db.page(db.discussTo(to), r.offset(), r.length())),
					"publish_discuss", db.scoreSums(to));
		});
		s.on("UserPublish/discussListToMe", r -> toMe(r, Jobs.publisher(r)));
		s.on("UserHunter/discussListToMe", r -> toMe(r, Jobs.hunter(r)));
		s.on("UserPublish/discussListFromMe", r -> fromMe(r, Jobs.publisher(r)));
		s.on("UserHunter/discussListFromMe", r -> fromMe(r, Jobs.hunter(r)));
		s.on("UserPublish/replyDiscuss", r -> reply(r, Jobs.publisher(r)));
		s.on("UserHunter/replyDiscuss", r -> reply(r, Jobs.hunter(r)));
	}

	/** 可接单的职位：发布中、没有订单、还没开始。 */
	private Job open(String id) {
		Job j = db.job(id);
		if (j == null)
			throw new Fail("职位不存在");
		if (!j.stat.equals("0") || db.current(j) != null || Db.parseTime(j.f.get("start_time")) <= db.now())
			throw new Fail("该职位已被接单或已结束");
		return j;
	}

	/** 撤销职位；已付款的订单算违约撤单（退款给发布方，三次违约限制账户）。 */
	private Object deleteJob(Req r) {
		User u = Jobs.publisher(r);
		Job j = db.job(r.p("id"));
		if (j == null || j.publisher != u.id)
			throw new Fail("职位不存在");
		Order o = db.current(j);
		if (o == null) {
			if (!j.stat.equals("0"))
				throw new Fail("职位已结束");
			j.stat = "2";
			return Db.ok("撤销成功");
		}
		switch (o.stat) {
		case "0":
		case "1":
			refuse(o, "已取消", r.p("breach_msg").isEmpty() ? "发布方已撤销职位" : r.p("breach_msg"));
			j.stat = "2";
			db.event(o, true, "发布方已撤销职位，订单取消");
			return Db.ok("撤销成功");
		case "2":
		case "7":
			// 开工前 App 撤销职位不带理由（OfficeDetailActivity），开工后才要理由
			if (r.p("breach_msg").isEmpty() && Db.parseTime(j.f.get("start_time")) <= db.now())
				throw new Fail("请填写撤单理由");
			o.stat = "6";
			o.breachMsg = o.cancelMsg = r.p("breach_msg").isEmpty() ? "发布方已撤销职位" : r.p("breach_msg");
			db.ledger(u, o.paid, "撤单退款：" + j.f.get("position_name"));
			if (++u.breaches >= 3)
				u.restricted = true;
			db.event(o, true, "发布方已撤单：" + o.breachMsg);
			return Db.ok("撤单成功");
		default:
			throw new Fail("订单已结束，不能撤销");
		}
	}

	private Object discuss(Req r, User u) {
		Order o = mine(r, u, r.p("id"));
		boolean byHunter = u.type.equals("1");
		if (!o.stat.equals("3"))
			throw new Fail("订单完成后才能评价");
		if ((byHunter ? o.hunterDiscuss : o.pubDiscuss) != 0)
			throw new Fail("已经评价");
		Discuss d = new Discuss();
		d.id = db.next();
		d.order = o.id;
		d.byHunter = byHunter;
		d.from = u.id;
		d.to = byHunter ? o.publisher : o.hunter;
		d.s1 = Math.max(0, Math.min(5, Db.toInt(r.p("score1"), 0)));
		d.s2 = Math.max(0, Math.min(5, Db.toInt(r.p("score2"), 0)));
		d.s3 = Math.max(0, Math.min(5, Db.toInt(r.p("score3"), 0)));
		d.des = r.p("des");
		d.time = db.now();
		db.discusses.add(d);
		if (byHunter)
			o.hunterDiscuss = d.id;
		else
			o.pubDiscuss = d.id;
		db.notice(db.user(d.to), "评价通知", "您收到了一条新评价", 0);
		return Db.ok("评价成功");
	}

	private Object toMe(Req r, User u) {
		return Db.m("discuss_list_to_me", db.discussRows(Db.page(db.discussTo(u.id), r.offset(), r.length())),
				"discuss_to_me", db.scoreSums(u.id));
	}

	/** App 在"我的评价"里也读 discuss_list_to_me 这个键。 */
	private Object fromMe(Req r, User u) {
		List<Discuss> l = new ArrayList<Discuss>();
		for (int i = db.discusses.size() - 1; i >= 0; i--)
			if (db.discusses.get(i).from == u.id)
				l.add(db.discusses.get(i));
		return Db.m("discuss_list_to_me", db.discussRows(Db.page(l, r.offset(), r.length())));
	}

	private Object reply(Req r, User u) {
		if (r.p("reply").isEmpty())
			throw new Fail("请输入回复内容");
		for (Discuss d : db.discusses)
			if (String.valueOf(d.id).equals(r.p("id")) && d.to == u.id) {
				if (!d.reply.isEmpty())
					throw new Fail("已经回复过了");
				d.reply = r.p("reply");
				d.replyName = db.showName(u);
				return Db.ok("回复成功");
			}
		throw new Fail("评价不存在");
	}
}
