/*
 * Drives the app's home, jobs and talents tabs, nearby lists, city and type pickers, search and
 * info pages end to end under Robolectric, with the data each test needs seeded straight into the
 * API replacement over HTTP. The setup helpers (token, publisher, publish, hunter) build accounts,
 * profiles and jobs through post, and tag() marks names so a test can pick its own rows out of
 * data that other tests left on the same server. The view helpers read what the screen shows, and
 * each test chains login, tab, waitStarted and receiveResult to move between screens as the system
 * would. Location properties a test sets are cleared after it, so the next test sees the default
 * place.
 */
package com.zendenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSON;
import com.model.AreaModel;
import com.model.CityModel;
import com.model.DetailModel;
import com.service.infoService;
import com.telrara.URL;
import com.telrara.pullview.PullToRefreshView;
import com.welvetec.StringUtil;
import com.zendenor.order.R;
import com.zendenor.ui.job.EarnCoinsActivity;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.login.RegisterActivity;
import com.zendenor.ui.mine.SetActivity;
import com.zendenor.ui.near.NearActivity;
import com.zendenor.ui.office.FabuActivity;
import com.zendenor.ui.office.ResumeActivity;
import com.zendenor.ui.office.SearchActivity;
import com.zendenor.ui.other.AreaActivity;
import com.zendenor.ui.other.CityActivity;
import com.zendenor.ui.other.DetailActivity;
import com.zendenor.ui.other.PhotoShowActivity;
import com.zendenor.ui.talent.TOfficeDetailActivity;

/** Main tabs, home, city picker, nearby, browsing and searching jobs/talents, info pages. */
public class HomeTest extends AppTestBase {
	/**
	 * LocalDate.toString gives the ISO yyyy-MM-dd form, so this reads as a date 30 days after the
	 * run, a space, then 08:30:00, and every job published here starts in the future.
	 */
	private static final String START = LocalDate.now().plusDays(30) + " 08:30:00";
	/** A 1x1 PNG, for an avatar. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

	// ---------------- setup over HTTP ----------------

	/** Logs the account in over HTTP at a place in Beijing; returns its token. */
	private static String token(String mobile, String type, String lon, String lat) throws Exception {
		// Unlike loginToken in the base, this login also sends province, city, area and
		// coordinates, so the server records where the account stands, which the nearby lists
		// order by. A new login here leaves the app's own token invalid, which
		// staleTokenReturnsToLogin relies on.
		return JSON.parseObject(post("Account/login", "mobile", mobile, "psd", "123456", "user_type", type,
				"province_name", "北京市", "city_name", "北京市", "city_area_name", "东城区", "loc_x", lon, "loc_y", lat))
				.getJSONObject("data").getString("token");
	}

	/** A personal publisher with a saved profile (a VIP if asked); returns [mobile, token]. */
	private static String[] publisher(String name, boolean vip) throws Exception {
		// Type "2" is the publisher role; the account stands at the default place in Beijing.
		String m = account(2), t = token(m, "2", "116.40", "39.90");
		post("UserAny/setUserTypeSub", "token", t, "user_type_sub", "1");
		post("UserPublishPeronal/infoSave", "token", t, "true_name", name, "icon_face", PNG);
		if (vip) {
			// Credits the account through the server's own hook and then places the VIP order over
			// HTTP; with vip false neither step runs, which publisherWithoutVipGetsVipPrompt
			// needs.
			server.addMoney(m, "2", "500");
			post("OrderPublish/makeVipOutTradeNo", "token", t, "vip_date_type", "1", "user_my_money", "1");
		}
		return new String[] { m, t };
	}

	/**
	 * Saves one job with a fixed form; the key/value pairs in more go after it, as
	 * hunterSearchesJobs does to send a second city_name and province_name.
	 */
	private static void publish(String token, String position, String money, String area, String lon, String lat,
			String... more) throws Exception {
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and addAll
		// on it would throw.
		List<String> form = new ArrayList<String>(java.util.Arrays.asList("token", token, "position_name", position,
				"money", money, "requirements", "能吃苦", "work_years", "1-3年", "edu_max", "本科", "start_time", START,
				"work_address", "北京市" + area, "work_des", "搬运货物", "welfare", "", "is_send_job", "0", "city_name",
				"北京市", "province_name", "北京市", "city_area_name", area, "loc_x", lon, "loc_y", lat));
		form.addAll(java.util.Arrays.asList(more));
		String r = post("UserPublish/saveJob", form.toArray(new String[0]));
		// The raw reply is the assertion message, so a failed save shows the server's answer.
		assertEquals(r, "0", JSON.parseObject(r).getString("code"));
	}

