/*
 * Loads the signed-in user's profile from the server into a form, lets the user edit it, and posts
 * it back. A login_type of 2 shows and binds the publisher section; any other value shows and
 * binds the job-seeker section. Addresses and the position come back from other activities through
 * onActivityResult. Photos come from the camera or the gallery. img_type records which image slot
 * the next photo fills, and headFile holds the last captured or picked file. Saving sends a plain
 * form post when no new image is pending, and a multipart upload otherwise. Views must be bound
 * before getInfo's reply reaches refresh, which onCreate secures by delaying that request.
 */
package com.zendenor.ui.mine;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.DialogUtil;
import com.telrara.URL;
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
import com.zendenor.ui.other.AreaActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the click listener for the form, the image tiles and the photo dialog's buttons, so
 * every click goes through onClick and is told apart by view id.
 */
public class PersionInfoActivity extends BaseActivity {
	private Context context;
	/**
	 * True when login_type is 2. It chooses the form section, the bar title, the fields that
	 * refresh fills and the save endpoint.
	 */
	private boolean isPublisher = false;
	/**
	 * Read from the starting intent. When true, leaving through toBack or a successful job-seeker
	 * save also opens NavActivity. refresh clears it for a publisher who already has an id card
	 * image.
	 */
	private boolean isFirstRegister = false;
	private ImageView persion_icon;
	private EditText email;
	private RadioGroup persion_sex_group;
	/**
	 * Becomes "1" when persion_sex_radio_0 is checked and "2" for any other radio. The value is
	 * sent unchanged as the sex parameter.
	 */
	private String sex = "1";// 默认为1
	private EditText persion_desc;
	private EditText persion_name;
	private EditText persion_age;
	private EditText id_num;

	private LinearLayout item1;// 个人
	private LinearLayout item2;// 发布人
	private LinearLayout item2_1;// 发布人
	/**
	 * The _x fields take the "lon" extra and the _y fields take the "lat" extra from the map
	 * picker. They keep the server's values until a new address is picked, so an unchanged address
	 * resends its stored coordinates.
	 */
	private String live_address_x = "";
	private String live_address_y = "";
	private String usual_address_x = "";
	private String usual_address_y = "";
	private ImageView jober_other;//其他
	private ImageView jober_zhicheng;//职称
	private ImageView jober_xueli;//学历
	private ImageView jober_idcard;//身份证

	private EditText persion_xinchou;
	private EditText persion_jiguan;
	private TextView addressNow;
	private TextView addressChumo;
	private EditText persion_mobile;
	private Spinner persion_edu;
	private Spinner persion_work;
	private Spinner persion_zhicheng;
	private EditText persion_other;

	/**
	 * Positions in Config.fabu_edu, Config.fabu_jiangyan and Config.zhicheng. At save time they
	 * index those same arrays, so each must stay below its array's length.
	 */
	private int xueli_index = 0;
	private int work_year_index = 0;
	private int zhicheng_index = 0;

	// 发布人
	private TextView workAddress;
	private EditText persion_phone;

	private ImageView idcard_imageview;
	private TextView logo_tishi;
	private Dialog dl;

	private TextView persion_zhiwei;
	/**
	 * Previous address texts, passed as the "json" extra when the map picker opens.
	 */
	private String getWorkAddress = "";
	private String getaddressNow = "";
	private String getaddressC = "";
	/**
	 * The file behind the last camera capture or gallery pick. Multipart uploads use its path as
	 * the file name for every image part.
	 */
	private File headFile = null;

	private int img_type = 0;// 0==本人头像 1==发布人身份证 2身份证 3学历 4职称 5其他
	/**
	 * Each holds the path returned by ImageUtil.saveCamera for a newly chosen image. A non-empty
	 * value marks that slot as pending upload and switches saving to the multipart branch.
	 */
	private String save_idcard_img_str = "";//现在保存的图片
	private String save_jober_idcard_str = "";//现在保存的图片
	private String save_jober_xueli_str = "";//现在保存的图片
	private String save_jober_zhicheng_str = "";//现在保存的图片
	private String save_jober_other_str = "";//现在保存的图片
	
	private String position_id = "";//职位id
	/**
	 * Holds either the server path of the avatar from refresh or, after a crop, the encoded bitmap
	 * string. Either one is sent as icon_face.
	 */
	private String logo_str = "";
	/**
	 * Server-side image paths from refresh. They are resent as they are for slots that have no new
	 * image.
	 */
	private String idcard_img_str = "";//身份证图片
	private String jober_idcard_str = "";//身份证图片
	private String jober_xueli_str = "";//学历证书
	private String jober_zhicheng_str = "";//职称证书
	private String jober_other_str = "";//其他

