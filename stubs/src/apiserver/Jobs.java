package apiserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import apiserver.ApiServer.Fail;
import apiserver.ApiServer.Req;
import apiserver.Db.Job;
import apiserver.Db.M;
import apiserver.Db.Order;
import apiserver.Db.User;

/** 职位（发布、修改、查询、详情）、人才（查询、简历）、收藏。 */
class Jobs {
	static final String[] FIELDS = { "position_id", "position_name", "money", "requirements", "work_years", "edu_max",
			"start_time", "work_address", "work_des", "welfare", "is_send_job", "city_name", "province_name",
			"city_area_name", "loc_x", "loc_y" };

	private final Db db;

	Jobs(Db db) {
		this.db = db;
	}

	static User publisher(Req r) {
		User u = r.user();
		if (!u.type.equals("2"))
			throw new Fail("只有发布方可以操作");
		return u;
	}

	static User hunter(Req r) {
		User u = r.user();
		if (!u.type.equals("1"))
			throw new Fail("只有求职者可以操作");
		return u;
	}

	/** "深圳" 与 "深圳市" 算同一城市。 */
	static boolean sameCity(String a, String b) {
		return !Db.empty(a) && !Db.empty(b) && (a.startsWith(b) || b.startsWith(a));
	}

	static boolean has(String text, String q) {
		return text != null && text.contains(q);
	}

	void register(ApiServer s) {
		s.on("UserPublish/saveJob", this::saveJob);
		s.on("Job/queryJob", this::queryJob);
		s.on("Job/detailJob", this::detailJob);
		s.on("Hunter/queryHunter", this::queryHunter);
		s.on("Hunter/detailHunter", r -> {
			User u = r.user();
			User h = db.user(r.p("user_id"));
			if (h == null || !h.type.equals("1") || !h.infoSaved)
				throw new Fail("该人才不存在");
			return Db.m("item", db.hunterRow(h, u), "target_discuss_list", db.discussRows(Db.page(db.discussTo(h.id), 0, 3)));
		});
		s.on("UserPublish/addHunterFav", r -> {
			User u = publisher(r);
			User h = db.user(r.p("hunter_id"));
			if (h == null || !h.type.equals("1"))
				throw new Fail("该人才不存在");
			db.favs.add("hunter:" + u.id + ":" + h.id);
			return Db.ok("关注成功");
		});
		s.on("UserPublish/removeHunterFav", r -> {
			db.favs.remove("hunter:" + publisher(r).id + ":" + r.p("hunter_id"));
			return Db.ok("取消关注成功");
		});
		s.on("UserHunter/addJobFav", r -> {
			User u = hunter(r);
			if (db.job(r.p("id")) == null)
				throw new Fail("职位不存在");
			db.favs.add("job:" + u.id + ":" + r.p("id"));
			return Db.ok("收藏成功");
		});
		s.on("UserHunter/removeJobFav", r -> {
			db.favs.remove("job:" + hunter(r).id + ":" + r.p("id"));
			return Db.ok("取消收藏成功");
		});
		s.on("UserHunter/jobFavList", r -> {
			User u = hunter(r);
			List<M> rows = new ArrayList<M>();
			for (String f : db.favs)
				if (f.startsWith("job:" + u.id + ":"))
					rows.add(0, db.jobRow(db.job(f.substring(f.lastIndexOf(':') + 1)), u));
			return Db.m("job_fav_list", Db.page(rows, r.offset(), r.length()));
		});
		s.on("UserPublish/queryJob", this::myJobs);
		s.on("UserPublish/detailJob", this::myJobDetail);
	}

