/*
 * Loads a company profile from the server, lets the user edit it, and saves it together with an
 * optional logo and business-licence image. onCreate wires the views and the image-source dialog,
 * and half a second later getInfo posts the token; refresh then fills the fields along with logo,
 * pic and pass_stat. The shared img_type field decides whether a camera or gallery result becomes
 * the logo, which is cropped to 300x300 and stored as an encoded string, or the licence, whose
 * rotated copy's path goes into save_path. save validates the fields and, in an AsyncTask, posts
 * them with or without the licence file depending on save_path and pic. Every exit goes through
 * toBack, which opens NavActivity first when isFirstRegister is set.
 */
package com.zendenor.ui.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.DialogUtil;
import com.telrara.URL;
import com.telrara.dialog.SweetAlertDialog;
import com.telrara.navbar.NavigationBar;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.ImageUtil;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.welvetec.UIUtil;
import com.welvetec.uploadimg.Image;
import com.welvetec.uploadimg.UploadImage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.CompanyModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendenor.App;
import com.zendenor.NavActivity;
import com.zendenor.map.SearchMapAddressActivity;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Clicks from this screen and from the image dialog are all routed to onClick, because every
 * listener is set to this activity.
 */
public class CompanyInfoActivity extends BaseActivity {

	private EditText company_name;
	private EditText company_phone;
	private EditText company_desc;
	private EditText company_contact;
	private EditText company_mobile;
	private EditText company_email;
	private TextView company_address;

	private Context context;
	private Dialog dl;
	private Uri selectedImageUri;

	/**
	 * Read from the starting intent's extras, so the caller must supply extras; it only affects
	 * whether toBack opens NavActivity.
	 */
	private boolean isFirstRegister = false;
	/**
	 * Stays "0" until refresh overwrites it. In onClick, "0" or "3" lets the licence be changed,
	 * "1" shows a dialog, "2" shows a refusal toast, and any other value does nothing.
	 */
	private String pass_stat = "0";

	/**
	 * Passed as the "json" extra to the map picker; the picker's result updates only the label, so
	 * this keeps the address that was loaded.
	 */
	private String getWorkAddress = "";// 地址

	/**
	 * Holds the server's icon_face path until a crop replaces it with the encoded bitmap; either
	 * form is sent as icon_face.
	 */
	private String logo = "";
	/**
	 * Licence path from the server; save compares it with save_path to decide whether to attach a
	 * file.
	 */
	private String pic = "";// 照片地址

	private TextView logo_tishi;
	private LinearLayout pop_photo_tishi;

