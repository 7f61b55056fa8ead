package apiserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer.Fail;
import apiserver.Db.M;
import apiserver.Db.Msg;
import apiserver.Db.Notice;
import apiserver.Db.User;

/** 私信（会话列表、聊天记录、发送含图片、删除会话）和系统通知。 */
class Messages {
	private final Db db;

	Messages(Db db) {
		this.db = db;
	}

	private static boolean visible(Msg m, User u) {
		return (m.from == u.id && !m.delFrom) || (m.to == u.id && !m.delTo);
	}

	private static int partner(Msg m, User u) {
		return m.from == u.id ? m.to : m.from;
	}

	private String name(User u) {
		String n = db.showName(u);
		return n.isEmpty() ? u.mobile.substring(0, 3) + "****" + u.mobile.substring(7) : n;
	}

	void register(ApiServer s) {
		s.on("UserIm/sendMsg", r -> {
			User u = r.user();
			User to = db.user(r.p("to_user_id"));
			if (to == null || to.id == u.id)
				throw new Fail("用户不存在");
			String image = r.image("msg_image_uri");
			if (r.p("msg_content").isEmpty() && image.isEmpty())
				throw new Fail("请输入消息内容");
			Msg m = new Msg();
			m.id = db.next();
			m.from = u.id;
			m.to = to.id;
			m.content = r.p("msg_content");
			m.image = image;
			m.time = db.now();
			db.msgs.add(m);
			return Db.ok("发送成功");
		});
		s.on("UserIm/msgAll", r -> {
			User u = r.user();
			Map<Integer, M> rows = new LinkedHashMap<Integer, M>();
			for (int i = db.msgs.size() - 1; i >= 0; i--) {
				Msg m = db.msgs.get(i);
				if (!visible(m, u))
					continue;
				M row = rows.get(partner(m, u));
				if (row == null) {
					User p = db.user(partner(m, u));
					row = Db.m("im_to_user_id", p.id, "im_to_user_name", name(p), "im_to_icon_face", db.icon(p),
							"msg_content", m.content.isEmpty() ? "[图片]" : m.content, "create_time", Db.fmt(m.time),
							"msg_count", 0);
					rows.put(p.id, row);
				}
				if (m.to == u.id && !m.read)
					row.put("msg_count", Integer.parseInt((String) row.get("msg_count")) + 1);
			}
			return Db.m("_data", Db.page(new ArrayList<M>(rows.values()), r.offset(), r.length()));
		});
		s.on("UserIm/msgWith", r -> {
			User u = r.user();
			User p = db.user(r.p("im_to_user_id"));
			List<M> list = new ArrayList<M>();
			M target = Db.m("im_to_user_name", "", "im_to_icon_face", "", "is_vip", "0");
			if (p != null && p.id != u.id) {
				target.with("im_to_user_name", name(p), "im_to_icon_face", db.icon(p), "is_vip", db.isVip(p) ? "1" : "0");
				List<Msg> all = new ArrayList<Msg>();
				for (int i = db.msgs.size() - 1; i >= 0; i--) {
					Msg m = db.msgs.get(i);
					if (visible(m, u) && partner(m, u) == p.id)
						all.add(m);
				}
				for (Msg m : Db.page(all, r.offset(), r.length())) {
					list.add(Db.m("id", m.id, "is_from_me", m.from == u.id ? "1" : "0", "msg_content", m.content,
							"msg_image_uri", m.image, "create_time", Db.fmt(m.time)));
				}
				for (Msg m : all)
					if (m.to == u.id)
						m.read = true;
			}
			return Db.m("im_to_user_id", r.p("im_to_user_id"), "target_im_user", target, "is_can_send_msg",
					p != null && p.id != u.id ? "1" : "0", "msg_list", list);
		});
		s.on("UserIm/msgDeleteWith", r -> {
			User u = r.user();
			if (r.p("im_to_user_id").equals("0")) {
				if (!db.notices.removeIf(n -> n.user == u.id && String.valueOf(n.id).equals(r.p("id"))))
					throw new Fail("消息不存在");
			} else {
				for (Msg m : db.msgs)
					if (visible(m, u) && String.valueOf(partner(m, u)).equals(r.p("im_to_user_id"))) {
						if (m.from == u.id)
							m.delFrom = true;
						else
							m.delTo = true;
					}
			}
			return Db.ok("删除成功");
		});
		s.on("UserIm/msgSystem", r -> {
			User u = r.user();
			List<Notice> mine = new ArrayList<Notice>();
			for (int i = db.notices.size() - 1; i >= 0; i--)
				if (db.notices.get(i).user == u.id)
					mine.add(db.notices.get(i));
			List<M> list = new ArrayList<M>();
			for (Notice n : Db.page(mine, r.offset(), r.length())) {
				n.read = true;
				list.add(Db.m("id", n.id, "job_id", n.job == 0 ? "0" : n.job, "msg_title", n.title, "msg_content",
						n.content, "create_time", Db.fmt(n.time)));
			}
			return Db.m("msg_list", list);
		});
	}
}
