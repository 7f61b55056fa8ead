/*
 * Shows the detail screen for one order, built from a server response. onCreate reads the intent
 * extras and binds every view; onResume then posts a detail request through jobsIntro, and a
 * successful reply is parsed into a DetailModel that refreshAttr writes into the views. The stored
 * login_type picks both the endpoint and which part of the response is shown: value 2 reads
 * target_hunter plus target_job or job, and any other value reads data.item. Clicks open the
 * resume or photo screens with user_id, img_str and hunter_face, which only refreshAttr's
 * login_type 2 branch fills. Views must therefore be bound before the first response arrives,
 * which onCreate does before onResume runs.
 */
package com.zendenor.ui.office.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.RoundImageView;
import com.telrara.URL;
import com.welvetec.AbLogUtil;
import com.welvetec.IIntent;
import com.welvetec.StringUtil;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.DetailModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.office.ResumeActivity;
import com.zendenor.ui.other.PhotoShowActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * View fields are bound once during onCreate and rewritten by refreshAttr after every successful
 * response.
 */
public class OrderCancelActivity extends BaseActivity {

    private TextView content_desc,        //  取消原因
            position_zhicheng,            // 专业职称
            position_work_year,        // 工作年限
            business_image_uri_uploaded,
            position_name_zhicheng,    // 职位名称
            work_des,                    // 要求描述
            work_address,                // 工作地址
            order_id_str_text,
            is_send_job,
            order_name,
            zhaopingfang_text,
            order_area,
            order_time,
            daiyu,
            hunner_name,
            hunner_max_edu,
            hunner_work_year,
            order_autho_1, order_autho_2, order_autho_3, order_autho_4,
            item_id_small,
            status_title,
            content_title,
            hunner_jibie,
            worktime;

    private Context context;

    private LinearLayout title_bg_ll,
            zhaopingfang_ll,
            order_id_str_ll;

    /**
     * type drives the header text in initAttr and click behaviour: "2" gives the withdrawal
     * labels, and "4" or "7" give the green header. The caller must supply it, because initAttr
     * and orderAutho call type.equals on it.
     */
    private String type                    = "";
    private String jobs_id                = "";    // 职位列表id
    private String order_stat_txt        = "";
    private String order_id                = "";

