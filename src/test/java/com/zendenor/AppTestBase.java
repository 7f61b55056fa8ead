package com.zendenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.ApiServer;

import com.alibaba.fastjson.JSON;

import com.telrara.pullview.PullToRefreshView;

import com.welvetec.StringUtil;
import com.zendenor.map.SearchAddressActivity;
import com.zendenor.map.SearchMapAddressActivity;
import com.zendenor.order.R;
import com.zendenor.ui.msg.chat.ChatActivity;
import com.zendenor.ui.other.GuideActivity;
import com.zendenor.ui.other.WelcomActivity;
import com.zendenor.ui.login.LoginActivity;

/**
 * Runs the app under Robolectric against the API replacement in stubs/, which the build points
 * URL at through the api.base setting (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ApiServer server;
	private static int mobiles = 0;
	/** The screens the helpers opened in this test; a later launch of the app ends them (openLogin). */
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	protected AppTestBase() {
		if (server == null) {
			String base = System.getProperty("api.base");
			server = ApiServer.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
		}
	}

	/** Each test starts as a new process of the app would: the app's static state as it is at load. */
	@Before
	public void freshProcess() {
		App.isNavFragment = "";
		App.order_id = "";
		App.isTohunterFragment = App.isReSend = App.isPublisherDeleteJob = App.isDeleteJobToHis = false;
		App.isHunnterAgree = App.isHunnterUnAgree = App.isHunnterEnd = false;
		NavActivity.isRun = false;
		ChatActivity.from_user_id = "";
		StringUtil.choice_city = "";
		StringUtil.cityArea = StringUtil.first;
		screens.clear();
	}

	/** A mobile number no test has used yet. */
	protected static String newMobile() {
		return String.format("139%04d%04d", ProcessHandle.current().pid() % 10000, ++mobiles);
	}

	/** Runs the main looper until the condition holds (answers from the server come on other threads). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Like waitFor, but lets the main looper's clock run, so the screens' delayed posts run too. */
	protected static void until(BooleanSupplier condition) {
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** Waits, with the clock running, for the next toast and returns its text. */
	protected static String toast() {
		until(() -> ShadowToast.getLatestToast() != null);
		return waitToast();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of a dialog's view, "" when the dialog has no such view. */
	protected static String text(Dialog d, int id) {
		TextView t = (TextView) d.findViewById(id);
		return t == null ? "" : t.getText().toString();
	}

	/** Waits for the next toast and returns its text. */
	protected static String waitToast() {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	/** Waits until the app starts an activity and returns its intent, still to be opened. */
	protected static Intent nextStarted() {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	/**
	 * Waits until the app starts an activity of the class, then opens it with the app's intent. The
	 * screens that finished before are paused, stopped and destroyed first, as Android does.
	 */
	protected static <T extends Activity> T waitStarted(Class<T> cls) {
		Intent intent = nextStarted();
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		end(false);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.add(c);
		return c.get();
	}

	/** Drags the list's pull view up from its bottom edge, as a finger does to load the next page. */
	protected static void pullUp(ListView list, PullToRefreshView pull) {
		list.setSelection(list.getCount() - 1);
		waitFor(() -> !list.canScrollVertically(1));
		long t = SystemClock.uptimeMillis();
		float x = pull.getWidth() / 2f, y = pull.getHeight() - 10;
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 400, 0));
	}

	/** Hands the finished callee's result to the caller, as the system does. */
	protected static void giveBack(Activity caller, Activity callee) {
		until(callee::isFinishing);
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
	}

	/** Picks an address as the app does: search the map for the place, pick it, add the detail. */
	protected static void pickAddress(Activity a, int id, String place, String more) {
		click(a, id);
		SearchMapAddressActivity map = waitStarted(SearchMapAddressActivity.class);
		type(map, R.id.search_edit, place);
		click(map, R.id.search_address_go);
		ListView places = map.findViewById(R.id.my_listview);
		until(() -> places.getAdapter().getCount() == 1);
		places.performItemClick(null, 0, 0);
		SearchAddressActivity detail = waitStarted(SearchAddressActivity.class);
		assertEquals(place, text(detail, R.id.choice_address_map));
		type(detail, R.id.search_edit, more);
		click(detail, R.id.save_button);
		giveBack(map, detail);
		giveBack(a, map);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Posts a form to the API replacement as the app does, for a test's own setup. */
	protected static String post(String action, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new java.net.URL(
				System.getProperty("api.base") + "/Api/" + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** An account registered on the server with its SMS code; type 1 hunter, 2 publisher. */
	protected static String account(int type) throws Exception {
		String mobile = newMobile();
		String userType = String.valueOf(type);
		post("Sms/register", "mobile", mobile, "user_type", userType);
		post("Account/register", "mobile", mobile, "psd", "123456", "user_type", userType,
				"verification", server.smsCode(mobile));
		return mobile;
	}

	/** The token the app holds for the logged-in user. */
	protected static String token() {
		return App.getInstance().getPreUtils().token.getValue();
	}

	/** Logs in over HTTP for a test's own setup, as another phone would; returns the token. */
	protected static String loginToken(int type, String mobile) throws Exception {
		return JSON.parseObject(post("Account/login", "mobile", mobile, "psd", "123456", "user_type",
				String.valueOf(type))).getJSONObject("data").getString("token");
	}

	/**
	 * Starts the app from its launcher as on a later launch and opens the login of the role. The
	 * screens opened before are gone then, as after the app's process ended, so none of them reloads
	 * with the token the login screen clears.
	 */
	protected static LoginActivity openLogin(int type) {
		end(true);
		screens.clear();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // none is left to open
		App.getInstance().getPreUtils().IS_FIRST.setValue(false);
		screens.add(Robolectric.buildActivity(GuideActivity.class).setup());
		WelcomActivity welcome = waitStarted(WelcomActivity.class);
		click(welcome, type == 2 ? R.id.to_fabu : R.id.to_qiuzhi);
		return waitStarted(LoginActivity.class);
	}

	/** Ends the screens opened before that finished, or all of them. */
	private static void end(boolean all) {
		for (ActivityController<? extends Activity> c : screens)
			if ((all || c.get().isFinishing()) && !c.get().isDestroyed())
				c.pause().stop().destroy();
	}

	/** Logs the account in through the login screen; returns the screen the app opens next. */
	protected static <T extends Activity> T login(int type, String mobile, Class<T> next) {
		LoginActivity login = openLogin(type);
		type(login, R.id.username_edit, mobile);
		type(login, R.id.password_edit, "123456");
		click(login, R.id.login_btn);
		return waitStarted(next);
	}
}