	private Object saveJob(Req r) {
		User u = publisher(r);
		if (!u.infoSaved)
			throw new Fail("资料不完整，请先完善资料");
		String send = r.p("is_send_job").equals("1") ? "1" : "0";
		if (send.equals("1") && !db.isVip(u))
			throw new Fail("只有会员才能够找人");
		if (r.p("position_name").isEmpty())
			throw new Fail("请选择招聘岗位");
		java.math.BigDecimal money = Db.money(r.p("money"));
		if (money == null || money.signum() <= 0)
			throw new Fail("请输入工资待遇");
		if (money.intValue() > 3000)
			throw new Fail("薪资不能大于3000");
		long start = Db.parseTime(r.p("start_time"));
		if (start <= db.now())
			throw new Fail("工作时间不能是过去时间");
		if (r.p("work_address").isEmpty())
			throw new Fail("请输入工作地点");
		if (r.p("work_des").isEmpty())
			throw new Fail("请输入工作内容");
		Order last = null;
		if (r.p("is_to_last_hunter").equals("1")) {
			last = db.order(r.p("last_order_id"));
			if (last == null || last.publisher != u.id)
				throw new Fail("订单不存在");
		}
		Job j;
		if (!r.p("id").isEmpty()) {
			j = db.job(r.p("id"));
			if (j == null || j.publisher != u.id)
				throw new Fail("职位不存在");
			if (!j.stat.equals("0") || db.current(j) != null)
				throw new Fail("职位已有订单，不能修改");
		} else {
			j = new Job();
			j.id = db.next();
			j.publisher = u.id;
			j.created = db.now();
			db.jobs.add(j);
		}
		// 修改时 App 只在重新选了岗位时才带 position_id；岗位名没变就保留原来的
		String keepId = r.p("position_name").equals(j.f.get("position_name")) ? j.f.get("position_id") : "";
		for (String k : FIELDS)
			j.f.put(k, r.p(k));
		if (r.p("position_id").isEmpty())
			j.f.put("position_id", keepId);
		j.f.put("is_send_job", last != null ? "1" : send);
		j.updated = db.now();
		if (last != null) {
			Order o = db.newOrder(j, db.user(last.hunter), "0");
			db.event(o, true, "发布方邀请您接单，请尽快确认");
			return Db.ok("邀请已发送");
		}
		return Db.ok(r.p("id").isEmpty() ? "发布成功" : "修改成功");
	}

	private Object queryJob(Req r) {
		User u = r.user();
		String city = r.p("city_name"), area = r.p("city_area_name"), pid = r.p("position_id"), pname = r.p("position_name"),
				q = r.p("search_str");
		List<Job> l = new ArrayList<Job>();
		for (Job j : db.jobs) {
			if (!j.stat.equals("0") || db.current(j) != null || !j.f.get("is_send_job").equals("0")
					|| Db.parseTime(j.f.get("start_time")) <= db.now())
				continue;
			if (!city.isEmpty() && !sameCity(city, j.f.get("city_name")))
				continue;
			if (!area.isEmpty() && !area.equals(j.f.get("city_area_name")))
				continue;
			if (!pid.isEmpty() ? !pid.equals(j.f.get("position_id")) : !pname.isEmpty() && !has(j.f.get("position_name"), pname))
				continue;
			if (!q.isEmpty() && !has(j.f.get("position_name"), q) && !has(db.showName(db.user(j.publisher)), q)
					&& !has(j.f.get("work_des"), q) && !has(j.f.get("requirements"), q) && !has(j.f.get("work_address"), q))
				continue;
			l.add(j);
		}
		Comparator<Job> c;
		switch (r.p("order_by")) {
		case "2":
			c = Comparator.comparingDouble(j -> far(db.jobDistance(j, u)));
			break;
		case "3":
			c = Comparator.comparing(j -> Db.money(j.f.get("money")), Comparator.reverseOrder());
			break;
		default:
			// 新的在前；同一毫秒内发布的按 id（后发布的在前）
			c = Comparator.comparingLong((Job j) -> -j.updated).thenComparingInt(j -> -j.id);
		}
		Collections.sort(l, c);
		List<M> rows = new ArrayList<M>();
		for (Job j : Db.page(l, r.offset(), r.length()))
			rows.add(db.jobRow(j, u));
		return Db.m("item_list", rows);
	}

	/** 未知距离排在最后。 */
	static double far(double d) {
		return d < 0 ? Double.MAX_VALUE : d;
	}

	private Object detailJob(Req r) {
		User u = r.userOrNull();
		Job j = db.job(r.p("id"));
		if (j == null)
			throw new Fail("职位不存在");
		j.clicks++;
		M item = db.jobRow(j, u);
		List<M> others = new ArrayList<M>();
		for (Job o : db.jobs)
			if (o.publisher == j.publisher && o.id != j.id && o.stat.equals("0") && db.current(o) == null)
				others.add(Db.m("id", o.id, "position_name", o.f.get("position_name")));
		List<Db.Discuss> ds = db.discussTo(j.publisher);
		item.with("is_my_fav", u != null && db.favs.contains("job:" + u.id + ":" + j.id) ? "1" : "0",
				"target_discuss_list_count", ds.size(), "target_discuss_list", db.discussRows(Db.page(ds, 0, 3)),
				"publish_other_job_list", others);
		M data = Db.m("item", item);
		Order o = db.order(r.p("order_id"));
		if (o != null && u != null && o.job == j.id && (o.hunter == u.id || o.publisher == u.id))
			data.with("target_hunter", db.targetHunter(o, u), "target_job", item);
		return data;
	}

