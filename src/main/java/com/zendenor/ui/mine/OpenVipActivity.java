/*
 * Shows the user's VIP status and a price-choice dialog that leads to ChongzhiActivity. onCreate
 * builds the dialog once through DialogUtil.showVipDialog, binds its four radio TextViews and save
 * button to this activity's onClick, and dismisses it so it starts hidden. onResume reads is_vip
 * from the stored preferences and switches between the renewal panel, which shows the expiry date,
 * and the open-membership panel. The selected index price_choice picks the label from priceStr and
 * is passed on as the "type" extra.
 */
package com.zendenor.ui.mine;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrara.DialogUtil;
import com.telrara.URL;
import com.welvetec.IIntent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendenor.App;
import com.zendenor.order.R;
import com.zendenor.ui.BaseActivity;

public class OpenVipActivity extends BaseActivity implements View.OnClickListener{
	private Context context;
	private LinearLayout renewals_ll,vip_con_ll;
	private TextView vip_date,priceTxt,radio0,radio1,radio2,radio3;
	private ImageView company_icon;
	private int price_choice = 0;
	/**
	 * Labels for the dialog's price field, indexed by price_choice; their order must match radio_0
	 * through radio_3.
	 */
	private String [] priceStr = new String[]{"500元","1200元","2100元","3300元"};
	
	private Button saveBtn;
	/**
	 * Created once in showVip and reused for the life of the activity; renewals_btn and open_rl
	 * both toggle it.
	 */
	private Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_vip_layout);
		context = this;
		initBar();
		showVip();
	}
	
	private void initBar(){
		this.setupNavigationBar(R.id.navigation_top_bar);
		this.getNavigationBar().setBackgroundColor(getResources().getColor(R.color.transparent2));
		this.addBackBtn(null);
		vip_date = (TextView)findViewById(R.id.vip_date);
		Button renewals_btn = (Button)findViewById(R.id.renewals_btn);
		renewals_btn.setOnClickListener(this);
		renewals_ll = (LinearLayout)findViewById(R.id.renewals_ll);
		vip_con_ll = (LinearLayout)findViewById(R.id.vip_con_ll);
		company_icon =(ImageView)findViewById(R.id.company_icon);
		ImageView open_rl = (ImageView)findViewById(R.id.open_rl);
		open_rl.setOnClickListener(this);
		LinearLayout left_btn=(LinearLayout) this.findViewById(R.id.title_left_btn);
		left_btn.setOnClickListener(this);
		// The same vip_con_ll view is looked up again so the whole panel receives clicks, but its
		// id has no case in onClick, so those clicks do nothing.
		LinearLayout cc_ll = (LinearLayout)findViewById(R.id.vip_con_ll);
		cc_ll.setOnClickListener(this);
		// Image-loading exceptions are swallowed, so a bad stored face path does not stop the
		// screen from opening.
		try {
			ImageLoader.getInstance().displayImage(URL.BASE_IMG+App.getInstance().getPreUtils().showface.getValue(), company_icon, App.getInstance().getOptionsP());
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(App.getInstance().getPreUtils().is_vip.getValue()){
			vip_con_ll.setVisibility(View.GONE);
			setTitle("我的会员");
			renewals_ll.setVisibility(View.VISIBLE);
			try {
				// Keeps only the text before the first space of vip_expire; if the value is
				// missing the exception is swallowed and the label keeps its layout text.
				vip_date.setText(App.getInstance().getPreUtils().vip_expire.getValue().split(" ")[0]+"到期");
			} catch (Exception e) {
				
			}
		}else{
			setTitle("开通会员");
			vip_con_ll.setVisibility(View.VISIBLE);
			renewals_ll.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
	}
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.radio_0:
			price_choice = 0;
			check(price_choice);
			break;
		case R.id.radio_1:
			price_choice = 1;
			check(price_choice);
			break;
		case R.id.radio_2:
			price_choice = 2;
			check(price_choice);
			break;
		case R.id.radio_3:
			price_choice = 3;
			check(price_choice);
			break;
		case R.id.save_button:
			// The dialog is closed first and ChongzhiActivity starts 500 ms later; price_choice is
			// read when the Runnable runs, not at the moment of the click.
			dialog.dismiss();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = IIntent.getInstance();
					intent.setClass(context, ChongzhiActivity.class);
					intent.putExtra("type", price_choice);
					startActivity(intent);
				}
			}, 500);
			break;
		case R.id.renewals_btn:
			// Both buttons toggle the dialog, so a second tap while it is showing hides it.
			if(dialog.isShowing()){
				dialog.dismiss();
			}else{
				dialog.show();
			}
			break;	
		case R.id.open_rl:
			if(dialog.isShowing()){
				dialog.dismiss();
			}else{
				dialog.show();
			}
			break;
		case R.id.title_left_btn:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void check(int i){
		// The label comes from the field price_choice while the selection uses the argument i;
		// every caller passes price_choice, so the two stay in step.
		priceTxt.setText(priceStr[price_choice]);
		// Exactly one radio ends up selected for i from 0 to 3; for example, i=2 selects radio2
		// and deselects radio0, radio1 and radio3.
		if(i==0){
			radio0.setSelected(true);
		}else{
			radio0.setSelected(false);
		}
		if(i==1){
			radio1.setSelected(true);
		}else{
			radio1.setSelected(false);
		}
		if(i==2){
			radio2.setSelected(true);
		}else{
			radio2.setSelected(false);
		}
		if(i==3){
			radio3.setSelected(true);
		}else{
			radio3.setSelected(false);
		}
	}
	
	private void showVip(){
		// Dismissing right after wiring keeps the dialog hidden until a button calls show(), and
		// the same instance keeps the last selection between openings.
		dialog = DialogUtil.showVipDialog(context);
		openVipDialog(dialog);
		dialog.dismiss();
	}
	
	private void openVipDialog(Dialog dialog){
		saveBtn = (Button)dialog.findViewById(R.id.save_button);
		saveBtn.setText("确认开通");
		saveBtn.setOnClickListener(this);
		priceTxt = (TextView)dialog.findViewById(R.id.price);
		radio0 = (TextView)dialog.findViewById(R.id.radio_0);
		radio1 = (TextView)dialog.findViewById(R.id.radio_1);
		radio2 = (TextView)dialog.findViewById(R.id.radio_2);
		radio3 = (TextView)dialog.findViewById(R.id.radio_3);
		radio0.setOnClickListener(this);
		radio1.setOnClickListener(this);
		radio2.setOnClickListener(this);
		radio3.setOnClickListener(this);
		// Setup always starts on the first price.
		price_choice = 0;
		check(price_choice);
	}
}