	/**
	 * Reset before a gallery pick and set from the pick or camera result. No shown code reads it
	 * afterwards.
	 */
	private Uri selectedImageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initAttr and initBar, because both look up views by id.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_persion_layout);
		context = this;
		// getExtras() returns null for an intent with no extras, so the starting intent has to
		// carry at least one extra or this line throws.
		isFirstRegister = getIntent().getExtras().getBoolean("isFirstRegister");
		// isPublisher has to be set before initBar and initAttr, which both branch on it.
		isPublisher = App.getInstance().getPreUtils().login_type.getValue() == 2;
		initBar();
		initAttr();
		setupImgDialog();
		// getInfo runs 500 ms later on this thread's looper. By then initAttr has bound every view
		// that refresh writes to.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getInfo();
			}
		}, 500);
	}

	/**
	 * Binds the shared fields, then only the section for the current role. Fields of the other
	 * section stay null. Each later use of them is reached only from that section's own clicks or
	 * behind isPublisher.
	 */
	private void initAttr() {
		persion_icon = (ImageView) findViewById(R.id.persion_icon);

		// The email field comes from a different view id per role. Both roles then read and write
		// it through the same field.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			email = (EditText) findViewById(R.id.persion_publisher_email);
			persion_icon.setImageResource(R.drawable.head_pic2);

		} else {
			email = (EditText) findViewById(R.id.persion_jober_email);
			persion_icon.setImageResource(R.drawable.head_pic1);
		}
		UIUtil.setHint(email, "请填写电子邮箱");
		persion_icon.setOnClickListener(this);

		// 性别
		persion_sex_group = (RadioGroup) findViewById(R.id.persion_sex_group);
		// Starts on the first radio, matching sex's default of "1". refresh later replaces both
		// with the stored value.
		persion_sex_group.check(R.id.persion_sex_radio_0);

		// 描述
		persion_desc = (EditText) findViewById(R.id.persion_desc);
		// 避免父容器拦截触摸事件
		persion_desc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Asking the parent not to intercept lets the multi-line description scroll inside
				// a scrolling parent. Returning false leaves the event for the EditText to handle
				// as usual.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		UIUtil.setHint(persion_desc, getString(R.string.persion_desc));

		// 姓名
		persion_name = (EditText) findViewById(R.id.persion_name);
		UIUtil.setHint(persion_name, getString(R.string.persion_name));

		// 年龄
		persion_age = (EditText) findViewById(R.id.persion_age);
		UIUtil.setHint(persion_age, getString(R.string.persion_age));

		// 身份证号
		id_num = (EditText) findViewById(R.id.id_num);
		UIUtil.setHint(id_num, getString(R.string.id_num));

		item1 = (LinearLayout) findViewById(R.id.persion_info_item_1);
		item2 = (LinearLayout) findViewById(R.id.persion_info_item_publisher);
		item2_1 = (LinearLayout) findViewById(R.id.persion_info_item_publisher_2);

		// item1 is the job-seeker section. item2 and item2_1 together make up the publisher
		// section.
		if (!isPublisher) {
			item1.setVisibility(View.VISIBLE);
			itemPersionInfo();
		} else {
			item2.setVisibility(View.VISIBLE);
			item2_1.setVisibility(View.VISIBLE);
			itemPersionPublisher();
		}

		// Any checked id other than persion_sex_radio_0 maps to "2". A third radio added to the
		// group would also be saved as "2".
		persion_sex_group
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.persion_sex_radio_0) {
							sex = "1";
						} else {
							sex = "2";
						}
					}
				});

		((Button) findViewById(R.id.save_button)).setOnClickListener(this);

	}

	/**
	 * Binds the job-seeker views. Each of the four image tiles opens the photo dialog through
	 * onClick, and each spinner writes its selected position into an index field that is read at
	 * save time.
	 */
	private void itemPersionInfo() {
		jober_other = (ImageView) findViewById(R.id.jober_other);
		jober_other.setOnClickListener(this);
		
		jober_zhicheng = (ImageView) findViewById(R.id.jober_zhicheng);
		jober_zhicheng.setOnClickListener(this);

		jober_xueli = (ImageView) findViewById(R.id.jober_xueli);
		jober_xueli.setOnClickListener(this);

		jober_idcard = (ImageView) findViewById(R.id.jober_idcard);
		jober_idcard.setOnClickListener(this);

		addressNow = (TextView) findViewById(R.id.persion_zhuzhi_now);
		addressChumo = (TextView) findViewById(R.id.persion_zhuzhi_chumo);
		addressNow.setOnClickListener(this);
		addressChumo.setOnClickListener(this);

		persion_xinchou = (EditText) findViewById(R.id.persion_pau);
		persion_jiguan = (EditText) findViewById(R.id.persion_jiguan);
		UIUtil.setHint(persion_jiguan, getString(R.string.persion_jiguan));

		persion_mobile = (EditText) findViewById(R.id.persion_mobile);
		UIUtil.setHint(persion_mobile, getString(R.string.persion_mobile));
		
		persion_other = (EditText) findViewById(R.id.persion_other);
		UIUtil.setHint(persion_other, getString(R.string.persion_other));
		
		// Pre-fills the mobile field with the stored job-seeker username. Any exception leaves the
		// field empty. refresh overwrites it later with the server's user_mobile.
		try {
			persion_mobile.setText(App.getInstance().getPreUtils().username_job.getValue());
		} catch (Exception e) {
		}

		persion_zhiwei = (TextView) findViewById(R.id.persion_zhiwei);
		persion_zhiwei.setOnClickListener(this);

		persion_edu = (Spinner) findViewById(R.id.persion_edu);
		// The spinner shows Config.fabu_edu in order, so a selected position can index that array
		// again when the form is saved.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_style_2, Config.fabu_edu);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		persion_edu.setAdapter(adapter);
		persion_edu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				xueli_index = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		persion_work = (Spinner) findViewById(R.id.persion_work);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(context, R.layout.spinner_style_2, Config.fabu_jiangyan);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		persion_work.setAdapter(adapter1);
		persion_work.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				work_year_index = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		persion_zhicheng = (Spinner) findViewById(R.id.persion_zhicheng);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, R.layout.spinner_style_2, Config.zhicheng);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		persion_zhicheng.setAdapter(adapter2);
		persion_zhicheng.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				zhicheng_index = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Binds the publisher views. The id card tile starts with the add_file placeholder until
	 * refresh or a new photo replaces it.
	 */
	private void itemPersionPublisher() {
		idcard_imageview = (ImageView) findViewById(R.id.publisher_idcard_imageview);
		idcard_imageview.setOnClickListener(this);
		idcard_imageview.setImageResource(R.drawable.add_file);

		// 电话
		persion_phone = (EditText) findViewById(R.id.publicsher_persion_phone);
		UIUtil.setHint(persion_phone, getString(R.string.persion_mobile));
		
		try {
			// Pre-fills the phone field with the stored publisher username. Failures are ignored.
			persion_phone.setText(App.getInstance().getPreUtils().username_publisher.getValue());
		} catch (Exception e) {
		}
		// 工作地址
		workAddress = (TextView) findViewById(R.id.publisher_persion_work_address);
		workAddress.setOnClickListener(this);
	}

	/**
	 * Builds the top bar. Its title depends on isPublisher, so this must run after onCreate sets
	 * it. The left view leaves through toBack, like the back key does.
	 */
	private void initBar() {
		View left = LayoutInflater.from(context).inflate(R.layout.navigation_bar_left, null);
		NavigationBar bar = (NavigationBar) findViewById(R.id.navigation_top_bar);
		bar.setLeftView(left);
		TextView title = (TextView) LayoutInflater.from(context).inflate(R.layout.navigation_bar_title, null);
		if (!isPublisher) {
			title.setText("个人简历");
		} else {
			title.setText("个人介绍");
		}
		bar.setMiddleView(title);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				toBack();
			}
		});
	}

	/**
	 * Copies a CompanyModel reply into the fields and views. It is called from getInfo only when
	 * the reply's flag() is true. The image display options depend on the role.
	 */
	private void refresh(CompanyModel bean) {
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			ImageLoader.getInstance().displayImage(URL.BASE_IMG + bean.data.info.icon_face, persion_icon, App.getInstance().getOptionsP());
		} else {
			ImageLoader.getInstance().displayImage(URL.BASE_IMG + bean.data.info.icon_face, persion_icon, App.getInstance().getOptionsJ());
		}
		// Keeps the server's avatar path, so a save without a new crop resends it as icon_face.
		logo_str = bean.data.info.icon_face;
		// The stored sex is copied as it is. Any value other than "1" checks the second radio, but
		// the stored string itself is what gets sent on save.
		sex = bean.data.info.sex;
		if ("1".equals(bean.data.info.sex)) {
			persion_sex_group.check(R.id.persion_sex_radio_0);
		} else {
			persion_sex_group.check(R.id.persion_sex_radio_1);
		}
		email.setText(bean.data.info.email);
		
		persion_name.setText(bean.data.info.true_name);
		// Name and sex become read-only once they have been loaded from the server; an empty
		// stored name stays editable, as saving needs one.
		persion_name.setEnabled(StringUtil.isEmptyOrNull(bean.data.info.true_name));
		((RadioButton)findViewById(R.id.persion_sex_radio_0)).setEnabled(false);
		((RadioButton)findViewById(R.id.persion_sex_radio_1)).setEnabled(false);
		
		persion_age.setText(StringUtil.formatStr((bean.data.info.age)));
		persion_desc.setText(bean.data.info.self_des);

		if (!isPublisher) {
			
			// Coordinates are copied along with the address texts so that a later save can resend
			// them when the user does not pick a new address.
			usual_address_y = bean.data.info.usual_address_y;
			usual_address_x = bean.data.info.usual_address_x;
			live_address_y = bean.data.info.live_address_y;
			live_address_x = bean.data.info.live_address_x;

			id_num.setText(StringUtil.formatStr((bean.data.info.id_card_number)));
			persion_mobile.setText(StringUtil.formatStr((bean.data.info.user_mobile)));
			persion_work.setSelection(work_year_index);
			persion_zhiwei.setText(bean.data.info.position_name);
			persion_xinchou.setText(StringUtil.formatStr((bean.data.info.express_money)));
			persion_jiguan.setText(StringUtil.formatStr((bean.data.info.birth_address)));
			addressNow.setText(StringUtil.formatStr((bean.data.info.live_address)));

			// Remembered separately so the map picker can open on the stored address.
			getaddressNow = StringUtil.formatStr((bean.data.info.live_address));

			addressChumo.setText(StringUtil.formatStr((bean.data.info.usual_address)));
			getaddressC = StringUtil.formatStr((bean.data.info.usual_address));

			// Resent as position_id unless AREA_CHOICE returns a new id.
			position_id = StringUtil.formatStr((bean.data.info.position_id));

			
			// Each loop maps stored text back to a spinner index. With no match, or no stored
			// text, the index keeps its previous value, which starts at 0.
			for (int i = 0; i < Config.fabu_jiangyan.length; i++) {
				if (Config.fabu_jiangyan[i].equals(bean.data.info.work_years)) {
					work_year_index = i;
					break;
				}
			}
			persion_work.setSelection(work_year_index);

			for (int i = 0; i < Config.zhicheng.length; i++) {
				if (Config.zhicheng[i].equals(bean.data.info.tech_title)) {
					zhicheng_index = i;
					break;
				}
			}
			persion_zhicheng.setSelection(zhicheng_index);

			for (int i = 0; i < Config.fabu_edu.length; i++) {
				if (Config.fabu_edu[i].equals(bean.data.info.edu_max)) {
					xueli_index = i;
					break;
				}
			}
			persion_edu.setSelection(xueli_index);
			
			logo_str = bean.data.info.icon_face;
			// Keeping the server paths lets a save with no new images send the same paths back, so
			// the stored images are kept.
			jober_idcard_str = bean.data.info.id_card_uri;
			jober_xueli_str = bean.data.info.edu_image_uri;
			jober_zhicheng_str = bean.data.info.tech_title_image_uri;
			jober_other_str = bean.data.info.other_image_uri;

			//身份证
			if(!StringUtil.isEmptyOrNull(jober_idcard_str))
				ImageLoader.getInstance().displayImage(URL.BASE_IMG + jober_idcard_str, jober_idcard, App.getInstance().getOptionsA());
			
			//学历认证
			if(!StringUtil.isEmptyOrNull(jober_xueli_str))
				ImageLoader.getInstance().displayImage(URL.BASE_IMG + jober_xueli_str, jober_xueli, App.getInstance().getOptionsA());
			
			//职称
			if(!StringUtil.isEmptyOrNull(jober_zhicheng_str))
				ImageLoader.getInstance().displayImage(URL.BASE_IMG + jober_zhicheng_str, jober_zhicheng, App.getInstance().getOptionsA());
			
			//其他
			if(!StringUtil.isEmptyOrNull(jober_other_str))
				ImageLoader.getInstance().displayImage(URL.BASE_IMG + jober_other_str, jober_other, App.getInstance().getOptionsA());
			
			// The job-seeker branch fills persion_other from other_tech, while persion_desc above
			// is filled from self_des for both roles.
			persion_other.setText(StringUtil.formatStr((bean.data.info.other_tech)));
		} else {
			
			// Sent back as id_card_uri by the plain publisher save when no new id card image is
			// pending.
			idcard_img_str = bean.data.info.id_card_uri;
			workAddress.setText(StringUtil.formatStr(bean.data.info.work_address));
			
			getWorkAddress = StringUtil.formatStr(bean.data.info.work_address);
			persion_phone.setText(StringUtil.formatStr(bean.data.info.user_mobile));
			// 身份证照片
			ImageLoader.getInstance().displayImage(URL.BASE_IMG + bean.data.info.id_card_uri, idcard_imageview, App.getInstance().getOptionsA());
			// A publisher who already has an id card image counts as not first-registering, so
			// toBack only finishes instead of opening NavActivity.
			if(!StringUtil.isEmptyOrNull(bean.data.info.id_card_uri))
				isFirstRegister = false;
		}
	}

	@Override
	public void onClick(View view) {
		// The superclass sees every click first, then this switch handles the ids it knows.
		super.onClick(view);
		// The intent comes from IIntent.getInstance() and is reconfigured with setClass and extras
		// for each navigation case.
		Intent intent = IIntent.getInstance();
		switch (view.getId()) {
		case R.id.persion_icon:
			// Each image tile sets img_type before showing the dialog. The camera or gallery
			// result later uses it to choose the slot and the view to update.
			img_type = 0;
			logo_tishi.setText("只允许上传真实头像上传认证照片有助于提高你的信誉度及成功率");
			dl.show();
			break;
		case R.id.persion_zhuzhi_now:
			// Opens the map picker with the previous text. The reply arrives under the request
			// code that onActivityResult maps to the matching field.
			intent.setClass(context, SearchMapAddressActivity.class);
			intent.putExtra("json", getaddressNow);
			startActivityForResult(intent, Config.ADDRESS_HOME);
			break;
		case R.id.persion_zhuzhi_chumo:
			intent.setClass(context, SearchMapAddressActivity.class);
			intent.putExtra("json", getaddressC);
			startActivityForResult(intent, Config.ADDRESS_CHUMO);
			break;
		// AreaActivity returns the position text as "str" and its id as "id".
		case R.id.persion_zhiwei:// 期望职位
			intent.setClass(context, AreaActivity.class);
			startActivityForResult(intent, Config.AREA_CHOICE);
			break;
		case R.id.jober_idcard:
			img_type = 2;
			logo_tishi.setText("上传认证照片有助于提高你的信誉度及成功率");
			dl.show();
			break;
		case R.id.jober_xueli:
			logo_tishi.setText("上传认证照片有助于提高你的信誉度及成功率");
			img_type = 3;
			dl.show();
			break;
		case R.id.jober_zhicheng:
			logo_tishi.setText("上传认证照片有助于提高你的信誉度及成功率");
			img_type = 4;
			dl.show();
			break;
		case R.id.jober_other:
			logo_tishi.setText("上传认证照片有助于提高你的信誉度及成功率");
			img_type = 5;
			dl.show();
			break;
		case R.id.publisher_persion_work_address:// 工作地址(发布人)
			intent.setClass(context, SearchMapAddressActivity.class);
			intent.putExtra("json", getWorkAddress);
			startActivityForResult(intent, Config.ADDRESS_WORK);
			break;
		case R.id.publisher_idcard_imageview:
			img_type = 1;
			logo_tishi.setText("上传认证照片有助于提高你的信誉度及成功率");
			dl.show();
			break;
		// headFile is cleared first, so a capture that never starts, for example because storage
		// is unmounted, leaves it null and the RQ_TAKE_A_PHOTO handler skips the result.
		case R.id.tv_takephoto:// 拍照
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
		// The role decides the endpoint and the validation rules.
		case R.id.save_button:// 保存
			if (isPublisher) {
				publisher_personal_edit();
			} else {
				job_persion_info();
			}
			break;

		}
	}

	/**
	 * Checks the publisher fields in order and stops at the first one that StringUtil.isToast or
	 * the email check rejects. It then saves by multipart upload when a new id card image is
	 * pending, or by a plain form post otherwise.
	 */
	private void publisher_personal_edit() {
		final String title = persion_name.getText().toString().trim();
		if (StringUtil.isToast(context, title, getString(R.string.persion_name)))
			return;

		final String age = persion_age.getText().toString().trim();
		if (StringUtil.isToast(context, age, getString(R.string.persion_age)))
			return;

		final String address = workAddress.getText().toString().trim();
		if (StringUtil.isToast(context, address, getString(R.string.persion_work_address)))
			return;

		final String iphone = persion_phone.getText().toString().trim();
		if (StringUtil.isToast(context, iphone, getString(R.string.persion_mobile)))
			return;

		final String emailstr = email.getText().toString().trim();
		if (StringUtil.isToast(context, emailstr, "邮箱不能为空"))
			return;
		// A non-empty email still has to pass StringUtil.isEmail before anything is sent.
		if (!StringUtil.isEmail(emailstr)) {
			ToastUtil.toast(context, "邮箱格式不正确");
			return;
		}

		// The description is optional and is sent even when empty.
		final String intro = persion_desc.getText().toString().trim();

		// A pending id card image sends the form and the image together. This map has no
		// id_card_uri text entry, because the image part uses that key.
		if (!StringUtil.isEmptyOrNull(save_idcard_img_str)) {
			Map<Object, Object> params = new HashMap<Object, Object>();
			params.put("true_name", title);
			params.put("sex", String.valueOf(sex));
			params.put("age", age);
			params.put("email", emailstr);
			params.put("work_address", address);
			params.put("user_mobile", iphone);
			params.put("self_des", intro);
			// logo_str is either the server path or the encoded cropped bitmap, depending on
			// whether a crop happened since refresh.
			params.put("icon_face", logo_str);
			params.put("token", App.getInstance().getPreUtils().token.getValue());
			AbLogUtil.d(URL.userpublisher_info_save);
			showDialog();
			// The entry set is captured as a final local so the background task can read the
			// parameters.
			final Set<Map.Entry<Object, Object>> mapE = params.entrySet();
			AsyncTask<Void, Void, String> at = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... voids) {
					// Any exception while building or posting the upload leaves result null, and
					// onPostExecute then shows the upload-failure toast.
					String result = null;
					try {
						Image[] files = {};
						Image file = new Image();
						// The part's file name comes from headFile, while its bytes are read from
						// the saved copy at save_idcard_img_str.
						file.setFileName(headFile.getAbsolutePath());
						file.setFormName("id_card_uri");
						file.setContentType("image/jpeg");
						file.setData(UIUtil.bytesFromPath(save_idcard_img_str, context));
						files = new Image[] { file };
						result = new UploadImage().post(URL.userpublisher_info_save, mapE, files);
					} catch (Exception e) {
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					hidDialog();
					if (!StringUtil.isEmptyOrNull(result)) {
						JSONObject obj = JSONObject.parseObject(result);
						// Response code "0" means success. It marks info_saved as "1" and leaves
						// through toBack. Any other code shows the server message and keeps the
						// form open.
						if (obj.getString("code").equals("0")) {
							App.getInstance().getPreUtils().info_saved.setValue("1");
							ToastUtil.toast(context, obj.getString("msg"));
							toBack();
						} else {
							ToastUtil.toast(context, obj.getString("msg"));
						}
					} else {
						ToastUtil.toast(context, "上传失败");
					}
				}
			};
			at.execute();
		} else {
			// With no pending image, the existing idcard_img_str is resent as id_card_uri so the
			// stored image is kept.
			RequestParams params = new RequestParams();
			params.put("true_name", title);
			params.put("sex", String.valueOf(sex));
			params.put("age", age);
			params.put("email", emailstr);
			params.put("work_address", address);
			params.put("user_mobile", iphone);
			params.put("self_des", intro);
			params.put("icon_face", logo_str);
			params.put("id_card_uri", idcard_img_str);
			params.put("token", App.getInstance().getPreUtils().token.getValue());
			showDialog();
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(URL.userpublisher_info_save, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					AbLogUtil.d(content);
					hidDialog();
					// Both success handlers treat code "0" as success. Other codes only show the
					// server's msg and keep the form open.
					JSONObject obj = JSONObject.parseObject(content);
					if (obj.getString("code").equals("0")) {
						App.getInstance().getPreUtils().info_saved.setValue("1");
						ToastUtil.toast(context, obj.getString("msg"));
						toBack();
					} else {
						ToastUtil.toast(context, obj.getString("msg"));
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					hidDialog();
					// Network or HTTP failures hide the progress dialog and leave the form as it
					// was.
					linkError();
				}
			});
		}

	}

	/**
	 * Validates the job-seeker fields in order, stopping at the first one that fails, including
	 * the email format and the salary checks. It then picks a plain form post or a multipart
	 * upload, depending on whether any of the four image slots holds a pending file.
	 */
	private void job_persion_info() {
		final String title = persion_name.getText().toString().trim();
		if (StringUtil.isToast(context, title, getString(R.string.persion_name)))
			return;

		final String age = persion_age.getText().toString().trim();
		if (StringUtil.isToast(context, age, getString(R.string.persion_age)))
			return;

		final String jg = persion_jiguan.getText().toString().trim();
		if (StringUtil.isToast(context, jg, getString(R.string.persion_jiguan)))
			return;

		// The id number is only checked for being non-empty. Its format is not checked here.
		final String idnum = id_num.getText().toString().trim();
		if (StringUtil.isToast(context, idnum, "请填写身份证号码"))
			return;

		final String address = addressNow.getText().toString().trim();
		if (StringUtil.isToast(context, address, "请填写现住址"))
			return;

		final String caddress = addressChumo.getText().toString().trim();
		if (StringUtil.isToast(context, caddress, "请填写常出没地址"))
			return;

		final String iphone = persion_mobile.getText().toString().trim();
		if (StringUtil.isToast(context, iphone, getString(R.string.persion_mobile)))
			return;

		final String emailstr = email.getText().toString().trim();
		if (StringUtil.isToast(context, emailstr, "邮箱不能为空"))
			return;
		if (!StringUtil.isEmail(emailstr)) {
			ToastUtil.toast(context, "邮箱格式不正确");
			return;
		}

		final String zhiwei = persion_zhiwei.getText().toString().trim();
		if (StringUtil.isToast(context, zhiwei, "请填写填写职位"))
			return;

		final String xinchou = persion_xinchou.getText().toString().trim();
		if (StringUtil.isToast(context, xinchou, "请填写您的期望薪酬"))
			return;
		// The salary is a whole number of yuan, and its limit is inclusive: "3000" passes and
		// "3001" is rejected.
		if(!xinchou.matches("\\d+")){
			ToastUtil.toast(context, "请填写正确的期望薪酬");
			return;
		}
		if(Double.parseDouble(xinchou) > 3000){
			ToastUtil.toast(context, "薪酬不能超过3000元");
			return;
		}
		
		// persion_other feeds other_tech. The persion_desc text is not sent by this method.
		final String intro = persion_other.getText().toString().trim();
		//更新文字信息
		if(StringUtil.isEmptyOrNull(save_jober_idcard_str) && StringUtil.isEmptyOrNull(save_jober_other_str) && StringUtil.isEmptyOrNull(save_jober_xueli_str) && StringUtil.isEmptyOrNull(save_jober_zhicheng_str)){

			RequestParams params = new RequestParams();
			params.put("email", emailstr);
			params.put("true_name", title);
			params.put("sex", String.valueOf(sex));
			params.put("age", age);
			params.put("birth_address", jg);// 籍贯
			params.put("live_address", address);
			// Coordinates are cut to their first 11 characters, and empty ones are left out. For
			// example, "116.40739812345" (15 characters) is sent as "116.4073981".
			if (!StringUtil.isEmptyOrNull(live_address_x))
				params.put("live_address_x", live_address_x.length()>11?live_address_x.substring(0, 11):live_address_x);
			if (!StringUtil.isEmptyOrNull(live_address_y))
				params.put("live_address_y", live_address_y.length()>11?live_address_y.substring(0, 11):live_address_y);
			params.put("usual_address", caddress);// 常出没
			if (!StringUtil.isEmptyOrNull(usual_address_x))
				params.put("usual_address_x", usual_address_x.length()>11?usual_address_x.substring(0, 11):usual_address_x);
			if (!StringUtil.isEmptyOrNull(usual_address_y))
				params.put("usual_address_y", usual_address_y.length()>11?usual_address_y.substring(0, 11):usual_address_y);
			params.put("user_mobile", iphone);
			// Indexes chosen by the spinners or matched in refresh turn back into the display
			// strings, and those strings are what the server stores.
			params.put("edu_max", Config.fabu_edu[xueli_index]);
			params.put("work_years", Config.fabu_jiangyan[work_year_index]);
			params.put("position_id", position_id);
			params.put("tech_title",Config.zhicheng[zhicheng_index]);

			params.put("position_name", persion_zhiwei.getText().toString().trim());// 期望职位
			params.put("id_card_number", id_num.getText().toString().trim());// 身份证号
			params.put("other_tech", intro);
			params.put("express_money", xinchou);
			params.put("icon_face", logo_str);

			params.put("id_card_uri", jober_idcard_str);
			params.put("edu_image_uri", jober_xueli_str);
			params.put("tech_title_image_uri", jober_zhicheng_str);
			params.put("other_image_uri", jober_other_str);
			
			params.put("token", App.getInstance().getPreUtils().token.getValue());

			showDialog();
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(URL.userhunter_info_save, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					AbLogUtil.d(content);
					hidDialog();
					JSONObject obj = JSONObject.parseObject(content);
					// On success it marks the info as saved, opens NavActivity on first
					// registration, and finishes. The server's msg is shown whether the save
					// succeeded or not.
					if (obj.getString("code").equals("0")) {
						App.getInstance().getPreUtils().info_saved.setValue("1");
						Intent intent = IIntent.getInstance();
						if (isFirstRegister) {
							intent.setClass(context, NavActivity.class);
							startActivity(intent);
						}
						finish();
					}
					ToastUtil.toast(context, obj.getString("msg"));
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					hidDialog();
					linkError();
				}
			});
		}else{
			// At least one image is pending. The same text parameters go into a map for
			// UploadImage, and each pending image travels as a file part.
			Map<Object, Object> params = new HashMap<Object, Object>();
			params.put("email", emailstr);
			params.put("true_name", title);
			params.put("sex", String.valueOf(sex));
			params.put("age", age);
			params.put("birth_address", jg);// 籍贯
			params.put("live_address", address);
			if (!StringUtil.isEmptyOrNull(live_address_x))
				params.put("live_address_x", live_address_x.length()>11?live_address_x.substring(0, 11):live_address_x);
			if (!StringUtil.isEmptyOrNull(live_address_y))
				params.put("live_address_y", live_address_y.length()>11?live_address_y.substring(0, 11):live_address_y);
			params.put("usual_address", caddress);// 常出没
			if (!StringUtil.isEmptyOrNull(usual_address_x))
				params.put("usual_address_x", usual_address_x.length()>11?usual_address_x.substring(0, 11):usual_address_x);
			if (!StringUtil.isEmptyOrNull(usual_address_y))
				params.put("usual_address_y", usual_address_y.length()>11?usual_address_y.substring(0, 11):usual_address_y);
			params.put("user_mobile", iphone);
			params.put("edu_max", Config.fabu_edu[xueli_index]);
			params.put("work_years", Config.fabu_jiangyan[work_year_index]);
			params.put("position_id", position_id);
			params.put("tech_title",Config.zhicheng[zhicheng_index]);
			
			params.put("position_name", persion_zhiwei.getText().toString().trim());// 期望职位
			params.put("id_card_number", id_num.getText().toString().trim());// 身份证号
			params.put("other_tech", intro);
			params.put("express_money", xinchou);
			params.put("icon_face", logo_str);
			
			// 没有新图片的项沿用原来的地址
			if(StringUtil.isEmptyOrNull(save_jober_idcard_str)) params.put("id_card_uri", jober_idcard_str);
			if(StringUtil.isEmptyOrNull(save_jober_xueli_str)) params.put("edu_image_uri", jober_xueli_str);
			if(StringUtil.isEmptyOrNull(save_jober_zhicheng_str)) params.put("tech_title_image_uri", jober_zhicheng_str);
			if(StringUtil.isEmptyOrNull(save_jober_other_str)) params.put("other_image_uri", jober_other_str);
			
			params.put("token", App.getInstance().getPreUtils().token.getValue());
			AbLogUtil.d(URL.BASEURL);
			AbLogUtil.d(URL.userpublisher_info_save);
			
			showDialog();
			// Captured as final for the background task. The task reads the save strings and
			// headFile again when it runs, not at this point.
			final Set<Map.Entry<Object, Object>> mapE = params.entrySet();
			AsyncTask<Void, Void, String> at = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... voids) {
					String result = null;
					try {
						// Builds one part per pending slot, always in the order id card, xueli,
						// zhicheng, other. For example, pending xueli and other images give an
						// array of two parts.
						ArrayList<Image> imgs = new ArrayList<Image>();
						if(!StringUtil.isEmptyOrNull(save_jober_idcard_str)){
							Image file = new Image();
							// Every part takes headFile's path, the last picked or captured file,
							// as its file name. The bytes always come from that slot's own saved
							// path.
							file.setFileName(headFile.getAbsolutePath());
							file.setFormName("id_card_uri");
							file.setContentType("image/jpeg");
							file.setData(UIUtil.bytesFromPath(save_jober_idcard_str, context));
							imgs.add(file);
						}
						if(!StringUtil.isEmptyOrNull(save_jober_xueli_str)){
							Image file = new Image();
							file.setFileName(headFile.getAbsolutePath());
							file.setFormName("edu_image_uri");
							file.setContentType("image/jpeg");
							file.setData(UIUtil.bytesFromPath(save_jober_xueli_str, context));
							imgs.add(file);
						}
						if(!StringUtil.isEmptyOrNull(save_jober_zhicheng_str)){
							Image file = new Image();
							file.setFileName(headFile.getAbsolutePath());
							file.setFormName("tech_title_image_uri");
							file.setContentType("image/jpeg");
							file.setData(UIUtil.bytesFromPath(save_jober_zhicheng_str, context));
							imgs.add(file);
						}
						if(!StringUtil.isEmptyOrNull(save_jober_other_str)){
							Image file = new Image();
							file.setFileName(headFile.getAbsolutePath());
							file.setFormName("other_image_uri");
							file.setContentType("image/jpeg");
							file.setData(UIUtil.bytesFromPath(save_jober_other_str, context));
							imgs.add(file);
						}
						// The list is copied into an array because UploadImage.post takes Image[].
						Image[] files = new Image[imgs.size()];
						for(int i = 0; i< imgs.size(); i++)
							files[i] = imgs.get(i);
						result = new UploadImage().post(URL.userhunter_info_save, mapE,files);
					} catch (Exception e) {
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					hidDialog();
					if (!StringUtil.isEmptyOrNull(result)) {
						JSONObject obj = JSONObject.parseObject(result);
						if (obj.getString("code").equals("0")) {
							App.getInstance().getPreUtils().info_saved.setValue("1");
							ToastUtil.toast(context, obj.getString("msg"));
							toBack();
						} else {
							ToastUtil.toast(context, obj.getString("msg"));
						}
					} else {
						ToastUtil.toast(context, "上传失败");
					}
				}
			};
			at.execute();
		}
	}

	/**
	 * Requires mounted external storage and an existing cache directory, which it creates if it
	 * has to. It names the output file after the current time in milliseconds, stores it in
	 * headFile, and asks the camera app to write there. The reply comes back as RQ_TAKE_A_PHOTO.
	 */
	private void choiceFromCamera() {
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {

			// 确保缓存目录存在
			if (!Config.IMAGE_DISK_CACHE_DIR.exists()) {
				Config.IMAGE_DISK_CACHE_DIR.mkdirs();
			}
			// Checking existence again catches a failed mkdirs before the camera is started.
			if (!Config.IMAGE_DISK_CACHE_DIR.exists()) {
				ToastUtil.toast(context, "SD卡不可用");
				return;
			}

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File out = new File(Config.IMAGE_DISK_CACHE_DIR, System.currentTimeMillis() + ".jpg");
			// headFile must be set before the camera starts, because the result handler reads the
			// photo from this file and not from the returned intent.
			headFile = out;

			Uri uri = Uri.fromFile(out);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			// If no app can handle the capture intent, the exception is printed and nothing else
			// happens. headFile still points at a file that was never written.
			try {
				startActivityForResult(intent, Config.RQ_TAKE_A_PHOTO);
			} catch (Exception e) {
				e.printStackTrace();
				// no app could handle
			}
		} else {
			ToastUtil.toast(context, "SD卡不可用");
		}

	}

	private void pickAPicture() {
		ImageUtil.pickAPicture(this);
	}

	/**
	 * Creates the photo dialog once and reuses it for every image tile. It has to run before any
	 * tile click, because onClick uses dl and logo_tishi. Its three buttons report back to
	 * onClick, and it is dismissed straight away so that it first appears from a tile click.
	 */
	private void setupImgDialog() {
		dl = DialogUtil.showImg(context);
		logo_tishi = (TextView) dl.findViewById(R.id.logo_tishi);
		((TextView) dl.findViewById(R.id.tv_takephoto)).setOnClickListener(this);
		((TextView) dl.findViewById(R.id.tv_choosepic)).setOnClickListener(this);
		((TextView) dl.findViewById(R.id.tv_cancel)).setOnClickListener(this);
		((LinearLayout) dl.findViewById(R.id.pop_photo_tishi)).setVisibility(View.VISIBLE);
		dl.dismiss();
	}

	/**
	 * Routes each returned result by request code. Addresses and the position update their fields,
	 * a photo for img_type 0 goes on to cropping, and photos for types 1 to 5 are saved and shown
	 * in the tile that img_type names.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Config.ADDRESS_WORK:// 发布人工作地址
			// Only the shown text changes. The work address is read back from this TextView at
			// save time.
			if (data != null && data.getExtras() != null) {
				String work_address = data.getExtras().getString("address");
				workAddress.setText(work_address);
			}
			break;
		case Config.ADDRESS_HOME:// 现住址
			if (data != null && data.getExtras() != null) {
				String addressN = data.getExtras().getString("address");
				// The picker's "lat" goes into the _y field and "lon" into the _x field. The
				// address cases below follow the same mapping.
				live_address_y = data.getExtras().getString("lat");
				live_address_x = data.getExtras().getString("lon");
				addressNow.setText(addressN);
			}
			break;
		case Config.ADDRESS_CHUMO:// 常出没地址
			if (data != null && data.getExtras() != null) {
				String addressC = data.getExtras().getString("address");
				usual_address_y = data.getExtras().getString("lat");
				usual_address_x = data.getExtras().getString("lon");
				addressChumo.setText(addressC);
			}
			break;
		case Config.AREA_CHOICE:// 期望职位
			if (data != null && data.getExtras() != null) {
				String area = data.getExtras().getString("str");
				position_id = data.getExtras().getString("id");
				persion_zhiwei.setText(area);
			}
			break;
		case Config.RQ_TAKE_A_PHOTO:// 拍照返回
			// The avatar (type 0) is cropped to 300x300 and returns as 2010.
			// Other types are stored right away.
			if (RESULT_OK == resultCode && headFile != null) {
				if(img_type == 0){
					ImageUtil.doCropPhoto(PersionInfoActivity.this, headFile, 300, 300, Config.RQ_CROP_PIC);
				}else{
					// The captured bitmap is also inserted into the system media store, and the
					// returned URI string is parsed into selectedImageUri.
					selectedImageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), ImageUtil.getBitmap(context, headFile), null, null));
					// ImageUtil.saveCamera stores a copy, and its returned path marks this slot as
					// pending for the next save. A later photo for the same slot replaces the
					// path.
					switch (img_type) {
					case 1:
						save_idcard_img_str = ImageUtil.saveCamera(context, ImageUtil.getBitmapR(context, headFile), true);
						break;
					case 2:
						save_jober_idcard_str = ImageUtil.saveCamera(context, ImageUtil.getBitmapR(context, headFile), true);
						break;
					case 3:
						save_jober_xueli_str = ImageUtil.saveCamera(context, ImageUtil.getBitmapR(context, headFile), true);
						break;
					case 4:
						save_jober_zhicheng_str = ImageUtil.saveCamera(context, ImageUtil.getBitmapR(context, headFile), true);
						break;
					case 5:
						save_jober_other_str = ImageUtil.saveCamera(context, ImageUtil.getBitmapR(context, headFile), true);
						break;
					
					}
					// setBitmap picks the tile from img_type, which still holds the value set by
					// the tile click that opened the dialog.
					setBitmap(ImageUtil.getBitmap(context, headFile));
				}
			}
			break;
		case Config.RQ_PICK_A_PICTURE:// 相册返回
			switch (resultCode) {
			case RESULT_OK:
				// data is used without a null check inside RESULT_OK. If the returned URI is null,
				// a toast is shown instead.
				selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					String imgPath = ImageUtil.getPath(this, selectedImageUri);
					// headFile now points at the picked file, so a later multipart upload uses
					// this path as its part file name.
					headFile = new File(imgPath);
					if(img_type == 0){
						ImageUtil.doCropPhoto(this, new File(imgPath), 300, 300, Config.RQ_CROP_PIC);
					}else{
						switch (img_type) {
						case 1:
							save_idcard_img_str = ImageUtil.saveCamera(context, ImageUtil.getBitmapR(context, headFile), true);
							break;
						case 2:
							save_jober_idcard_str = ImageUtil.saveCamera(context, ImageUtil.getBitmapR(context, headFile), true);
							break;
						case 3:
							save_jober_xueli_str = ImageUtil.saveCamera(context, ImageUtil.getBitmapR(context, headFile), true);
							break;
						case 4:
							save_jober_zhicheng_str = ImageUtil.saveCamera(context, ImageUtil.getBitmapR(context, headFile), true);
							break;
						case 5:
							save_jober_other_str = ImageUtil.saveCamera(context, ImageUtil.getBitmapR(context, headFile), true);
							break;
						
						}
						setBitmap(ImageUtil.getBitmap(context, new File(imgPath)));
					}
				} else {
					ToastUtil.toast(context, "没有获得图片，请检查SD卡是否正常！");
				}
				break;
			default:
				break;
			}
			break;
		case Config.RQ_CROP_PIC:// 裁剪后的头像
			if (RESULT_OK == resultCode) {
				// The crop returns the bitmap in the "data" extra. The avatar view shows it, and
				// its encoded form replaces logo_str for the next save.
				Bitmap bmp = (Bitmap) data.getParcelableExtra("data");
				persion_icon.setImageBitmap(bmp);
				logo_str = ImageUtil.bmp2EncodedString(bmp);
			}
			break;
		}

	}

	/**
	 * Only types 1 to 5 have a tile here. Type 0 never reaches this method, because avatar photos
	 * go through cropping and the RQ_CROP_PIC case.
	 */
	private void setBitmap(Bitmap bmp) {
		switch (img_type) {
		case 1:
			idcard_imageview.setImageBitmap(bmp);
			break;
		case 2:
			jober_idcard.setImageBitmap(bmp);
			break;
		case 3:
			jober_xueli.setImageBitmap(bmp);
			break;
		case 4:
			jober_zhicheng.setImageBitmap(bmp);
			break;
		case 5:
			jober_other.setImageBitmap(bmp);
			break;
		
		}
	}

	/* 对返回键的监听 */
	private void toBack() {
		// First registration goes on to NavActivity. Otherwise the activity just finishes and
		// returns to the screen that opened it.
		if (isFirstRegister) {// 注册进入
			Intent intent = IIntent.getInstance();
			intent.setClass(context, NavActivity.class);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Posts the token to the query endpoint for the current role. Only a reply whose parsed model
	 * reports flag() true reaches refresh. Parse errors are swallowed and leave the form with its
	 * defaults. Network failures hide the dialog and call linkError.
	 */
	private void getInfo() {
		RequestParams params = new RequestParams();
		params.put("token", App.getInstance().getPreUtils().token.getValue());
		String url = "";
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			url = URL.userpublisher_info_query;
		} else {
			url = URL.userhunter_info_query;
		}
		AbLogUtil.d(url);
		showDialog();
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				hidDialog();
				AbLogUtil.d(content);
				try {
					CompanyModel info = JSONObject.parseObject(content, CompanyModel.class);
					if (info.flag()) {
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through toBack, so first registration still leads to NavActivity. The
		// event is then passed to the superclass as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toBack();
		}
		return super.onKeyDown(keyCode, event);
	}

}
