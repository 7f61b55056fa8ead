/*
 * Shows the user's own code as an ID and sends taps on its views elsewhere. Two rows open other
 * screens. Four buttons pass one fixed title, message and address to ShareUtil for QQ, QQ Zone,
 * WeChat and WeChat Moments. onCreate sets the layout before initAttr wires the views, so onClick
 * only sees views registered there.
 */
package com.zendenor.ui.job;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvetec.IIntent;
import com.share.ShareUtil;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;
import com.zendenor.ui.other.DetailActivity;

public class EarnCoinsActivity extends BaseActivity {
    private Context context;
    private TextView jober_id_tx;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_party_earncoins_layout);
        context = this;
        initBar();
        initAttr();
    }

    private void initBar() {
        setupNavigationBar(R.id.navigation_top_bar);
        addBackBtn(null);
        setTitle("赚零钱");
    }

    private void initAttr() {
        jober_id_tx = (TextView) findViewById(R.id.jober_id_tx);
        // getValue() must not be null here, because toUpperCase is called on it directly; a stored
        // code "ab12" shows as "ID:AB12".
        jober_id_tx.setText("ID:"+App.getInstance().getPreUtils().code_self.getValue().toUpperCase());

        ((TextView) findViewById(R.id.yaoqing_his)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.zhuanlingqian_guize)).setOnClickListener(this);

        ((TextView) findViewById(R.id.qq)).setOnClickListener(this);
        ((TextView) findViewById(R.id.qq_zone)).setOnClickListener(this);
        ((TextView) findViewById(R.id.wechat)).setOnClickListener(this);
        ((TextView) findViewById(R.id.wechat_moment)).setOnClickListener(this);
    }
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Every share target gets the same title, message and address; only the method and its
		// boolean differ between the buttons.
		String key="示例招聘";
		String content="你觉得工资够用吗？\n人才好找吗？\n 赚钱/找人，竟如此简单！";
		Intent intent=IIntent.getInstance();
		String link="http://share.example/";
		// Each handled case returns, so only ids with no case reach the default break.
		switch (v.getId()) {
		case R.id.yaoqing_his://邀请记录
			intent.setClass(context, InviteRecordActivity.class);
			startActivity(intent);
			return;
		case R.id.zhuanlingqian_guize://赚零钱规则
			intent.setClass(context, DetailActivity.class);
			intent.putExtra("type", 4);
			startActivity(intent);
			return;
		case R.id.qq:
			// The QQ and QQ Zone buttons make the same call and differ only in this first flag,
			// false here and true in the next case.
			ShareUtil.addQQQZonePlatform(false, context, this, key,content, link);
			return;
		case R.id.qq_zone:
			ShareUtil.addQQQZonePlatform(true, context, this, key, content, link);
			return;
		case R.id.wechat:
			// The logo bitmap is decoded again on every tap and passed with the intent; the WeChat
			// and Moments cases differ only in the boolean.
			Bitmap bmp1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.share_logo);
			ShareUtil.wechatShare(false, context, intent, key, content,bmp1);
			return;
		case R.id.wechat_moment:
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.share_logo);
			ShareUtil.wechatShare(true, context, intent, key,content, bmp);
			return;

		default:
			break;
		}
		
	}

}
