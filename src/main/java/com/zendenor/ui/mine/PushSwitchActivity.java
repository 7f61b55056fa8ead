/*
 * Lets the user switch two push-message options on or off, one for the current location and one
 * for the usual location, and save them to the server. On setup the two radio groups are set from
 * stored preferences, and their listeners then keep two int flags in step with the user's choice.
 * Saving posts both flags. A successful save is followed by a second request that sends the
 * current location and writes the returned account fields, including both push flags and a new
 * token, into preferences before the screen closes. A server error shows its message and a network
 * failure calls linkError, leaving the screen open.
 */
package com.zendenor.ui.mine;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSONObject;
import com.telrara.URL;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.Result;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;

public class PushSwitchActivity extends BaseActivity {

    private Context context;

    private Button save;

    private RadioGroup groupN;

    private int is_jpush_live_address = 1; // 0或者1。0：拒绝当前位置消息；1：接受当前位置消息

    private RadioGroup groupO;

    private int is_jpush_usual_address = 1; // 0或者1。0：拒绝经常所在地消息；1：接受经常所在地消息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_switch_layout);
        context = this;
        initBar();
        initAttr();
    }

    private void initBar() {
        setupNavigationBar(R.id.navigation_top_bar);
        addBackBtn(null);
        setTitle("推送开关");
    }

    private void initAttr() {
        save = (Button) findViewById(R.id.save_button);
        save.setText("确认");
        save.setOnClickListener(this);
        groupN = (RadioGroup) findViewById(R.id.group_address_now);
        groupO = (RadioGroup) findViewById(R.id.group_address_other);
        // A stored "1" selects radio_0 (accept), and any other value selects radio_1 and sets 0, as
        // the listeners below are not attached yet. groupO uses radio_2 and radio_3 the same way.
        if (App.getInstance().getPreUtils().is_jpush_live_address.getValue().equals("1")) {
            groupN.check(R.id.radio_0);
        } else {
            groupN.check(R.id.radio_1);
            is_jpush_live_address = 0;
        }
        if (App.getInstance().getPreUtils().is_jpush_usual_address.getValue().equals("1")) {
            groupO.check(R.id.radio_2);
        } else {
            groupO.check(R.id.radio_3);
            is_jpush_usual_address = 0;
        }

        // In group N, radio_0 sets the flag to 1 and any other checked button sets it to 0. Group
        // O does the same with radio_2.
        groupN.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (group.getCheckedRadioButtonId() == R.id.radio_0) {
                    is_jpush_live_address = 1;
                } else {
                    is_jpush_live_address = 0;
                }
            }
        });
        groupO.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (group.getCheckedRadioButtonId() == R.id.radio_2) {
                    is_jpush_usual_address = 1;
                } else {
                    is_jpush_usual_address = 0;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Only the save button triggers a request. Radio changes alone are kept in memory and
            // not stored.
            case R.id.save_button:
                setPush();
                break;

            default:
                break;
        }
    }

    /**
     * Sends both flags as "0" or "1" strings together with the stored token. A progress dialog
     * stays up until either callback hides it.
     */
    private void setPush() {
        RequestParams params = new RequestParams();
        params.put("is_jpush_live_address", String.valueOf(is_jpush_live_address));
        params.put("is_jpush_usual_address", String.valueOf(is_jpush_usual_address));
        params.put("token", App.getInstance().getPreUtils().token.getValue());
        AbLogUtil.d(URL.UserHunter_jpushSet);
        showDialog();
        new AsyncHttpClient().post(URL.UserHunter_jpushSet, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                hidDialog();
                AbLogUtil.d(content);

                // A failure reply shows the server message and the screen stays open. Success leads
                // to a fresh account read, whose stored values replace the local ones. Exceptions
                // thrown while starting that request are dropped, and the screen then stays open.
                Result result = JSONObject.parseObject(content, Result.class);
                if (!result.flag()) {
                    ToastUtil.toast(context, result.msg);
                    return;
                }
                try {
                    Account_baseInfo();
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Network failure leaves the stored preferences and the screen as they were.
                super.onFailure(error, content);
                hidDialog();
                linkError();
            }
        });
    }

    /**
     * Posts the App's province, city, district, address and coordinates with the token. Both
     * coordinates are turned into strings and cut to their first 11 characters, so
     * "116.40739812345" becomes "116.4073981".
     */
    private void Account_baseInfo() {
        RequestParams params = new RequestParams();
        params.put("province_name", App.getInstance().getProvince());
        params.put("city_name", App.getInstance().getCity());
        params.put("city_area_name", App.getInstance().getDistrict());
        params.put("loc_address", App.getInstance().getAddress());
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

        // A second dialog covers this request. It is hidden in both callbacks.
        showDialog();
        AbLogUtil.d(URL.Account_baseInfo);
        new AsyncHttpClient().post(URL.Account_baseInfo, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                AbLogUtil.d(content);
                hidDialog();
                Result info = JSONObject.parseObject(content, Result.class);
                if (info.flag()) {
                    // For each tip_any_ field, null, empty or "0" is stored as false and any other
                    // value, such as "3", is stored as true.
                    if (StringUtil.isEmptyOrNull(info.data.tip_any_msg) || info.data.tip_any_msg.equals("0")) {
                        App.getInstance().getPreUtils().tip_any_msg.setValue(false);
                    } else {
                        App.getInstance().getPreUtils().tip_any_msg.setValue(true);
                    }
                    if (StringUtil.isEmptyOrNull(info.data.tip_any_job_order) || info.data.tip_any_job_order.equals("0")) {
                        App.getInstance().getPreUtils().tip_any_job_order.setValue(false);
                    } else {
                        App.getInstance().getPreUtils().tip_any_job_order.setValue(true);
                    }
                    if (StringUtil.isEmptyOrNull(info.data.tip_any_job) || info.data.tip_any_job.equals("0")) {
                        App.getInstance().getPreUtils().tip_any_job.setValue(false);
                    } else {
                        App.getInstance().getPreUtils().tip_any_job.setValue(true);
                    }
                    if (StringUtil.isEmptyOrNull(info.data.tip_any_order) || info.data.tip_any_order.equals("0")) {
                        App.getInstance().getPreUtils().tip_any_order.setValue(false);
                    } else {
                        App.getInstance().getPreUtils().tip_any_order.setValue(true);
                    }
                    // The push flags are replaced with the server's values, so the next opening of
                    // this screen shows what the server holds.
                    App.getInstance().getPreUtils().is_jpush_live_address.setValue(info.data.is_jpush_live_address);
                    App.getInstance().getPreUtils().is_jpush_usual_address.setValue(info.data.is_jpush_usual_address);

                    App.getInstance().getPreUtils().code_self.setValue(info.data.code_self);
                    App.getInstance().getPreUtils().user_id.setValue(info.data.user_id);
                    App.getInstance().getPreUtils().icon_face.setValue(info.data.icon_face);
                    App.getInstance().getPreUtils().is_vip.setValue(info.data.isVip());
                    App.getInstance().getPreUtils().vip_expire.setValue(info.data.vip_expire);
                    App.getInstance().getPreUtils().showname.setValue(info.data.show_name);
                    App.getInstance().getPreUtils().showface.setValue(info.data.icon_face);
                    App.getInstance().getPreUtils().info_saved.setValue(info.data.info_saved);
                    // The stored token is replaced with the returned one, which later requests
                    // then send.
                    App.getInstance().getPreUtils().token.setValue(info.data.token);
                    // user_type "1" sets login_type 1. user_type "2" sets login_type 2 and picks
                    // fabu_type from user_type_sub "1" or "2". Sub "0" or any other value leaves
                    // fabu_type unchanged, and any other user_type leaves login_type unchanged.
                    if (info.data.user_type.equals("1")) {

                        App.getInstance().getPreUtils().login_type.setValue(1);
                    } else if (info.data.user_type.equals("2")) {
                        App.getInstance().getPreUtils().login_type.setValue(2);
                        if (!info.data.user_type_sub.equals("0")) {
                            if (info.data.user_type_sub.equals("1")) {
                                App.getInstance().getPreUtils().fabu_type.setValue(Config.POST_GEREN);
                            } else if (info.data.user_type_sub.equals("2")) {
                                App.getInstance().getPreUtils().fabu_type.setValue(Config.POST_QIYE);
                            }
                        }
                    }
                    // The screen closes only after the account data has been saved.
                    finish();
                } else {
                    ToastUtil.toast(context, info.msg);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // On failure nothing is written, so the push flags saved by setPush stay on the
                // server while local preferences keep their old values.
                hidDialog();
                linkError();
            }
        });
    }
}
