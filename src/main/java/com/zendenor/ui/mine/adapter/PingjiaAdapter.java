/*
 * Binds evaluation entries to list rows in one of two layouts, chosen by fromMe, which sets the
 * score labels and whether the description uses the expandable view. One reply dialog is built in
 * the constructor and reused for every row. Tapping a row's reply button stores that entry's id in
 * pj_id and shows the dialog. The send button checks the typed text and passes it, together with
 * pj_id, to the hfclick callback, so setHfclick must be called before a reply can be sent.
 */
package com.zendenor.ui.mine.adapter;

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

public class PingjiaAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Passed with the row position to ExpandableTextView.setText. clear() does not reset it, so
	 * its entries stay keyed by position after a reload.
	 */
	private SparseBooleanArray mCollapsedStatus;
	private List<PJModel.Data.Discuss> data;
	private TextView send;
	private EditText input;
	private Dialog dialog;
	private boolean fromMe = false;
	private boolean isHidId = false;

	/**
	 * Id of the entry whose reply button was tapped most recently. The send handler reads it, so a
	 * reply always goes to the last tapped row.
	 */
	private String pj_id = "";

	public PingjiaAdapter(Context context) {
		this.context = context;
		mCollapsedStatus = new SparseBooleanArray();
		data = new ArrayList<PJModel.Data.Discuss>();
		hfPopDialog();
	}

	public void setFromMe(boolean fromMe) {
		this.fromMe = fromMe;
	}

	public void setHidId(boolean isHidId) {
		this.isHidId = isHidId;
	}

	/**
	 * Creates the dialog through DialogUtil.showHf and dismisses it at once, keeping only the send
	 * button and input field. The dialog is therefore built once and stays hidden until a reply
	 * tap.
	 */
	private void hfPopDialog() {
		dialog = DialogUtil.showHf(context);
		send = (TextView) dialog.findViewById(R.id.send_btn_detail);
		input = (EditText) dialog.findViewById(R.id.review_content);
		dialog.dismiss();
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = input.getText().toString().trim();
				// When StringUtil.isToast rejects the trimmed text (its message asks for reply
				// content), the dialog stays open and nothing is passed on.
				if (StringUtil.isToast(context, content, "请输入回复内容")) {
					return;
				} else {
					dialog.dismiss();
					hfclick.position(content, pj_id);
				}
			}
		});
	}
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

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// The entry is read before the holder is set up; both layout branches below use it.
		final PJModel.Data.Discuss bean = data.get(position);
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.pingjia_by_persion_item_detail, null);
			holder.pj_imageview = (RoundImageView) convertView
					.findViewById(R.id.item_icon_small);
			holder.itemId = (TextView) convertView
					.findViewById(R.id.item_id_small);
			holder.name = (TextView) convertView
					.findViewById(R.id.pingjia_persion_name);
			holder.date = (TextView) convertView
					.findViewById(R.id.pingjia_persion_date);
			holder.rating = (RatingBar) convertView
					.findViewById(R.id.ratingBar_all);
			holder.tech_title = (TextView) convertView
					.findViewById(R.id.tech_title);
			holder.pingjia_item_rl = (RelativeLayout) convertView
					.findViewById(R.id.pingjia_item_rl);
			holder.desc = (TextView) convertView
					.findViewById(R.id.pingjia_only_textview);
			holder.expandableTextView = (ExpandableTextView) convertView
					.findViewById(R.id.expand_text_view);
			holder.expand_img = (ImageView) convertView
					.findViewById(R.id.pingjia_is_expand_img);
			holder.look_all = (TextView) convertView
					.findViewById(R.id.look_all);
			holder.hfimg = (TextView) convertView.findViewById(R.id.pingjia_hf_img);
			holder.item1 = (TextView) convertView.findViewById(R.id.item_1);
			holder.item2 = (TextView) convertView.findViewById(R.id.item_2);
			holder.item3 = (TextView) convertView.findViewById(R.id.item_3);
			holder.reply_ll = (LinearLayout) convertView.findViewById(R.id.reply_ll);
			holder.reply = (TextView) convertView.findViewById(R.id.reply);
			holder.reply_name = (TextView) convertView.findViewById(R.id.reply_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// In this mode the pingjia_item_rl block is hidden, the description goes into the plain
		// desc view, and the three scores are labeled arrival time, work attitude and work
		// efficiency.
		if (fromMe) {// 我的评价
			holder.pingjia_item_rl.setVisibility(View.GONE);
			holder.desc.setText(bean.des);
			holder.item1.setText("到岗时间 : " + bean.score1 + "分");
			holder.item2.setText("工作态度: " + bean.score2 + "分");
			holder.item3.setText("工作效率: " + bean.score3 + "分");
			holder.expandableTextView.setVisibility(View.GONE);
		} else {
			// In the other mode desc is emptied and hidden, so a recycled row shows none of its
			// old text. The description goes through the expandable view instead, with its
			// collapsed state looked up by position.
			holder.pingjia_item_rl.setVisibility(View.VISIBLE);
			holder.desc.setText("");
			holder.desc.setVisibility(View.GONE);
			holder.expandableTextView.setText(bean.des, mCollapsedStatus,
					position);
			holder.item1.setText("工作环境 : " + bean.score1 + "分");
			holder.item2.setText("工作氛围: " + bean.score2 + "分");
			holder.item3.setText("工作匹配度: " + bean.score3 + "分");
			final ExpandableTextView expand = holder.expandableTextView;
			expand.setExpand_img(holder.expand_img);
			// Hiding the reply button here is not final, because the reply check further down sets
			// its visibility again from bean.reply.
			holder.hfimg.setVisibility(View.GONE);
			expand.setExpandText(holder.look_all);
			holder.look_all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					expand.expandEvent();
				}
			});
			// The id is copied into a final local so the click stores the entry bound at this
			// time; each bind installs a new listener, so recycled rows pick up their new entry.
			final String pjid = bean.id;
			holder.hfimg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pj_id = pjid;
					dialog.show();
				}
			});
			// 判断回复是否展示
			if (holder.expandableTextView.getLineCount() > 2 ||StringUtil.isEmptyOrNull(bean.reply)) {
				// The block is shown when the text runs past two lines or there is no reply. It is
				// hidden only when the text fits in two lines and a reply exists.
				holder.pingjia_item_rl.setVisibility(View.VISIBLE);
			} else {
				holder.pingjia_item_rl.setVisibility(View.GONE);
			}
		}
		// This only ever hides the id view; nothing here makes it visible again, so the flag has
		// to stay fixed for the life of the adapter.
		if (isHidId) {
			holder.itemId.setVisibility(View.GONE);
		}
		// The title text is derived from the same score_sum string that also sets the rating bar.
		holder.tech_title.setText(StringUtil.currentPJ(bean.score_sum));

		ImageLoader.getInstance().displayImage(
				URL.BASE_IMG + bean.hunter_icon_face, holder.pj_imageview,
				App.getInstance().getOptionsJ());
		holder.name.setText(bean.hunter_true_name);
		try {
			// Keeps the first 16 characters of create_time. A shorter or null value makes
			// substring throw, and the catch then sets the raw value instead.
			holder.date.setText(bean.create_time.substring(0, 16));
		} catch (Exception e) {
			holder.date.setText(bean.create_time);
		}
		// A score_sum that is not a number throws NumberFormatException out of getView, because
		// nothing here catches it.
		holder.rating.setRating(Float.parseFloat(bean.score_sum));
		// With no reply, the reply button is shown and the reply block hidden. Otherwise the
		// button is hidden and the block shows the reply as "name:" followed by the text. This
		// runs in both modes and decides the button's final visibility.
		if (StringUtil.isEmptyOrNull(bean.reply)){
			holder.hfimg.setVisibility(View.VISIBLE);
			holder.reply_ll.setVisibility(View.GONE);
		}else{
			holder.hfimg.setVisibility(View.GONE);
			holder.reply_ll.setVisibility(View.VISIBLE);
			holder.reply.setText(bean.reply);
			holder.reply_name.setText(bean.reply_name+":");
		}
		return convertView;
	}

	class Holder {
		RoundImageView pj_imageview;
		TextView name, date, tech_title, desc, look_all, hfimg, itemId;
		RatingBar rating;
		ExpandableTextView expandableTextView;
		ImageView expand_img;
		RelativeLayout pingjia_item_rl;
		TextView item1, item2, item3;
		TextView reply_name,reply;
		LinearLayout reply_ll;
	}

	/**
	 * Receives the trimmed reply text and pj_id when send is pressed with valid input.
	 */
	private  hfclick hfclick;
	public void setHfclick(hfclick hfclick1) {
		this.hfclick = hfclick1;
	}

	public interface hfclick {
		void position(String content,String id);
	}
}