	private ImageView company_idimage;
	private ImageView company_icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_company_layout);
		context = this;
		// With no "isFirstRegister" key in the extras, getBoolean yields false.
		isFirstRegister = getIntent().getExtras().getBoolean("isFirstRegister");

		initBar();
		initAttr();
		// Must run before any click, because onClick uses dl and logo_tishi.
		setupImgDialog();

		// Posted to a handler on the main thread, so getInfo runs 500 ms after creation. refresh
		// then overwrites whatever the fields already hold, including the mobile number prefilled
		// from preferences.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getInfo();
			}
		}, 500);
	}

	private void initAttr() {
		company_idimage = (ImageView) findViewById(R.id.company_idimage);
		company_idimage.setOnClickListener(this);
		company_icon = (ImageView) findViewById(R.id.company_info_icon);
		company_icon.setOnClickListener(this);

		Button save_button = (Button) findViewById(R.id.save_button);
		save_button.setOnClickListener(this);

		company_name = (EditText) findViewById(R.id.company_name);
		UIUtil.setHint(company_name, getString(R.string.company_name));

		company_phone = (EditText) findViewById(R.id.company_phone);
		UIUtil.setHint(company_phone, getString(R.string.company_phone));

		company_email = (EditText) findViewById(R.id.company_email);
		UIUtil.setHint(company_email, getString(R.string.company_email));

		company_address = (TextView) findViewById(R.id.company_address);
		company_address.setOnClickListener(this);

		company_contact = (EditText) findViewById(R.id.company_contact);
		UIUtil.setHint(company_contact, getString(R.string.company_contact));

		company_mobile = (EditText) findViewById(R.id.company_mobile);
		UIUtil.setHint(company_mobile, getString(R.string.company_mobile));

		company_desc = (EditText) findViewById(R.id.company_desc);
		UIUtil.setHint(company_desc, getString(R.string.company_desc));

		company_icon.setImageResource(R.drawable.head_pic2);
		// Asking the parent not to intercept lets the description field keep its own drag
		// gestures; returning false still lets the EditText handle the event normally.
		company_desc.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		// Any exception while reading the stored username is swallowed, and the mobile field stays
		// empty.
		try {
			company_mobile.setText(App.getInstance().getPreUtils().username_publisher.getValue());
		} catch (Exception e) {
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Path of the rotated licence copy; it stays empty until a licence image is taken or picked.
	 */
	private String save_path = "";// 截取或旋转的新的路径

	/**
	 * Called only when the query's flag() is true; any exception here is swallowed by getInfo's
	 * catch. The licence falls back to the add_file placeholder when pic is empty, while the logo
	 * is always requested from BASE_IMG plus icon_face.
	 */
	private void refresh(CompanyModel info) {
		// 展示企业logo
		ImageLoader.getInstance().displayImage(URL.BASE_IMG + info.data.info.icon_face, company_icon, App.getInstance().getOptionsP());
		pic = info.data.info.business_image_uri;
		logo = info.data.info.icon_face;
		pass_stat = info.data.info.pass_stat;
		if (!StringUtil.isEmptyOrNull(pic)) {
			ImageLoader.getInstance().displayImage(URL.BASE_IMG + pic, company_idimage, App.getInstance().getOptionsA());
		} else {
			company_idimage.setImageResource(R.drawable.add_file);
		}

		company_name.setText(StringUtil.formatStr(info.data.info.company_name));
		company_phone.setText(StringUtil.formatStr(info.data.info.tel));
		company_mobile.setText(StringUtil.formatStr(info.data.info.mobile));
		company_email.setText(StringUtil.formatStr(info.data.info.email));
		company_contact.setText(StringUtil.formatStr(info.data.info.contact_person));
		company_desc.setText(StringUtil.formatStr(info.data.info.description));
		company_address.setText(StringUtil.formatStr(info.data.info.address));
		getWorkAddress = StringUtil.formatStr(info.data.info.address);
	}

	/**
	 * Both the bar's left view and the back key leave through toBack.
	 */
	private void initBar() {
		View left = LayoutInflater.from(context).inflate(R.layout.navigation_bar_left, null);
		NavigationBar bar = (NavigationBar) findViewById(R.id.navigation_top_bar);
		bar.setLeftView(left);
		TextView title = (TextView) LayoutInflater.from(context).inflate(R.layout.navigation_bar_title, null);
		title.setText("企业介绍");
		bar.setMiddleView(title);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toBack();
			}
		});
	}

	/**
	 * Set just before dl.show and read in onActivityResult, so a result always goes to whichever
	 * image was tapped last.
	 */
	private int img_type = 0;// 0、logo 1营业执照

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.company_info_icon:
			img_type = 0;
			logo_tishi.setText("上传企业logo有助于提高你的信誉度及成功率");
			dl.show();
			break;
		case R.id.company_address:
			Intent intent = IIntent.getInstance();
			intent.setClass(context, SearchMapAddressActivity.class);
			intent.putExtra("json", getWorkAddress);
			startActivityForResult(intent, 1);
			break;
		case R.id.company_idimage:// 营业执照
			if (pass_stat.equals("0") || pass_stat.equals("3")) {
				img_type = 1;
				logo_tishi.setText("上传营业执照副本有助于提高你的信誉度及成功率");
				dl.show();
			} else if (pass_stat.equals("1")) {
				// A type-3 dialog whose click handler does nothing, so it only informs the user.
				SweetAlertDialog d = new SweetAlertDialog(this, 3);
				d.setContentclick(new SweetAlertDialog.contentClick() {

					@Override
					public void click() {
					}
				});
				d.show();
			} else if (pass_stat.equals("2")) {
				ToastUtil.toast(context, "营业执照已审核通过，不允许再次修改");
			}
			break;
		case R.id.tv_takephoto:// 从相机获取
			// Cleared so that a later camera result cannot reuse an old file. choiceFromCamera
			// sets it again only once storage is usable and an output file has been chosen.
			headFile = null;
			choiceFromCamera();
			dl.dismiss();
			break;
		case R.id.tv_choosepic:// 从相册选择
			selectedImageUri = null;
			pickAPicture();
			dl.dismiss();
			break;
		case R.id.tv_cancel:// 取消
			dl.dismiss();
			break;
		case R.id.save_button:// 保存
			save();
			break;
		}
	}

	/**
	 * Unlike the other success path, this leaves the screen only when the dialog's content is
	 * clicked.
	 */
	private void editSucess() {
		SweetAlertDialog d = new SweetAlertDialog(this, 3);
		d.setContentclick(new SweetAlertDialog.contentClick() {
			@Override
			public void click() {
				toBack();
			}
		});
		d.show();
	}

	/**
	 * Checks run in order and stop at the first failure with a toast. Name, phone, email, address,
	 * contact and mobile must be non-empty, and the email must also pass a format check; the
	 * description may be empty.
	 */
	private void save() {
		String title = company_name.getText().toString().trim();
		if (StringUtil.isToast(context, title, "企业名称不能为空")) {
			return;
		}
		String tel = company_phone.getText().toString().trim();
		if (StringUtil.isToast(context, tel, "企业固定电话不能为空")) {
			return;
		}
		String email = company_email.getText().toString().trim();
		if (StringUtil.isToast(context, email, "企业邮箱不能为空")) {
			return;
		}

		if (!StringUtil.isEmail(email)) {
			ToastUtil.toast(context, "邮箱格式不正确");
			return;
		}

		// The label holds the loaded address or the map picker's latest result.
		String address = company_address.getText().toString().trim();

		if (StringUtil.isToast(context, address, "企业地址不能为空")) {
			return;
		}
		String lxr = company_contact.getText().toString().trim();
		if (StringUtil.isToast(context, lxr, "企业联系人不能为空")) {
			return;
		}
		String iphone = company_mobile.getText().toString().trim();
		if (StringUtil.isToast(context, iphone, "移动电话不能为空")) {
			return;
		}
		String intro = company_desc.getText().toString().trim();
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("company_name", title);
		params.put("tel", tel);
		params.put("email", email);
		params.put("address", address);
		params.put("contact_person", lxr);
		params.put("icon_face", logo);
		params.put("mobile", iphone);
		params.put("description", intro);

		// logged before the token is added so it stays out of the log
		AbLogUtil.d(URL.company_info_save + "?" + params.toString());
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		// Captured as a final field so the background task can send the parameters.
		final Set<Map.Entry<Object, Object>> mapE = params.entrySet();
		// The progress dialog shown here is hidden in onPostExecute, whatever the outcome.
		showDialog();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = null;
				// With no new licence, or a save_path equal to pic, only the fields are posted.
				// Otherwise one JPEG part named business_image_uri is added. For example, after
				// picking a gallery image, save_path differs from the loaded pic, so the file is
				// attached. Any exception leaves result null, which ends in the "上传失败" toast.
				if (StringUtil.isEmptyOrNull(save_path) || save_path.equals(pic)) {
					try {
						result = new UploadImage().post(URL.company_info_save, mapE);
					} catch (Exception e) {
					}
				} else {
					try {
						Image[] files = new Image[1];
						Image file = new Image();
						// The part's file name comes from headFile, the last source image, while
						// its bytes are read from the rotated copy at save_path.
						file.setFileName(headFile.getAbsolutePath());
						file.setFormName("business_image_uri");
						file.setContentType("image/jpeg");
						file.setData(UIUtil.bytesFromPath(save_path, context));
						files[0] = file;
						result = new UploadImage().post(URL.company_info_save, mapE, files);
					} catch (Exception e) {
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				hidDialog();
				if (!StringUtil.isEmptyOrNull(result)) {
					JSONObject json = JSONObject.parseObject(result);
					// Code "0" means success; the stored info_saved flag is then set to "1".
					if (json.getString("code").equals("0")) {
						App.getInstance().getPreUtils().info_saved.setValue("1");
						// pic is the licence path loaded from the server and is not changed by
						// picking a new image. With a licence on record and status "0" or "3",
						// success shows a dialog whose click leaves through toBack; otherwise the
						// server message is shown and the screen leaves through toBack.
						if (!StringUtil.isEmptyOrNull(pic) && (pass_stat.equals("0") || pass_stat.equals("3"))) {
							editSucess();
						} else {
							ToastUtil.toast(context, json.getString("msg"));
							toBack();
						}
					} else {
						// On a non-zero code the server message is shown and the screen stays
						// open, so the user can retry.
						ToastUtil.toast(context, json.getString("msg"));
					}
				} else {
					ToastUtil.toast(context, "上传失败");
				}
			}
		}.execute();
	}

	/**
	 * Builds the dialog once, shows its hint row, sends its three rows to onClick, and dismisses
	 * it so it starts hidden.
	 */
	private void setupImgDialog() {
		// 导入布局
		dl = DialogUtil.showImg(context);
		pop_photo_tishi = (LinearLayout) dl.findViewById(R.id.pop_photo_tishi);
		pop_photo_tishi.setVisibility(View.VISIBLE);
		logo_tishi = (TextView) dl.findViewById(R.id.logo_tishi);

		TextView tv_takephoto = (TextView) dl.findViewById(R.id.tv_takephoto);
		tv_takephoto.setOnClickListener(this);
		TextView tv_choosepic = (TextView) dl.findViewById(R.id.tv_choosepic);
		tv_choosepic.setOnClickListener(this);
		TextView tv_cancel = (TextView) dl.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(this);
		dl.dismiss();
	}

	private File headFile = null;

	private void choiceFromCamera() {
		// The directory is checked again after mkdirs because creating it can fail.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ToastUtil.toast(context, "SD卡不可用");
		} else {
			if (!Config.IMAGE_DISK_CACHE_DIR.exists()) {
				Config.IMAGE_DISK_CACHE_DIR.mkdirs();
			}
			if (!Config.IMAGE_DISK_CACHE_DIR.exists()) {
				ToastUtil.toast(context, "SD卡不可用");
				return;
			}

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The file is named after the current milliseconds; EXTRA_OUTPUT makes the camera
			// write the full image there, and that file is read back under RQ_TAKE_A_PHOTO.
			File out = new File(Config.IMAGE_DISK_CACHE_DIR, System.currentTimeMillis() + ".jpg");
			headFile = out;
			Uri uri = Uri.fromFile(out);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			try {
				// A failed launch is only printed, leaving headFile set without any result
				// arriving.
				startActivityForResult(intent, Config.RQ_TAKE_A_PHOTO);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void pickAPicture() {
		ImageUtil.pickAPicture(CompanyInfoActivity.this);
	}

	/**
	 * On first registration NavActivity is opened before finishing; otherwise the screen just
	 * finishes.
	 */
	private void toBack() {
		Intent intent = IIntent.getInstance();
		if (isFirstRegister) {
			intent.setClass(context, NavActivity.class);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toBack();
		}
		// The key event still reaches super after toBack has run.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 1 is the map picker; only the address label is updated from its "address" extra.
		case 1:
			if (data != null && data.getExtras() != null) {
				String work_address = data.getExtras().getString("address");
				company_address.setText(work_address);
			}
			break;
		case Config.RQ_TAKE_A_PHOTO:
			if (Activity.RESULT_OK == resultCode && headFile != null) {
				// For the logo, the photo is cropped to 300x300 with the result arriving under
				// RQ_CROP_PIC. For the licence, the rotated copy's path becomes save_path, the
				// photo is also inserted into the media store, and its thumbnail is shown.
				if (img_type == 0) {
					ImageUtil.saveCamera(context, ImageUtil.getBitmap(context, headFile), true);
					ImageUtil.doCropPhoto(this, headFile, 300, 300, Config.RQ_CROP_PIC);
				} else {
					// 将上传的照片旋转变成正向的
					save_path = ImageUtil.saveCamera(context, ImageUtil.getBitmapR(context, headFile), true);
					selectedImageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), ImageUtil.getBitmap(context, headFile), null, null));
					Bitmap bmp = ImageUtil.getThumbnail(context, selectedImageUri);
					company_idimage.setImageBitmap(bmp);
				}
			}
			break;
		case Config.RQ_PICK_A_PICTURE:// 相册
			if (Activity.RESULT_OK == resultCode) {
				// On RESULT_OK the returned intent is expected to be non-null.
				selectedImageUri = data.getData();
				if (null != selectedImageUri) {
					String imgPath = ImageUtil.getPath(this, selectedImageUri);
					headFile = new File(imgPath);
					// The logo is cropped from this saved copy. For the licence a separate rotated
					// copy becomes save_path, while the preview shows the original file.
					String save_file = ImageUtil.saveCamera(context, ImageUtil.getBitmap(context, headFile), true);
					if (img_type == 0) {
						ImageUtil.doCropPhoto(this, new File(save_file), 300, 300, Config.RQ_CROP_PIC);
					} else {
						// 将上传的照片旋转变成正向的
						save_path = ImageUtil.saveCamera(context, ImageUtil.getBitmapR(context, headFile), true);
						company_idimage.setImageBitmap(ImageUtil.getBitmap(context, new File(imgPath)));
					}
				} else {
					ToastUtil.toast(context, "没有获得图片，请检查SD卡是否正常！");
				}
			}
			break;
		case Config.RQ_CROP_PIC:
			if (Activity.RESULT_OK == resultCode) {
				// The cropped bitmap comes back in the "data" extra; encoding it into logo makes
				// the next save send image content instead of the server path.
				Bitmap bmp = (Bitmap) data.getParcelableExtra("data");
				company_icon.setImageBitmap(bmp);
				logo = ImageUtil.bmp2EncodedString(bmp);
			}
			break;
		}
	}

	/**
	 * Posts only the token. A non-flag response or a parse error is ignored silently, leaving the
	 * fields as they are; a network failure hides the dialog and calls linkError.
	 */
	private void getInfo() {
		RequestParams params = new RequestParams();
		params.put("token", App.getInstance().getPreUtils().token.getValue());

		AbLogUtil.d(URL.company_info_query);
		showDialog();
		new AsyncHttpClient().post(URL.company_info_query, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				hidDialog();
				AbLogUtil.d(content);
				CompanyModel info = null;
				try {
					info = JSONObject.parseObject(content, CompanyModel.class);
					if (info.flag()) {
						// 校验成功
						refresh(info);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				hidDialog();
				linkError();
			}
		});
	}
}
