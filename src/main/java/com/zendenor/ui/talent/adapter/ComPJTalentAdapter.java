/*
 * Shows a list of review entries in a ListView, binding each one to a recycled row through a
 * Holder. One reply dialog is built when the adapter is created and is shared by every row.
 * Tapping a row's reply button stores that review's id in pj_id and shows the dialog. Tapping send
 * hands the typed text and the stored id to the hfclick callback. The boolean setters change how
 * rows are drawn and are read on each getView call, so rows already on screen only change when
 * they are rebound.
 */
package com.zendenor.ui.talent.adapter;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrara.DialogUtil;
import com.telrara.ExpandableTextView;
import com.telrara.RoundImageView;
import com.telrara.URL;
import com.welvetec.StringUtil;
import com.model.PJModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendenor.App;
import com.zendenor.order.R;

import java.util.ArrayList;
import java.util.List;

public class ComPJTalentAdapter extends BaseAdapter {
	private Context context;
	private Dialog dialog;
	private TextView send;
	private EditText input;
	/**
	 * When true, the reply button is hidden on every row, whatever the review's reply state.
	 */
	private boolean hidHf = false;
	/**
	 * Only read when login_type is 1. It then swaps the publisher's avatar and name for the
	 * hunter's.
	 */
	private boolean isTOffice = false;
	/**
	 * Picks the row layout: the expandable description with reply support when true, the plain
	 * company description when false.
	 */
	private boolean isTome = false;
	private boolean isHidId = false;
	/**
	 * Id of the review whose reply button was tapped last. The single shared dialog sends with
	 * whatever id is stored here.
	 */
	private String pj_id = "";

	public void setHidHf(boolean hidHf) {
		this.hidHf = hidHf;
	}
	

	public void setTOffice(boolean isTOffice) {
		this.isTOffice = isTOffice;
	}

	public void setTome(boolean isTome) {
		this.isTome = isTome;
	}

	public void setHidId(boolean isHidId) {
		this.isHidId = isHidId;
	}

	/**
	 * Builds the reply dialog here, so the send listener is wired once for the adapter's whole
	 * life.
	 */
	public ComPJTalentAdapter(Context context) {
		this.context = context;
		mCollapsedStatus = new SparseBooleanArray();
		data = new ArrayList<PJModel.Data.Discuss>();
		hfPopDialog();
	}

