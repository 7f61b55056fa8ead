/*
 * Main tabbed screen that hosts four fragments and switches between them with change(), which
 * shows the chosen one through setFragment and marks its tab button. onCreate builds the views and
 * fragments, forwards any launch extras to a chat or push-detail screen, signs the user in to
 * analytics, schedules an update check and starts a background service. On every fragment resume
 * it posts location and token to the account-info endpoint, saves the reply into preferences and
 * redraws the two badge dots through setupPoint. The badge views are static, so setupPoint can run
 * without an instance, but only after initAttr has assigned them.
 */
package com.zendenor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.telrara.URL;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.Result;
import com.service.infoService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.zendenor.order.R;
import com.zendenor.ui.fragment.MainFragment;
import com.zendenor.ui.fragment.MineFragment;
import com.zendenor.ui.fragment.MsgFragment;
import com.zendenor.ui.fragment.OfficeFragment;
import com.zendenor.ui.msg.PushMsgDetailActivity;
import com.zendenor.ui.msg.chat.ChatActivity;
import com.zendenor.ui.other.WelcomActivity;

public class NavActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Static, so each new instance's initAttr overwrites it, and the static setupPoint uses
     * whichever instance set it last.
     */
    private static ImageView mine_point_img;
    private static ImageView msg_point_img;
    private ImageView navImg;
    /**
     * Set true in onCreate and in onResumeFragments, false in onDestroy, and public so other code
     * can check whether this screen is alive.
     */
    public static boolean isRun = false;
    /**
     * The four launch extras below stay "" when the intent has no extras; if extras exist but a
     * key is absent, getString gives null and null is forwarded.
     */
    private String msg_content = "";
    private String im_to_user_id = "";
    private String create_time = "";
    private String msg_type = "";

    private LinearLayout mainBtn;// 全职
    private LinearLayout officeBtn;// 兼职
    private RelativeLayout msgBtn;// 消息
    private RelativeLayout mineBtn;// 我的

    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show it.
     */
    private long exitTime = 0;
    /**
     * tempFragment is the fragment now shown, null until the first change(0), and setFragment
     * hides it before switching.
     */
    private Fragment mainFragment, officeFragment, msgFragment, mineFragment, tempFragment;
    private String mPageName = "NavActivity";
    UmengUpdateListener listener = new UmengUpdateListener() {
        @Override
        public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
            switch (updateStatus) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle arg0) {
        // The tabs the system saved are not restored: setupFragment adds fresh ones, and restored
        // ones would lie under them, never hidden.
        super.onCreate(null);
        setContentView(R.layout.activity_nav);
        isRun = true;
        // initAttr must follow setContentView, since it looks up views and ends by showing the
        // main tab.
        initAttr();
        JPushInterface.init(getApplicationContext());
        // Any extras send the user on: msg_type "im" opens chat, every other value (null included)
        // opens the push detail, e.g. "notice" goes to PushMsgDetailActivity.
        if (getIntent().getExtras() != null) {
            msg_content = getIntent().getExtras().getString("msg_content");
            im_to_user_id = getIntent().getExtras().getString("im_to_user_id");
            create_time = getIntent().getExtras().getString("create_time");
            msg_type = getIntent().getExtras().getString("msg_type");
            Intent intent = IIntent.getInstance();
            if ("im".equals(msg_type)) {
                intent.setClass(this, ChatActivity.class);
            } else {
                intent.setClass(this, PushMsgDetailActivity.class);
            }
            intent.putExtra("im_to_user_id", im_to_user_id);
            intent.putExtra("msg_type", msg_type);
            intent.putExtra("msg_content", msg_content);
            intent.putExtra("create_time", create_time);
            startActivity(intent);
        }
        // Login type 2 signs in with the publisher username, any other type with the job username;
        // any exception here is swallowed so setup goes on.
        try {
            MobclickAgent.openActivityDurationTrack(false);
            if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
                MobclickAgent.onProfileSignIn(App.getInstance().getPreUtils().username_publisher
                        .getValue());
            } else {
                MobclickAgent.onProfileSignIn(App.getInstance().getPreUtils().username_job
                        .getValue());
            }
        } catch (Exception e) {
        }

        // The update check runs 500 ms later on the main thread, after the first layout work.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                update();
            }
        }, 500);
        // A failure to start the service is ignored, so the screen still opens.
        try {
            Intent intent = IIntent.getInstance();
            intent.setClass(this, infoService.class);
            startService(intent);
        } catch (Exception e) {
        }
    }

    private void initAttr() {
        mine_point_img = (ImageView) this.findViewById(R.id.mine_point_img);
        msg_point_img = (ImageView) this.findViewById(R.id.msg_point_img);

        navImg = (ImageView) this.findViewById(R.id.nav_image_p);
        // Login type 2 swaps the nav icon; other types keep the one from the layout.
        if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
            navImg.setImageResource(R.drawable.nav_persion_set);
        }
        mainBtn = (LinearLayout) this.findViewById(R.id.main_btn);
        mainBtn.setOnClickListener(this);
        officeBtn = (LinearLayout) this.findViewById(R.id.office_btn);
        officeBtn.setOnClickListener(this);
        msgBtn = (RelativeLayout) this.findViewById(R.id.msg_btn);
        msgBtn.setOnClickListener(this);
        mineBtn = (RelativeLayout) this.findViewById(R.id.mine_btn);
        mineBtn.setOnClickListener(this);

        // setupFragment must come after the four buttons are found, because change() calls
        // setSelected on each.
        setupFragment();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The flag is cleared before switching so the jump to tab 1 happens once per request, not
        // on every later resume.
        if (App.getInstance().getPreUtils().login_type.getValue() == 2 && App.isTohunterFragment) {
            App.isTohunterFragment = false;
            isRun = true;
            change(1);
        }
        Account_baseInfo();
        // This draws the cached flags at once; the network callback calls setupPoint again when
        // fresh values arrive.
        setupPoint();
    }

    /**
     * tip_any_msg drives the message-tab dot and tip_any_job_order the mine-tab dot; true shows a
     * dot, false removes it with GONE.
     */
    public static void setupPoint() {
        if (App.getInstance().getPreUtils().tip_any_msg.getValue()) {
            msg_point_img.setVisibility(ImageView.VISIBLE);
        } else {
            msg_point_img.setVisibility(ImageView.GONE);
        }
        if (App.getInstance().getPreUtils().tip_any_job_order.getValue()) {
            mine_point_img.setVisibility(ImageView.VISIBLE);
        } else {
            mine_point_img.setVisibility(ImageView.GONE);
        }
        // Errors from MineFragment's refresh are swallowed so the dots set above still stand.
        try {
            MineFragment.refreshPoint();
        } catch (Exception e) {
        }
    }

    private void setupFragment() {
        // Fragments are created once per activity and then only shown or hidden, so each keeps its
        // state while the user switches tabs.
        mainFragment = new MainFragment();
        officeFragment = new OfficeFragment();
        msgFragment = new MsgFragment();
        mineFragment = new MineFragment();

        change(0);
    }

    // 展示fragment
    private void setFragment(Fragment fragment) {
        // Returning on the current fragment avoids a needless transaction and keeps it from being
        // hidden by itself.
        if (fragment == tempFragment)
            return;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A fragment not yet added has id 0 and matches nothing, so it is added to the container;
        // once added its id is the container's and the lookup finds it, so it is only shown.
        if (fm.findFragmentById(fragment.getId()) == null) {
            transaction.add(R.id.ll_activity_main_fragment_home, fragment);
        }
        transaction.show(fragment);
        if (tempFragment != null) {
            transaction.hide(tempFragment);
        }
        // commit runs later, but tempFragment is updated at once so the next call hides the right
        // fragment.
        transaction.commit();
        tempFragment = fragment;
    }

    @Override
    public void onClick(View arg0) {
        // Maps the four tab ids to indexes 0 to 3 for change(); other views are ignored.
        switch (arg0.getId()) {
        case R.id.main_btn:// 全职
            change(0);
            break;
        case R.id.office_btn:// 兼职
            change(1);
            break;
        case R.id.msg_btn:// 消息
            change(2);
            break;
        case R.id.mine_btn:// 我的
            change(3);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRun = false;
    }

    @SuppressWarnings("deprecation")
    private void change(int type) {
        if (type == 0) {
            setFragment(mainFragment);
            mainBtn.setSelected(true);
        } else {
            mainBtn.setSelected(false);
        }
        if (type == 1) {
            setFragment(officeFragment);
            officeBtn.setSelected(true);
        } else {
            officeBtn.setSelected(false);
        }
        if (type == 2) {
            setFragment(msgFragment);
            msgBtn.setSelected(true);
            // Opening the message tab clears the stored unread flag and hides its dot at once.
            App.getInstance().getPreUtils().tip_any_msg.setValue(false);
            setupPoint();
        } else {
            msgBtn.setSelected(false);
        }
        if (type == 3) {
            setFragment(mineFragment);
            mineBtn.setSelected(true);
        } else {
            mineBtn.setSelected(false);
        }
    }

    /**
     * Returns true only for the first event of a back press, consuming it; other keys return false
     * without calling super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            flag = true;
            // Presses over a second apart only toast: with exitTime 5000, a press at 5800 gives
            // 800, not above 1000, so back() runs; a press at 6200 gives 1200 and toasts again.
            if (System.currentTimeMillis() - exitTime > 1000) {
                ToastUtil.toast(NavActivity.this, getResources().getString(R.string.nav_exit));
                exitTime = System.currentTimeMillis();
            } else {
                back();
            }
        }

        return flag;
    }

    // 清除数据后返回欢迎页
    private void back() {
        Intent intent = IIntent.getInstance();
        App.getInstance().clear();
        intent.setClass(this, WelcomActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    private void update() {
        UmengUpdateAgent.setDefault();
        // Update checks are allowed on any network, not only Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
        UmengUpdateAgent.setUpdateListener(listener);
    }

    /*
     * 获取账户基本信息及消息提示 参数：province_name 当前所在省份 city_name 当前所在城市 city_area_name 当前所在城区域
     * loc_address loc_x loc_y token
     */
    private void Account_baseInfo() {
        // All values are read when the request is built, so a later change in App's location
        // applies only to the next resume.
        RequestParams params = new RequestParams();
        params.put("province_name", App.getInstance().getProvince());
        params.put("city_name", App.getInstance().getCity());
        params.put("city_area_name", App.getInstance().getDistrict());
        params.put("loc_address", App.getInstance().getAddress());

        // Coordinates are cut, not rounded, to 11 characters, e.g. 116.40739812345 becomes
        // 116.4073981.
        String loc_x = String.valueOf(App.getInstance().getLocX());
        String loc_y = String.valueOf(App.getInstance().getLocY());
        params.put("token", App.getInstance().getPreUtils().token.getValue());
        if (loc_x.length() > 11) {
            loc_x = loc_x.substring(0, 11);
        }
        params.put("loc_x", loc_x);
        if (loc_y.length() > 11) {
            loc_y = loc_y.substring(0, 11);
        }
        params.put("loc_y", loc_y);
        AbLogUtil.d(URL.Account_baseInfo);
        AsyncHttpClient client = new AsyncHttpClient();
        // The callback changes stored state only when the parsed Result reports success; otherwise
        // nothing is saved and the dots keep the cached flags.
        client.post(URL.Account_baseInfo, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                Result info = JSONObject.parseObject(content, Result.class);
                if (info.flag()) {
                    // Each tip field maps null, empty or "0" to false and any other text to true,
                    // e.g. "3" becomes true.
                    if (StringUtil.isEmptyOrNull(info.data.tip_any_msg)
                            || info.data.tip_any_msg.equals("0")) {
                        App.getInstance().getPreUtils().tip_any_msg.setValue(false);
                    } else {
                        App.getInstance().getPreUtils().tip_any_msg.setValue(true);
                    }
                    if (StringUtil.isEmptyOrNull(info.data.tip_any_job_order)
                            || info.data.tip_any_job_order.equals("0")) {
                        App.getInstance().getPreUtils().tip_any_job_order.setValue(false);
                    } else {
                        App.getInstance().getPreUtils().tip_any_job_order.setValue(true);
                    }
                    if (StringUtil.isEmptyOrNull(info.data.tip_any_job)
                            || info.data.tip_any_job.equals("0")) {
                        App.getInstance().getPreUtils().tip_any_job.setValue(false);
                    } else {
                        App.getInstance().getPreUtils().tip_any_job.setValue(true);
                    }
                    if (StringUtil.isEmptyOrNull(info.data.tip_any_order)
                            || info.data.tip_any_order.equals("0")) {
                        App.getInstance().getPreUtils().tip_any_order.setValue(false);
                    } else {
                        App.getInstance().getPreUtils().tip_any_order.setValue(true);
                    }
                    App.getInstance().getPreUtils().is_jpush_live_address.setValue(
                            info.data.is_jpush_live_address);
                    App.getInstance().getPreUtils().is_jpush_usual_address.setValue(
                            info.data.is_jpush_usual_address);
                    App.getInstance().getPreUtils().code_self.setValue(info.data.code_self);
                    App.getInstance().getPreUtils().user_id.setValue(info.data.user_id);
                    App.getInstance().getPreUtils().icon_face.setValue(info.data.icon_face);
                    App.getInstance().getPreUtils().is_vip.setValue(info.data.isVip());
                    App.getInstance().getPreUtils().vip_expire.setValue(info.data.vip_expire);
                    App.getInstance().getPreUtils().showname.setValue(info.data.show_name);
                    App.getInstance().getPreUtils().showface.setValue(info.data.icon_face);
                    App.getInstance().getPreUtils().info_saved.setValue(info.data.info_saved);
                    // The token is replaced by the server's, and the next request sends the new
                    // one.
                    App.getInstance().getPreUtils().token.setValue(info.data.token);
                    // User type "1" gives login type 1 and "2" gives 2; any other value leaves the
                    // stored login type as it was.
                    if ("1".equals(info.data.user_type)) {
                        App.getInstance().getPreUtils().login_type.setValue(1);
                    } else if ("2".equals(info.data.user_type)) {
                        App.getInstance().getPreUtils().login_type.setValue(2);
                        // For publishers, sub type "1" stores Config.POST_GEREN and "2"
                        // Config.POST_QIYE; "0" or another value leaves fabu_type unchanged.
                        if (!"0".equals(info.data.user_type_sub)) {
                            if ("1".equals(info.data.user_type_sub)) {
                                App.getInstance().getPreUtils().fabu_type.setValue(Config.POST_GEREN);
                            } else if ("2".equals(info.data.user_type_sub)) {
                                App.getInstance().getPreUtils().fabu_type.setValue(Config.POST_QIYE);
                            }
                        }
                    }
                    // Redraws the dots from the flags just saved, which may differ from those
                    // drawn in onResumeFragments.
                    setupPoint();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }
        });
    }
}
