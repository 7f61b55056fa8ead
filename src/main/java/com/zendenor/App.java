package com.zendenor;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.welvetec.PreUtils;
import com.welvetec.sql.SqlHelper;
import com.zendenor.order.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：偏好设置、界面栈、定位信息、图片加载配置、数据库与文件目录
 */
public class App extends Application {
	private static App instance;

	/** 当前显示的主界面fragment的TAG */
	public static String isNavFragment = "";
	/** 微信支付中的订单号 */
	public static String order_id = "";
	public static boolean isTohunterFragment = false;
	public static boolean isReSend = false;
	public static boolean isPublisherDeleteJob = false;
	public static boolean isDeleteJobToHis = false;
	public static boolean isHunnterAgree = false;
	public static boolean isHunnterUnAgree = false;
	public static boolean isHunnterEnd = false;

	private PreUtils preUtils;
	private SqlHelper sqlHelper;
	private String filePath;

	private List<Activity> activities = new ArrayList<Activity>();
	/** 发布流程的界面 */
	private List<Activity> activitiesFb = new ArrayList<Activity>();

	// 定位信息，X为经度，Y为纬度
	private String province = "";
	private String city = "";
	private String district = "";
	private String address = "";
	private double locX;
	private double locY;

	private DisplayImageOptions optionsP;
	private DisplayImageOptions optionsJ;
	private DisplayImageOptions optionsA;
	private DisplayImageOptions optionsL;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preUtils = new PreUtils(this);
		sqlHelper = new SqlHelper(this);
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getFilesDir();
		}
		filePath = dir.getAbsolutePath();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		optionsP = options(R.drawable.head_pic2, R.drawable.head_pic2);
		optionsJ = options(R.drawable.head_pic1, R.drawable.head_pic1);
		optionsA = options(R.drawable.progress_loading, R.drawable.add_file);
		optionsL = options(R.drawable.progress_loading, R.drawable.transparent_img);
	}

	private DisplayImageOptions options(int loading, int fail) {
		return new DisplayImageOptions.Builder().showImageOnLoading(loading)
				.showImageForEmptyUri(fail).showImageOnFail(fail)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public PreUtils getPreUtils() {
		return preUtils;
	}

	public SqlHelper getSqlHelper() {
		return sqlHelper;
	}

	public String getFilePath() {
		return filePath;
	}

	/** 发布者、企业头像 */
	public DisplayImageOptions getOptionsP() {
		return optionsP;
	}

	/** 求职者头像 */
	public DisplayImageOptions getOptionsJ() {
		return optionsJ;
	}

	/** 证件、执照图片 */
	public DisplayImageOptions getOptionsA() {
		return optionsA;
	}

	/** 大图、聊天图片 */
	public DisplayImageOptions getOptionsL() {
		return optionsL;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/** 关闭并清空界面栈 */
	public void clear() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}

	/** 只清空界面栈，不关闭界面 */
	public void reset() {
		activities.clear();
	}

	public void addActivityFb(Activity activity) {
		activitiesFb.add(activity);
	}

	public void clearFb() {
		for (Activity activity : activitiesFb) {
			activity.finish();
		}
		activitiesFb.clear();
	}

	public void resetFb() {
		activitiesFb.clear();
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLocX() {
		return locX;
	}

	public void setLocX(double locX) {
		this.locX = locX;
	}

	public double getLocY() {
		return locY;
	}

	public void setLocY(double locY) {
		this.locY = locY;
	}
}