	/**
	 * The dialog is created and dismissed straight away so its views can be found and the listener
	 * attached before any row opens it. The listener calls hfclick directly, so setHfclick must be
	 * called before send is tapped.
	 */
	private void hfPopDialog(){
		dialog = DialogUtil.showHf(context);
		send = (TextView) dialog.findViewById(R.id.send_btn_detail);
		input = (EditText) dialog.findViewById(R.id.review_content);
		dialog.dismiss();
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = input.getText().toString().trim();
				// Nothing is sent unless StringUtil.isToast returns false for the trimmed text;
				// the dialog then stays open.
				if (!StringUtil.isToast(context, content, "请输入回复内容")) {
					dialog.dismiss();
					hfclick.position(content,pj_id);
				}
			}
		});
	}

	/**
	 * Created in the constructor and never null. addAll appends and clear empties it, and both
	 * refresh the list.
	 */
	private List<PJModel.Data.Discuss> data;

	public void addAll(List<PJModel.Data.Discuss> datas) {
		data.addAll(datas);
		notifyDataSetChanged();
	}

	public void clear() {
		data.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PJModel.Data.Discuss getItem(int position) {
		return data.get(position);
	}

	/**
	 * Uses the position as the id, so ids are not stable across addAll or clear.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * view holder
	 */
	class Holder {
		RoundImageView pj_imageview;
		RelativeLayout pingjia_item_rl;
		TextView name, how_much_time, arrive_time, work_status, hfimg,company_pj_desc,
				look_all,itemId,from_com_pj_time,reply,reply_name;
		ExpandableTextView desc;
		ImageView expand_img,is_vip;
		RatingBar bar;
		LinearLayout reply_ll;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PJModel.Data.Discuss bean = data.get(position);
		Holder holder;
		// The views are looked up only for a new row. A recycled row reuses the Holder stored in
		// its tag, so every branch below must set visibility both ways.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.company_pingjia_talent_item, null);
			holder.pj_imageview = (RoundImageView) convertView.findViewById(R.id.item_icon_small);
			holder.pingjia_item_rl = (RelativeLayout) convertView.findViewById(R.id.pingjia_item_rl);
			holder.name = (TextView) convertView.findViewById(R.id.company_name);
			holder.work_status = (TextView) convertView.findViewById(R.id.work_status);
			holder.how_much_time = (TextView) convertView.findViewById(R.id.how_much_time);
			holder.arrive_time = (TextView) convertView.findViewById(R.id.arrive_time);
			holder.desc = (ExpandableTextView) convertView.findViewById(R.id.expand_text_view);
			holder.expand_img = (ImageView)convertView.findViewById(R.id.pingjia_is_expand_img);
			holder.company_pj_desc = (TextView) convertView.findViewById(R.id.company_pj_desc);
			holder.look_all = (TextView) convertView.findViewById(R.id.look_all);
			holder.hfimg = (TextView) convertView.findViewById(R.id.pingjia_hf_img);
			holder.bar = (RatingBar) convertView.findViewById(R.id.ratingBar_all);
			holder.itemId = (TextView) convertView.findViewById(R.id.item_id_small);
			holder.from_com_pj_time = (TextView) convertView.findViewById(R.id.from_com_pj_time);
			holder.is_vip = (ImageView) convertView.findViewById(R.id.is_vip);
			holder.reply_ll = (LinearLayout) convertView.findViewById(R.id.reply_ll);
			holder.reply = (TextView) convertView.findViewById(R.id.reply);
			holder.reply_name = (TextView) convertView.findViewById(R.id.reply_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		if(isTome){
			holder.company_pj_desc.setVisibility(View.GONE);
			holder.desc.setVisibility(View.VISIBLE);
			// Passes the shared collapse-state array together with this row's position, so
			// recycled rows do not share a single expanded state.
			holder.desc.setText(bean.des, mCollapsedStatus, position);
			final ExpandableTextView expand = holder.desc;
			expand.setExpand_img(holder.expand_img);
			expand.setExpandText(holder.look_all);
			holder.arrive_time.setText("到岗时间:" + bean.score1+"分");
			holder.work_status.setText("工作态度:" + bean.score2+"分");
			holder.how_much_time.setText("工作效率:" + bean.score3+"分");
			holder.look_all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					expand.expandEvent();
				}
			});
			final String pjid = bean.id;
			holder.hfimg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Captures this row's review id at bind time, so the dialog later replies to
					// the row that was tapped.
					pj_id = pjid;
					dialog.show();
				}
			});
			// The row section shows when the description takes more than two lines or no reply
			// exists yet; otherwise it is hidden.
			if(holder.desc.getLineCount() > 2 || StringUtil.isEmptyOrNull(bean.reply)){
				holder.pingjia_item_rl.setVisibility(View.VISIBLE);
			}else {
				holder.pingjia_item_rl.setVisibility(View.GONE);
			}
		}else {
			holder.arrive_time.setText("工作环境:" + bean.score1+"分");
			holder.work_status.setText("工作氛围:" + bean.score2+"分");
			holder.how_much_time.setText("工作匹配度:" + bean.score3+"分");
			holder.pingjia_item_rl.setVisibility(View.GONE);
			holder.desc.setVisibility(View.GONE);
			holder.company_pj_desc.setVisibility(View.VISIBLE);
			holder.company_pj_desc.setText(bean.des);
		}
		if(isHidId){
			holder.itemId.setVisibility(View.GONE);
		}
		// Keeps the first 16 characters of create_time. A shorter or null value throws, and the
		// catch then shows the raw value.
		try {
			holder.from_com_pj_time.setText(bean.create_time.substring(0,16));
		}catch (Exception e){
			holder.from_com_pj_time.setText(bean.create_time);
		}
		// When login_type is 1, the VIP badge shows only for is_vip equal to "1", and images use
		// getOptionsP. Any other type hides the badge and uses getOptionsJ.
		if(App.getInstance().getPreUtils().login_type.getValue().intValue() == 1 ){
            if (!StringUtil.isEmptyOrNull(bean.is_vip) && bean.is_vip.equals("1")) {
                holder.is_vip.setVisibility(View.VISIBLE);
            } else {
                holder.is_vip.setVisibility(View.GONE);
            }
			ImageLoader.getInstance().displayImage(URL.BASE_IMG + bean.publisher_icon_face, holder.pj_imageview, App.getInstance().getOptionsP());
			holder.name.setText(bean.publisher_name);
			// The second displayImage on the same view replaces the publisher avatar loaded just
			// above.
			if(isTOffice){
				ImageLoader.getInstance().displayImage(URL.BASE_IMG + bean.hunter_icon_face, holder.pj_imageview, App.getInstance().getOptionsP());
				holder.name.setText(bean.hunter_true_name);
			}
		}else {
			holder.name.setText(bean.publisher_name);
			holder.is_vip.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(URL.BASE_IMG + bean.publisher_icon_face, holder.pj_imageview, App.getInstance().getOptionsJ());
		}
		// Not guarded: a null or non-numeric score_sum throws out of getView.
		holder.bar.setRating(Float.parseFloat(bean.score_sum));
		// An existing reply replaces the reply button; an empty reply shows the button and hides
		// the reply block.
		if(!StringUtil.isEmptyOrNull(bean.reply)){
			holder.hfimg.setVisibility(View.GONE);
			holder.reply_ll.setVisibility(View.VISIBLE);
			holder.reply.setText(bean.reply);
			holder.reply_name.setText(bean.reply_name+":");
		}else {
			holder.reply_ll.setVisibility(View.GONE);
			holder.hfimg.setVisibility(View.VISIBLE);
		}
		// Must come after the reply branch, which may have just made hfimg visible again.
		if (hidHf)
			holder.hfimg.setVisibility(View.GONE);
		return convertView;
	}

	private hfclick hfclick;

	public void setHfclick(ComPJTalentAdapter.hfclick hfclick) {
		this.hfclick = hfclick;
	}

	/**
	 * Receives the trimmed reply text and the review id from the dialog's send button.
	 */
	public interface hfclick {
		void position(String content,String pj_id);
	}

	/**
	 * 展开折叠操作
	 */
	private SparseBooleanArray mCollapsedStatus;
}
