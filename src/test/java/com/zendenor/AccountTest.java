/*
 * End-to-end Robolectric tests of the account flows, driving real activities by typing and
 * clicking and then waiting for the next started screen or toast. After a UI flow, server state is
 * checked directly through serverLogin and the server field, so each test proves both what the
 * user sees and what was saved. Time-based behaviour such as SMS countdowns and delayed closes is
 * driven by advancing the main looper clock with idleFor.
 */
package com.zendenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.telrara.guid.SwitchLayout;
import com.zendenor.order.R;
import com.zendenor.ui.login.ChangePassActivity;
import com.zendenor.ui.login.FabuChoiceActivity;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.login.RegisterActivity;
import com.zendenor.ui.mine.CompanyInfoActivity;
import com.zendenor.ui.mine.PersionInfoActivity;
import com.zendenor.ui.mine.SetActivity;
import com.zendenor.ui.other.GuideActivity;
import com.zendenor.ui.other.WelcomActivity;

/** The launcher and the account: guide, role choice, login, register, passwords, log out. */
public class AccountTest extends AppTestBase {

	// ---------------- helpers ----------------

	/** A start that leaves no older screen beneath it (Robolectric itself keeps no task to clear). */
	private static final int CLEAR_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity the launcher would start (MAIN/LAUNCHER of the manifest). */
	private static Activity launch() throws Exception {
		// The class comes from the manifest's launch intent instead of being named, so the test
		// checks what the launcher really opens.
		Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		// setup() takes the activity through create, start and resume and makes it visible, so
		// views are laid out and have a size.
		Activity a = Robolectric.buildActivity(cls, i).setup().get();
		// The condition is met at once; only the waiting step of waitFor is used here.
		waitFor(() -> true);
		return a;
	}

	/** A finger swipe from right to left across the view, as real touch events through the window. */
	private static void swipeLeft(Activity a, View v) {
		// The touch starts at 90% of the width and moves in 8 steps of 10% each, 20 ms apart, then
		// lifts at 10% after 200 ms; for a 1000 px view, x goes 900, 800, and so on down to 100.
		int w = v.getWidth(), y = v.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		waitFor(() -> true);
	}

	private static void back(Activity a) {
		// Only the key-down half of a press is dispatched.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static String str(int id) {
		return app().getString(id);
	}