    /**
     * Bundle.getBoolean returns false when the extra is absent, so this initial true is always
     * replaced in onCreate.
     */
    private boolean fromFabu = true;
    private RatingBar ratingBar_all;
    private RoundImageView item_icon_small;
    private ImageView hunner_sex;
    /**
     * All three stay empty until refreshAttr's login_type 2 branch runs. onClick passes them on
     * unchanged, so a click before loading, or under another login type, sends empty strings.
     */
    private String user_id = "", img_str = "", hunter_face = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_cancel_layout);

        context = this;

        type            = getIntent().getExtras().getString("type");
        jobs_id         = getIntent().getExtras().getString("id");
        order_id        = getIntent().getExtras().getString("order_id");
        fromFabu = getIntent().getExtras().getBoolean("fromFabu");
        order_stat_txt  = getIntent().getExtras().getString("order_stat_txt");

        // initAttr needs type already read, and all three binders must finish before onResume's
        // request can reach refreshAttr.
        initBar();
        initAttr();
        orderAutho();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request is sent on every resume, so returning from ResumeActivity or
        // PhotoShowActivity fetches the order again and redraws it.
        jobsIntro();
    }

    private void initBar() {
        setupNavigationBar(R.id.navigation_top_bar);
        addBackBtn(null);
        setTitle("订单详情");
    }

    private void initAttr() {
        ((RelativeLayout) findViewById(R.id.group_item_olny_persion)).setOnClickListener(this);
        title_bg_ll = (LinearLayout) findViewById(R.id.title_bg_ll);
        content_title = (TextView) findViewById(R.id.content_title);
        status_title = (TextView) findViewById(R.id.status_title);
        // Only types "2", "4" and "7" change the header; any other value keeps the layout's own
        // text and colours.
        if (type.equals("2")) {
            content_title.setText("撤单说明");
            status_title.setText("撤单申请");
        } else if (type.equals("4") || type.equals("7")) {

            ((TextView) findViewById(R.id.is_show_tishi))
                    .setVisibility(View.GONE);

            status_title.setTextColor(getResources().getColor(R.color.green));
            title_bg_ll.setBackgroundColor(getResources().getColor(R.color.green));
            // The status text from the intent shows at once; refreshAttr replaces it with the
            // server's text when order_stat is "6".
            status_title.setText(order_stat_txt);
        }

        initAtt();
    }

    private void initAtt() {
        zhaopingfang_ll = (LinearLayout) findViewById(R.id.zhaopingfang_ll);
        zhaopingfang_text = (TextView) findViewById(R.id.zhangpinfang_text);
        order_id_str_ll = (LinearLayout) findViewById(R.id.order_id_str_ll);
        order_id_str_text = (TextView) findViewById(R.id.order_id_str_text);
        is_send_job = (TextView) findViewById(R.id.is_send_job);
        content_desc 					= (TextView) findViewById(R.id.content_desc);
        position_work_year          	= (TextView) findViewById(R.id.position_work_year);
        position_zhicheng 				= (TextView) findViewById(R.id.position_zhicheng);
        position_name_zhicheng 		    = (TextView) findViewById(R.id.position_name_zhicheng);
        business_image_uri_uploaded 	= (TextView) findViewById(R.id.business_image_uri_uploaded);
        work_address          			= (TextView) findViewById(R.id.work_address);
        work_des                        = (TextView) findViewById(R.id.work_des);
        worktime 						= (TextView) findViewById(R.id.worktime);
        daiyu 							= (TextView) findViewById(R.id.daiyu);
        order_time 						= (TextView) findViewById(R.id.order_time);
        order_area 						= (TextView) findViewById(R.id.order_area);
        order_name 						= (TextView) findViewById(R.id.order_name);
    }

    private void refreshAttr(DetailModel bean) {
        // Value 2 is the branch jobsIntro treats as the employer side; every other value reads
        // only bean.data.item.
        if (App.getInstance().getPreUtils().login_type.getValue() == 2) {

            user_id = bean.data.target_hunter.user_id;
            // img_str and hunter_face get the same face URL, so both click targets open the same
            // picture.
            img_str = URL.BASE_IMG + bean.data.target_hunter.icon_face;
            item_id_small.setText("ID:" + StringUtil.formatStr(bean.data.target_hunter.code_self).toUpperCase());
            ImageLoader.getInstance().displayImage(URL.BASE_IMG + bean.data.target_hunter.icon_face, item_icon_small,
                    App.getInstance().getOptionsJ());

            hunter_face = URL.BASE_IMG + bean.data.target_hunter.icon_face;
            hunner_name.setText(StringUtil.formatStr(bean.data.target_hunter.true_name));
            // Sex "1" selects icon_nan and any other value selects icon_nv.
            hunner_sex.setImageResource(bean.data.target_hunter.sex.equals("1") ? R.drawable.icon_nan : R.drawable.icon_nv);
            hunner_work_year.setText(StringUtil.formatStr(bean.data.target_hunter.age + "岁"));
            hunner_max_edu.setText(StringUtil.formatStr(bean.data.target_hunter.edu_max));
            // The empty check keeps parseFloat off blank scores. A non-numeric score would throw
            // out of refreshAttr into the handler's catch, leaving the later views unfilled.
            if (!StringUtil.isEmptyOrNull(bean.data.target_hunter.score_sum)) {
                hunner_jibie.setText(StringUtil.currentPJ(bean.data.target_hunter.score_sum));
                ratingBar_all.setRating(Float.parseFloat(bean.data.target_hunter.score_sum));
            }
            // Each badge is selected when its matching document URI is non-empty.
            order_autho_1.setSelected(!StringUtil.isEmptyOrNull(bean.data.target_hunter.id_card_uri));
            order_autho_2.setSelected(!StringUtil.isEmptyOrNull(bean.data.target_hunter.edu_image_uri));
            order_autho_3.setSelected(!StringUtil.isEmptyOrNull(bean.data.target_hunter.tech_title_image_uri));
            order_autho_4.setSelected(!StringUtil.isEmptyOrNull(bean.data.target_hunter.other_image_uri));
            // Falls back to the job's position name; the try absorbs the exception when target_job
            // is null.
            if (!StringUtil.isEmptyOrNull(bean.data.target_hunter.position_name)) {
                position_name_zhicheng.setText(StringUtil.formatStr(bean.data.target_hunter.position_name));
            } else {
                try {
                    position_name_zhicheng.setText(StringUtil.formatStr(bean.data.target_job.position_name));
                } catch (Exception e) {

                }
            }
            try {
                // The order number row is made visible only when a value is present, and the try
                // absorbs any exception from reading it.
                if (!StringUtil.isEmptyOrNull(bean.data.target_hunter.order_id_str)) {
                    order_id_str_text.setText(StringUtil.formatStr(bean.data.target_hunter.order_id_str));
                    order_id_str_ll.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {

            }
            try {
                // Same pattern as above: the publisher row is shown only for a non-empty name, and
                // an exception such as a null target_job is absorbed.
                if (!StringUtil.isEmptyOrNull(bean.data.target_job.publisher_name)) {
                    zhaopingfang_text.setText(StringUtil.formatStr(bean.data.target_job.publisher_name));
                    zhaopingfang_ll.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {

            }
            position_zhicheng.setText(StringUtil.formatStr(bean.data.target_hunter.tech_title));
            if (!StringUtil.isEmptyOrNull(bean.data.target_hunter.work_years)) {
                position_work_year.setText(StringUtil.formatStr(bean.data.target_hunter.work_years));
            }

            // target_job wins when present, otherwise job. The same test later picks whose cancel
            // message is shown.
            DetailModel.Data.Item refreshData;
            if (bean.data.target_job != null) {
                refreshData = bean.data.target_job;
            } else {
                refreshData = bean.data.job;
            }

            order_name.setText(StringUtil.formatStr(refreshData.position_name));
            order_area.setText(StringUtil.formatStr(refreshData.city_area_name));
            // Splitting on the first space keeps only the date part of a "date time" string.
            order_time.setText(StringUtil.formatStr(refreshData.update_time).split(" ")[0]);

            try {
                is_send_job.setText(refreshData.is_send_job.equals("0") ? "抢单" : "找人");
            } catch (Exception e) {
            }
            daiyu.setText(StringUtil.formatStr(refreshData.money) + "元/天");

            // End time is start plus 9 hours: 24*60*60*1000 = 86,400,000 ms, times 9/24 gives
            // 32,400,000 ms. A start of "… 08:00:00" shows as "… 08:00 - 17:00:00", because
            // substring drops the trailing ":00" seconds. A ParseException leaves worktime
            // unchanged.
            String date = refreshData.start_time;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                long t = sdf.parse(date).getTime();
                // 开始时间加9小时为结束时间
                long a = ((long) (24 * 60 * 60 * 1000 * (9.0 / 24)));
                t = t + a;
                Date d = new Date(t);
                String currStr = sdf.format(d);

                worktime.setText(date.substring(0, date.length() - 3)
                        + " - " + currStr.split(" ")[1]
                        + "(一天工作时间为正常8小时工作时间外还包含1小时休息吃饭时间)");

            } catch (ParseException e) {
            }

            // The cancel message comes from the job when target_job exists, otherwise from the
            // hunter record.
            if(bean.data.target_job!=null){
                content_desc.setText(StringUtil.formatStr(refreshData.cancel_msg));
            }else{
                content_desc.setText(StringUtil.formatStr(bean.data.target_hunter.cancel_msg));
            }
            try {
                // For order status "6" the breach message overwrites the cancel message set just
                // above.
                if (bean.data.target_hunter.order_stat.equals("6")) {
                    content_desc.setText(StringUtil.formatStr(bean.data.target_hunter.breach_msg));
                }
            } catch (Exception e) {
            }
            work_des.setText(StringUtil.formatStr(refreshData.work_des));
            work_address.setText(StringUtil.formatStr(refreshData.work_address));
        } else {
            DetailModel.Data.Item item = bean.data.item;
            // An upload flag of "0" gets the kuang_bg2 background with white text; any other value
            // keeps the layout style.
            if (item.business_image_uri_uploaded.equals("0")) {
                business_image_uri_uploaded.setBackgroundResource(R.drawable.kuang_bg2);
                business_image_uri_uploaded.setTextColor(getResources().getColor(R.color.white));
            }

            try {
                // Publisher type "2" labels the badge "营业执照副本" and every other value labels it
                // "身份证"; a null type is absorbed and the label keeps its layout text.
                if (item.publish_user_type.equals("2")) {
                    business_image_uri_uploaded.setText("营业执照副本");
                } else {
                    business_image_uri_uploaded.setText("身份证");
                }
            } catch (Exception e) {
            }

            daiyu.setText(StringUtil.formatStr(item.money) + "元/天");
            order_name.setText(StringUtil.formatStr(item.position_name));
            order_area.setText(StringUtil.formatStr(item.city_area_name));
            // Here update_time is checked for empty or null before the split, so a missing value
            // shows as blank.
            order_time.setText(StringUtil.isEmptyOrNull(item.update_time) ? "" : item.update_time.split(" ")[0]);

            String date = item.start_time;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                long t = sdf.parse(date).getTime();
                // 开始时间加9小时为结束时间
                long a = ((long) (24 * 60 * 60 * 1000 * (9.0 / 24)));
                t = t + a;
                Date d = new Date(t);
                String currStr = sdf.format(d);

                worktime.setText(date.substring(0, date.length() - 3)
                        + " - " + currStr.split(" ")[1]
                        + "(一天工作时间为正常8小时工作时间外还包含1小时休息吃饭时间)");

            } catch (ParseException e) {
            }

            // "0" shows "抢单" and any other value shows "找人".
            is_send_job.setText(item.is_send_job.equals("0") ? "抢单" : "找人");
            work_des.setText(StringUtil.formatStr(item.work_des));
            work_address.setText(StringUtil.formatStr(item.work_address));
        }

        // This runs after both branches, so target_hunter must be present even in the non-employer
        // branch. Status "6" hides the tip and replaces the intent's status text with the
        // server's.
        if (bean.data.target_hunter.order_stat.equals("6")) {
            ((TextView) findViewById(R.id.is_show_tishi)).setVisibility(View.GONE);
            status_title.setText(bean.data.target_hunter.order_stat_txt);
        }

    }

    /**
     * Binds the hunter card views that refreshAttr's employer branch writes; it must run before
     * any response arrives.
     */
    private void orderAutho() {
        ratingBar_all = (RatingBar) findViewById(R.id.ratingBar_all);
        order_autho_1 = (TextView) findViewById(R.id.order_autho_1);
        order_autho_2 = (TextView) findViewById(R.id.order_autho_2);
        order_autho_3 = (TextView) findViewById(R.id.order_autho_3);
        order_autho_4 = (TextView) findViewById(R.id.order_autho_4);
        item_id_small = (TextView) findViewById(R.id.item_id_small);
        item_icon_small = (RoundImageView) findViewById(R.id.item_icon_small);
        item_icon_small.setOnClickListener(this);
        hunner_name = (TextView) findViewById(R.id.hunner_name);
        hunner_sex = (ImageView) findViewById(R.id.hunner_sex);
        hunner_work_year = (TextView) findViewById(R.id.hunner_work_year);
        hunner_max_edu = (TextView) findViewById(R.id.hunner_max_edu);
        hunner_jibie = (TextView) findViewById(R.id.hunner_jibie);

        // The ID text opens the photo only for type "2", while the icon is clickable for every
        // type.
        if (type.equals("2")) {
            item_id_small.setOnClickListener(this);
        }
    }

    private void jobsIntro() {
        // The dialog opened here is closed in both onSuccess and onFailure.
        showDialog();

        RequestParams params = new RequestParams();
        // The stored login token goes with the job id and order id taken from the intent.
        params.put("token", App.getInstance().getPreUtils().token.getValue());
        params.put("id", jobs_id);
        params.put("order_id", order_id);

        String url = null;
        // Login type 2 with fromFabu uses publisher_detailJob and without it uses
        // publisher_orderDetail; every other login type uses detailJob.
        if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
            if (fromFabu) {
                url = URL.publisher_detailJob;            // 雇主
            } else {
                url = URL.publisher_orderDetail;        // 雇主
            }
        } else {
            url = URL.detailJob;    // 猎人
        }

        // Logs the full request as a query-string style line, token included.
        AbLogUtil.d(url + "?" + params.toString());

        IHttp.getInstance(context).post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                super.onSuccess(statusCode, responseString);

                AbLogUtil.d(responseString);

                // The dialog is hidden before parsing, so a parse or display error cannot leave it
                // showing.
                hidDialog();

                try {
                    // A false flag only toasts the server msg. An exception from parsing or from
                    // refreshAttr is only printed, which can leave the views partly filled.
                    DetailModel data = JSONObject.parseObject(responseString, DetailModel.class);
                    if (data.flag()) {
                        refreshAttr(data);
                    } else {
                        ToastUtil.toast(context, data.msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String responseString) {
                super.onFailure(throwable, responseString);

                // The dialog is closed before linkError runs, so the screen does not stay blocked
                // after a network failure.
                hidDialog();
                linkError();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent = IIntent.getInstance();
        switch (v.getId()) {
            // For type "2" the resume screen also gets hidButton set through the "hidBtn" extra,
            // and user_id is empty until the employer branch has loaded.
            case R.id.group_item_olny_persion:
                intent.setClass(context, ResumeActivity.class);
                if (type.equals("2"))
                    intent.putExtra("hidBtn", true);
                intent.putExtra("id", user_id);
                startActivity(intent);
                break;

            // Reachable only for type "2", since orderAutho registers this listener for that type
            // alone.
            case R.id.item_id_small:
                intent.setClass(context, PhotoShowActivity.class);
                intent.putExtra("img_str", img_str);
                startActivity(intent);
                break;

            // Opens the same face URL as the ID click, because refreshAttr gives hunter_face the
            // same value as img_str.
            case R.id.item_icon_small:
                intent.setClass(context, PhotoShowActivity.class);
                intent.putExtra("img_str", hunter_face);
                startActivity(intent);
                break;
        }
    }

}
