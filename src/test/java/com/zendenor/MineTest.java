/*
 * Exercises the mine tab for hunters (login type 1) and publishers (login type 2) against the test
 * server. Accounts, résumés, jobs, orders and reviews are seeded over HTTP, screens are opened
 * through the UI, and the results are checked on screen and by querying the server. started()
 * takes the app's started screens one at a time from the application's queue, so assertions must
 * follow the order of the clicks. Image slots are filled by pickFromGallery, takePhoto and crop,
 * which answer the app's dialogs and result intents. pickFromGallery relies on the Media provider
 * that mineTab or firstProfile registers first.
 */
package com.zendenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.zendenor.order.R;
import com.zendenor.ui.job.JobPartyOrderActivity;
import com.zendenor.ui.login.ChangePassActivity;
import com.zendenor.ui.mine.CompanyInfoActivity;
import com.zendenor.ui.mine.MyCollectionActivity;
import com.zendenor.ui.mine.MyCouponActivity;
import com.zendenor.ui.mine.MyWalletActivity;
import com.zendenor.ui.mine.OpenVipActivity;
import com.zendenor.ui.mine.PersionInfoActivity;
import com.zendenor.ui.mine.PublisherFabuActivity;
import com.zendenor.ui.mine.PublisherOrderActivity;
import com.zendenor.ui.mine.PushSwitchActivity;
import com.zendenor.ui.mine.SetActivity;
import com.zendenor.ui.mine.pingjia.FromMeFragment;
import com.zendenor.ui.mine.pingjia.PJFragmentActivity;
import com.zendenor.ui.mine.pingjia.ToMeFragment;
import com.zendenor.ui.other.DetailActivity;
import com.zendenor.ui.other.WelcomActivity;
import com.zendenor.ui.talent.TOfficeDetailActivity;

/** The mine tab and its screens. */
public class MineTest extends AppTestBase {
	/** The device's own place, which the map finds without a places file (amap defaults). */
	private static final String PLACE = "北京市东城区东长安街";

