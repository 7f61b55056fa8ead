/*
 * Shows a paged, pull-to-refresh list of positions and sends the tapped one as a job invitation to
 * the hunter whose id arrives in the "user_id" intent extra. Pulling down resets the page counter
 * and pulling up advances it. Either one waits 500 ms, and then getData posts to job_queryJob with
 * an offset of size * 10. The response clears the list on the first page, stops both pull
 * animations and appends the returned items. Tapping a row stores its id in job_id, and sendJob
 * posts job_id and hunter_id to OrderPublish_sendJob. A dialog then shows the result, and clicking
 * its content closes the activity.
 */
package com.zendenor.ui.office;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.dialog.SweetAlertDialog;
import com.telrara.pullview.PullToRefreshView;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.DetailModel;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.near.adapter.PositionAdapter;

/**
 * 描述: 选择职位
 */
public class ChoiceOfficeActivity extends BaseActivity {
    private Context context;
    private ListView listView;
    private PositionAdapter adapter;
    private PullToRefreshView mAbPullToRefreshView = null;

    /**
     * Set from the tapped item just before sendJob reads it.
     */
    private String job_id = "";   //职位id
    /**
     * Read from the "user_id" extra in onCreate and sent as hunter_id.
     */
    private String user_id = "";  //猎人id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choice_office_layout);
        context = this;
        initBar();
        initListAttr();
        // getExtras() is read without a check, so the activity must be started with an extras
        // bundle.
        user_id = getIntent().getExtras().getString("user_id");

        // Starts the header refresh 500 ms after creation, by which time initListAttr has
        // registered the refresh listeners.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mAbPullToRefreshView.headerRefreshing();
            }
        }, 500);
    }

    private void initBar(){
        setupNavigationBar(R.id.navigation_top_bar);
        addBackBtn(null);
        setTitle("选择职位");
    }

    private void initListAttr(){
        adapter = new PositionAdapter(context);
        // Set before setAdapter because setChoice does not redraw the list itself.
        adapter.setChoice(true);
        listView = (ListView) findViewById(R.id.my_listview);
        listView.setAdapter(adapter);
        mAbPullToRefreshView = (PullToRefreshView) findViewById(R.id.mPullRefreshView);
        mAbPullToRefreshView.setLoadMoreEnable(true);
        mAbPullToRefreshView.setPullRefreshEnable(true);

        mAbPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                onPullDown();
            }
        });
        mAbPullToRefreshView.setOnFooterLoadListener(new PullToRefreshView.OnFooterLoadListener() {
            @Override
            public void onFooterLoad(PullToRefreshView view) {
                onPullUp();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DetailModel.Data.Item bean = adapter.getItem(i);
                job_id = bean.id;
                sendJob();
            }
        });

        mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
        mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(getResources().getDrawable(R.drawable.progress_circular));
    }
    /**
     * Zero-based page index: 0 is the first page and each pull-up adds one, while failed or
     * rejected loads step it back.
     */
    private int size = 0;
    private void onPullUp(){
        // Incremented before the request so getData asks for the next page. On failure it is
        // stepped back, so another pull-up retries the same page.
        size ++;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                getData();
            }
        }, 500);
    }
    private void onPullDown(){
        // Resetting to 0 makes the next response clear the list in stop before the new items are
        // added.
        size = 0;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                getData();
            }
        }, 500);
    }

    private void getData(){
        RequestParams params = new RequestParams();
        // The offset moves in steps of 10 whatever Config.PAGE_SIZE is, so a size of 2 requests
        // offset 20.
        params.put("offset",String.valueOf(size * 10));
        params.put("length", Config.PAGE_SIZE);
        params.put("job_group_type", "1");
        params.put("is_send_job", "1");
        AbLogUtil.d(URL.job_queryJob + "?" + params.toString());
        // The token is added after the log line is built, so the logged query does not contain it.
        params.put("token",App.getInstance().getPreUtils().token.getValue());
        IHttp.getInstance(context).post(URL.job_queryJob, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                // stop runs before the body is checked, so a first-page response empties the list
                // even when it reports an error or no items.
                stop();
                AbLogUtil.d(content);
                DetailModel info = JSONObject.parseObject(content, DetailModel.class);
                if (!info.flag()) {
                    // A rejected page is not counted, so the next pull-up asks for the same offset
                    // again.
                    if (size > 0) {
                        size--;
                    }
                    ToastUtil.toast(context, info.msg);
                    return;
                }
                // An empty result only shows a toast, leaving the list as stop left it.
                if(info.data == null || info.data.item_list == null || info.data.item_list.size() <= 0){
                    ToastUtil.toast(context,"暂无职位");
                    return;
                }
                bindData(info);

            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                stop();
                if (size > 0) {
                    size--;
                }
                linkError();
            }
        });
    }

    private void stop(){
        // Only a first-page load replaces the list; later pages are appended by bindData.
        if(size == 0)adapter.clear();
        mAbPullToRefreshView.onHeaderRefreshFinish();
        mAbPullToRefreshView.onFooterLoadFinish();
    }

    private void bindData(DetailModel info){
        adapter.addAll(info.data.item_list);
    }

    private void sendJob(){
        RequestParams params = new RequestParams();
        params.put("job_id", job_id);
        params.put("hunter_id", user_id);
        AbLogUtil.d(URL.OrderPublish_sendJob + "?" + params.toString());
        params.put("token",App.getInstance().getPreUtils().token.getValue());
        showDialog();
        // This request uses a new AsyncHttpClient rather than IHttp, which getData uses.
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(URL.OrderPublish_sendJob,params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                AbLogUtil.d(content);
                // The progress dialog opened by showDialog is hidden first in both callbacks.
                hidDialog();
                JSONObject json = JSONObject.parseObject(content);
                // A code of "0" is treated as success; any other code shows the server's msg text
                // in the failure dialog.
                if (json.getString("code").equals("0")) {
                   sendOffice();
                }else {
                   sendFailed(json.getString("msg"));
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
     * Shows the server message, and clicking the dialog content closes this activity without
     * sending anything further.
     */
    private void sendFailed(String msg){
        SweetAlertDialog dl = new SweetAlertDialog(context, 3);
        dl.show();
        dl.setTishi(msg);
        dl.setContentclick(new SweetAlertDialog.contentClick() {
            public void click() {
                finish();
            }
        });
    }

    /**
     * Confirms the invitation was sent, and clicking the dialog content closes this activity.
     */
    private void sendOffice(){
        SweetAlertDialog dl = new SweetAlertDialog(context, 3);
        dl.show();
        dl.setTishi("已经将您的职位邀请发送给该求职者，请耐心等待求职者确认");
        dl.setContentclick(new SweetAlertDialog.contentClick() {
            public void click() {
                finish();
            }
        });
    }
}
