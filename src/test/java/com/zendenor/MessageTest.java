/*
 * Drives the app's messaging screens under Robolectric against the test server. Each test seeds
 * accounts and messages over HTTP with apiLogin and send, logs in through the UI, and then checks
 * both the lists on screen and what the server reports. The UI helpers find the message tab's
 * child fragments (sub, list) and fetch laid-out rows (row). Touches are synthesized by tap,
 * pullDown and swipeDelete through touch, and the main looper is idled between steps so posted
 * work and animations run. Gallery answers the "media" authority that photo() registers before the
 * chat's picture pick is given its Uri.
 */
package com.zendenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zendenor.order.R;
import com.zendenor.ui.fragment.MsgFragment;
import com.zendenor.ui.fragment.msg.IMFragment;
import com.zendenor.ui.fragment.msg.SysFragment;
import com.zendenor.ui.login.LoginActivity;
import com.zendenor.ui.msg.PushMsgDetailActivity;
import com.zendenor.ui.msg.chat.ChatActivity;
import com.zendenor.ui.other.WelcomActivity;

/** Messages: conversations, chat, system notices, pushes. */
public class MessageTest extends AppTestBase {

	/** a publisher's messages show in the hunter's list with the unread count; open; delete. */
	@Test
	public void conversations() throws Exception {
		String hunter = account(1), publisher = account(2);
		JSONObject pub = apiLogin(publisher, "2");
		String hunterId = apiLogin(hunter, "1").getString("user_id");
		// Both messages come from the same publisher, so the hunter's list is expected to hold one
		// conversation whose unread count is 2 and whose description is the later text.
		send(pub, hunterId, "明天来上班吗");
		send(pub, hunterId, "请回复");

		NavActivity nav = login(1, hunter, NavActivity.class);
		click(nav, R.id.msg_btn);
		ListView list = list(nav, IMFragment.class);
		until(() -> list.getCount() == 1);
		View row = row(list, 0);
		assertEquals(masked(publisher), text(row, R.id.msg_title));
		assertEquals("请回复", text(row, R.id.msg_desc));
		assertEquals("2", text(row, R.id.msg_count));
		assertTrue(row.findViewById(R.id.msg_count).isShown());

		tap(list, 0);
		ChatActivity chat = waitStarted(ChatActivity.class);
		ListView msgs = (ListView) chat.findViewById(R.id.my_listview);
		until(() -> msgs.getCount() == 2);
		// Opening the chat is expected to mark the conversation read on the server, so the
		// hunter's own first conversation now reports a count of "0".
		assertEquals("0", conversations(token()).getJSONObject(0).getString("msg_count"));
		chat.finish();

		// Clearing the recorded toasts means the toast checked next can only come from this
		// delete.
		ShadowToast.reset();
		swipeDelete(list, 0);
		assertEquals("删除成功", waitToast());
		until(() -> list.getCount() == 0);
		assertEquals(0, conversations(token()).size());
		assertEquals(1, conversations(pub.getString("token")).size()); // the other side keeps it
	}