	private Object queryHunter(Req r) {
		User u = r.user();
		boolean fav = r.p("only_my_fav").equals("1");
		String city = r.p("city_name"), years = r.p("work_years"), pid = r.p("position_id"), pname = r.p("position_name"),
				q = r.p("search_str");
		List<User> l = new ArrayList<User>();
		for (User h : db.users) {
			if (!h.type.equals("1") || !h.infoSaved)
				continue;
			if (fav) {
				if (db.favs.contains("hunter:" + u.id + ":" + h.id))
					l.add(0, h);
				continue;
			}
			if (!city.isEmpty() && !h.city.isEmpty() && !sameCity(city, h.city))
				continue;
			if (!years.isEmpty() && !years.equals(h.info.get("work_years")))
				continue;
			if (!pid.isEmpty() ? !pid.equals(h.info.get("position_id"))
					: !pname.isEmpty() && !has(h.info.get("position_name"), pname))
				continue;
			if (!q.isEmpty() && !has(h.info.get("true_name"), q) && !has(h.info.get("position_name"), q)
					&& !has(h.info.get("tech_title"), q) && !has(h.info.get("other_tech"), q))
				continue;
			l.add(h);
		}
		if (!fav) {
			Comparator<User> c;
			switch (r.p("order_type")) {
			case "1":
				c = Comparator.comparingDouble(h -> far(Db.distance(u.locX, u.locY, h.locX, h.locY)));
				break;
			case "2":
				c = Comparator.comparingInt(h -> Db.toInt(h.info.get("express_money"), Integer.MAX_VALUE));
				break;
			default:
				c = Comparator.comparingDouble(h -> -Double.parseDouble(db.scores(h.id)[0]));
			}
			Collections.sort(l, c);
		}
		List<M> rows = new ArrayList<M>();
		for (User h : Db.page(l, r.offset(), r.length()))
			rows.add(db.hunterRow(h, u));
		return Db.m("item_list", rows);
	}

	/** 我的发布：1 进行中，2 历史发布，3 已拒绝（被拒/取消的订单）。is_send_job=1 只要能发邀请的。 */
	private Object myJobs(Req r) {
		User u = publisher(r);
		u.tipJob = false;
		String group = r.p("job_group_type");
		List<M> rows = new ArrayList<M>();
		if (group.equals("3")) {
			for (int i = db.orders.size() - 1; i >= 0; i--) {
				Order o = db.orders.get(i);
				if (o.publisher == u.id && o.stat.equals("4")) {
					M row = db.jobRow(db.job(String.valueOf(o.job)), u);
					row.putAll(db.orderFields(o, u));
					row.put("id", o.job);
					rows.add(row);
				}
			}
		} else {
			for (int i = db.jobs.size() - 1; i >= 0; i--) {
				Job j = db.jobs.get(i);
				Order cur = db.current(j);
				boolean history = j.stat.equals("2") || j.stat.equals("3") || (cur != null && cur.stat.equals("6"));
				if (j.publisher != u.id || history != group.equals("2"))
					continue;
				if (r.p("is_send_job").equals("1") && (!j.stat.equals("0") || cur != null || !j.f.get("is_send_job").equals("1")))
					continue;
				M row = db.jobRow(j, u);
				if (cur != null) {
					row.putAll(db.orderFields(cur, u));
					row.put("id", j.id);
				}
				rows.add(row);
			}
		}
		return Db.m("item_list", Db.page(rows, r.offset(), r.length()));
	}

	private Object myJobDetail(Req r) {
		User u = publisher(r);
		Job j = db.job(r.p("id"));
		if (j == null || j.publisher != u.id)
			throw new Fail("职位不存在");
		Order o = db.order(r.p("order_id"));
		if (o == null || o.job != j.id)
			o = db.current(j);
		M job = db.jobRow(j, u);
		if (o != null) {
			job.with("order_stat", o.stat, "order_stat_txt", Db.statTxt(o), "order_id", o.id, "cancel_msg", o.cancelMsg,
					"breach_msg", o.breachMsg);
		}
		M data = Db.m("job", job, "item", job, "target_job", job, "order_stat_txt", job.get("order_stat_txt"));
		if (o != null)
			data.put("target_hunter", db.targetHunter(o, u));
		return data;
	}
}
