/*
 * Account handlers registered on the server keep all state in the shared Db. Each route checks its
 * form parameters through small helpers that throw Fail, then reads or changes User records. SMS
 * codes are stored under a purpose|type|mobile key by sendSms and removed by checkSms on a match,
 * so a code works once and only for the step that asked for it. Sign-up can link an inviter by
 * invitation code, and that inviter gets INVITE_REWARD when the new user first saves a profile.
 * Profile saves keep any field the request leaves out, and image fields go through Req.image.
 */
package apiserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer.Fail;
import apiserver.ApiServer.Req;
import apiserver.Db.M;
import apiserver.Db.User;

/** 账户：短信验证码、注册、登录、密码、手机号、发布方类型、三种资料、推送设置、邀请记录。 */
class Accounts {
	static final String[] HUNTER_FIELDS = { "true_name", "sex", "age", "email", "birth_address", "live_address",
			"live_address_x", "live_address_y", "usual_address", "usual_address_x", "usual_address_y", "user_mobile",
			"edu_max", "work_years", "position_id", "position_name", "tech_title", "id_card_number", "other_tech",
			"express_money", "self_des", "id_card_uri", "edu_image_uri", "tech_title_image_uri", "other_image_uri" };
	static final String[] PERSONAL_FIELDS = { "true_name", "sex", "age", "email", "work_address", "user_mobile",
			"self_des", "id_card_uri" };
	static final String[] COMPANY_FIELDS = { "company_name", "tel", "email", "address", "contact_person", "mobile",
			"description", "business_image_uri", "pass_stat" };
	static final String[] IMAGES = { "id_card_uri", "edu_image_uri", "tech_title_image_uri", "other_image_uri",
			"business_image_uri" };
	/** 被邀请人首次完善资料时给邀请人的奖励（见文章 10）。 */
	static final BigDecimal INVITE_REWARD = new BigDecimal("5");

	private final Db db;

	Accounts(Db db) {
		this.db = db;
	}

	void register(ApiServer s) {
		s.on("Sms/register", r -> {
			String type = type(r);
			if (db.find(mobile(r), type) != null)
				throw new Fail("该手机号已注册");
			return sendSms("register", type, r.p("mobile"));
		});
		s.on("Sms/resetPsd", r -> {
			String type = type(r);
			if (db.find(mobile(r), type) == null)
				throw new Fail("该手机号未注册");
			return sendSms("reset", type, r.p("mobile"));
		});
		s.on("Sms/changeMobile", r -> {
			User u = r.user();
			if (db.find(mobile(r), u.type) != null)
				throw new Fail("该手机号已被使用");
			return sendSms("change", u.type, r.p("mobile"));
		});
		s.on("Account/register", this::signUp);
		s.on("Account/resetPsd", r -> {
			String type = type(r);
			User u = db.find(mobile(r), type);
			if (u == null)
				throw new Fail("该手机号未注册");
			checkSms("reset", type, r);
			u.psd = password(r.p("psd"));
			u.token = "";
			return Db.ok("密码重置成功").with("token", "");
		});
		s.on("Account/login", r -> {
			User u = db.find(mobile(r), type(r));
			if (u == null)
				throw new Fail("该手机号未注册");
			if (!u.psd.equals(r.p("psd")))
				throw new Fail("密码错误");
			if (u.restricted)
				throw new Fail("10017", "账户已被限制");
			location(u, r);
			db.newToken(u);
			return db.snapshot(u).with("_msg", "登录成功");
		});
		s.on("Account/baseInfo", r -> {
			User u = r.user();
			location(u, r);
			return db.snapshot(u);
		});
		s.on("UserAny/setUserTypeSub", r -> {
			User u = r.user();
			if (!u.type.equals("2") || !(r.p("user_type_sub").equals("1") || r.p("user_type_sub").equals("2")))
				throw new Fail("参数错误");
			u.sub = r.p("user_type_sub");
			return Db.ok("设置成功");
		});
		s.on("UserAny/changePsd", r -> {
			User u = r.user();
			if (!u.psd.equals(r.p("psd")))
				throw new Fail("原来密码输入不正确");
			u.psd = password(r.p("psd_new"));
			u.token = "";
			return Db.ok("密码修改成功，请重新登录");
		});
		s.on("UserAny/changeMobile", r -> {
			User u = r.user();
			if (db.find(mobile(r), u.type) != null)
				throw new Fail("该手机号已被使用");
			checkSms("change", u.type, r);
			u.mobile = r.p("mobile");
			u.token = "";
			return Db.ok("手机号修改成功，请重新登录");
		});
		s.on("UserHunter/infoQuery", r -> query(r, "1", null, HUNTER_FIELDS));
		s.on("UserPublishPeronal/infoQuery", r -> query(r, "2", "1", PERSONAL_FIELDS));
		s.on("UserPublishCompany/infoQuery", r -> query(r, "2", "2", COMPANY_FIELDS));
		s.on("UserHunter/infoSave", r -> {
			User u = as(r, "1", null);
			need(r, "true_name", "请填写姓名");
			return save(u, r, HUNTER_FIELDS);
		});
		s.on("UserPublishPeronal/infoSave", r -> {
			User u = as(r, "2", "1");
			need(r, "true_name", "请填写姓名");
			return save(u, r, PERSONAL_FIELDS);
		});
		s.on("UserPublishCompany/infoSave", r -> {
			User u = as(r, "2", "2");
			need(r, "company_name", "企业名称不能为空");
			String stat = u.info.getOrDefault("pass_stat", "0");
			if (r.files.containsKey("business_image_uri")) {
				if (stat.equals("2"))
					throw new Fail("营业执照已审核通过，不允许再次修改");
				u.info.put("pass_stat", "1"); // 新执照待审核
			} else
				u.info.put("pass_stat", stat);
			r.p.put("pass_stat", u.info.get("pass_stat"));
			return save(u, r, COMPANY_FIELDS);
		});
		s.on("UserHunter/jpushSet", r -> {
			User u = r.user();
			u.jpushLive = r.p("is_jpush_live_address").equals("1") ? "1" : "0";
			u.jpushUsual = r.p("is_jpush_usual_address").equals("1") ? "1" : "0";
			return Db.ok("设置成功");
		});
		s.on("UserAny/invitationList", r -> {
			User u = r.user();
			List<M> rows = new ArrayList<M>();
			for (int i = db.users.size() - 1; i >= 0; i--) {
				User f = db.users.get(i);
				if (f.invitedBy == u.id)
					rows.add(Db.m("id", f.id, "mobile", f.mobile.substring(0, 3) + "****" + f.mobile.substring(7),
							"create_time", Db.fmt(f.created), "is_info_save", f.infoSaved ? "1" : "0"));
			}
			return Db.m("invitation_count_all", rows.size(), "invitation_money_all", u.inviteMoney, "target_list",
					Db.page(rows, r.offset(), r.length()));
		});
	}