	/** read the chat, older messages by pulling down; an empty text is refused; a text is sent. */
	@Test
	public void chatText() throws Exception {
		String hunter = account(1), publisher = account(2);
		JSONObject pub = apiLogin(publisher, "2");
		// a second publisher whose id is the first's with a 0 added (registering took ids id+1 to id+4)
		int id = pub.getIntValue("user_id");
		// The loop runs id * 10 - id - 5 times, and the assert below requires the next
		// registration to get the first id followed by a 0. For example, id 3 gives 22 calls (i =
		// 8 to 29) and expects "30".
		for (int i = id + 5; i < id * 10; i++)
			server.addCoupon(publisher, "2");
		JSONObject second = apiLogin(account(2), "2");
		assertEquals(id + "0", second.getString("user_id"));
		String hunterId = apiLogin(hunter, "1").getString("user_id");
		// Eleven messages are one more than the chat is expected to show at first, which leaves
		// one older message for the pull-down to load.
		for (int i = 1; i <= 11; i++)
			send(pub, hunterId, "第" + i + "条");
		send(second, hunterId, "另一位");

		// the second's chat, read first, keeps to itself
		NavActivity nav = login(1, hunter, NavActivity.class);
		// openChat taps row 0, which holds the second publisher's conversation because its message
		// was sent last. Its chat must show only its own single message.
		ChatActivity other = openChat(nav);
		until(() -> ((ListView) other.findViewById(R.id.my_listview)).getCount() == 1);
		other.finish();
		// With the second publisher's conversation on top, the first publisher's conversation is
		// expected at row 1.
		tap(list(nav, IMFragment.class), 1);
		ChatActivity chat = waitStarted(ChatActivity.class);
		ListView msgs = (ListView) chat.findViewById(R.id.my_listview);
		// The first load is expected to show the ten newest messages, with the newest ("第11条") at
		// the bottom, received from the other side.
		until(() -> msgs.getCount() == 10);
		assertEquals(masked(publisher), text(chat, R.id.title));
		assertTrue(row(msgs, 9).findViewById(R.id.chat_to_me_ll).isShown());
		assertEquals("第11条", text(row(msgs, 9), R.id.chat_to_me_msg));
		pullDown(chat, msgs);
		until(() -> msgs.getCount() >= 11);
		// Idling two more seconds before asserting exactly 11 proves that the older page was added
		// once and not loaded again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(11, msgs.getCount());
		assertEquals("第1条", text(row(msgs, 0), R.id.chat_to_me_msg));

		// The text is only spaces, so the send must be refused just as an empty one would be.
		type(chat, R.id.msg_edit, "   ");
		click(chat, R.id.send_msg);
		assertEquals("请输入消息内容", waitToast());

		type(chat, R.id.msg_edit, "好的，准时到");
		click(chat, R.id.send_msg);
		until(() -> msgs.getCount() == 12);
		assertTrue(row(msgs, 11).findViewById(R.id.chat_from_me_rl).isShown());
		assertEquals("好的，准时到", text(row(msgs, 11), R.id.chat_from_me_msg));
		// A successful send also empties the input box.
		assertEquals("", text(chat, R.id.msg_edit));
		JSONObject theirs = conversations(pub.getString("token")).getJSONObject(0);
		assertEquals("好的，准时到", theirs.getString("msg_content"));
		// From the publisher's side, the hunter's reply is the latest content and counts as one
		// unread message.
		assertEquals("1", theirs.getString("msg_count"));
	}

