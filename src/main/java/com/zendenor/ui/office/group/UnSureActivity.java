package com.zendenor.ui.office.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.RoundImageView;
import com.telrara.URL;
import com.welvetec.AbLogUtil;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.DetailModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.job.RefuseActivity;
import com.zendenor.ui.mine.ZhifuActivity;
import com.zendenor.ui.office.ResumeActivity;
import com.zendenor.ui.other.PhotoShowActivity;
import com.zendenor.ui.talent.ComPJTalentActivity;

/**
 * 详情页
 */
public class UnSureActivity extends BaseActivity {
    private Context context;
    private String type_index = "";
    private String order_stat = "";
    private String type = "";
    private String order_stat_txt = "";
    private String jobs_id = "";
    private String order_id = "";
    private String job_stat = "";
    private String hunter_falce = "";
    private String user_id = "", isCanceled = "";
    private String from_hunter = "";
    private RoundImageView item_icon_small;
    private TextView item_id_small, hunner_name, hunner_work_year, hunner_jibie, order_name,
            hunner_max_edu, order_autho_1, order_autho_2, order_autho_3, order_autho_4, order_area,
            status_title, lookBtn, orderTimeL, orderTimeR, watting_desc, watting_desc_time_seconds,
            pingjia_by_company_tx;
    private LinearLayout title_bg_ll, tab_group;
    private ImageView hunner_sex;
    private TextView position_name, tech_title, work_years, express_money, live_address, other_tech;
    private RatingBar ratingBar_all;
    private Button tab1, tab2;
    private String pay_time_out_seconds = "";//支付限制
    private String agree_time_out_seconds = "";//同意限制
    private int TOTAL_TIME = 30;//默认30s
    private Handler timerHandler = new Handler();
    Runnable runnable = new Runnable() {

        public void run() {

            TOTAL_TIME = TOTAL_TIME - 1;

            if (TOTAL_TIME > 0) {

                watting_desc_time_seconds.setText(StringUtil.formatTime(TOTAL_TIME));

                timerHandler.postDelayed(this, 1000);

            } else {
                watting_desc_time_seconds.setText("00:00");
                timerHandler.removeCallbacks(runnable);

                tab_group.setVisibility(View.GONE);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_office_item_2);
        context = this;
        type_index = getIntent().getExtras().getString("type_index");
        order_stat = getIntent().getExtras().getString("order_stat");
        job_stat = getIntent().getExtras().getString("job_stat");
        order_id = getIntent().getExtras().getString("order_id");
        type = getIntent().getExtras().getString("type");
        jobs_id = getIntent().getExtras().getString("id");
        order_stat_txt = getIntent().getExtras().getString("order_stat_txt");
        initBar();
        initAttr();
        App.getInstance().reset();
        App.getInstance().addActivity(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                orderDetail(URL.publisher_detailJob);//猎企获取订单详情     
            }
        }, 500);
    }

    private void initBar() {
        setupNavigationBar(R.id.navigation_top_bar);
        addBackBtn(null);
        setTitle("职位详情");
    }

    private void initAttr() {
        watting_desc_time_seconds = (TextView) findViewById(R.id.watting_desc_time_seconds);
        watting_desc = (TextView) findViewById(R.id.watting_desc);
        status_title = (TextView) findViewById(R.id.status_title);
        title_bg_ll = (LinearLayout) findViewById(R.id.title_bg_ll);
        orderTimeL = (TextView) findViewById(R.id.order_time_2);
        orderTimeR = (TextView) findViewById(R.id.order_time);
        lookBtn = (TextView) findViewById(R.id.is_look_btn);
        lookBtn.setOnClickListener(this);
        ((TextView) findViewById(R.id.is_look_btn_2)).setVisibility(View.GONE);

        tab_group = (LinearLayout) findViewById(R.id.tab_group);
        tab1 = (Button) findViewById(R.id.tab_1);
        tab2 = (Button) findViewById(R.id.tab_2);
        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);

        ratingBar_all = (RatingBar) findViewById(R.id.ratingBar_all);
        pingjia_by_company_tx = (TextView) findViewById(R.id.pingjia_by_company_tx);
        pingjia_by_company_tx.setOnClickListener(this);


        orderAutho();


        status_title.setText(order_stat_txt);
        if (type.equals("0")) {
            if (App.getInstance().getPreUtils().login_type.getValue().intValue() != 2) {//非猎企
                orderTimeL.setVisibility(View.GONE);
                orderTimeR.setVisibility(View.VISIBLE);
                tab_group.setVisibility(View.VISIBLE);

                tab1.setText("拒绝");
                tab2.setText("同意");
            }
        } else if (type.equals("1")) {
            watting_desc.setText("请您于20分钟内付款，否则订单将取消");
            lookBtn.setVisibility(View.VISIBLE);
            orderTimeL.setVisibility(View.VISIBLE);
            orderTimeR.setVisibility(View.GONE);
            tab_group.setVisibility(View.VISIBLE);
            tab2.setVisibility(View.GONE);
            tab1.setText("立即支付");
        }


    }

    private void orderAutho() {
        order_autho_1 = (TextView) findViewById(R.id.order_autho_1);
        order_autho_2 = (TextView) findViewById(R.id.order_autho_2);
        order_autho_3 = (TextView) findViewById(R.id.order_autho_3);
        order_autho_4 = (TextView) findViewById(R.id.order_autho_4);

        order_name = (TextView) findViewById(R.id.order_name);
        order_area = (TextView) findViewById(R.id.order_area);
        item_id_small = (TextView) findViewById(R.id.item_id_small);
        item_icon_small = (RoundImageView) findViewById(R.id.item_icon_small);
        item_icon_small.setOnClickListener(this);


        hunner_name = (TextView) findViewById(R.id.hunner_name);
        hunner_sex = (ImageView) findViewById(R.id.hunner_sex);
        hunner_work_year = (TextView) findViewById(R.id.hunner_work_year);
        hunner_max_edu = (TextView) findViewById(R.id.hunner_max_edu);
        hunner_jibie = (TextView) findViewById(R.id.hunner_jibie);


        position_name = (TextView) findViewById(R.id.position_name);
        tech_title = (TextView) findViewById(R.id.tech_title);
        work_years = (TextView) findViewById(R.id.work_years);
        express_money = (TextView) findViewById(R.id.express_money);
        live_address = (TextView) findViewById(R.id.live_address);
        other_tech = (TextView) findViewById(R.id.other_tech);
    }

    private void refresh(DetailModel bean) {

        from_hunter = bean.data.target_hunter.from_hunter;

        user_id = bean.data.target_hunter.user_id;

        isCanceled = bean.data.target_hunter.cancel_msg;

        orderTimeL.setText(bean.data.job.update_time.split(" ")[0]);


        order_name.setText(StringUtil.formatStr(bean.data.job.position_name));
        order_area.setText(StringUtil.formatStr(bean.data.job.city_area_name));
        item_id_small.setText("ID:" + StringUtil.formatStr(bean.data.target_hunter.code_self).toUpperCase());
        ImageLoader.getInstance().displayImage(URL.BASE_IMG + bean.data.target_hunter.icon_face, item_icon_small, App.getInstance().getOptionsJ());
        hunter_falce = URL.BASE_IMG + bean.data.target_hunter.icon_face;

        hunner_name.setText(StringUtil.formatStr(bean.data.target_hunter.true_name));
        hunner_sex.setImageResource(bean.data.target_hunter.sex.equals("1") ? R.drawable.icon_nan : R.drawable.icon_nv);
        hunner_work_year.setText(StringUtil.formatStr(bean.data.target_hunter.age + "岁"));
        hunner_max_edu.setText(StringUtil.formatStr(bean.data.target_hunter.edu_max));
        hunner_jibie.setText(StringUtil.currentPJ(bean.data.target_hunter.score_sum));

        order_autho_1.setSelected(StringUtil.isEmptyOrNull(bean.data.target_hunter.id_card_uri) ? false : true);
        order_autho_2.setSelected(StringUtil.isEmptyOrNull(bean.data.target_hunter.edu_image_uri) ? false : true);
        order_autho_3.setSelected(StringUtil.isEmptyOrNull(bean.data.target_hunter.tech_title_image_uri) ? false : true);
        order_autho_4.setSelected(StringUtil.isEmptyOrNull(bean.data.target_hunter.other_image_uri) ? false : true);

        ratingBar_all.setRating(Float.parseFloat(bean.data.target_hunter.score_sum));

        position_name.setText(StringUtil.formatStr(bean.data.target_hunter.position_name));
        tech_title.setText(StringUtil.formatStr(bean.data.target_hunter.tech_title));
        work_years.setText(StringUtil.formatStr(bean.data.target_hunter.work_years));
        express_money.setText(StringUtil.formatStr(bean.data.target_hunter.express_money) + "元");
        live_address.setText(StringUtil.formatStr(bean.data.target_hunter.live_address));
        other_tech.setText(StringUtil.formatStr(bean.data.target_hunter.other_tech));

        order_stat = type = bean.data.target_hunter.order_stat;
        order_stat_txt = bean.data.order_stat_txt;
        status_title.setText(order_stat_txt);

        try {
            timerHandler.removeCallbacks(runnable);
        } catch (Exception e) {

        }
        if (type.equals("0")) {

            if (!StringUtil.isEmptyOrNull(isCanceled)) {
                tab_group.setVisibility(View.GONE);
            }

            if (from_hunter.equals("1")) {
                watting_desc.setText("请您在倒计时结束之前对该人才进行操作");

                agree_time_out_seconds = bean.data.target_hunter.agree_time_out_seconds;
                if (bean.data.target_hunter.agree_time_out_seconds.equals("0")) {
                    watting_desc_time_seconds.setText("00:00");
                } else {
                    TOTAL_TIME = Integer.parseInt(agree_time_out_seconds);
                    timerHandler.postDelayed(runnable, 0);
                }

                lookBtn.setVisibility(View.VISIBLE);
                orderTimeL.setVisibility(View.VISIBLE);
                orderTimeR.setVisibility(View.GONE);

                tab1.setText("拒绝");
                tab2.setText("同意");
                tab1.setBackgroundResource(R.drawable.btn_2);
                tab2.setBackgroundResource(R.drawable.btn_1);
            } else {

                try {
                    watting_desc.setText("请耐心等待求职者接单");

                    agree_time_out_seconds = bean.data.target_hunter.agree_time_out_seconds;
                    if (bean.data.target_hunter.agree_time_out_seconds.equals("0")) {
                        watting_desc_time_seconds.setText("00:00");
                    } else {
                        TOTAL_TIME = Integer.parseInt(agree_time_out_seconds);
                        timerHandler.postDelayed(runnable, 0);
                    }
                } catch (Exception e) {
                }

                lookBtn.setVisibility(View.VISIBLE);
                orderTimeL.setVisibility(View.VISIBLE);
                orderTimeR.setVisibility(View.GONE);
                tab_group.setVisibility(View.GONE);
            }
        } else if (type.equals("1")) {

            try {
                pay_time_out_seconds = bean.data.target_hunter.pay_time_out_seconds;
                watting_desc.setText("请您于20分钟内付款，否则订单将取消");
                if (bean.data.target_hunter.pay_time_out_seconds.equals("0")) {
                    watting_desc_time_seconds.setText("00:00");
                } else {

                    TOTAL_TIME = Integer.parseInt(pay_time_out_seconds);
                    timerHandler.postDelayed(runnable, 0);

                }
            } catch (Exception e) {

            }
            lookBtn.setVisibility(View.VISIBLE);
            orderTimeL.setVisibility(View.VISIBLE);
            orderTimeR.setVisibility(View.GONE);
            tab_group.setVisibility(View.VISIBLE);
            tab2.setVisibility(View.GONE);
            tab1.setText("立即支付");
        }


        money_pay = bean.data.job.money;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            timerHandler.removeCallbacks(runnable);
        } catch (Exception e) {

        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent = IIntent.getInstance();
        switch (v.getId()) {
            case R.id.tab_1:
                if (type.equals("0")) {
                    if (App.getInstance().getPreUtils().login_type.getValue().intValue() == 2) {//猎企

                        if (from_hunter.equals("1")) {
                            intent.setClass(context, RefuseActivity.class);
                            intent.putExtra("jobs_id", jobs_id);
                            intent.putExtra("type", type);
                            startActivity(intent);
                        }
                    }
                } else if (type.equals("1")) {
                    intent.setClass(context, ZhifuActivity.class);
                    intent.putExtra("order_id", order_id);
                    intent.putExtra("money_pay", money_pay);
                    startActivity(intent);
                } else {
                    intent.setClass(context, ResumeActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.tab_2:
                if (type.equals("0")) {
                    agreeJob();//猎企同意接单
                }
                break;
            case R.id.pingjia_by_company_tx:

                intent.setClass(context, ComPJTalentActivity.class);
                intent.putExtra("user_id", user_id);
                startActivity(intent);
                break;
            case R.id.item_icon_small:

                intent.setClass(context, PhotoShowActivity.class);
                intent.putExtra("img_str", hunter_falce);
                startActivity(intent);

                break;
            case R.id.is_look_btn:

                intent.setClass(context, OfficeDetailActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("id", jobs_id);
                intent.putExtra("type_index", type_index);
                intent.putExtra("order_stat", order_stat);
                intent.putExtra("job_stat", job_stat);
                intent.putExtra("order_id", order_id);
                intent.putExtra("order_stat_txt", order_stat_txt);
                startActivity(intent);
                break;
        }
    }


    /**
     * 猎企 获取订单详情 
     */
    private void orderDetail(String url) {
        RequestParams params = new RequestParams();
        params.put("id", jobs_id);
        params.put("order_id", order_id);
        params.put("token", App.getInstance().getPreUtils().token.getValue());

        showDialog();
        AbLogUtil.d(url);
        IHttp.getInstance(context).post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                hidDialog();
                AbLogUtil.d(content);
                DetailModel bean = JSONObject.parseObject(content, DetailModel.class);
                if (bean.flag()) {
                    refresh(bean);
                } else {
                    ToastUtil.toast(context, bean.msg);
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


    /**
     * 猎企同意接单
     */
    private void agreeJob() {
        RequestParams params = new RequestParams();
        String url = "";
        if (App.getInstance().getPreUtils().login_type.getValue().intValue() == 2) {//猎企
            url = URL.publisher_agreeJob;
        }

        params.put("id", jobs_id);
        params.put("token", App.getInstance().getPreUtils().token.getValue());

        showDialog();
        AbLogUtil.d(url);
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    hidDialog();
                    AbLogUtil.d(content);
                    JSONObject json = JSONObject.parseObject(content);
                    if (json.getString("code").equals("0")) {

                        new Handler().postDelayed(new Runnable() {
                            public void run() {

                                orderDetail(URL.publisher_detailJob);//猎企获取订单详情        
                            }
                        }, 500);
                    }
                    ToastUtil.toast(context, json.getString("msg"));
                } catch (Exception e) {
                    linkError();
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

    private String money_pay = "";//去支付页面
}
