/*
 * Local HTTP server bound to 127.0.0.1. The constructor loads the catalog, builds Db and lets each
 * module register its handlers under "/Api/" plus the action name. serve reads the query and the
 * body (urlencoded or multipart) into a Req and dispatches it while holding the lock on db, which
 * the test helpers also take. Paths with no handler fall back to article pages, then stored files,
 * then /img/ files. Before a handler runs, dispatch expires orders, and it wraps a returned map in
 * a code/msg/data JSON envelope, using "_msg" as the message and "_data" as the data when present.
 * A Fail is returned as its own code and message, and any other exception is returned as code "1".
 */
package apiserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 本地替身：代替 App 的后台接口服务器（URL.java 里 BASE_IMG 指向的 http://api.sample-host.example，
 * 即 /Api/Controller/action 的全部接口、Article 页面和图片）。
 * 只绑定 127.0.0.1，数据全在内存里；城市/岗位/广告/文章来自 stubs/data（系统属性 api.data 可改）。
 * 没有短信网关：验证码打印到 System.out，测试用 smsCode(mobile) 读取。
 * 支付宝/微信支付只有在 NotifyUrl/alipay、NotifyUrl/wxPay 被调用时才算付款成功。
 *
 * 启动：java -cp ... apiserver.ApiServer [port]（默认 8080）
 */
public class ApiServer {

	/** 一个接口：返回 Map（包成 {"code","msg","data"}）或 Raw（原样输出）。 */
	interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** 原样输出的响应（HTML、图片、回调应答）。 */
	static class Raw {
		String type;
		byte[] body;
		int status = 200;

		Raw(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	/** 业务失败：code/msg 直接回给 App。 */
	static class Fail extends RuntimeException {
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}

		Fail(String msg) {
			this("1", msg);
		}
	}

	/** 一次请求：表单参数（query + body，urlencoded 或 multipart）和上传的文件。 */
	class Req {
		final Map<String, String> p = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		String path, body = "";

		String p(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}

		/** token 对应的用户；无效 token 回 20001。 */
		Db.User user() {
			Db.User u = db.byToken(p("token"));
			if (u == null)
				throw new Fail("20001", "登录已失效，请重新登录");
			return u;
		}

		/** 有 token 时的用户，否则 null。 */
		Db.User userOrNull() {
			return db.byToken(p("token"));
		}

		int offset() {
			return Db.toInt(p("offset"), 0);
		}

		int length() {
			return Db.toInt(p("length"), 10);
		}

		/** 图片参数：上传的文件、旧的相对路径或 base64 图片，返回保存后的相对路径。 */
		String image(String k) {
			if (files.containsKey(k))
				return db.saveFile(files.get(k), ".jpg");
			String v = p(k);
			if (v.isEmpty() || v.startsWith("/"))
				return v;
			try {
				return db.saveFile(java.util.Base64.getMimeDecoder().decode(v), ".png");
			} catch (IllegalArgumentException e) {
				return "";
			}
		}
	}

	final Db db;
	final File dataDir;
	private final HttpServer http;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();