	/** The device's media store as the app uses it: a picked image's _data path; inserts written to their _data path. */
	public static class Media extends ContentProvider {
		/**
		 * The map is per instance and filled both by pickFromGallery and by the app's own inserts.
		 * A fresh provider from mineTab or firstProfile starts empty.
		 */
		final Map<Uri, String> paths = new HashMap<Uri, String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor always has one DATA row, holding null for a Uri not in the map.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { paths.get(uri) });
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids are appended from 1000 upward (size + 1000), so the first insert returns the
			// given Uri with /1000.
			Uri u = ContentUris.withAppendedId(uri, paths.size() + 1000);
			paths.put(u, values.getAsString(MediaStore.Images.Media.DATA));
			return u;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				File f = new File(paths.get(uri));
				// The parent directories are created before opening, so the app can write a copy
				// to a path whose folder does not exist yet.
				f.getParentFile().mkdirs();
				return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
			} catch (Exception e) {
				// Failures are rethrown unchecked, since this override declares no checked
				// exception.
				throw new RuntimeException(e);
			}
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/**
	 * The media field is set by mineTab or firstProfile. pickFromGallery writes into it, so
	 * calling pickFromGallery before either of them throws NullPointerException.
	 */
	private Media media;

	private static JSONObject data(String json) {
		return JSON.parseObject(json).getJSONObject("data");
	}

	/** The next screen the app started (for a result); the test hands the result back. */
	private static Intent started() {
		// The wait lasts until a started intent is queued. getNextStartedActivity then removes it,
		// so each call consumes exactly one screen.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void assertStarted(Class<?> cls) {
		assertEquals(cls.getName(), started().getComponent().getClassName());
	}

	/** A real small image file. */
	private static File image(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// The image is a 40 by 30 PNG written into the cache folder. Reusing a name overwrites the
		// earlier file.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	private static Dialog shownDialog() {
		// This returns the latest dialog and fails unless it is still showing, so callers act only
		// on a visible dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	/** Picks a photo from the gallery for the image slot just tapped. */
	private void pickFromGallery(Activity a, String name) throws Exception {
		shownDialog().findViewById(R.id.tv_choosepic).performClick();
		Intent pick = started();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The Uri's number is the name's hashCode, so each name maps to its own entry, which may
		// be negative. The real PNG path is stored under it before the pick result is delivered.
		Uri picked = Uri.parse("content://media/external/images/media/" + name.hashCode());
		media.paths.put(picked, image(name + ".png").getAbsolutePath());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
	}

	/** The crop the app asks for after a face/logo pick returns a 300x300 bitmap. */
	private static void crop(Activity a) {
		Intent crop = started();
		// The crop request is answered with a 300 by 300 bitmap in the "data" extra, the size the
		// app receives as the cropped face or logo.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
	}

	/** Takes a photo with the camera for the image slot just tapped. */
	private static void takePhoto(Activity a) throws Exception {
		// External storage is reported as mounted before the take-photo item is clicked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shownDialog().findViewById(R.id.tv_takephoto).performClick();
		Intent camera = started();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test writes the picture itself to the EXTRA_OUTPUT path the app asked for, and then
		// answers with no data. The app must therefore read the result from that file.
		File out = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** Taps save and returns the toast. */
	private static String save(Activity a) {
		click(a, R.id.save_button);
		return waitToast();
	}

	private NavActivity mineTab(int type, String mobile) {
		// A fresh Media provider is registered before login, so earlier tests' paths are not seen.
		media = Robolectric.setupContentProvider(Media.class, "media");
		NavActivity nav = login(type, mobile, NavActivity.class);
		click(nav, R.id.mine_btn);
		// The wait ends once the mine fragment's settings row exists, which shows the tab's view
		// is inflated.
		until(() -> nav.findViewById(R.id.mine_set) != null);
		return nav;
	}

	/** A new publisher logs in, picks personal or company and gets the profile form of a first registration. */
	private <T extends Activity> T firstProfile(String mobile, int choice, Class<T> cls) {
		media = Robolectric.setupContentProvider(Media.class, "media");
		// A new publisher logs in onto the choice screen, and clicking the given choice button
		// must open the profile form flagged as a first registration.
		click(login(2, mobile, com.zendenor.ui.login.FabuChoiceActivity.class), choice);
		T a = waitStarted(cls);
		assertTrue(a.getIntent().getBooleanExtra("isFirstRegister", false));
		return a;
	}

	/** Saved, the first registration goes on to the main screen; the mine tab shows the name, its face reopens the form. */
	private static <T extends Activity> T reopen(NavActivity nav, String name, Class<T> cls) {
		click(nav, R.id.mine_btn);
		// Waiting for the title text to match the saved name shows that the mine tab has reloaded
		// the profile.
		until(() -> nav.findViewById(R.id.mine_title) != null && text(nav, R.id.mine_title).equals(name));
		click(nav, R.id.mine_icon);
		return waitStarted(cls);
	}

	private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> cls) {
		// The wait requires the fragment's view as well, and the loop then returns the first
		// fragment of that class.
		until(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> cls.isInstance(f) && f.getView() != null));
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f))
				return cls.cast(f);
		throw new AssertionError("no " + cls);
	}

	/** A hunter with a saved résumé; returns the token. */
	private static String hunterWithResume(String mobile, String name) throws Exception {
		return hunterWithResume(mobile, name, "1");
	}

	private static String hunterWithResume(String mobile, String name, String sex) throws Exception {
		// The hunter's profile is saved with fixed values around the given name and sex, which is
		// enough for the tests that need a saved résumé.
		String t = loginToken(1, mobile);
		post("UserHunter/infoSave", "token", t, "true_name", name, "sex", sex, "age", "25", "email", "h@example.com",
				"work_years", "1-3年", "edu_max", "本科", "tech_title", "初级", "express_money", "200");
		return t;
	}

	/** A personal publisher with saved info; returns the token. */
	private static String publisher(String mobile, String name) throws Exception {
		String t = loginToken(2, mobile);
		// Sub-type "1" marks the publisher as personal before the personal info is saved.
		post("UserAny/setUserTypeSub", "token", t, "user_type_sub", "1");
		post("UserPublishPeronal/infoSave", "token", t, "true_name", name, "sex", "1", "age", "40");
		return t;
	}

	/** A published job of the publisher; returns its id. */
	private static String job(String publisherToken, String name, long startMs) throws Exception {
		// The start time is formatted in the JVM's default time zone with this pattern.
		String start = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(startMs));
		post("UserPublish/saveJob", "token", publisherToken, "position_name", name, "money", "150", "start_time", start,
				"work_address", "长安街1号", "work_des", "端盘子", "is_send_job", "0", "city_name", "北京市");
		// The first item of group type 1 is taken, which for a publisher with a single job is the
		// job just saved.
		return data(post("UserPublish/queryJob", "token", publisherToken, "job_group_type", "1"))
				.getJSONArray("item_list").getJSONObject(0).getString("id");
	}

	@Test
	public void mineTabShowsNameAndOpensEveryScreen() throws Exception {
		String mobile = account(1);
		hunterWithResume(mobile, "张三");
		NavActivity nav = mineTab(1, mobile);
		until(() -> text(nav, R.id.mine_title).equals("张三"));
		assertTrue(text(nav, R.id.mine_id).startsWith("ID："));
		// a hunter has no VIP, publish or coupon rows
		assertEquals(View.GONE, nav.findViewById(R.id.open_vip_ll).getVisibility());
		assertEquals(View.GONE, nav.findViewById(R.id.mine_fabu_ll).getVisibility());
		assertEquals(View.GONE, nav.findViewById(R.id.mine_coupon_ll).getVisibility());

		click(nav, R.id.mine_icon);
		Intent info = started();
		assertEquals(PersionInfoActivity.class.getName(), info.getComponent().getClassName());
		// The default true makes the assert fail if the extra is missing, so a non-first opening
		// must pass false explicitly.
		assertFalse(info.getBooleanExtra("isFirstRegister", true));
		// Each click below is checked against the next queued screen, so the order of the clicks
		// must match the order of the asserts.
		click(nav, R.id.mine_collection);
		assertStarted(MyCollectionActivity.class);
		click(nav, R.id.mine_pingjia);
		assertStarted(PJFragmentActivity.class);
		click(nav, R.id.mine_order);
		assertStarted(JobPartyOrderActivity.class);
		click(nav, R.id.mine_wallet);
		assertStarted(MyWalletActivity.class);
		click(nav, R.id.mine_set);
		assertStarted(SetActivity.class);
	}

	@Test
	public void publisherOpensItsRowsAndSharesTheApp() throws Exception {
		String mobile = account(2);
		publisher(mobile, "王老板");
		NavActivity nav = mineTab(2, mobile);
		until(() -> text(nav, R.id.mine_title).equals("王老板"));
		click(nav, R.id.open_vip);
		assertStarted(OpenVipActivity.class);
		click(nav, R.id.mine_fabu);
		assertStarted(PublisherFabuActivity.class);
		click(nav, R.id.mine_order);
		assertStarted(PublisherOrderActivity.class);
		click(nav, R.id.mine_coupon);
		Intent coupons = started();
		assertEquals(MyCouponActivity.class.getName(), coupons.getComponent().getClassName());
		// The coupons screen is opened from the mine tab with isResult false, again with a default
		// that fails when the extra is absent.
		assertFalse(coupons.getBooleanExtra("isResult", true));

		View mine = fragment(nav, com.zendenor.ui.fragment.MineFragment.class).getView();
		((View) mine.findViewById(R.id.fragment_bar_img).getParent()).performClick();
		shownDialog().findViewById(R.id.share_wechatmoments).performClick();
		// The share request last recorded by WXAPIFactory must carry the app title and the
		// timeline scene.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals("极客工作", req.message.title);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		((View) mine.findViewById(R.id.fragment_bar_img).getParent()).performClick();
		shownDialog().findViewById(R.id.share_qq).performClick();
		assertEquals("http://share.example/", Tencent.lastShare.getString(com.tencent.connect.share.QQShare.SHARE_TO_QQ_TARGET_URL));
	}

	@Test
	public void huntersResumeRefusesEachMissingFieldSavesWithPhotosAndShowsAgain() throws Exception {
		String mobile = account(1);
		NavActivity nav = mineTab(1, mobile);
		click(nav, R.id.mine_icon);
		Intent open = started();
		// The intent the app started is built into a real activity here, so the form runs with the
		// extras the mine tab gave it.
		PersionInfoActivity a = Robolectric.buildActivity(PersionInfoActivity.class, open).setup().get();
		until(() -> true);
		// Each save must be refused with the message for the first field still missing, so the
		// fields are filled in the order the form checks them.
		assertEquals("请输入姓名", save(a));
		type(a, R.id.persion_name, "李四");
		assertEquals("请输入年龄", save(a));
		type(a, R.id.persion_age, "26");
		assertEquals("请输入籍贯", save(a));
		type(a, R.id.persion_jiguan, "山东");
		assertEquals("请填写身份证号码", save(a));
		type(a, R.id.id_num, "370101199001011234");
		assertEquals("请填写现住址", save(a));
		pickAddress(a, R.id.persion_zhuzhi_now, PLACE, "1号");
		assertEquals("请填写常出没地址", save(a));
		pickAddress(a, R.id.persion_zhuzhi_chumo, PLACE, "2号");
		assertEquals(mobile, text(a, R.id.persion_mobile));
		// The mobile field is expected to be prefilled with the login mobile, so it is cleared to
		// reach the check for an empty mobile.
		type(a, R.id.persion_mobile, "");
		assertEquals("请输入手机号", save(a));
		type(a, R.id.persion_mobile, mobile);
		assertEquals("邮箱不能为空", save(a));
		type(a, R.id.persion_jober_email, "li@@example");
		assertEquals("邮箱格式不正确", save(a));
		type(a, R.id.persion_jober_email, "li@example.com");
		assertEquals("请填写填写职位", save(a));
		click(a, R.id.persion_zhiwei);
		Intent area = started();
		// The job picker is answered with a name in "str" and an id in "id", and the name is
		// expected to be saved as position_name.
		shadowOf(a).receiveResult(area, Activity.RESULT_OK, new Intent().putExtra("str", "服务员").putExtra("id", "7"));
		assertEquals("请填写您的期望薪酬", save(a));
		type(a, R.id.persion_pau, "3001");
		// 3001 is over the 3000 limit and 300.5 is refused as a wrong amount, so only a whole
		// number up to 3000 passes.
		assertEquals("薪酬不能超过3000元", save(a));
		type(a, R.id.persion_pau, "300.5");
		assertEquals("请填写正确的期望薪酬", save(a));
		type(a, R.id.persion_pau, "300");

		click(a, R.id.persion_icon); // face from the camera, cropped
		takePhoto(a);
		crop(a);
		click(a, R.id.jober_idcard); // ID card from the gallery
		pickFromGallery(a, "idcard");
		// The stored info_saved flag changes from "0" to "1" only after a successful save.
		assertEquals("0", App.getInstance().getPreUtils().info_saved.getValue());
		assertEquals("保存成功", save(a));
		assertTrue(a.isFinishing());
		assertEquals("1", App.getInstance().getPreUtils().info_saved.getValue());

		JSONObject info = data(post("UserHunter/infoQuery", "token", token())).getJSONObject("info");
		assertEquals("李四", info.getString("true_name"));
		// live_address_x is the longitude the map gave for PLACE, saved from the address picked
		// for the current home.
		assertEquals("116.4074", info.getString("live_address_x"));
		assertEquals("服务员", info.getString("position_name"));
		assertTrue(info.getString("id_card_uri").startsWith("/upload/"));
		assertTrue(info.getString("icon_face").endsWith(".png"));
		// the saved résumé unlocks grabbing
		String pt = publisher(account(2), "赵老板");
		String jobId = job(pt, "收银员", System.currentTimeMillis() + 86400000L);
		// A publisher's job exists a day ahead, and wantJob now succeeds because the résumé is
		// saved.
		assertEquals("已成功递交简历，请耐心等候通知",
				JSON.parseObject(post("OrderHunter/wantJob", "token", token(), "id", jobId)).getString("msg"));

		// back on the mine tab the name shows; reopened, the résumé shows again with the name locked
		shadowOf(nav).receiveResult(open, Activity.RESULT_CANCELED, null);
		until(() -> text(nav, R.id.mine_title).equals("李四"));
		assertEquals(info.getString("icon_face"), App.getInstance().getPreUtils().showface.getValue());
		PersionInfoActivity again = Robolectric.buildActivity(PersionInfoActivity.class, open).setup().get();
		until(() -> text(again, R.id.persion_name).equals("李四"));
		// Once saved, the name field is disabled when the form is shown again.
		assertFalse(again.findViewById(R.id.persion_name).isEnabled());
		// The picked place and the typed house number are joined into one address.
		assertEquals("北京市东城区东长安街2号", text(again, R.id.persion_zhuzhi_chumo));
		assertEquals("300", text(again, R.id.persion_pau));
	}

	@Test
	public void personalPublisherProfileRefusesEachMissingFieldAndSavesIdPhoto() throws Exception {
		String mobile = account(2);
		PersionInfoActivity a = firstProfile(mobile, R.id.fabu_gere, PersionInfoActivity.class);
		assertEquals("请输入姓名", save(a));
		type(a, R.id.persion_name, "钱女士");
		assertEquals("请输入年龄", save(a));
		type(a, R.id.persion_age, "35");
		assertEquals("请选择工作地址", save(a));
		pickAddress(a, R.id.publisher_persion_work_address, PLACE, "8号");
		// The phone field is cleared to reach the empty-phone check, as in the hunter form.
		type(a, R.id.publicsher_persion_phone, "");
		assertEquals("请输入手机号", save(a));
		type(a, R.id.publicsher_persion_phone, mobile);
		assertEquals("邮箱不能为空", save(a));
		type(a, R.id.persion_publisher_email, "qian.example.com");
		assertEquals("邮箱格式不正确", save(a));
		type(a, R.id.persion_publisher_email, "qian@example.com");
		click(a, R.id.publisher_idcard_imageview);
		pickFromGallery(a, "pubid");
		assertEquals("保存成功", save(a));
		PersionInfoActivity again = reopen(waitStarted(NavActivity.class), "钱女士", PersionInfoActivity.class);

		JSONObject info = data(post("UserPublishPeronal/infoQuery", "token", token())).getJSONObject("info");
		assertEquals("北京市东城区东长安街8号", info.getString("work_address"));
		assertTrue(info.getString("id_card_uri").startsWith("/upload/"));
		until(() -> text(again, R.id.persion_name).equals("钱女士"));
		assertEquals("qian@example.com", text(again, R.id.persion_publisher_email));
		type(again, R.id.persion_publisher_email, "qian2@example.com"); // saved again without a new photo
		assertEquals("保存成功", save(again));
		JSONObject after = data(post("UserPublishPeronal/infoQuery", "token", token())).getJSONObject("info");
		assertEquals("qian2@example.com", after.getString("email"));
		// A save without a new ID photo keeps the earlier id_card_uri on the server while updating
		// the email.
		assertEquals(info.getString("id_card_uri"), after.getString("id_card_uri"));
	}

	@Test
	public void companyProfileRefusesEachMissingFieldAndSavesLogoAndLicence() throws Exception {
		String mobile = account(2);
		CompanyInfoActivity a = firstProfile(mobile, R.id.fabu_qiye, CompanyInfoActivity.class);
		assertEquals("企业名称不能为空", save(a));
		type(a, R.id.company_name, "极客科技有限公司");
		assertEquals("企业固定电话不能为空", save(a));
		type(a, R.id.company_phone, "010-55550000");
		assertEquals("企业邮箱不能为空", save(a));
		// "hr@geek" has no dot after the @, and the form refuses it as a malformed email.
		type(a, R.id.company_email, "hr@geek");
		assertEquals("邮箱格式不正确", save(a));
		type(a, R.id.company_email, "hr@geek.example.com");
		assertEquals("企业地址不能为空", save(a));
		pickAddress(a, R.id.company_address, PLACE, "9号");
		assertEquals("企业联系人不能为空", save(a));
		type(a, R.id.company_contact, "孙经理");
		type(a, R.id.company_mobile, "");
		assertEquals("移动电话不能为空", save(a));
		type(a, R.id.company_mobile, mobile);

		// The logo goes through the crop step after the gallery pick, while the licence is used as
		// picked.
		click(a, R.id.company_info_icon); // logo from the gallery, cropped
		pickFromGallery(a, "logo");
		crop(a);
		click(a, R.id.company_idimage); // licence from the gallery
		pickFromGallery(a, "licence");
		assertEquals("保存成功", save(a));
		CompanyInfoActivity again = reopen(waitStarted(NavActivity.class), "极客科技有限公司", CompanyInfoActivity.class);

		JSONObject info = data(post("UserPublishCompany/infoQuery", "token", token())).getJSONObject("info");
		assertEquals("孙经理", info.getString("contact_person"));
		// pass_stat must read "1" after this first save.
		assertEquals("1", info.getString("pass_stat"));
		assertTrue(info.getString("business_image_uri").startsWith("/upload/"));
		assertTrue(info.getString("icon_face").endsWith(".png"));
		// shown again; the licence under review can't be changed
		until(() -> text(again, R.id.company_name).equals("极客科技有限公司"));
		assertEquals("北京市东城区东长安街9号", text(again, R.id.company_address));
		click(again, R.id.company_idimage);
		// Tapping the licence on the reopened form shows a SweetAlertDialog instead of the photo
		// choice.
		assertTrue(ShadowDialog.getLatestDialog() instanceof com.telrara.dialog.SweetAlertDialog);
	}

	@Test
	public void favouritesListOpenAndRemove() throws Exception {
		String pt = publisher(account(2), "周老板");
		String jobId = job(pt, "搬运工", System.currentTimeMillis() + 86400000L);
		String mobile = account(1);
		post("UserHunter/addJobFav", "token", hunterWithResume(mobile, "吴六"), "id", jobId);
		NavActivity nav = mineTab(1, mobile);
		click(nav, R.id.mine_collection);
		MyCollectionActivity a = waitStarted(MyCollectionActivity.class);
		ListView list = (ListView) a.findViewById(R.id.collection_listview);
		// getChildCount counts laid-out rows, so the wait also ensures that row 0 can be read.
		until(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals("搬运工", ((TextView) row.findViewById(R.id.office_name)).getText().toString());
		assertEquals("周老板", ((TextView) row.findViewById(R.id.company_name)).getText().toString());

		// Clicking the row must open the job's detail screen with the job id in the "id" extra.
		list.performItemClick(row, 0, 0);
		Intent detail = started();
		assertEquals(TOfficeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(jobId, detail.getStringExtra("id"));

		((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0).performClick(); // swipe menu: delete
		until(() -> a.findViewById(R.id.no_collection_data_ll).getVisibility() == View.VISIBLE);
		assertEquals("您暂无收藏的职位", text(a, R.id.no_collection_data));
		// The delete is checked on the server as well: the hunter's favourite list is empty.
		assertEquals(0, data(post("UserHunter/jobFavList", "token", token())).getJSONArray("job_fav_list").size());
	}

	@Test
	public void publisherFavouriteTalentsOpenAndRemove() throws Exception {
		String hunterId = data(post("Account/baseInfo", "token", hunterWithResume(account(1), "陈小姐", "2")))
				.getString("user_id");
		String mobile = account(2);
		post("UserPublish/addHunterFav", "token", publisher(mobile, "褚老板"), "hunter_id", hunterId);
		NavActivity nav = mineTab(2, mobile);
		click(nav, R.id.mine_collection);
		MyCollectionActivity a = waitStarted(MyCollectionActivity.class);
		ListView list = (ListView) a.findViewById(R.id.collection_listview);
		until(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals("陈小姐", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// Sex "2" was saved for this hunter, so the row shows the icon_nv drawable.
		assertEquals(R.drawable.icon_nv,
				shadowOf(((android.widget.ImageView) row.findViewById(R.id.sex)).getDrawable()).getCreatedFromResId());

		list.performItemClick(row, 0, 0);
		Intent resume = started();
		assertEquals("com.zendenor.ui.office.ResumeActivity", resume.getComponent().getClassName());
		assertEquals(hunterId, resume.getStringExtra("id"));

		((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0).performClick(); // swipe menu: delete
		until(() -> a.findViewById(R.id.no_collection_data_ll).getVisibility() == View.VISIBLE);
		assertEquals("您暂无收藏的人才", text(a, R.id.no_collection_data));
		// The server check lists hunters with only_my_fav set and expects none left.
		assertEquals(0, data(post("Hunter/queryHunter", "token", token(), "only_my_fav", "1")).getJSONArray("item_list")
				.size());
	}

	@Test
	public void reviewsToMeWithReplyAndFromMe() throws Exception {
		String pm = account(2), hm = account(1);
		String pt = publisher(pm, "郑老板"), ht = hunterWithResume(hm, "冯七");
		// The publisher's balance is raised first so the order can be paid below.
		server.addMoney(pm, "2", "500");
		String jobId = job(pt, "保洁", System.currentTimeMillis() + 2 * 86400000L);
		post("OrderHunter/wantJob", "token", ht, "id", jobId);
		post("UserPublish/agreeJob", "token", pt, "id", jobId);
		String orderId = data(post("UserPublish/queryJob", "token", pt, "job_group_type", "1")).getJSONArray("item_list")
				.getJSONObject(0).getString("order_id");
		String coupon = data(post("UserAny/moneyTicketList", "token", pt)).getJSONArray("target_list").getJSONObject(0)
				.getString("id");
		// The order is paid with the publisher's first coupon together with its balance.
		post("OrderPublish/makeOutTradeNo", "token", pt, "id", orderId, "money_ticket_id", coupon, "user_my_money", "1",
				"pay_account_type", "-1");
		post("OrderPublish/setWorking", "token", pt, "id", orderId);
		// The clock is moved 58 hours ahead so the hunter can end the order, then moved back by
		// the same amount so the later calls run at the normal time.
		server.advanceClock(58 * 3600); // past the day's work
		post("OrderHunter/end", "token", ht, "id", orderId);
		server.advanceClock(-58 * 3600);
		assertEquals("评价成功", JSON.parseObject(post("OrderHunter/discuss", "token", ht, "id", orderId, "score1", "4",
				"score2", "5", "score3", "3", "des", "老板很和气")).getString("msg"));
		post("OrderPublish/discuss", "token", pt, "id", orderId, "score1", "5", "score2", "4", "score3", "4", "des", "干活认真");

		NavActivity nav = mineTab(2, pm);
		click(nav, R.id.mine_pingjia);
		PJFragmentActivity a = waitStarted(PJFragmentActivity.class);
		View toMe = fragment(a, ToMeFragment.class).getView();
		ListView list = (ListView) toMe.findViewById(R.id.pj_by_persion_listview);
		until(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		assertEquals("冯七", ((TextView) row.findViewById(R.id.pingjia_persion_name)).getText().toString());
		// The hunter's first score, 4, is shown as the 工作环境 item, and the header above the list
		// uses the same label.
		assertEquals("工作环境 : 4分", ((TextView) row.findViewById(R.id.item_1)).getText().toString());
		assertEquals("工作环境:", ((TextView) toMe.findViewById(R.id.pingjia_item_tx1)).getText().toString());

		row.findViewById(R.id.pingjia_hf_img).performClick();
		Dialog reply = shownDialog();
		reply.findViewById(R.id.send_btn_detail).performClick();
		// An empty reply is refused before anything is sent.
		assertEquals("请输入回复内容", waitToast());
		((TextView) reply.findViewById(R.id.review_content)).setText("谢谢，欢迎再来");
		reply.findViewById(R.id.send_btn_detail).performClick();
		assertEquals("回复成功", waitToast());
		// After a successful reply, the list reloads and the row shows the reply text under the
		// publisher's name.
		until(() -> list.getChildCount() == 1
				&& ((TextView) list.getChildAt(0).findViewById(R.id.reply)).getText().toString().equals("谢谢，欢迎再来"));
		assertEquals("郑老板:", ((TextView) list.getChildAt(0).findViewById(R.id.reply_name)).getText().toString());
		assertEquals("谢谢，欢迎再来", data(post("UserPublish/discussListToMe", "token", token()))
				.getJSONArray("discuss_list_to_me").getJSONObject(0).getString("reply"));

		click(a, R.id.tv_guid2);
		View fromMe = fragment(a, FromMeFragment.class).getView();
		ListView given = (ListView) fromMe.findViewById(R.id.pj_by_company_listview);
		until(() -> given.getChildCount() == 1);
		assertEquals("干活认真", ((TextView) given.getChildAt(0).findViewById(R.id.pingjia_only_textview)).getText().toString());
		// On the second tab, the publisher's own review shows its text and its first score, 5, as
		// 到岗时间.
		assertEquals("到岗时间 : 5分", ((TextView) given.getChildAt(0).findViewById(R.id.item_1)).getText().toString());

		// a login on another phone ends the session; the user leaves 我的评价 before its list answers
		loginToken(2, pm);
		click(nav, R.id.mine_pingjia);
		// A second login has replaced the session, so the list request from this new screen fails.
		// The activity is destroyed before that answer arrives.
		ActivityController<PJFragmentActivity> left = Robolectric.buildActivity(PJFragmentActivity.class, started()).setup();
		View gone = fragment(left.get(), ToMeFragment.class).getView();
		left.pause().stop().destroy();
		// The fragment's view, kept from before destruction, must still switch to its empty view
		// when the failed answer arrives.
		until(() -> gone.findViewById(R.id.no_collection_data_ll).getVisibility() == View.VISIBLE);
	}

	@Test
	public void pushSwitchesAreSavedAndShownAgain() throws Exception {
		String mobile = account(1);
		NavActivity nav = mineTab(1, mobile);
		click(nav, R.id.mine_set);
		SetActivity set = waitStarted(SetActivity.class);
		click(set, R.id.push_switch);
		PushSwitchActivity a = waitStarted(PushSwitchActivity.class);
		// With nothing stored, radio_0 starts checked.
		assertTrue(((RadioButton) a.findViewById(R.id.radio_0)).isChecked());
		((RadioButton) a.findViewById(R.id.radio_1)).performClick();
		((RadioButton) a.findViewById(R.id.radio_3)).performClick();
		click(a, R.id.save_button);
		until(a::isFinishing);
		JSONObject info = data(post("Account/baseInfo", "token", token()));
		// radio_1 turns the live-address push off and radio_3 turns the usual-address push off, so
		// both fields read "0".
		assertEquals("0", info.getString("is_jpush_live_address"));
		assertEquals("0", info.getString("is_jpush_usual_address"));
		// A fresh activity must show the stored choices again.
		PushSwitchActivity again = Robolectric.buildActivity(PushSwitchActivity.class).setup().get();
		assertTrue(((RadioButton) again.findViewById(R.id.radio_1)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.radio_3)).isChecked());
		// a switch left alone keeps its stored value
		((RadioButton) again.findViewById(R.id.radio_2)).performClick();
		click(again, R.id.save_button);
		until(again::isFinishing);
		info = data(post("Account/baseInfo", "token", token()));
		assertEquals("0", info.getString("is_jpush_live_address"));
		// Only radio_2 changed, so the usual-address push reads "1" while the live-address push
		// keeps its stored "0".
		assertEquals("1", info.getString("is_jpush_usual_address"));
	}

	@Test
	public void settingsPagesSupportCallAndVersionCheck() throws Exception {
		String mobile = account(1);
		NavActivity nav = mineTab(1, mobile);
		click(nav, R.id.mine_set);
		SetActivity set = waitStarted(SetActivity.class);
		click(set, R.id.about_our);
		DetailActivity about = waitStarted(DetailActivity.class);
		// The about page loads article 12 in the web view, and the server is checked to return
		// content for that article.
		assertTrue(shadowOf((android.webkit.WebView) about.findViewById(R.id.detail_content)).getLastLoadedUrl()
				.endsWith("Article/detailById/12"));
		assertTrue(post("Article/detailById/12").length() > 0);
		click(set, R.id.is_salfe_desc);
		DetailActivity rules = waitStarted(DetailActivity.class);
		// The safety-rules row loads article 11 in the same kind of detail screen.
		assertTrue(shadowOf((android.webkit.WebView) rules.findViewById(R.id.detail_content)).getLastLoadedUrl()
				.endsWith("Article/detailById/11"));

		click(set, R.id.contact_our);
		shownDialog().findViewById(R.id.content_text).performClick();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Tapping the dialog's text starts a call intent to the number the test expects.
		assertEquals("tel:01055501234", call.getDataString());

		click(set, R.id.check_version);
		until(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
		assertEquals("已是最新版本", waitToast());

		click(set, R.id.change_password);
		Intent pass = started();
		assertEquals(ChangePassActivity.class.getName(), pass.getComponent().getClassName());
		// The change-password screen is opened with type 0, and the default -1 catches a missing
		// extra.
		assertEquals(0, pass.getIntExtra("type", -1));
		click(set, R.id.save_button);
		// The settings screen's save_button is expected to lead back to WelcomActivity.
		assertStarted(WelcomActivity.class);
	}
}
