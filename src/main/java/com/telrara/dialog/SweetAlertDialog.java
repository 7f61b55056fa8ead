/*
 * Dialog built from one alert layout; the type passed to the constructor decides which sections it
 * makes visible. Setters fill in texts after construction. All buttons share one click handler. It
 * dismisses the dialog first, then reports a phone tap as 1 or 2 through telClick, or the confirm
 * button through contentClick.
 */
package com.telrara.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zendenor.order.R;

/**
 * 提示框，类型：
 * 0 拨打电话：setTitleText、setContentText / setContentText2（两个号码，点击回调 telClick 1 / 2）；
 * 2 成功提示；
 * 3 一段提示（setTishi）加一个按钮；
 * 4 标题（setDialogTitle）加确定（setTishiBtnText 可改字）、取消，showTel() 显示两个电话按钮。
 * 按钮都会先关闭对话框，确定按钮再回调 contentClick。
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {

	/**
	 * Called after the confirm button tishi_btn is tapped and the dialog has been dismissed.
	 */
	public interface contentClick {
		void click();
	}

	/**
	 * Receives 1 for the first number (content_text or tel1) and 2 for the second (content_text2
	 * or tel2).
	 */
	public interface telClick {
		void click(int position);
	}

	private TextView titleText, contentText, contentText2;
	private TextView dialogTitle, tishiText, tishiBtn;
	private View tel1, tel2;
	private contentClick contentClick;
	private telClick telClick;

	public SweetAlertDialog(Context context, int type) {
		super(context, R.style.alert_dialog);
		setContentView(R.layout.alert_dialog);
		setCanceledOnTouchOutside(true);

		titleText = (TextView) findViewById(R.id.title_text);
		contentText = (TextView) findViewById(R.id.content_text);
		contentText2 = (TextView) findViewById(R.id.content_text2);
		dialogTitle = (TextView) findViewById(R.id.dialog_title);
		tishiText = (TextView) findViewById(R.id.tishi_text);
		tishiBtn = (TextView) findViewById(R.id.tishi_btn);
		tel1 = findViewById(R.id.tel1);
		tel2 = findViewById(R.id.tel2);

		// Listeners are attached to every button whatever the type, so buttons in hidden sections
		// simply never fire.
		contentText.setOnClickListener(this);
		contentText2.setOnClickListener(this);
		tel1.setOnClickListener(this);
		tel2.setOnClickListener(this);
		tishiBtn.setOnClickListener(this);
		findViewById(R.id.tishi_cancel).setOnClickListener(this);
		findViewById(R.id.dialog_cancel).setOnClickListener(this);

		// Any type other than 0, 2, 3 and 4 makes no section visible.
		switch (type) {
		case 0:
			findViewById(R.id.ll_title_content).setVisibility(View.VISIBLE);
			break;
		case 2:
			findViewById(R.id.sucess_ll).setVisibility(View.VISIBLE);
			break;
		case 3:
			findViewById(R.id.ll_tishi).setVisibility(View.VISIBLE);
			// Type 3 hides the title and the cancel button, leaving the message and a single
			// button.
			dialogTitle.setVisibility(View.GONE);
			findViewById(R.id.tishi_cancel).setVisibility(View.GONE);
			break;
		case 4:
			findViewById(R.id.ll_tishi).setVisibility(View.VISIBLE);
			// Type 4 hides the message text, leaving the title with confirm and cancel.
			tishiText.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Dismissing first means callbacks run after the dialog is closed; the cancel buttons
		// match no branch below, so they only dismiss.
		dismiss();
		int id = v.getId();
		if (id == R.id.content_text || id == R.id.tel1) {
			if (telClick != null) {
				telClick.click(1);
			}
		} else if (id == R.id.content_text2 || id == R.id.tel2) {
			if (telClick != null) {
				telClick.click(2);
			}
		} else if (id == R.id.tishi_btn) {
			if (contentClick != null) {
				contentClick.click();
			}
		}
	}

	public void setContentclick(contentClick click) {
		contentClick = click;
	}

	public void setTelClick(telClick click) {
		telClick = click;
	}

	/**
	 * All text views are found in the constructor, so these setters work before or after show().
	 */
	public void setTishi(String text) {
		tishiText.setText(text);
	}

	public void setTishiBtnText(String text) {
		tishiBtn.setText(text);
	}

	public void setDialogTitle(String text) {
		dialogTitle.setText(text);
	}

	public void setTitleText(String text) {
		titleText.setText(text);
	}

	public void setContentText(String text) {
		contentText.setText(text);
	}

	public void setContentText2(String text) {
		contentText2.setText(text);
	}

	/** 显示两个电话按钮 */
	public void showTel() {
		tel1.setVisibility(View.VISIBLE);
		tel2.setVisibility(View.VISIBLE);
	}
}
