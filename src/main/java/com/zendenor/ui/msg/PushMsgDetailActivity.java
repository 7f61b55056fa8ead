/*
 * Shows one pushed message as an incoming chat bubble. The text, time and title come from Intent
 * extras read in onCreate; the outgoing bubble is hidden and the app logo is used as the sender
 * icon. initBar runs after setContentView because it looks up the navigation bar in that layout.
 */
package com.zendenor.ui.msg;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvetec.StringUtil;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;

public class PushMsgDetailActivity extends BaseActivity {

	private String create_time = "", msg_content = "", msg_title = "";
	private TextView chat_to_me_msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_push_detail);

		msg_content = getIntent().getExtras().getString("msg_content");
		create_time = getIntent().getExtras().getString("create_time");
		msg_title = getIntent().getExtras().getString("msg_title");

		((LinearLayout) findViewById(R.id.chat_to_me_ll)).setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.chat_from_me_rl)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.chat_to_me_icon)).setImageResource(R.drawable.logo);

		chat_to_me_msg = ((TextView) findViewById(R.id.chat_to_me_msg));
		chat_to_me_msg.setText(msg_content);
		((TextView) findViewById(R.id.chat_to_me_time)).setText(create_time);

		initBar();
	}

	private void initBar() {
		setupNavigationBar(R.id.navigation_top_bar);
		// An empty or null title falls back to the fixed default title, so the bar is never blank.
		if (StringUtil.isEmptyOrNull(msg_title)) {
			setTitle("系统消息");
		} else {
			setTitle(msg_title);
		}
		addBackBtn(null);
	}

}