	/** a photo picked from the gallery is uploaded and shows on both sides. */
	@Test
	public void chatPhoto() throws Exception {
		String hunter = account(1), publisher = account(2);
		JSONObject pub = apiLogin(publisher, "2");
		post("UserAny/setUserTypeSub", "user_type_sub", "1", "token", pub.getString("token"));
		String hunterId = apiLogin(hunter, "1").getString("user_id");
		send(pub, hunterId, "发张照片看看");

		ChatActivity chat = openChat(login(1, hunter, NavActivity.class));
		ListView msgs = (ListView) chat.findViewById(R.id.my_listview);
		until(() -> msgs.getCount() == 1);
		click(chat, R.id.send_img);
		// The send-image button opens a dialog, and its choose-picture item starts the gallery
		// pick checked next.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_choosepic).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick is answered with the Uri of the JPEG that Gallery.photo() stored, so the app
		// reads the file through the Gallery provider.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.photo()));
		until(() -> msgs.getCount() == 2);
		assertTrue(row(msgs, 1).findViewById(R.id.chat_from_me_img).isShown());
		// A picture message shows the image view and hides the text view of the same row.
		assertFalse(row(msgs, 1).findViewById(R.id.chat_from_me_msg).isShown());
		row(msgs, 1).findViewById(R.id.chat_from_me_img).performClick(); // shown large
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.photo_img).isShown());

		NavActivity nav = login(2, publisher, NavActivity.class);
		click(nav, R.id.msg_btn);
		ListView list = list(nav, IMFragment.class);
		until(() -> list.getCount() == 1);
		// The conversation list describes a picture message with this placeholder text.
		assertEquals("[图片]", text(row(list, 0), R.id.msg_desc));
		tap(list, 0);
		ListView theirs = (ListView) waitStarted(ChatActivity.class).findViewById(R.id.my_listview);
		until(() -> theirs.getCount() == 2);
		assertTrue(row(theirs, 1).findViewById(R.id.chat_to_me_img).isShown());
		// The hunter's token is still the current session, so msgWith returns that side's history.
		// Its first entry holds the server path of the uploaded picture.
		String uri = JSONObject.parseObject(post("UserIm/msgWith", "im_to_user_id", hunterId, "token", token()))
				.getJSONObject("data").getJSONArray("msg_list").getJSONObject(0).getString("msg_image_uri");
		// The stored path is joined to the api.base system property, and the file is fetched over
		// plain HTTP to prove that the upload reached the server with real content.
		HttpURLConnection c = (HttpURLConnection) new java.net.URL(System.getProperty("api.base") + uri)
				.openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getInputStream().readAllBytes().length > 100);
	}

	/** the welcome notice is listed, opens as a message, and is deleted on the server. */
	@Test
	public void systemNotices() throws Exception {
		// left at once (back twice) after opening the tab: its delayed setup finds the screen gone
		String mobile = account(1);
		NavActivity gone = login(1, mobile, NavActivity.class);
		click(gone, R.id.msg_btn);
		for (int i = 0; i < 2; i++)
			gone.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitStarted(WelcomActivity.class);
		// One second of looper time lets the tab's delayed setup run after the screen is gone. The
		// test only requires that nothing fails here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		NavActivity nav = login(1, mobile, NavActivity.class);
		click(nav, R.id.msg_btn);
		list(nav, IMFragment.class);
		View tab = nav.findViewById(R.id.tv_guid1);
		assertEquals(0, cursorAt(nav), 0.5f); // the cursor rests under the chosen tab
		click(nav, R.id.tv_guid2);
		ListView list = list(nav, SysFragment.class);
		// After choosing the second tab, the cursor's end position is one tab width to the right,
		// since the two tabs are expected to share the width equally.
		assertEquals(tab.getWidth(), cursorAt(nav), 0.5f);
		until(() -> list.getCount() == 1);
		// The list row shows the welcome text cut short with "...", while the detail screen below
		// shows it in full.
		assertEquals("欢迎注册！请先完善您的资...", text(row(list, 0), R.id.msg_desc_sys));

		tap(list, 0);
		PushMsgDetailActivity detail = waitStarted(PushMsgDetailActivity.class);
		assertTrue(shows(detail, "欢迎注册"));
		assertEquals("欢迎注册！请先完善您的资料。", text(detail, R.id.chat_to_me_msg));
		detail.finish();

		ShadowToast.reset();
		swipeDelete(list, 0);
		assertEquals("删除成功", waitToast());
		until(() -> list.getCount() == 0);
		// The delete is confirmed on the server: msgSystem returns an empty msg_list.
		assertEquals(0, JSONObject.parseObject(post("UserIm/msgSystem", "token", token())).getJSONObject("data")
				.getJSONArray("msg_list").size());

		// back on the tab, a new pair of lists replaces the old one, which is not kept hidden
		click(nav, R.id.main_btn);
		click(nav, R.id.msg_btn);
		until(() -> sub(nav, IMFragment.class) != null
				&& sub(nav, IMFragment.class).getParentFragment().getChildFragmentManager().getFragments().size() == 1);
		assertEquals(0, cursorAt(nav), 0.5f);
	}

	/** a pushed message refreshes the open chat, a notification sets the dots and opens on tap. */
	@Test
	public void pushes() throws Exception {
		String hunter = account(1);
		JSONObject pub = apiLogin(account(2), "2");
		String hunterId = apiLogin(hunter, "1").getString("user_id");
		send(pub, hunterId, "在吗");

		// a notice without a type, tapped while the app is closed: login, then the notice
		Context app = RuntimeEnvironment.getApplication();
		// The notification has no msg_type and is delivered with the final flag true while no
		// screen is open. The app must start LoginActivity first and show the notice only after
		// the login.
		JPushInterface.deliverNotification(app, 6, "欢迎回来", "{\"send_time\":\"2026-12-16 09:00:00\"}", true);
		LoginActivity login = waitStarted(LoginActivity.class);
		type(login, R.id.username_edit, hunter);
		type(login, R.id.password_edit, "123456");
		click(login, R.id.login_btn);
		waitStarted(NavActivity.class);
		// NavActivity is started first, and the notice's detail screen follows it.
		assertEquals("欢迎回来", text(waitStarted(PushMsgDetailActivity.class), R.id.chat_to_me_msg));

		NavActivity nav = login(1, hunter, NavActivity.class);
		ChatActivity chat = openChat(nav);
		ListView msgs = (ListView) chat.findViewById(R.id.my_listview);
		until(() -> msgs.getCount() == 1);
		pullDown(chat, msgs); // to an older page, which is empty
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		send(pub, hunterId, "有新单");
		// A pushed im message from the publisher whose chat is open must reload that chat, so the
		// new message appears as a second row.
		JPushInterface.deliverMessage(app, "有新单", "{\"msg_type\":\"im\",\"from_user_id\":\"" + pub.getString("user_id")
				+ "\"}");
		until(() -> msgs.getCount() == 2);
		assertEquals("有新单", text(row(msgs, 1), R.id.chat_to_me_msg));

		// Before any order notification, neither the message tab dot nor the mine tab dot is
		// shown.
		assertFalse(nav.findViewById(R.id.msg_point_img).isShown());
		assertFalse(nav.findViewById(R.id.mine_point_img).isShown());
		String extra = "{\"msg_type\":\"order\",\"job_id\":\"0\",\"send_time\":\"2026-12-16 10:00:00\","
				+ "\"user_tip\":{\"tip_any_job\":\"0\",\"tip_any_order\":\"1\",\"tip_any_job_order\":\"1\"}}";
		// Delivered with the final flag false, the order notification only updates the tab dots
		// from its user_tip, without opening any screen.
		JPushInterface.deliverNotification(app, 7, "您的订单有新进展", extra, false);
		until(() -> nav.findViewById(R.id.msg_point_img).isShown() && nav.findViewById(R.id.mine_point_img).isShown());

		// The same notification delivered with the flag true opens the detail screen under the
		// system-message title, and its send_time is shown as the message time.
		JPushInterface.deliverNotification(app, 7, "您的订单有新进展", extra, true);
		PushMsgDetailActivity detail = waitStarted(PushMsgDetailActivity.class);
		assertTrue(shows(detail, "系统消息"));
		assertEquals("您的订单有新进展", text(detail, R.id.chat_to_me_msg));
		assertEquals("2026-12-16 10:00:00", text(detail, R.id.chat_to_me_time));

		String other = account(2);
		JSONObject second = apiLogin(other, "2");
		send(second, hunterId, "我这有活");
		// A tapped im notification from a different publisher opens a chat with that sender,
		// titled with that sender's masked mobile.
		JPushInterface.deliverNotification(app, 8, "我这有活", "{\"msg_type\":\"im\",\"from_user_id\":\""
				+ second.getString("user_id") + "\",\"send_time\":\"2026-12-16 10:05:00\"}", true);
		ChatActivity opened = waitStarted(ChatActivity.class);
		ListView rows = (ListView) opened.findViewById(R.id.my_listview);
		until(() -> rows.getCount() == 1);
		assertEquals(masked(other), text(opened, R.id.title));
		assertEquals("我这有活", text(row(rows, 0), R.id.chat_to_me_msg));
	}

	/** A session ended elsewhere (code 20001) returns from the chat and the conversation list to login. */
	@Test
	public void badTokenReturnsToLogin() throws Exception {
		String hunter = account(1);
		JSONObject pub = apiLogin(account(2), "2");
		send(pub, apiLogin(hunter, "1").getString("user_id"), "在吗");
		NavActivity nav = login(1, hunter, NavActivity.class);
		ChatActivity chat = openChat(nav);
		until(() -> ((ListView) chat.findViewById(R.id.my_listview)).getCount() == 1);

		apiLogin(hunter, "1"); // the same account logs in on another phone
		JPushInterface.deliverMessage(RuntimeEnvironment.getApplication(), "在吗",
				"{\"msg_type\":\"im\",\"from_user_id\":\"" + pub.getString("user_id") + "\"}");
		// The wait lasts until the app queues a new screen after the push triggers a reload with
		// the replaced token.
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		waitStarted(LoginActivity.class);
		// Returning to login also finishes the open chat.
		assertTrue(chat.isFinishing());

		// Leaving the message tab and coming back reloads the conversation list with the stale
		// token, which must lead to login again.
		click(nav, R.id.main_btn);
		click(nav, R.id.msg_btn);
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		waitStarted(LoginActivity.class);
	}

	// ---------------- helpers ----------------

	/** Logs in over HTTP as another phone would; returns data (token, user_id). */
	private static JSONObject apiLogin(String mobile, String type) throws Exception {
		// The password is fixed at "123456", the same one the UI login in pushes types. Only the
		// data object of the reply is returned.
		return JSONObject.parseObject(post("Account/login", "mobile", mobile, "psd", "123456", "user_type", type))
				.getJSONObject("data");
	}

	private static void send(JSONObject from, String toId, String text) throws Exception {
		String res = post("UserIm/sendMsg", "to_user_id", toId, "msg_content", text, "msg_image_uri", "", "token",
				from.getString("token"));
		// The raw reply is the assertion message, so a failed send shows what the server answered.
		assertEquals(res, "0", JSONObject.parseObject(res).getString("code"));
	}

	private static JSONArray conversations(String token) throws Exception {
		// Only the first ten conversations are asked for (offset 0, length 10), which is enough
		// for these tests.
		return JSONObject.parseObject(post("UserIm/msgAll", "offset", "0", "length", "10", "token", token))
				.getJSONArray("data");
	}

	/** How the server names a user without a profile. */
	private static String masked(String mobile) {
		// Keeps the first three digits and everything from index 7 on; for example "12345678901"
		// gives "123****8901". A mobile shorter than 7 characters throws.
		return mobile.substring(0, 3) + "****" + mobile.substring(7);
	}

	/** Message tab, first conversation. */
	private static ChatActivity openChat(NavActivity nav) {
		click(nav, R.id.msg_btn);
		ListView list = list(nav, IMFragment.class);
		// openChat waits for at least one conversation, so it fails by timeout rather than tapping
		// an empty list.
		until(() -> list.getCount() > 0);
		tap(list, 0);
		return waitStarted(ChatActivity.class);
	}

	/** The list of the message tab's sub-fragment (IMFragment or SysFragment). */
	private static ListView list(NavActivity nav, Class<?> cls) {
		// Waiting for the fragment's view as well as the fragment avoids calling findViewById
		// before the list is inflated.
		until(() -> sub(nav, cls) != null && sub(nav, cls).getView() != null);
		return (ListView) sub(nav, cls).getView().findViewById(R.id.msg_listview);
	}

	private static Fragment sub(NavActivity nav, Class<?> cls) {
		// The search scans every top-level fragment that is a MsgFragment and returns the first
		// child of the wanted class. It returns null while the tab or its children are not yet
		// added.
		for (Fragment f : nav.getSupportFragmentManager().getFragments())
			if (f instanceof MsgFragment)
				for (Fragment c : f.getChildFragmentManager().getFragments())
					if (cls.isInstance(c))
						return c;
		return null;
	}

	/** Where the message tab's cursor comes to rest: the end of its animation. */
	private static float cursorAt(NavActivity nav) {
		Animation a = nav.findViewById(R.id.cursor_1).getAnimation();
		Transformation t = new Transformation();
		// The animation is initialized with zero sizes and a start time of 0, and then sampled at
		// its own duration. The transformation read is therefore its end state, whatever time the
		// looper shows. A cursor with no animation set makes getAnimation return null.
		a.initialize(0, 0, 0, 0);
		a.setStartTime(0);
		a.getTransformation(a.getDuration(), t);
		float[] v = new float[9];
		t.getMatrix().getValues(v);
		// Only the horizontal translation of the end matrix is returned, in pixels. The callers
		// compare it with 0 for the first tab and with the tab width for the second.
		return v[Matrix.MTRANS_X];
	}

	private static View row(ListView list, int position) {
		// The idle before setSelection lets pending adapter updates land, and the idle after it
		// lets the list lay out the selected row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Children are indexed from the first visible row, so the position is shifted by
		// getFirstVisiblePosition. The result is null if the row is still not laid out.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View v, int id) {
		// The cast assumes the id names a TextView; any other view type throws ClassCastException.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A TextView on screen shows the text. */
	private static boolean shows(Activity a, String text) {
		return shows(a.getWindow().getDecorView(), text);
	}

	private static boolean shows(View v, String text) {
		// A TextView counts only when it is shown and its text matches exactly. Groups are
		// searched depth first, and the search stops at the first match.
		if (v instanceof TextView)
			return v.isShown() && ((TextView) v).getText().toString().equals(text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** A finger taps the row. */
	private static void tap(ListView list, int position) {
		View r = row(list, position);
		// The coordinates are the row's centre in the ListView's own space, since getTop is
		// relative to the list. The events go to the list, so its item-click handling runs.
		float x = r.getWidth() / 2f, y = r.getTop() + r.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_UP, x, y);
		// Half a second of looper time lets the click callbacks and any started activity run
		// before the caller checks them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** A finger scrolls the chat to its top and pulls it down. */
	private static void pullDown(Activity a, ListView content) {
		// The list is first moved to its top, so the drag is read as a pull-down and not as a
		// scroll.
		content.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View pull = a.findViewById(R.id.mPullRefreshView);
		float x = pull.getWidth() / 2f;
		// The finger goes down at y 10 and moves in ten steps of 40 pixels, ending at 410, which
		// is a 400 pixel pull.
		touch(pull, MotionEvent.ACTION_DOWN, x, 10);
		for (int i = 1; i <= 10; i++)
			touch(pull, MotionEvent.ACTION_MOVE, x, 10 + i * 40);
		touch(pull, MotionEvent.ACTION_UP, x, 410);
	}

	/** A finger swipes the row to the left, then taps the delete button it uncovers. */
	private static void swipeDelete(ListView list, int position) {
		View r = row(list, position);
		float y = r.getTop() + r.getHeight() / 2f;
		// The swipe starts 10 pixels inside the right edge and moves left in ten steps of 30
		// pixels, releasing 300 pixels further left.
		touch(list, MotionEvent.ACTION_DOWN, r.getWidth() - 10, y);
		for (int i = 1; i <= 10; i++)
			touch(list, MotionEvent.ACTION_MOVE, r.getWidth() - 10 - i * 30, y);
		touch(list, MotionEvent.ACTION_UP, r.getWidth() - 310, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// A positive scrollX shows that the row's content was moved aside to uncover its menu.
		assertTrue("menu not open", r.getScrollX() > 0);
		// The tap lands in the middle of the uncovered strip at the right end of the row. For
		// example, a width of 480 with scrollX 200 gives x 380, the centre of the strip from 280
		// to 480.
		float x = r.getWidth() - r.getScrollX() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime, and each event is recycled once
		// dispatched.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * The phone's media store, as far as the chat uses it: a photo in the gallery (its file path under
	 * _data) and the copies the app saves there.
	 */
	public static class Gallery extends ContentProvider {
		/**
		 * The map is static, so Uris and paths stored by photo() or insert stay in place across
		 * calls. Uri numbers therefore keep growing within a run.
		 */
		private static final Map<Uri, String> files = new HashMap<Uri, String>();

		/** Puts a small JPEG in the gallery; returns the Uri a gallery pick answers. */
		static Uri photo() throws Exception {
			Robolectric.setupContentProvider(Gallery.class, "media");
			File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM_0001.jpg");
			BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
			// A filled rectangle is drawn on the 64 by 48 image, so the JPEG written holds drawn
			// content rather than a plain background.
			img.getGraphics().fillRect(8, 8, 30, 20);
			ImageIO.write(img, "jpg", f);
			return insert(f.getAbsolutePath());
		}

		private static Uri insert(String path) {
			// The number after media/ is the map size plus one, so the first stored file is
			// media/1, the next media/2, and so on.
			Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
			files.put(uri, path);
			return uri;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			// The cursor always has one _data row, which holds null for a Uri that was never
			// stored.
			c.addRow(new Object[] { files.get(uri) });
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The Uri passed in is ignored; the path from the values' _data is stored under the
			// next images Uri.
			return insert(values.getAsString("_data"));
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The file is opened at the stored path with the caller's mode. An unknown Uri has no
			// path, so new File fails with NullPointerException.
			return ParcelFileDescriptor.open(new File(files.get(uri)), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