	/** A hunter with a saved résumé at the place; returns its mobile. */
	private static String hunter(String name, String years, String money, String lon, String lat) throws Exception {
		// Logging in at lon/lat places the résumé there, so the nearby talents list can order it
		// by distance.
		String m = account(1);
		post("UserHunter/infoSave", "token", token(m, "1", lon, lat), "true_name", name, "sex", "1", "work_years",
				years, "position_name", "电工", "express_money", money, "edu_max", "本科");
		return m;
	}

	private static String tag() {
		// newMobile gives "139", four digits of the pid and a four-digit counter, 11 characters;
		// substring(7) keeps the counter, e.g. "13912340005" gives "0005", unique within this run.
		return newMobile().substring(7);
	}

	// ---------------- what the user sees ----------------

	private static boolean shown(Activity a, int id) {
		// A view missing from this layout counts as not shown instead of failing; isShown is false
		// when any ancestor is hidden too.
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

	/** Whether a shown text view says exactly this. */
	private static boolean showsText(View v, String text) {
		// Depth-first; a TextView is matched as a whole and never searched as a group, and only an
		// exact, visible match counts.
		if (v instanceof TextView)
			return v.isShown() && ((TextView) v).getText().toString().equals(text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (showsText(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** Taps the right-hand button of the shown tab's bar (search on the jobs/talents tab). */
	private static void barButton(Activity nav) {
		// Each tab's fragment may keep a bar with the same image id, so every match is collected
		// and the click goes to the parent of the first one that is visible.
		List<View> found = new ArrayList<View>();
		collect(nav.getWindow().getDecorView(), R.id.fragment_bar_img, found);
		for (View v : found)
			if (v.isShown()) {
				((View) v.getParent()).performClick();
				return;
			}
		throw new AssertionError("no bar button");
	}

	/**
	 * Depth-first over the whole tree, the root included, collecting every view with the id rather
	 * than stopping at the first.
	 */
	private static void collect(View v, int id, List<View> found) {
		if (v.getId() == id)
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, found);
	}

	/** Taps a main tab and waits until a view of its page shows. */
	private static void tab(Activity nav, int button, int view) {
		// The tab's page swaps in only after the main looper runs, so the helper waits for a view
		// of the new page before returning.
		click(nav, button);
		waitFor(() -> shown(nav, view));
	}

	/**
	 * Each item is cast to DetailModel.Data.Item, so this only fits lists whose adapters hold
	 * those rows.
	 */
	private static List<DetailModel.Data.Item> rows(ListView list) {
		List<DetailModel.Data.Item> l = new ArrayList<DetailModel.Data.Item>();
		Adapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			l.add((DetailModel.Data.Item) ad.getItem(i));
		return l;
	}

	private static List<String> items(Spinner s) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < s.getAdapter().getCount(); i++)
			l.add(String.valueOf(s.getAdapter().getItem(i)));
		return l;
	}

	/** Picks a spinner entry on the drawn screen (the screen ignores each spinner's first, layout-time pick). */
	private static void choose(Activity a, int spinner, String entry) {
		// The first idle lets the spinner's own layout-time pick arrive and be ignored; the second
		// lets the real pick's callback and load start. The entry must be in the list, as indexOf
		// gives -1 otherwise.
		Spinner s = (Spinner) a.findViewById(spinner);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		s.setSelection(items(s).indexOf(entry));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The list's rows (of the given field) in order. */
	private static List<String> column(ListView list, java.util.function.Function<DetailModel.Data.Item, String> f) {
		List<String> l = new ArrayList<String>();
		for (DetailModel.Data.Item i : rows(list))
			l.add(f.apply(i));
		return l;
	}

	/**
	 * Fails on any status but 200 before reading the body.
	 */
	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new java.net.URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Opens the DetailActivity the app started: its title, and the page it loads, served as HTML. */
	private static void infoPage(String bar, String title, String url) throws Exception {
		// Robolectric's WebView only records the URL it loads, so the page itself is fetched over
		// HTTP to check that it carries the title.
		DetailActivity d = waitStarted(DetailActivity.class);
		assertTrue(showsText(d.getWindow().getDecorView(), bar));
		assertEquals(url, shadowOf((WebView) d.findViewById(R.id.detail_content)).getLastLoadedUrl());
		assertTrue(get(url).contains(title));
	}

	/**
	 * nearbyJobsForHunterAndTalentsForPublisher sets these; clearing them after every test keeps
	 * later tests at the default place.
	 */
	@After
	public void backToTheDefaultPlace() {
		System.clearProperty("amap.lon");
		System.clearProperty("amap.lat");
	}

	@Test
	public void mainTabsRefreshAccountAndDots() throws Exception {
		String mobile = account(1);
		NavActivity nav = login(1, mobile, NavActivity.class);
		// Logging in starts infoService alongside the tab screen.
		assertEquals(infoService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		waitFor(() -> shown(nav, R.id.main_first_tx));
		// The account's avatar drawable on the tab bar is set by the time the home page shows.
		assertTrue(((ImageView) nav.findViewById(R.id.nav_image_p)).getDrawable() != null);
		// the welcome notice of registration is unread; nothing waits in "mine"
		waitFor(() -> shown(nav, R.id.msg_point_img));
		assertFalse(shown(nav, R.id.mine_point_img));

		tab(nav, R.id.office_btn, R.id.tab_spinner_1);
		assertFalse(shown(nav, R.id.main_first_tx));
		tab(nav, R.id.msg_btn, R.id.tv_guid1);
		assertFalse(shown(nav, R.id.msg_point_img));
		tab(nav, R.id.mine_btn, R.id.mine_set);
		tab(nav, R.id.main_btn, R.id.main_first_tx);
		assertFalse(shown(nav, R.id.mine_set));

		// a message comes in; coming back to the tabs refreshes the account (Account/baseInfo) and its dot
		String peer = account(1);
		post("UserIm/sendMsg", "token", token(peer, "1", "116.40", "39.90"), "to_user_id",
				App.getInstance().getPreUtils().user_id.getValue(), "msg_content", "你好");
		// Pause then resume stands for coming back to the tabs, the moment the screen refreshes
		// the account and its message dot.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(nav);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(nav);
		waitFor(() -> shown(nav, R.id.msg_point_img));

		// turned while on the jobs tab: the screen comes back on the main tab, no restored tab over it
		tab(nav, R.id.office_btn, R.id.tab_spinner_1);
		// Saves state on the jobs tab and rebuilds the activity from it, as a rotation would; the
		// rebuilt screen must open on the main tab.
		Bundle state = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(nav);
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(nav, state);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(nav);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(nav);
		NavActivity turned = Robolectric.buildActivity(NavActivity.class, nav.getIntent()).setup(state).get();
		waitFor(() -> shown(turned, R.id.main_first_tx));
		assertFalse(shown(turned, R.id.tab_spinner_1));
	}

	@Test
	public void homeBannerAreasCityPickerAndTiles() throws Exception {
		NavActivity nav = login(1, account(1), NavActivity.class);
		TextView city = (TextView) nav.findViewById(R.id.fragment_bar_city);
		assertEquals("北京市", city.getText().toString());
		// The banner waits for its adapter, which holds three pages with one dot each.
		ViewPager banner = (ViewPager) nav.findViewById(R.id.banner_pager);
		waitFor(() -> banner.getAdapter() != null);
		assertEquals(3, banner.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) nav.findViewById(R.id.banner_point_group)).getChildCount());
		// it turns every 4 s while the screen shows, and stands while the screen is away
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(nav);
		int at = banner.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(at, banner.getCurrentItem());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(nav);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(at != banner.getCurrentItem());
		tab(nav, R.id.office_btn, R.id.tab_spinner_1);
		// The area spinner fills once the city's areas load; its first entry is the placeholder,
		// not an area.
		waitFor(() -> items((Spinner) nav.findViewById(R.id.tab_spinner_1)).contains("朝阳区"));
		assertEquals("城区", items((Spinner) nav.findViewById(R.id.tab_spinner_1)).get(0));
		tab(nav, R.id.main_btn, R.id.main_first_tx);

		// change city: hot cities, letter index, pick a city from the list
		((View) city.getParent()).performClick();
		// Peeked before waitStarted takes it off the queue, so the same request can carry the
		// picker's result back to nav.
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		CityActivity picker = waitStarted(CityActivity.class);
		waitFor(() -> text(picker, R.id.location_city).equals("北京市"));
		// Paused and resumed, the picker must go on locating: it shows the city set in the
		// property, then the default once the property is cleared. The finally clears the property
		// even if the wait times out.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(picker); // left and back, it keeps locating
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(picker);
		System.setProperty("amap.city", "天津市");
		try {
			until(() -> text(picker, R.id.location_city).equals("天津市"));
		} finally {
			System.clearProperty("amap.city");
		}
		until(() -> text(picker, R.id.location_city).equals("北京市"));
		ListView list = (ListView) picker.findViewById(R.id.list_view);
		waitFor(() -> list.getCount() > 10 && list.getChildCount() > 0);
		GridView hot = (GridView) list.getChildAt(0).findViewById(R.id.recent_city);
		assertEquals("北京市", ((CityModel.Data.Item) hot.getAdapter().getItem(0)).city_name);
		View letters = picker.findViewById(R.id.MyLetterListView01);
		// The index bar holds 26 letters in equal bands, so 7.5/26 of its height is the middle of
		// the eighth band, "H" counting A as zero; at 520 px, y is 150, inside the 140–160 band.
		float y = letters.getHeight() * (7.5f / 26); // "H"
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		// A condition that is true at once just runs the looper one pass so the jump to the letter
		// lands.
		waitFor(() -> true);
		assertEquals("H", ((CityModel.Data.Item) list.getItemAtPosition(list.getFirstVisiblePosition())).first_char);
		// Linear scan for the city's row; if the city were absent, getItemAtPosition would run
		// past the end.
		int zz = 0;
		while (!((CityModel.Data.Item) list.getItemAtPosition(zz)).city_name.equals("郑州市"))
			zz++;
		list.performItemClick(null, zz, zz);
		assertTrue(picker.isFinishing());
		// The pick finishes the picker at once, so the result is handed to nav directly with the
		// request peeked earlier.
		shadowOf(nav).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("郑州市", city.getText().toString());
		// The area list in StringUtil reloads for the new city asynchronously, so the test waits
		// for one of its areas before checking the spinner.
		waitFor(() -> java.util.Arrays.asList(StringUtil.cityArea).contains("金水区"));
		tab(nav, R.id.office_btn, R.id.tab_spinner_1);
		assertTrue(items((Spinner) nav.findViewById(R.id.tab_spinner_1)).contains("金水区"));
		tab(nav, R.id.main_btn, R.id.main_first_tx);

		// back to the located city with its button
		((View) city.getParent()).performClick();
		request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		CityActivity again = waitStarted(CityActivity.class);
		// waitStarted ended the finished first picker, and its letter overlay window must have
		// gone with it, leaving no window view whose context is that picker.
		assertTrue(picker.isDestroyed()); // its letter overlay left the window with it
		assertFalse(WindowManagerGlobal.getInstance().getWindowViews().stream().anyMatch(v -> v.getContext() == picker));
		waitFor(() -> text(again, R.id.location_city).equals("北京市"));
		click(again, R.id.location_city);
		shadowOf(nav).receiveResult(request, Activity.RESULT_OK, shadowOf(again).getResultIntent());
		assertEquals("北京市", city.getText().toString());
		assertEquals("北京市", App.getInstance().getCity());

		// shortcut tiles
		assertEquals("赚零钱", text(nav, R.id.main_sencond_tx));
		click(nav, R.id.main_second_ll);
		waitStarted(EarnCoinsActivity.class);
		click(nav, R.id.third_img);
		DetailActivity dev = waitStarted(DetailActivity.class);
		// The third tile opens DetailActivity with a notice text and the web content hidden.
		assertEquals("正在开发中，敬请期待!", text(dev, R.id.contact_it_tx));
		assertFalse(shown(dev, R.id.detail_content));
	}

	@Test
	public void nearbyJobsForHunterAndTalentsForPublisher() throws Exception {
		// The tag and a place far from other tests' data keep this test's rows at the top of the
		// nearby lists.
		String t = tag();
		// the device stands at a place of this test's own, far from other tests' jobs and talents
		System.setProperty("amap.lon", "116.2000");
		System.setProperty("amap.lat", "40.2000");
		String[] p = publisher("近邻家政", true);
		// The far job sits about 0.03° away and the near one 0.0001°; the far one is published
		// first, so near-before-far in the list shows ordering by distance, not by age.
		publish(p[1], "远处" + t, "150", "昌平区", "116.2300", "40.2200");
		publish(p[1], "近处" + t, "150", "昌平区", "116.2001", "40.2001");
		hunter("近" + t, "1-3年", "200", "116.2001", "40.2001");

		NavActivity nav = login(1, account(1), NavActivity.class);
		click(nav, R.id.main_first_ll);
		NearActivity jobs = waitStarted(NearActivity.class);
		assertTrue(text(jobs, R.id.near_location_tx).contains("北京市东城区东长安街"));
		ListView list = (ListView) jobs.findViewById(R.id.my_listview);
		waitFor(() -> list.getCount() > 0);
		List<String> names = new ArrayList<String>();
		for (DetailModel.Data.Item i : rows(list))
			names.add(i.position_name);
		// Only the first two rows are checked, as other jobs may follow them.
		assertEquals(java.util.Arrays.asList("近处" + t, "远处" + t), names.subList(0, 2));
		list.performItemClick(null, 0, 0);
		assertEquals(TOfficeDetailActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// A second login opens the app afresh through openLogin, which ends the hunter's screens
		// first.
		NavActivity pnav = login(2, p[0], NavActivity.class);
		assertEquals("附近人才", text(pnav, R.id.main_first_tx));
		click(pnav, R.id.main_first_ll);
		NearActivity talents = waitStarted(NearActivity.class);
		ListView tl = (ListView) talents.findViewById(R.id.my_listview);
		waitFor(() -> tl.getCount() > 0);
		assertEquals("近" + t, rows(tl).get(0).true_name);
		// This publisher is a VIP, so the talents list shows without the prompt.
		assertFalse(shown(talents, R.id.is_no_vip));
		// the publisher's second tile posts a job
		assertEquals("发布职位", text(pnav, R.id.main_sencond_tx));
		click(pnav, R.id.main_second_ll);
		assertEquals(FabuActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hunterBrowsesJobsWithAreaSortAndPaging() throws Exception {
		String t = tag();
		String[] p = publisher("浏览测试公司", false);
		// position_id 10101 is the type this test later picks through the three levels of the type
		// picker.
		publish(p[1], "电工", "220", "海淀区", "116.30", "39.99", "position_id", "10101");
		// Eleven more jobs pay 200, 190, …, 100 and alternate areas (even i in one, odd in the
		// other); with the extra job that makes twelve, so a first page of ten leaves rows for the
		// pull up.
		for (int i = 0; i < 11; i++)
			publish(p[1], "浏览" + t + "-" + i, String.valueOf(200 - i * 10), i % 2 == 0 ? "朝阳区" : "海淀区",
					"116.30", "39.99");

		NavActivity nav = login(1, account(1), NavActivity.class);
		tab(nav, R.id.office_btn, R.id.tab_spinner_1);
		assertTrue(showsText(nav.getWindow().getDecorView(), "职位"));
		ListView list = (ListView) nav.findViewById(R.id.my_listview);
		PullToRefreshView pull = (PullToRefreshView) nav.findViewById(R.id.mPullRefreshView);
		// The first page holds exactly ten rows, newest first, so the last job in the loop heads
		// it.
		waitFor(() -> list.getCount() == 10);
		List<DetailModel.Data.Item> first = rows(list);
		assertEquals("浏览" + t + "-10", first.get(0).position_name); // newest first

		// A pull up appends the next page; the first ten rows must keep their ids and order.
		pullUp(list, pull);
		waitFor(() -> list.getCount() > 10);
		for (int i = 0; i < 10; i++)
			assertEquals(first.get(i).id, rows(list).get(i).id);

		// my jobs in 海淀区 are the odd ones, newest (cheapest) first until sorted by pay
		choose(nav, R.id.tab_spinner_1, "海淀区");
		waitFor(() -> list.getCount() > 0 && column(list, i -> i.city_area_name).stream().allMatch("海淀区"::equals));
		// The odd jobs pay 190, 170, 150, 130 and 110 and were published in that order, so newest
		// first lists them reversed (-9 … -1) and they differ from mine until the pay sort puts -1
		// (190) first.
		List<String> mine = java.util.Arrays.asList("浏览" + t + "-1", "浏览" + t + "-3", "浏览" + t + "-5",
				"浏览" + t + "-7", "浏览" + t + "-9");
		List<String> names = column(list, i -> i.position_name);
		names.retainAll(mine);
		assertEquals(mine.size(), names.size());
		assertFalse(mine.equals(names));
		choose(nav, R.id.tab_spinner_2, "薪酬最高");
		waitFor(() -> {
			List<String> n = column(list, i -> i.position_name);
			n.retainAll(mine);
			return mine.equals(n);
		});
		List<DetailModel.Data.Item> byPay = rows(list);
		// The whole sorted list, not only this test's rows, must pay in non-increasing order.
		for (int i = 1; i < byPay.size(); i++)
			assertTrue(num(byPay.get(i - 1).money) >= num(byPay.get(i).money));

		// position type: 普工/技工 > 电工 > 电工
		click(nav, R.id.area_tx);
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		AreaActivity types = waitStarted(AreaActivity.class);
		ListView levels = (ListView) types.findViewById(R.id.my_listview);
		// Each level's first row must carry the expected id; tapping row 0 moves down a level, and
		// the third tap finishes the picker.
		for (String id : new String[] { "1", "101", "10101" }) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // each level loads 500 ms later
			waitFor(() -> levels.getCount() > 0 && ((AreaModel.Data.Item) levels.getItemAtPosition(0)).id.equals(id));
			// At the second level a pull up loads more; the footer height drops to 0 when the load
			// ends, and the list must still end with exactly one 其他 row.
			if (id.equals("101")) { // a pull up at the second level keeps one 其他, the last row
				PullToRefreshView more = (PullToRefreshView) types.findViewById(R.id.mPullRefreshView);
				pullUp(levels, more);
				until(() -> more.getFooterView().getLayoutParams().height == 0);
				int n = levels.getCount();
				assertEquals("其他", ((AreaModel.Data.Item) levels.getItemAtPosition(n - 1)).name);
				assertNotEquals("其他", ((AreaModel.Data.Item) levels.getItemAtPosition(n - 2)).name);
			}
			levels.performItemClick(null, 0, 0);
		}
		assertTrue(types.isFinishing());
		shadowOf(nav).receiveResult(pick, Activity.RESULT_OK, shadowOf(types).getResultIntent());
		// After the type result, every row shown is of that type.
		waitFor(() -> list.getCount() > 0 && column(list, i -> i.position_name).stream().allMatch("电工"::equals));

		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TOfficeDetailActivity.class.getName(), open.getComponent().getClassName());
		// The job's detail screen is opened with the row's id as the "id" extra.
		assertEquals(rows(list).get(0).id, open.getStringExtra("id"));
	}

	@Test
	public void publisherBrowsesAndSearchesTalents() throws Exception {
		String t = tag();
		// Both hunters have the same years but different pay, the 300 one created first; the
		// default order lists it first, and the lowest-pay sort must flip them.
		hunter("李三" + t, "20年以上", "300", "116.41", "39.91");
		hunter("王一" + t, "20年以上", "150", "116.41", "39.91");
		String[] p = publisher("人才测试公司", true);

		NavActivity nav = login(2, p[0], NavActivity.class);
		tab(nav, R.id.office_btn, R.id.tab_spinner_1);
		ListView list = (ListView) nav.findViewById(R.id.my_listview2);
		waitFor(() -> list.getCount() > 0);
		assertTrue(shown(nav, R.id.my_listview2));
		// The VIP publisher sees the talent list and no prompt.
		assertFalse(shown(nav, R.id.is_no_vip));

		String three = "李三" + t, one = "王一" + t;
		choose(nav, R.id.tab_spinner_1, "20年以上");
		waitFor(() -> list.getCount() > 0 && column(list, i -> i.work_years).stream().allMatch("20年以上"::equals));
		assertTrue(column(list, i -> i.true_name).indexOf(three) >= 0);
		assertTrue(column(list, i -> i.true_name).indexOf(three) < column(list, i -> i.true_name).indexOf(one));
		choose(nav, R.id.tab_spinner_2, "薪酬最低"); // the cheaper one first now
		waitFor(() -> column(list, i -> i.true_name).indexOf(one) >= 0
				&& column(list, i -> i.true_name).indexOf(one) < column(list, i -> i.true_name).indexOf(three));
		int row = column(list, i -> i.true_name).indexOf(one);
		list.performItemClick(null, row, 0);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ResumeActivity.class.getName(), open.getComponent().getClassName());
		// The résumé screen is opened with the hunter's user_id, not the row id.
		assertEquals(rows(list).get(row).user_id, open.getStringExtra("id"));

		// a publisher searches talents by name
		barButton(nav);
		SearchActivity search = waitStarted(SearchActivity.class);
		type(search, R.id.search_edit, "李三" + t);
		click(search, R.id.search_img);
		ListView found = (ListView) search.findViewById(R.id.listview_near);
		waitFor(() -> found.getCount() == 1);
		assertEquals("李三" + t, rows(found).get(0).true_name);
	}

	private static double num(String money) {
		// Throws NumberFormatException if a row's money is not a number.
		return Double.parseDouble(money);
	}

	@Test
	public void publisherWithoutVipGetsVipPrompt() throws Exception {
		// Without a VIP the talents tab, the search button and the nearby screen all show the
		// prompt instead of a list.
		String[] p = publisher("非会员公司", false);
		NavActivity nav = login(2, p[0], NavActivity.class);
		tab(nav, R.id.office_btn, R.id.is_no_vip);
		assertFalse(shown(nav, R.id.my_listview2));
		barButton(nav);
		// The toast is compared exactly, its leading space included.
		assertEquals(" 对不起，您还不是会员，无法查看人才库!", waitToast());
		tab(nav, R.id.main_btn, R.id.main_first_tx);
		click(nav, R.id.main_first_ll);
		NearActivity near = waitStarted(NearActivity.class);
		assertTrue(shown(near, R.id.is_no_vip));
		assertFalse(shown(near, R.id.my_listview));
	}

	@Test
	public void staleTokenReturnsToLogin() throws Exception {
		String mobile = account(1);
		NavActivity nav = login(1, mobile, NavActivity.class);
		// The HTTP login replaces the app's token on the server; the jobs tab's next request then
		// sends the app to login and finishes the tab screen.
		token(mobile, "1", "116.40", "39.90"); // logged in elsewhere: the app's token is no longer valid
		tab(nav, R.id.office_btn, R.id.tab_spinner_1);
		waitStarted(LoginActivity.class);
		assertTrue(nav.isFinishing());
	}

	@Test
	public void hunterSearchesJobs() throws Exception {
		String t = tag();
		String[] p = publisher("搜索测试公司", false);
		// The extra pairs place this job in Shanghai rather than Beijing.
		publish(p[1], "搜索岗" + t, "180", "浦东新区", "121.50", "31.22", "city_name", "上海市", "province_name", "上海市");
		NavActivity nav = login(1, account(1), NavActivity.class);
		// the city picked on the home tab is searched, though the device goes on locating in Beijing
		((View) nav.findViewById(R.id.fragment_bar_city).getParent()).performClick();
		// Taken before waitStarted so the picker's result can be handed back to nav with it.
		Intent request = nextStarted();
		CityActivity picker = waitStarted(CityActivity.class);
		ListView cities = (ListView) picker.findViewById(R.id.list_view);
		waitFor(() -> cities.getCount() > 10);
		int sh = 0;
		while (!((CityModel.Data.Item) cities.getItemAtPosition(sh)).city_name.equals("上海市"))
			sh++;
		cities.performItemClick(null, sh, sh);
		shadowOf(nav).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		tab(nav, R.id.office_btn, R.id.tab_spinner_1);
		barButton(nav);
		SearchActivity search = waitStarted(SearchActivity.class);
		// Runs the search screen's delayed posts before the empty search, so the toast checked
		// next comes from the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		click(search, R.id.search_img);
		// An empty query only toasts, with no request.
		assertEquals("请输入搜索条件", waitToast());
		type(search, R.id.search_edit, "搜索岗" + t);
		click(search, R.id.search_img);
		ListView found = (ListView) search.findViewById(R.id.listview_near);
		waitFor(() -> found.getCount() == 1);
		assertEquals("搜索测试公司", rows(found).get(0).publisher_name);
		type(search, R.id.search_edit, "没有这种岗" + t);
		click(search, R.id.search_img);
		// A query with no match toasts and leaves the list empty.
		assertEquals("暂无职位", waitToast());
		assertEquals(0, found.getCount());
		// a load-more that fails is asked again for the same page
		for (int i = 0; i < 10; i++)
			publish(p[1], "搜索岗" + t + "-" + i, "180", "浦东新区", "121.50", "31.22", "city_name", "上海市",
					"province_name", "上海市");
		type(search, R.id.search_edit, "搜索岗" + t);
		click(search, R.id.search_img);
		waitFor(() -> found.getCount() == 10);
		PullToRefreshView pull = (PullToRefreshView) search.findViewById(R.id.mPullRefreshView);
		String query = URL.queryJob;
		// URL.queryJob is a static the app builds its request from, so an unknown path makes the
		// next load-more fail; after restoring it, the second pull up must ask for the same page
		// and bring the count to exactly 11.
		URL.queryJob = query + "Gone"; // the server can't be reached for a moment
		pullUp(found, pull);
		assertEquals("连接服务器失败，请稍后再试", waitToast());
		URL.queryJob = query;
		pullUp(found, pull);
		waitFor(() -> found.getCount() == 11);
	}

	@Test
	public void infoPagesAndPhoto() throws Exception {
		String t = tag();
		String[] p = publisher("图片测试公司", false);
		publish(p[1], "看图" + t, "160", "西城区", "116.36", "39.91");
		// The registration agreement is reached from the login screen before any account logs in.
		LoginActivity first = openLogin(1);
		click(first, R.id.register);
		click(waitStarted(RegisterActivity.class), R.id.zhucexiyi);
		infoPage("用户注册协议", "用户注册协议", URL.zcxy);
		NavActivity nav = login(1, account(1), NavActivity.class);

		ViewPager banner = (ViewPager) nav.findViewById(R.id.banner_pager);
		waitFor(() -> banner.getChildCount() > 0);
		banner.getChildAt(0).findViewById(R.id.async_imageview).performClick();
		// The first banner image opens article 10, whose URL uses the port the server was started
		// on.
		infoPage("广告详细", "赚零钱规则", "http://127.0.0.1:" + server.port() + "/Api/Article/detailById/10");

		click(nav, R.id.main_second_ll);
		EarnCoinsActivity earn = waitStarted(EarnCoinsActivity.class);
		click(earn, R.id.zhuanlingqian_guize);
		infoPage("赚零钱规则", "赚零钱规则", URL.lqgz);

		tab(nav, R.id.mine_btn, R.id.mine_set);
		click(nav, R.id.mine_set);
		SetActivity set = waitStarted(SetActivity.class);
		click(set, R.id.about_our);
		infoPage("关于我们", "关于我们", URL.about);

		tab(nav, R.id.office_btn, R.id.tab_spinner_1);
		barButton(nav);
		SearchActivity search = waitStarted(SearchActivity.class);
		type(search, R.id.search_edit, "看图" + t);
		click(search, R.id.search_img);
		ListView found = (ListView) search.findViewById(R.id.listview_near);
		waitFor(() -> found.getCount() == 1);
		found.performItemClick(null, 0, 0);
		TOfficeDetailActivity job = waitStarted(TOfficeDetailActivity.class);
		// Waits until the job's publisher has loaded before tapping the avatar, so the photo
		// screen gets the publisher's own image.
		waitFor(() -> "图片测试公司".equals(text(job, R.id.p_company_name)));
		click(job, R.id.isbaoxianxieyi);
		infoPage("投保须知", "投保须知", URL.tbxz);
		click(job, R.id.publisher_item_icon_small);
		PhotoShowActivity photo = waitStarted(PhotoShowActivity.class);
		// the publisher's own avatar (the 1x1 PNG it saved), not the 32x32 loading image
		waitFor(() -> ((ImageView) photo.findViewById(R.id.photo_img)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.photo_img)).getDrawable()).getBitmap()
						.getWidth() == 1);
	}
}
