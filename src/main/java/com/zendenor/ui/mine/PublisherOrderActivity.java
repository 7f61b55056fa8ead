/*
 * Shows the publisher's orders under three tabs, indexed 0, 1 and 2, with a cursor image that
 * slides under the selected tab and a pull-to-refresh list that loads pages from the order-list
 * endpoint. A tab click goes through check, which moves the cursor, sets the adapter's mode,
 * empties the list and starts a header refresh. Pull-down and pull-up set the page counter and
 * then call getData, whose reply rows are appended to the adapter. The fields type_index and size
 * decide which order group and which page each request asks for, and are shared by the click,
 * refresh and reply code. Tapping a row opens a cancel screen on tab 2 and a deal screen on the
 * other tabs.
 */
package com.zendenor.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.IHttp;
import com.telrara.URL;
import com.telrara.pullview.PullToRefreshView;
import com.welvetec.AbLogUtil;
import com.welvetec.Config;
import com.welvetec.IIntent;
import com.welvetec.ToastUtil;
import com.welvetec.UIUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.model.DetailModel;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.mine.adapter.OrderAdapter;
import com.zendenor.ui.office.group.OrderCancelActivity;
import com.zendenor.ui.office.group.OrderDealActivity;

public class PublisherOrderActivity extends BaseActivity {

    private Context context = null;

    private OrderAdapter adapter;

    /**
     * Lets onResume skip its reload on the first resume after onCreate, since initAttr already
     * schedules the first check.
     */
    private boolean isFirst = true;

    private ListView listView;

