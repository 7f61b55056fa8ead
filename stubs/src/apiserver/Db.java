package apiserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** 内存里的全部数据，和各接口共用的行（JSON 对象）拼装。 */
class Db {

	static class User {
		int id, invitedBy, breaches;
		String mobile, psd, type, sub = "0", token = "";
		String province = "", city = "", area = "", address = "", locX = "", locY = "";
		String jpushLive = "1", jpushUsual = "1";
		boolean restricted, infoSaved, tipJob, tipOrder;
		long created, vipExpire;
		BigDecimal money = BigDecimal.ZERO, inviteMoney = BigDecimal.ZERO;
		/** 资料：猎手简历 / 个人发布方 / 企业信息，键即接口字段名。 */
		Map<String, String> info = new HashMap<String, String>();
	}

	static class Job {
		int id, publisher, clicks;
		String stat = "0"; // 0 发布中 1 已被接单 2 已撤销 3 已结束
		long created, updated;
		Map<String, String> f = new HashMap<String, String>();
	}

	static class Order {
		int id, job, hunter, publisher, pubDiscuss, hunterDiscuss;
		String fromHunter, stat = "0", closedTxt = "", cancelMsg = "", breachMsg = "";
		long created, updated, agreeUntil, payUntil;
		BigDecimal paid = BigDecimal.ZERO;
	}

	static class Msg {
		int id, from, to;
		String content, image;
		long time;
		boolean read, delFrom, delTo;
	}

	static class Notice {
		int id, user, job;
		String title, content;
		long time;
		boolean read;
	}

	static class Discuss {
		int id, order, from, to, s1, s2, s3;
		boolean byHunter;
		String des, reply = "", replyName = "";
		long time;
	}

	static class Coupon {
		int id, user;
		boolean used;
		long time;
	}

	static class Trade {
		String no, kind; // kind: vip / order
		int user, ref, coupon;
		BigDecimal wallet, amount;
		boolean paid;
	}

	static final long MIN = 60000L, HOUR = 60 * MIN;
	static final long AGREE_SPAN = 2 * HOUR, PAY_SPAN = 20 * MIN, WORK_SPAN = 9 * HOUR;

	final Catalog catalog;
	long clockOffset;
	private int seq = 100000;
	final Random random = new Random();
	final List<User> users = new ArrayList<User>();
	final List<Job> jobs = new ArrayList<Job>();
	final List<Order> orders = new ArrayList<Order>();
	final List<Msg> msgs = new ArrayList<Msg>();
	final List<Notice> notices = new ArrayList<Notice>();
	final List<Discuss> discusses = new ArrayList<Discuss>();
	final List<Coupon> coupons = new ArrayList<Coupon>();
	final List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
	final Map<String, Trade> trades = new HashMap<String, Trade>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** 短信验证码：用途|user_type|手机号 → 码；lastSms：手机号 → 最近的码。 */
	final Map<String, String> sms = new HashMap<String, String>();
	final Map<String, String> lastSms = new HashMap<String, String>();
	/** 收藏："job:用户:职位"、"hunter:发布方:猎手"。 */
	final Set<String> favs = new LinkedHashSet<String>();

	Db(Catalog catalog) {
		this.catalog = catalog;
	}

	int next() {
		return ++seq;
	}

	long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	// ---------------- 小工具 ----------------

	/** 值一律转成字符串（null → ""），列表和对象原样。 */
	static class M extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		@Override
		public Object put(String k, Object v) {
			if (v == null)
				v = "";
			else if (v instanceof BigDecimal)
				v = ((BigDecimal) v).setScale(2, RoundingMode.HALF_UP).toPlainString();
			else if (v instanceof Number || v instanceof Boolean)
				v = v.toString();
			return super.put(k, v);
		}