	private static String mobile(Req r) {
		if (!r.p("mobile").matches("1\\d{10}"))
			throw new Fail("手机号码格式不正确");
		return r.p("mobile");
	}

	private static String type(Req r) {
		if (!r.p("user_type").equals("1") && !r.p("user_type").equals("2"))
			throw new Fail("用户类型错误");
		return r.p("user_type");
	}

	private static String password(String psd) {
		if (psd.isEmpty())
			throw new Fail("请输入密码");
		return psd;
	}

	private static void need(Req r, String key, String msg) {
		if (r.p(key).isEmpty())
			throw new Fail(msg);
	}

	/** 生成验证码，打印到日志（代替短信网关）。 */
	private M sendSms(String purpose, String type, String mobile) {
		String code = String.format("%06d", db.random.nextInt(1000000));
		db.sms.put(purpose + "|" + type + "|" + mobile, code);
		db.lastSms.put(mobile, code);
		System.out.println("[apiserver] SMS " + purpose + " code for " + mobile + ": " + code);
		return Db.ok("验证码已发送");
	}

	private void checkSms(String purpose, String type, Req r) {
		String key = purpose + "|" + type + "|" + r.p("mobile");
		if (r.p("verification").isEmpty() || !r.p("verification").equals(db.sms.get(key)))
			throw new Fail("验证码错误");
		db.sms.remove(key);
	}

	private Object signUp(Req r) {
		String type = type(r);
		String mobile = mobile(r);
		if (db.find(mobile, type) != null)
			throw new Fail("该手机号已注册");
		User inviter = null;
		if (!r.p("invitation_code").isEmpty()) {
			inviter = db.user(r.p("invitation_code"));
			if (inviter == null)
				throw new Fail("邀请码不存在");
		}
		checkSms("register", type, r);
		User u = new User();
		u.id = db.next();
		u.mobile = mobile;
		u.type = type;
		u.psd = password(r.p("psd"));
		u.created = db.now();
		u.invitedBy = inviter == null ? 0 : inviter.id;
		location(u, r);
		db.users.add(u);
		db.newToken(u);
		if (type.equals("2"))
			for (int i = 0; i < 3; i++)
				db.addCoupon(u); // 新发布方送 3 张保险券（付款时每单用一张）
		db.notice(u, "欢迎注册", "欢迎注册！请先完善您的资料。", 0);
		return db.snapshot(u).with("_msg", "注册成功");
	}

	private static void location(User u, Req r) {
		if (!r.p("city_name").isEmpty()) {
			u.province = r.p("province_name");
			u.city = r.p("city_name");
			u.area = r.p("city_area_name");
			u.address = r.p("loc_address");
		}
		if (!r.p("loc_x").isEmpty() && !r.p("loc_y").isEmpty()) {
			u.locX = r.p("loc_x");
			u.locY = r.p("loc_y");
		}
	}

	/** 当前用户必须是该角色（发布方还要是该类型；未选类型时按所存资料定下）。 */
	private static User as(Req r, String type, String sub) {
		User u = r.user();
		if (!u.type.equals(type))
			throw new Fail("用户类型错误");
		if (sub != null && u.sub.equals("0"))
			u.sub = sub;
		if (sub != null && !u.sub.equals(sub))
			throw new Fail("发布类型不符");
		return u;
	}

	private Object query(Req r, String type, String sub, String[] keys) {
		User u = as(r, type, null);
		if (!u.infoSaved || (sub != null && !u.sub.equals(sub)))
			throw new Fail("未完善信息");
		M info = Db.m("icon_face", db.icon(u), "code_self", u.id, "pass_stat", "0", "business_image_uri", "");
		for (String k : keys)
			info.put(k, u.info.get(k));
		return Db.m("info", info);
	}

	private Object save(User u, Req r, String[] keys) {
		for (String k : keys) {
			if (!r.files.containsKey(k) && !r.p.containsKey(k))
				continue; // 没带的字段保留原值
			u.info.put(k, java.util.Arrays.asList(IMAGES).contains(k) ? r.image(k) : r.p(k));
		}
		if (r.p.containsKey("icon_face"))
			u.info.put("icon_face", r.image("icon_face"));
		if (!u.infoSaved) {
			u.infoSaved = true;
			User inviter = db.user(u.invitedBy);
			if (inviter != null) {
				db.ledger(inviter, INVITE_REWARD, "邀请好友奖励");
				inviter.inviteMoney = inviter.inviteMoney.add(INVITE_REWARD);
			}
		}
		return Db.ok("保存成功");
	}
}
