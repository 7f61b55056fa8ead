/*
 * catalog.json is read once, at construction, and serves cities, areas, the three-level position
 * tree and banners. Position lists are paged by the request's offset and length. An article page
 * is found from the digits of its id, and a missing page gets a 404 HTML response.
 */
package apiserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** 城市/区县、岗位类型、首页广告、文章页：读自 stubs/data/catalog.json 和 stubs/data/article/N.html。 */
class Catalog {
	private final File dir;
	private final JSONObject data;

	Catalog(File dir) throws IOException {
		this.dir = dir;
		data = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "catalog.json").toPath()), StandardCharsets.UTF_8));
	}

	void register(ApiServer s) {
		s.on("Location/cityChoice", r -> cityChoice());
		s.on("Location/cityAreaList", r -> Db.m("target_list", areas(r.p("city"))));
		s.on("Position/group1List", r -> items(data.getJSONArray("positions"), r));
		s.on("Position/group2List", r -> items(children(data.getJSONArray("positions"), r.p("group1_id")), r));
		s.on("Position/positionList", r -> {
			JSONArray all = new JSONArray();
			for (Object g1 : data.getJSONArray("positions"))
				all.addAll(((JSONObject) g1).getJSONArray("children"));
			return items(children(all, r.p("group2_id")), r);
		});
		s.on("Banner/itemHomeList", r -> {
			List<Db.M> l = new ArrayList<Db.M>();
			for (Object o : data.getJSONArray("banners")) {
				// 以 "/" 开头的链接是本服务器上的页面，App 的 WebView 要完整地址
				String href = ((JSONObject) o).getString("href");
				l.add(Db.m("image_uri", ((JSONObject) o).getString("image_uri"), "href",
						href.startsWith("/") ? "http://127.0.0.1:" + s.port() + href : href));
			}
			return Db.m("item_list", l);
		});
	}

	private Db.M cityChoice() {
		List<Db.M> list = new ArrayList<Db.M>(), top = new ArrayList<Db.M>();
		for (Object o : data.getJSONArray("cities")) {
			JSONObject c = (JSONObject) o;
			list.add(Db.m("city_name", c.getString("city_name"), "first_char", c.getString("first_char")));
			if (c.getBooleanValue("hot"))
				top.add(Db.m("city_name", c.getString("city_name"), "first_char", c.getString("first_char")));
		}
		Collections.sort(list, (a, b) -> ((String) a.get("first_char")).compareTo((String) b.get("first_char")));
		// 第 0 行被 App 画成热门城市格子，所以放一个占位
		list.add(0, Db.m("city_name", "", "first_char", "热门"));
		return Db.m("city_list", list, "city_top_list", top, "target_list", new ArrayList<String>());
	}

	/** 城市的区县；"深圳" 和 "深圳市" 都认。 */
	List<String> areas(String city) {
		List<String> l = new ArrayList<String>();
		for (Object o : data.getJSONArray("cities")) {
			JSONObject c = (JSONObject) o;
			if (!city.isEmpty() && (c.getString("city_name").startsWith(city) || city.startsWith(c.getString("city_name"))))
				for (Object a : c.getJSONArray("areas"))
					l.add((String) a);
		}
		return l;
	}

	private static JSONArray children(JSONArray parents, String id) {
		for (Object o : parents)
			if (((JSONObject) o).getString("id").equals(id))
				return ((JSONObject) o).getJSONArray("children");
		return new JSONArray();
	}

	private static Db.M items(JSONArray a, ApiServer.Req r) {
		List<Db.M> l = new ArrayList<Db.M>();
		for (Object o : a)
			l.add(Db.m("id", ((JSONObject) o).getString("id"), "name", ((JSONObject) o).getString("name")));
		return Db.m("items", Db.page(l, r.offset(), r.length()));
	}

	ApiServer.Raw article(String id) throws IOException {
		File f = new File(dir, "article/" + id.replaceAll("[^0-9]", "") + ".html");
		if (!f.isFile()) {
			ApiServer.Raw nf = new ApiServer.Raw("text/html;charset=utf-8", "<html><body>页面不存在</body></html>".getBytes(StandardCharsets.UTF_8));
			nf.status = 404;
			return nf;
		}
		return new ApiServer.Raw("text/html;charset=utf-8", Files.readAllBytes(f.toPath()));
	}
}