		M with(Object... kv) {
			for (int i = 0; i < kv.length; i += 2)
				put((String) kv[i], kv[i + 1]);
			return this;
		}
	}

	static M m(Object... kv) {
		return new M().with(kv);
	}

	/** 成功响应里的 msg。 */
	static M ok(String msg) {
		return m("_msg", msg);
	}

	static String fmt(long t) {
		return t <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	static long parseTime(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static BigDecimal money(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	static <T> List<T> page(List<T> all, int offset, int length) {
		int from = Math.max(0, Math.min(offset, all.size()));
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + Math.max(0, length))));
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static String hhmmss(long ms) {
		long s = Math.max(0, ms / 1000);
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	// ---------------- 查找 ----------------

	User byToken(String token) {
		if (empty(token))
			return null;
		for (User u : users)
			if (token.equals(u.token))
				return u;
		return null;
	}

	User user(int id) {
		for (User u : users)
			if (u.id == id)
				return u;
		return null;
	}

	User user(String id) {
		return user(toInt(id, -1));
	}

	User find(String mobile, String type) {
		for (User u : users)
			if (u.mobile.equals(mobile) && u.type.equals(type))
				return u;
		return null;
	}

	/** 测试钩子用：找不到就抛错。 */
	User account(String mobile, String type) {
		User u = find(mobile, type);
		if (u == null)
			throw new IllegalArgumentException("no account " + mobile + "/" + type);
		return u;
	}

	Job job(String id) {
		int i = toInt(id, -1);
		for (Job j : jobs)
			if (j.id == i)
				return j;
		return null;
	}

	Order order(String id) {
		int i = toInt(id, -1);
		for (Order o : orders)
			if (o.id == i)
				return o;
		return null;
	}

	/** 职位当前的订单（最新一条未被拒绝/取消的）。 */
	Order current(Job j) {
		Order cur = null;
		for (Order o : orders)
			if (o.job == j.id && !o.stat.equals("4"))
				cur = o;
		return cur;
	}

	String saveFile(byte[] data, String ext) {
		String path = "/upload/" + next() + ext;
		files.put(path, data);
		return path;
	}

	// ---------------- 账户相关 ----------------

	boolean isVip(User u) {
		return u.vipExpire > now();
	}

	String showName(User u) {
		String n = u.info.get(u.type.equals("2") && u.sub.equals("2") ? "company_name" : "true_name");
		return n == null ? "" : n;
	}

	String icon(User u) {
		String i = u.info.get("icon_face");
		return i == null ? "" : i;
	}

	String newToken(User u) {
		u.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		return u.token;
	}

	void ledger(User u, BigDecimal amount, String des) {
		u.money = u.money.add(amount);
		entries.add(m("user", u.id, "amount", amount, "des", des, "create_time", fmt(now())));
	}

	void addCoupon(User u) {
		Coupon c = new Coupon();
		c.id = next();
		c.user = u.id;
		c.time = now();
		coupons.add(c);
	}

	void notice(User u, String title, String content, int jobId) {
		Notice n = new Notice();
		n.id = next();
		n.user = u.id;
		n.title = title;
		n.content = content;
		n.job = jobId;
		n.time = now();
		notices.add(n);
	}

	boolean unreadMsg(User u) {
		for (Msg m : msgs)
			if (m.to == u.id && !m.read && !m.delTo)
				return true;
		for (Notice n : notices)
			if (n.user == u.id && !n.read)
				return true;
		return false;
	}

	/** 登录、注册、baseInfo 共用的用户信息。 */
	M snapshot(User u) {
		return m("user_id", u.id, "token", u.token, "show_name", showName(u), "user_type", u.type,
				"user_type_sub", u.sub, "is_vip", isVip(u) ? "1" : "0", "vip_expire", isVip(u) ? fmt(u.vipExpire) : "",
				"tip_any_msg", unreadMsg(u) ? "1" : "0", "tip_any_job", u.tipJob ? "1" : "0",
				"tip_any_order", u.tipOrder ? "1" : "0", "tip_any_job_order", u.tipJob || u.tipOrder ? "1" : "0",
				"my_money", u.money, "is_jpush_live_address", u.jpushLive, "is_jpush_usual_address", u.jpushUsual,
				"mobile", u.mobile, "info_saved", u.infoSaved ? "1" : "0", "code_self", u.id, "icon_face", icon(u));
	}

	// ---------------- 评分 ----------------

	/** 对某用户的评价平均分：[总分, 分1, 分2, 分3]，一位小数。 */
	String[] scores(int userId) {
		double[] sum = new double[3];
		int n = 0;
		for (Discuss d : discusses)
			if (d.to == userId) {
				sum[0] += d.s1;
				sum[1] += d.s2;
				sum[2] += d.s3;
				n++;
			}
		if (n == 0)
			return new String[] { "0", "0", "0", "0" };
		return new String[] { one((sum[0] + sum[1] + sum[2]) / 3 / n), one(sum[0] / n), one(sum[1] / n), one(sum[2] / n) };
	}

	static String one(double d) {
		return BigDecimal.valueOf(d).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/** 猎手的星级要整数（App 用 Integer.parseInt）。 */
	String intScore(int userId) {
		return String.valueOf(Math.round(Float.parseFloat(scores(userId)[0])));
	}

	List<Discuss> discussTo(int userId) {
		List<Discuss> l = new ArrayList<Discuss>();
		for (int i = discusses.size() - 1; i >= 0; i--)
			if (discusses.get(i).to == userId)
				l.add(discusses.get(i));
		return l;
	}

	M discussRow(Discuss d) {
		User pub = user(d.byHunter ? d.to : d.from), hun = user(d.byHunter ? d.from : d.to);
		return m("id", d.id, "des", d.des, "score1", d.s1, "score2", d.s2, "score3", d.s3,
				"score_sum", one((d.s1 + d.s2 + d.s3) / 3.0), "create_time", fmt(d.time), "reply", d.reply,
				"reply_name", d.replyName, "is_vip", isVip(pub) ? "1" : "0", "publisher_icon_face", icon(pub),
				"publisher_name", showName(pub), "hunter_icon_face", icon(hun), "hunter_true_name", showName(hun));
	}

	List<M> discussRows(List<Discuss> l) {
		List<M> rows = new ArrayList<M>();
		for (Discuss d : l)
			rows.add(discussRow(d));
		return rows;
	}

	M scoreSums(int userId) {
		String[] s = scores(userId);
		return m("score_sum", s[0], "score1_sum", s[1], "score2_sum", s[2], "score3_sum", s[3]);
	}

	// ---------------- 行（JSON 对象） ----------------

	/** 两点距离（米），坐标缺失时 -1。x 经度、y 纬度。 */
	static double distance(String x1, String y1, String x2, String y2) {
		try {
			double la1 = Math.toRadians(Double.parseDouble(y1)), la2 = Math.toRadians(Double.parseDouble(y2));
			double dl = Math.toRadians(Double.parseDouble(x2) - Double.parseDouble(x1));
			double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
			return 6371000 * 2 * Math.asin(Math.sqrt(a));
		} catch (Exception e) {
			return -1;
		}
	}

	static void putDistance(M row, double d) {
		row.put("distance", d < 0 ? "" : String.valueOf(Math.round(d)));
		row.put("distance_txt", d < 0 ? "" : d < 1000 ? Math.round(d) + "m" : one(d / 1000) + "km");
	}

	double jobDistance(Job j, User viewer) {
		return viewer == null ? -1 : distance(viewer.locX, viewer.locY, j.f.get("loc_x"), j.f.get("loc_y"));
	}

	/** 发布方资料（职位、订单里的 publisher_*）。 */
	M publisherFields(User p) {
		boolean company = p.sub.equals("2");
		String licence = p.info.get(company ? "business_image_uri" : "id_card_uri");
		return m("publisher_name", showName(p), "publisher_icon_face", icon(p), "publisher_logo", icon(p),
				"publisher_mobile", empty(p.info.get(company ? "mobile" : "user_mobile")) ? p.mobile
						: p.info.get(company ? "mobile" : "user_mobile"),
				"publisher_address", p.info.get(company ? "address" : "work_address"),
				"publisher_description", p.info.get(company ? "description" : "self_des"),
				"publisher_code_self", p.id, "code_self", p.id, "is_vip", isVip(p) ? "1" : "0",
				"user_type_sub", p.sub, "publish_user_type", p.sub,
				"business_image_uri_uploaded", empty(licence) ? "0" : "1", "score_sum", scores(p.id)[0]);
	}

	/** 职位行：职位字段 + 发布方 + 当前订单状态 + 距离。 */
	M jobRow(Job j, User viewer) {
		M r = new M();
		r.putAll(publisherFields(user(j.publisher)));
		for (String k : Jobs.FIELDS)
			r.put(k, j.f.get(k));
		Order o = current(j);
		r.with("id", j.id, "user_id", j.publisher, "job_id", j.id, "job_stat", j.stat, "update_time", fmt(j.updated),
				"click_count", j.clicks, "order_id", o == null ? "" : o.id, "order_stat", o == null ? "-1" : o.stat,
				"order_stat_txt", o == null ? jobStatTxt(j) : statTxt(o));
		putDistance(r, jobDistance(j, viewer));
		return r;
	}

	static String jobStatTxt(Job j) {
		return j.stat.equals("2") ? "已撤销" : j.stat.equals("3") ? "已结束" : "发布中";
	}

	/** 猎手行：简历字段 + 星级。 */
	M hunterRow(User h, User viewer) {
		M r = new M();
		for (String k : Accounts.HUNTER_FIELDS)
			if (!k.equals("id_card_number"))
				r.put(k, h.info.get(k));
		r.with("id", h.id, "user_id", h.id, "code_self", h.id, "icon_face", icon(h), "score_sum", intScore(h.id),
				"city_area_name", h.area, "city_name", h.city, "user_mobile", empty(h.info.get("user_mobile")) ? h.mobile
						: h.info.get("user_mobile"),
				"is_my_fav", viewer != null && favs.contains("hunter:" + viewer.id + ":" + h.id) ? "1" : "0",
				"target_discuss_list_count", discussTo(h.id).size());
		putDistance(r, viewer == null ? -1 : distance(viewer.locX, viewer.locY, h.locX, h.locY));
		return r;
	}

	static String statTxt(Order o) {
		switch (o.stat) {
		case "0":
			return "待确认";
		case "1":
			return "待付款";
		case "2":
			return "待到岗";
		case "7":
			return "工作中";
		case "3":
			return "已完成";
		case "6":
			return "已撤单";
		default:
			return o.closedTxt;
		}
	}

	long workUntil(Order o) {
		return parseTime(job(String.valueOf(o.job)).f.get("start_time")) + WORK_SPAN;
	}

	/** 订单字段（覆盖在职位行或猎手行上）。viewer 决定 my_discuss_id。 */
	M orderFields(Order o, User viewer) {
		Job j = job(String.valueOf(o.job));
		long now = now();
		User h = user(o.hunter);
		M r = m("order_id", o.id, "id_str", "D" + o.id, "order_id_str", "D" + o.id, "order_stat", o.stat,
				"order_stat_txt", statTxt(o), "from_hunter", o.fromHunter, "cancel_msg", o.cancelMsg,
				"breach_msg", o.breachMsg, "job_id", o.job, "order_create_time", fmt(o.created),
				"agree_time_out_seconds", o.stat.equals("0") ? Math.max(0, (o.agreeUntil - now) / 1000) : 0,
				"pay_time_out_seconds", o.stat.equals("1") ? Math.max(0, (o.payUntil - now) / 1000) : 0,
				"pay_time_out", o.stat.equals("1") ? fmt(o.payUntil) : "", "working_time_out", "",
				"working_time_out_seconds", "", "money_pay", j.f.get("money"), "trade_pay_money_all", o.paid,
				"my_discuss_id", viewer != null && viewer.id == o.hunter ? o.hunterDiscuss : o.pubDiscuss,
				"user_mobile", empty(h.info.get("user_mobile")) ? h.mobile : h.info.get("user_mobile"),
				"true_name", showName(h), "hunter_id", h.id,
				"update_time", fmt(o.updated));
		if (o.stat.equals("7")) {
			long left = Math.max(0, workUntil(o) - now);
			r.with("working_time_out", hhmmss(left), "working_time_out_seconds", left / 1000);
		}
		return r;
	}

	/** 猎手看到的订单：职位 + 发布方 + 订单。 */
	M hunterOrderRow(Order o, User viewer) {
		M r = jobRow(job(String.valueOf(o.job)), viewer);
		r.putAll(orderFields(o, viewer));
		r.put("id", o.id);
		return r;
	}

	/** 发布方看到的候选人：猎手简历 + 订单。 */
	M targetHunter(Order o, User viewer) {
		M r = hunterRow(user(o.hunter), viewer);
		Job j = job(String.valueOf(o.job));
		r.putAll(orderFields(o, viewer));
		r.with("id", o.id, "money", j.f.get("money"), "start_time", j.f.get("start_time"));
		return r;
	}

	// ---------------- 订单 ----------------

	Order newOrder(Job j, User hunter, String fromHunter) {
		Order o = new Order();
		o.id = next();
		o.job = j.id;
		o.hunter = hunter.id;
		o.publisher = j.publisher;
		o.fromHunter = fromHunter;
		o.created = o.updated = now();
		o.agreeUntil = Math.min(o.created + AGREE_SPAN, Math.max(o.created, parseTime(j.f.get("start_time"))));
		orders.add(o);
		return o;
	}

	/** 订单付款完成（钱包或第三方回调）。订单已超时取消则退回钱包。 */
	void orderPaid(Order o, BigDecimal total) {
		User p = user(o.publisher);
		if (!o.stat.equals("1")) {
			ledger(p, total, "订单已取消，付款退回余额");
			return;
		}
		o.stat = "2";
		o.paid = total;
		job(String.valueOf(o.job)).stat = "1";
		event(o, true, "发布方已付款，请按时到岗");
		event(o, false, "付款成功，等待求职者到岗");
	}

	// ---------------- 提醒、超时 ----------------

	/** 订单事件：系统通知 + 红点。toHunter 决定通知哪一方。 */
	void event(Order o, boolean toHunter, String text) {
		Job j = job(String.valueOf(o.job));
		User u = user(toHunter ? o.hunter : o.publisher);
		String pos = j.f.get("position_name");
		notice(u, "订单通知", "【" + pos + "】" + text, toHunter ? j.id : 0);
		if (toHunter)
			u.tipOrder = true;
		else if (o.stat.equals("0") || o.stat.equals("1") || o.stat.equals("4"))
			u.tipJob = true;
		else
			u.tipOrder = true;
		o.updated = now();
	}

	/** 待确认、待付款超时即取消。 */
	void expireOrders() {
		long now = now();
		for (Order o : orders) {
			if (o.stat.equals("0") && now >= o.agreeUntil) {
				o.stat = "4";
				o.closedTxt = "已超时";
				o.cancelMsg = "超时未确认，订单已取消";
				event(o, true, "订单超时未确认，已取消");
				event(o, false, "订单超时未确认，已取消");
			} else if (o.stat.equals("1") && now >= o.payUntil) {
				o.stat = "4";
				o.closedTxt = "已超时";
				o.cancelMsg = "超时未付款，订单已取消";
				event(o, true, "发布方超时未付款，订单已取消");
				event(o, false, "订单超时未付款，已取消");
			}
		}
	}
}