    private PullToRefreshView mAbPullToRefreshView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_layout);
        context = this;
        initBar();
        initAttr();
        initListAttr();
        App.getInstance().reset();
        App.getInstance().addActivity(this);
    }

    private void initBar() {
        setupNavigationBar(R.id.navigation_top_bar);
        addBackBtn(null);
        setTitle("我的订单");
    }

    private ImageView img_cursor1;
    private int screenW;

    private void initAttr() {
        screenW = UIUtil.getScreenWidth(context);

        img_cursor1 = (ImageView) findViewById(R.id.cursor_1);

        tv_guid1 = (TextView) findViewById(R.id.tv_guid1);
        tv_guid2 = (TextView) findViewById(R.id.tv_guid2);
        tv_guid3 = (TextView) findViewById(R.id.tv_guid3);

        tv_guid1.setOnClickListener(this);
        tv_guid2.setOnClickListener(this);
        tv_guid3.setOnClickListener(this);

        ((RelativeLayout) findViewById(R.id.rl_guide1)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rl_guide2)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rl_guide3)).setOnClickListener(this);

        // Wait for the tabs to be measured before sizing the cursor
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs 200 ms after setup. It sizes the cursor from tv_guid3's measured width and
                // the cursor drawable's width and height, centres it in the first third, then
                // selects the current tab, which also loads its first page.
                UIUtil.setImageViewParams(context, img_cursor1, tv_guid3.getMeasuredWidth(), UIUtil.getImageWidthHeight(context, R.drawable.cursor)[0], UIUtil.getImageWidthHeight(context, R.drawable.cursor)[1],
                        4);
                InitImageView(tv_guid3.getMeasuredWidth());
                check(type_index);
            }
        }, 200);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes reload only on tab 0 or when App.isPublisherDeleteJob is set. In the
        // second case the screen jumps to tab 2 and clears the flag, so the jump happens once per
        // flag.
        if (isFirst) {
            isFirst = false;
        } else {
            if (type_index == 0 || App.isPublisherDeleteJob) {
                if (App.isPublisherDeleteJob) {
                    type_index = 2;
                    App.isPublisherDeleteJob = false;
                }
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        check(type_index);
                    }
                }, 500);
            }
        }
    }

    private TextView tv_guid1;
    private TextView tv_guid2;
    private TextView tv_guid3;

    /**
     * Left margin that centres the cursor within one third of the screen width, set by
     * InitImageView.
     */
    int offset = 0;
    /**
     * Last x position of the cursor, used as the start of the next slide. Field initialisers run
     * before onCreate, when screenW and offset are still 0, so it starts at 0.
     */
    private int current_point = screenW / 3 + offset;
    /**
     * Selected tab. It is sent to the server as type_index + 1, so 0 to 2 become order groups 1 to
     * 3.
     */
    private int type_index = 0;

    /**
     * Computes offset from the cursor width and shifts the cursor image by it through a
     * translation matrix. For example, screenW 1080 and bmpW 200 give (360 - 200) / 2 = 80.
     */
    private void InitImageView(int bmpW) {

        offset = ((screenW / 3) - bmpW) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        img_cursor1.setImageMatrix(matrix);
    }

    /**
     * Pull-down is routed to onPullDown, which restarts at page 0. Pull-up is routed to onPullUp,
     * which asks for the next page. Both spinners use the circular progress drawable.
     */
    private void initListAttr() {
        listView = (ListView) this.findViewById(R.id.my_listview);
        mAbPullToRefreshView = (PullToRefreshView) this.findViewById(R.id.mPullRefreshView);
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
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                DetailModel.Data.Item bean = adapter.getItem(index);
                Intent intent = IIntent.getInstance();
                // Tab 2 opens OrderCancelActivity with the tab as a String extra. Tabs 0 and 1
                // open OrderDealActivity with the tab as an int extra and isshowMobile true. Both
                // receive the row's id under "id" and "order_id", plus its status and status text.
                if (type_index == 2) {
                    intent.setClass(context, OrderCancelActivity.class);
                    intent.putExtra("fromFabu", false);
                    intent.putExtra("type", String.valueOf(type_index));
                } else {
                    intent.setClass(context, OrderDealActivity.class);
                    intent.putExtra("type", type_index);

                    intent.putExtra("isshowMobile", true);
                }
                intent.putExtra("order_stat_txt", bean.order_stat_txt);
                intent.putExtra("order_stat", bean.order_stat);
                intent.putExtra("id", bean.id);
                intent.putExtra("order_id", bean.id);
                startActivity(intent);
            }
        });
        mAbPullToRefreshView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
        mAbPullToRefreshView.getFooterView().setFooterProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
        adapter = new OrderAdapter(context);
        listView.setAdapter(adapter);
    }

    /**
     * The cursor slides to offset, screenW / 3 + offset or screenW * 2 / 3 + offset. With screenW
     * 1080 and offset 80 these are 80, 440 and 800. Any index other than 0 or 1 is handled as tab
     * 2.
     */
    @SuppressWarnings("deprecation")
    private void check(int index) {
        type_index = index;
        Animation animation = null;
        if (index == 0) {
            animation = new TranslateAnimation(current_point, offset, 0, 0);
            current_point = offset;
            tv_guid1.setSelected(true);
            tv_guid2.setSelected(false);
            tv_guid3.setSelected(false);

            // Only tab 0 puts the adapter in publisher-order mode. The other two tabs turn it off.
            adapter.setPublisherOrderStatue(true);
        } else if (index == 1) {
            animation = new TranslateAnimation(current_point, screenW / 3 + offset, 0, 0);
            current_point = screenW / 3 + offset;
            tv_guid1.setSelected(false);
            tv_guid2.setSelected(true);
            tv_guid3.setSelected(false);

            adapter.setPublisherOrderStatue(false);
        } else {
            animation = new TranslateAnimation(current_point, screenW * 2 / 3 + offset, 0, 0);
            current_point = screenW * 2 / 3 + offset;
            tv_guid1.setSelected(false);
            tv_guid2.setSelected(false);
            tv_guid3.setSelected(true);

            adapter.setPublisherOrderStatue(false);
        }
        // Keeps the cursor at its end position after the 300 ms slide instead of jumping back.
        animation.setFillAfter(true);
        animation.setDuration(300);
        img_cursor1.startAnimation(animation);

        // Old rows are removed at once. The header refresh is started 500 ms later.
        adapter.clear();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mAbPullToRefreshView.headerRefreshing();
            }
        }, 500);
    }

    @Override
	public void onClick(View v) {
        super.onClick(v);
        // The tab text and its surrounding layout both select the same tab.
        switch (v.getId()) {
			case R.id.rl_guide1:
			case R.id.tv_guid1:
                type_index = 0;
                check(type_index);
                break;
            case R.id.rl_guide2:
			case R.id.tv_guid2:
                type_index = 1;
                check(type_index);
                break;
            case R.id.rl_guide3:
			case R.id.tv_guid3:
                type_index = 2;
                check(type_index);
                break;

            default:
                break;
        }
    }

    /**
     * Zero-based page number. getData asks for offset size * 10, so size 2 requests rows from
     * offset 20.
     */
    private int size = 0;

    private void onPullDown() {
        // Restarts paging at the first page before the delayed load.
        size = 0;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                getData();
            }
        }, 500);
    }

    private void onPullUp() {
        // Advances the page before loading. An empty or failed reply moves it back, so the next
        // pull asks for the same page again.
        size++;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                getData();
            }
        }, 500);
    }

    private void getData() {
        RequestParams params = new RequestParams();
        params.put("offset", String.valueOf((size * 10)));
        params.put("length", Config.PAGE_SIZE);
        params.put("order_group_type", String.valueOf((type_index + 1)));
        params.put("token", App.getInstance().getPreUtils().token.getValue());
        AbLogUtil.d(URL.OrderPublish_orderList);
        IHttp.getInstance(context).post(URL.OrderPublish_orderList, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                AbLogUtil.d(content);
                // stop runs before parsing. On page 0 it empties the adapter, so a refresh
                // replaces the rows rather than appending to them.
                stop();
                DetailModel info = JSONObject.parseObject(content, DetailModel.class);
                if (info.flag()) {
                    if (info.data.order_list == null || info.data.order_list.size() == 0) {
                        // The message names the current tab's group: in-progress, completed or
                        // cancelled orders.
                        if (type_index == 0) {
                            ToastUtil.toast(context, "暂无进行中订单");
                        } else if (type_index == 1) {
                            ToastUtil.toast(context, "暂无已完成订单");
                        } else {
                            ToastUtil.toast(context, "暂无已撤销订单");
                        }
                        // An empty page does not count, so size steps back and the next pull-up
                        // retries it.
                        if (size > 0) {
                            size--;
                        }
                    }
                    // Called even for an empty list, so the adapter receives the reply's list as
                    // it is.
                    bindData(info);
                } else {
                    ToastUtil.toast(context, info.msg);
                }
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

    private void bindData(DetailModel info) {
        adapter.addAll(info.data.order_list);
    }

    /**
     * Ends both the header and the footer indicator, whichever one started the request.
     */
    private void stop() {
        if (size == 0) {
            adapter.clear();
        }
        mAbPullToRefreshView.onHeaderRefreshFinish();
        mAbPullToRefreshView.onFooterLoadFinish();
    }

    /**
     * Any result returned to this screen reloads the current tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mAbPullToRefreshView.headerRefreshing();
    }

}