	private ApiServer(int port) throws IOException {
		dataDir = dataDir();
		db = new Db(new Catalog(dataDir));
		new Accounts(db).register(this);
		new Jobs(db).register(this);
		new Orders(db).register(this);
		new Messages(db).register(this);
		new Money(db).register(this);
		db.catalog.register(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
	}

	/** 系统属性 api.data，否则从当前目录或类所在目录往上找 stubs/data。 */
	private static File dataDir() {
		if (System.getProperty("api.data") != null)
			return new File(System.getProperty("api.data"));
		File[] starts = { new File("").getAbsoluteFile(), null };
		try {
			starts[1] = new File(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
		}
		for (File start : starts)
			for (File d = start; d != null; d = d.getParentFile())
				if (new File(d, "stubs/data/catalog.json").isFile())
					return new File(d, "stubs/data");
		return new File("stubs/data");
	}

	void on(String action, Handler h) {
		routes.put("/Api/" + action, h);
	}

	public static ApiServer start(int port) {
		try {
			ApiServer s = new ApiServer(port);
			s.http.start();
			return s;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("API server at http://127.0.0.1:" + s.port());
	}

	// ---------------- 测试用 ----------------

	/** 最近一次为该手机号生成的短信验证码（没有则 null）。 */
	public String smsCode(String mobile) {
		synchronized (db) {
			return db.lastSms.get(mobile);
		}
	}

	/** 把账户设为受限（登录回 10017）。user_type "1" 猎手 / "2" 发布方。 */
	public void restrict(String mobile, String userType) {
		synchronized (db) {
			db.account(mobile, userType).restricted = true;
		}
	}

	/** 给账户钱包加钱（App 没有充值入口）。 */
	public void addMoney(String mobile, String userType, String amount) {
		synchronized (db) {
			db.ledger(db.account(mobile, userType), new BigDecimal(amount), "平台充值");
		}
	}

	/** 给账户加一张保险券（注册的发布方已送 3 张）。 */
	public void addCoupon(String mobile, String userType) {
		synchronized (db) {
			db.addCoupon(db.account(mobile, userType));
		}
	}

	/** 让服务器时钟前进，用于倒计时（确认/付款超时、工作时长）。 */
	public void advanceClock(long seconds) {
		synchronized (db) {
			db.clockOffset += seconds * 1000;
		}
	}

	// ---------------- HTTP ----------------

	private void serve(HttpExchange ex) throws IOException {
		Raw out;
		try {
			Req r = read(ex);
			synchronized (db) {
				out = dispatch(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = new Raw("application/json;charset=utf-8", envelope("1", "服务器错误", null));
		}
		ex.getResponseHeaders().set("Content-Type", out.type);
		ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(out.body);
		os.close();
	}

	private Raw dispatch(Req r) throws Exception {
		Handler h = routes.get(r.path);
		if (h == null && r.path.startsWith("/Api/Article/detailById/"))
			return db.catalog.article(r.path.substring("/Api/Article/detailById/".length()));
		if (h == null) {
			byte[] f = db.files.get(r.path);
			if (f == null)
				f = staticFile(r.path);
			if (f != null)
				return new Raw(r.path.endsWith(".png") ? "image/png" : "image/jpeg", f);
			Raw nf = new Raw("text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			nf.status = 404;
			return nf;
		}
		db.expireOrders();
		Object res;
		try {
			res = h.handle(r);
		} catch (Fail f) {
			return new Raw("application/json;charset=utf-8", envelope(f.code, f.getMessage(), null));
		}
		if (res instanceof Raw)
			return (Raw) res;
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) res;
		Object msg = m.remove("_msg");
		Object data = m.containsKey("_data") ? m.get("_data") : m;
		return new Raw("application/json;charset=utf-8", envelope("0", msg == null ? "成功" : msg.toString(), data));
	}

	private static byte[] envelope(String code, String msg, Object data) {
		Map<String, Object> m = new java.util.LinkedHashMap<String, Object>();
		m.put("code", code);
		m.put("msg", msg);
		if (data != null)
			m.put("data", data);
		return JSON.toJSONString(m).getBytes(StandardCharsets.UTF_8);
	}

	/** stubs/data 下的静态图片（如广告图 /img/banner1.png）。 */
	private byte[] staticFile(String path) throws IOException {
		if (!path.startsWith("/img/") || path.contains(".."))
			return null;
		File f = new File(dataDir, path);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	private Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.path = ex.getRequestURI().getPath();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			form(q, r.p);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
			multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0], r);
		else {
			r.body = new String(body, StandardCharsets.UTF_8);
			if (type == null || type.contains("x-www-form-urlencoded"))
				form(r.body, r.p);
		}
		return r;
	}

	private static void form(String s, Map<String, String> p) {
		for (String kv : s.split("&")) {
			if (kv.isEmpty())
				continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			try {
				p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (Exception e) {
				p.put(k, v);
			}
		}
	}

	/** multipart/form-data：有 filename 的部分进 files，其余进参数。 */
	private static void multipart(byte[] body, String boundary, Req r) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		String sep = "--" + boundary;
		int pos = s.indexOf(sep);
		while (pos >= 0) {
			int start = pos + sep.length();
			if (s.startsWith("--", start))
				break;
			int next = s.indexOf(sep, start);
			if (next < 0)
				break;
			int headEnd = s.indexOf("\r\n\r\n", start);
			if (headEnd > 0 && headEnd < next) {
				String head = s.substring(start, headEnd);
				int end = next;
				if (end >= 2 && s.startsWith("\r\n", end - 2))
					end -= 2;
				byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
				String name = attr(head, "name");
				if (name != null) {
					if (attr(head, "filename") != null)
						r.files.put(name, data);
					else
						r.p.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bo.write(buf, 0, n);
		return bo.toByteArray();
	}
}