	private static void idleFor(int seconds) {
		// Advances the main looper's clock by the given seconds and runs the delayed messages that
		// fall due, such as countdown ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Fills the login form of the role and presses the login button. */
	private static LoginActivity submitLogin(int type, String mobile, String psd) {
		LoginActivity login = openLogin(type);
		type(login, R.id.username_edit, mobile);
		type(login, R.id.password_edit, psd);
		click(login, R.id.login_btn);
		return login;
	}

	/** The server's answer to a login (its code and msg, data.*). */
	private static JSONObject serverLogin(String mobile, String psd, int type) throws Exception {
		// Asks the server directly, without the app, so tests can check what a UI flow stored.
		return JSONObject.parseObject(post("Account/login", "mobile", mobile, "psd", psd, "user_type",
				String.valueOf(type)));
	}

	/** From NavActivity: the mine tab's settings entry. */
	private static SetActivity openSettings(NavActivity nav) {
		click(nav, R.id.mine_btn);
		waitFor(() -> true);
		click(nav, R.id.mine_set);
		return waitStarted(SetActivity.class);
	}

	/** Logs in as hunter with "remember password" ticked (ChangePass compares the remembered one). */
	private static NavActivity loginRemembered(String mobile) {
		LoginActivity login = openLogin(1);
		type(login, R.id.username_edit, mobile);
		type(login, R.id.password_edit, "123456");
		click(login, R.id.remember_pass);
		click(login, R.id.login_btn);
		return waitStarted(NavActivity.class);
	}

	/** Opens RegisterActivity from the login screen, requests the SMS code and fills the form. */
	private static RegisterActivity fillRegister(int role, int loginLink, String mobile, String psd) {
		LoginActivity login = openLogin(role);
		click(login, loginLink);
		RegisterActivity reg = waitStarted(RegisterActivity.class);
		type(reg, R.id.register_username, mobile);
		click(reg, R.id.get_code_btn);
		assertEquals("验证码已发送", waitToast());
		// 59 right after sending shows that the countdown has started.
		assertEquals("59秒", text(reg, R.id.get_code_btn));
		type(reg, R.id.register_pass, psd);
		type(reg, R.id.register_pass_2, psd);
		return reg;
	}

	@Test
	public void firstLaunchShowsGuide_swipePastLastPageReachesRoleChoice_laterLaunchSkipsIt() throws Exception {
		Activity guide = launch();
		assertTrue(guide instanceof GuideActivity);
		assertFalse(guide.isFinishing());
		SwitchLayout pages = (SwitchLayout) guide.findViewById(R.id.switchLayoutID);
		assertEquals(3, pages.getChildCount());
		// A non-zero width proves layout has run, which swipeLeft needs for its coordinates.
		assertTrue(pages.getWidth() > 0);
		assertTrue(guide.findViewById(R.id.guide_img0).isSelected());

		swipeLeft(guide, pages);
		assertTrue(guide.findViewById(R.id.guide_img1).isSelected());
		assertFalse(guide.findViewById(R.id.guide_img0).isSelected());
		swipeLeft(guide, pages);
		assertTrue(guide.findViewById(R.id.guide_img2).isSelected());
		assertFalse(guide.isFinishing());
		// Nothing has been started yet while the last page is showing.
		assertEquals(null, shadowOf(app()).peekNextStartedActivity());

		swipeLeft(guide, pages); // past the last page
		assertTrue(guide.isFinishing());
		WelcomActivity welcome = waitStarted(WelcomActivity.class);
		assertEquals("发布信息", text(welcome, R.id.to_fabu));
		click(welcome, R.id.to_qiuzhi);
		waitStarted(LoginActivity.class);

		// a later launch goes straight to the role choice
		Activity again = launch();
		assertTrue(again instanceof GuideActivity);
		assertTrue(again.isFinishing());
		waitStarted(WelcomActivity.class);
	}

	@Test
	public void roleButtonsOpenLoginWithTheirType_doubleBackExits() throws Exception {
		// Marking the guide as seen makes the launch go straight to WelcomActivity.
		App.getInstance().getPreUtils().IS_FIRST.setValue(false);
		launch();
		WelcomActivity welcome = waitStarted(WelcomActivity.class);
		click(welcome, R.id.to_fabu);
		assertTrue(welcome.isFinishing());
		LoginActivity login = waitStarted(LoginActivity.class);
		// The publisher button stores login type 2; the job-seeker button below stores 1.
		assertEquals(2, (int) App.getInstance().getPreUtils().login_type.getValue());

		back(login); // Back from login returns to the role choice
		assertTrue(login.isFinishing());
		welcome = waitStarted(WelcomActivity.class);
		click(welcome, R.id.to_qiuzhi);
		waitStarted(LoginActivity.class);
		assertEquals(1, (int) App.getInstance().getPreUtils().login_type.getValue());

		launch();
		welcome = waitStarted(WelcomActivity.class);
		back(welcome);
		// The first Back only shows a toast; only the second Back finishes the screen.
		assertEquals(str(R.string.exit), waitToast());
		assertFalse(welcome.isFinishing());
		back(welcome);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void loginRefusesBadInput_wrongPassword_restrictedAccountGetsPhoneDialog() throws Exception {
		String mobile = account(1);
		LoginActivity login = openLogin(1);
		// Checks run in order: empty mobile, bad format, empty password, and each one stops the
		// submit with its own toast.
		click(login, R.id.login_btn);
		assertEquals(str(R.string.User_name_cannot_be_empty), waitToast());
		type(login, R.id.username_edit, "1380013");
		click(login, R.id.login_btn);
		assertEquals("手机号码格式不正确", waitToast());
		type(login, R.id.username_edit, mobile);
		click(login, R.id.login_btn);
		assertEquals(str(R.string.Password_cannot_be_empty), waitToast());

		type(login, R.id.password_edit, "654321");
		click(login, R.id.login_btn);
		assertEquals("密码错误", waitToast());
		assertFalse(login.isFinishing());

		// Once the server marks the account restricted, the app shows a dialog naming the mobile
		// number with a call button.
		server.restrict(mobile, "1");
		type(login, R.id.password_edit, "123456");
		click(login, R.id.login_btn);
		assertEquals("账户已被限制", waitToast());
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("您的手机号" + mobile + "的账户因非正常操作已被管理限制，请拨打客服热线了解情况",
				((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.tel1).getVisibility());
		d.findViewById(R.id.tel1).performClick();
		Intent call = shadowOf(app()).getNextStartedActivity();
		// Tapping tel1 starts a dial intent; only its URI is checked.
		assertEquals("tel:01000000001", call.getData().toString());
		assertFalse(login.isFinishing());
	}

	@Test
	public void hunterLogsIn_showPassword_rememberedOnNextLogin() throws Exception {
		String mobile = account(1);
		LoginActivity login = openLogin(1);
		TextView pass = (TextView) login.findViewById(R.id.password_edit);
		type(login, R.id.username_edit, mobile);
		type(login, R.id.password_edit, "123456");
		// The hidden state is checked by the password bit and the shown state by the exact input
		// type.
		assertTrue((pass.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		click(login, R.id.eye_img);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pass.getInputType());
		click(login, R.id.eye_img);
		assertTrue((pass.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		click(login, R.id.remember_pass);
		click(login, R.id.login_btn);
		NavActivity nav = waitStarted(NavActivity.class);
		assertTrue(login.isFinishing());
		// The stored user_id must match the one the server returns for the same login.
		String userId = serverLogin(mobile, "123456", 1).getJSONObject("data").getString("user_id");
		assertEquals(userId, App.getInstance().getPreUtils().user_id.getValue());
		assertTrue(nav.findViewById(R.id.main_btn).isSelected());

		login = openLogin(1); // the next login screen of this role is filled in
		assertEquals(mobile, text(login, R.id.username_edit));
		assertEquals("123456", text(login, R.id.password_edit));
		assertTrue(((CheckBox) login.findViewById(R.id.remember_pass)).isChecked());
	}

	@Test
	public void registerWithSmsCode_wrongCodeRefused() throws Exception {
		String mobile = newMobile();
		RegisterActivity reg = fillRegister(1, R.id.register, mobile, "abc123");
		assertEquals("确认注册", text(reg, R.id.register_btn));
		// A pause and resume must not restart or stop the countdown.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(reg); // e.g. to the agreement and back
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(reg);
		// Reads the remaining seconds, for example "57秒" gives 57, and then expects "56秒" one
		// second of clock later.
		int left = Integer.parseInt(text(reg, R.id.get_code_btn).replace("秒", ""));
		idleFor(1);
		assertEquals((left - 1) + "秒", text(reg, R.id.get_code_btn));
		// Picks a code that surely differs from the one sent: 111111 if the real code is 000000,
		// otherwise 000000.
		type(reg, R.id.code_edit, "000000".equals(server.smsCode(mobile)) ? "111111" : "000000");
		click(reg, R.id.register_btn);
		// The agreement check comes before the code check, so the unticked box is reported first.
		assertEquals("请阅读并同意《用户注册协议》", waitToast());
		click(reg, R.id.zcxy_cb);
		click(reg, R.id.register_btn);
		assertEquals("验证码错误", waitToast());
		assertFalse(reg.isFinishing());

		type(reg, R.id.code_edit, server.smsCode(mobile));
		click(reg, R.id.register_btn);
		PersionInfoActivity info = waitStarted(PersionInfoActivity.class);
		assertTrue(info.getIntent().getBooleanExtra("isFirstRegister", false));
		assertTrue(reg.isFinishing());
		// Code "0" from the server means the new account logs in.
		assertEquals("0", serverLogin(mobile, "abc123", 1).getString("code"));
	}

	@Test
	public void resetForgottenPasswordWithSmsCode() throws Exception {
		String mobile = account(1);
		RegisterActivity reg = fillRegister(1, R.id.forgotpass, mobile, "newpass1");
		assertEquals("确认", text(reg, R.id.register_btn));
		// Forgot-password mode hides the other_userid_ll block and uses a different button label.
		assertEquals(View.GONE, reg.findViewById(R.id.other_userid_ll).getVisibility());
		type(reg, R.id.code_edit, server.smsCode(mobile));
		click(reg, R.id.register_btn);
		// Waits for the success block in the latest dialog; the screen closes only after two more
		// seconds of clock.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.sucess_ll) != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.sucess_ll).getVisibility() == View.VISIBLE);
		assertFalse(reg.isFinishing());
		idleFor(2);
		assertTrue(reg.isFinishing());

		// The old password is refused after the reset.
		assertEquals("密码错误", serverLogin(mobile, "123456", 1).getString("msg"));
		LoginActivity login = submitLogin(1, mobile, "newpass1");
		waitStarted(NavActivity.class);
		assertTrue(login.isFinishing());
	}

	@Test
	public void newPublisherRegisters_choosesPersonal_savedOnServer_nextLoginOpensInfo() throws Exception {
		String mobile = newMobile();
		RegisterActivity reg = fillRegister(2, R.id.register, mobile, "123456");
		type(reg, R.id.code_edit, server.smsCode(mobile));
		click(reg, R.id.zcxy_cb);
		click(reg, R.id.register_btn);
		FabuChoiceActivity choice = waitStarted(FabuChoiceActivity.class);
		// The personal choice saves user_type_sub "1" on the server and fabu_type 4 locally; the
		// company choice in the next test saves "2" and 3.
		click(choice, R.id.fabu_gere);
		waitFor(choice::isFinishing);
		assertEquals("1", serverLogin(mobile, "123456", 2).getJSONObject("data").getString("user_type_sub"));

		submitLogin(2, mobile, "123456");
		PersionInfoActivity info = waitStarted(PersionInfoActivity.class);
		assertTrue(info.getIntent().getBooleanExtra("isFirstRegister", false));
		assertEquals(4, (int) App.getInstance().getPreUtils().fabu_type.getValue());
	}

	@Test
	public void publisherWithoutTypeLogsIn_choosesCompany_savedOnServer() throws Exception {
		String mobile = account(2);
		LoginActivity login = submitLogin(2, mobile, "123456");
		FabuChoiceActivity choice = waitStarted(FabuChoiceActivity.class);
		// The login screen stays open while the publisher type is chosen.
		assertFalse(login.isFinishing());
		click(choice, R.id.fabu_qiye);
		CompanyInfoActivity info = waitStarted(CompanyInfoActivity.class);
		assertTrue(info.getIntent().getBooleanExtra("isFirstRegister", false));
		assertTrue(choice.isFinishing());
		assertEquals(3, (int) App.getInstance().getPreUtils().fabu_type.getValue());
		assertEquals("2", serverLogin(mobile, "123456", 2).getJSONObject("data").getString("user_type_sub"));

		// Once a type is saved, the choice screen is skipped on later logins.
		submitLogin(2, mobile, "123456"); // chosen once: the next login goes to the main screen
		waitStarted(NavActivity.class);
	}

	@Test
	public void changePassword_oldOneNoLongerLogsIn() throws Exception {
		String mobile = account(1);
		SetActivity set = openSettings(loginRemembered(mobile));
		click(set, R.id.change_password);
		ChangePassActivity cp = waitStarted(ChangePassActivity.class);
		assertEquals(View.VISIBLE, cp.findViewById(R.id.change_pass_ll).getVisibility());
		type(cp, R.id.old_pass, "123456");
		type(cp, R.id.new_pass, "abcdef");
		type(cp, R.id.new_pass_2, "abcdeg");
		click(cp, R.id.save_button);
		// The mismatch is caught although the old password is right here; the next step fixes the
		// new pair and breaks the old one.
		assertEquals("两次输入密码不一样", waitToast());
		type(cp, R.id.old_pass, "111111");
		type(cp, R.id.new_pass_2, "abcdef");
		click(cp, R.id.save_button);
		assertEquals("原来密码输入不正确", waitToast());

		type(cp, R.id.old_pass, "123456");
		click(cp, R.id.save_button);
		// The login screen must start as a new task with older screens cleared; the mask compares
		// only those two flags.
		assertEquals(CLEAR_TASK, nextStarted().getFlags() & CLEAR_TASK);
		waitStarted(LoginActivity.class);
		assertTrue(cp.isFinishing());

		LoginActivity login = submitLogin(1, mobile, "123456");
		assertEquals("密码错误", waitToast());
		assertFalse(login.isFinishing());
		type(login, R.id.password_edit, "abcdef");
		click(login, R.id.login_btn);
		waitStarted(NavActivity.class);
	}

	@Test
	public void bindNewMobileWithSmsCode() throws Exception {
		String mobile = account(1);
		String fresh = newMobile();
		SetActivity set = openSettings(loginRemembered(mobile));
		click(set, R.id.bind_phone);
		ChangePassActivity cp = waitStarted(ChangePassActivity.class);
		assertEquals(View.VISIBLE, cp.findViewById(R.id.bind_phone_ll).getVisibility());
		type(cp, R.id.phone_bind, fresh);
		click(cp, R.id.get_code_btn);
		assertEquals("验证码已发送", waitToast());
		assertEquals("59秒", text(cp, R.id.get_code_btn));
		click(cp, R.id.save_button);
		// Saving without a code is refused before any code is checked.
		assertEquals("请输入验证码", waitToast());
		type(cp, R.id.bindPhoneCode, "000000".equals(server.smsCode(fresh)) ? "111111" : "000000");
		click(cp, R.id.save_button);
		assertEquals("验证码错误", waitToast());

		type(cp, R.id.bindPhoneCode, server.smsCode(fresh));
		click(cp, R.id.save_button);
		waitStarted(LoginActivity.class);
		assertTrue(cp.isFinishing());
		// After binding, the old number is gone on the server while the password 123456 carries
		// over to the new one.
		assertEquals("该手机号未注册", serverLogin(mobile, "123456", 1).getString("msg"));
		submitLogin(1, fresh, "123456");
		waitStarted(NavActivity.class);
	}

	@Test
	public void logOutFromSettings_doubleBackLeavesMainScreen() throws Exception {
		String mobile = account(1);
		NavActivity nav = loginRemembered(mobile);
		SetActivity set = openSettings(nav);
		assertEquals("退出登录", text(set, R.id.save_button));
		click(set, R.id.save_button);
		assertTrue(set.isFinishing());
		// Log out also starts its next screen with older screens cleared.
		assertEquals(CLEAR_TASK, nextStarted().getFlags() & CLEAR_TASK);
		waitStarted(WelcomActivity.class);

		nav = login(1, mobile, NavActivity.class);
		back(nav);
		// On the main screen the first Back only toasts, and the second one finishes it and
		// returns to the role choice.
		assertEquals(str(R.string.nav_exit), waitToast());
		assertFalse(nav.isFinishing());
		back(nav);
		assertTrue(nav.isFinishing());
		WelcomActivity welcome = waitStarted(WelcomActivity.class);
		assertNotEquals(null, welcome.findViewById(R.id.to_qiuzhi));
	}
}
