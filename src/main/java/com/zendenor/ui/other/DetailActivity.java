/*
 * Shows one of several fixed content pages chosen by an integer "type" extra. onCreate reads the
 * "type" and "href" extras, initBar picks the title from type, and initAttr either shows a
 * placeholder message or turns on JavaScript in a WebView and loads the page for that type. Type 5
 * loads the caller-supplied href instead of a URL constant. The extras must be read before both
 * init methods run, because both of them branch on type.
 */
package com.zendenor.ui.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrara.URL;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;

@SuppressLint("SetJavaScriptEnabled")
public class DetailActivity extends BaseActivity {

	private Context context;
	private WebView webView;
	private ProgressBar isloading_progress;
	private RelativeLayout contact_it_rl;
	private TextView contact_it_tx;
	/**
	 * The -1 default is replaced in onCreate. getInt yields 0 when the extra is absent, and 0 also
	 * matches no branch in initBar or initAttr.
	 */
	private int type = -1;//1 contact_me  2 about 3 txgz  4 lqgz  5 webcontent
	private String href = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_layout);
		context = this;
		type = getIntent().getExtras().getInt("type");
		href = getIntent().getExtras().getString("href");

		initBar();
		initAttr();
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		addBackBtn(null);
		// A type with no case here keeps whatever title setupNavigationBar left.
		if (type == 1) {
			setTitle("认识TA");
		} else if (type == 2) {
			setTitle("关于我们");
		} else if (type == 3) {
			setTitle("提现规则");
		} else if (type == 4) {
			setTitle("赚零钱规则");
		} else if (type == 5) {
			setTitle("广告详细");
		} else if (type == 6) {
			setTitle("投保须知");
		} else if (type == 7) {
			setTitle("用户注册协议");
		} else if (type == 8) {
			setTitle("灵活办公");
		}
	}

	private void initAttr() {
		isloading_progress = (ProgressBar) findViewById(R.id.isloading_progress);
		contact_it_tx = (TextView) findViewById(R.id.contact_it_tx);
		webView = (WebView) findViewById(R.id.detail_content);
		// Transparent, so the layout background shows behind the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		contact_it_rl = (RelativeLayout) findViewById(R.id.contact_it_rl);
		// Types 1 and 8 hide the WebView and show only the placeholder text inside contact_it_rl.
		// Every other type keeps the WebView visible and loads the page matched below.
		if (type == 1 || type == 8) {// 开发中
			contact_it_rl.setVisibility(View.VISIBLE);
			contact_it_tx.setBackgroundColor(Color.TRANSPARENT);
			contact_it_tx.setText("正在开发中，敬请期待!");
			webView.setVisibility(View.GONE);
		} else {
			contact_it_rl.setVisibility(View.VISIBLE);
			WebSettings wSet = webView.getSettings();
			wSet.setJavaScriptCanOpenWindowsAutomatically(true);
			wSet.setJavaScriptEnabled(true);
			if (type == 2) {
				webView.loadUrl(URL.about);
			} else if (type == 3) {
				webView.loadUrl(URL.txgz);
			} else if (type == 4) {
				webView.loadUrl(URL.lqgz);
			} else if (type == 5) {
				webView.loadUrl(href);
			} else if (type == 6) {
				webView.loadUrl(URL.tbxz);
			} else if (type == 7) {
				webView.loadUrl(URL.zcxy);
			}
		}
	}

}
