/*
 * Backs a chat list with ChatInfo rows, each holding a JSON message payload and an optional image
 * uri. getView parses each row's JSON into a ChatModel.Data.Item and inflates one layout that
 * contains both a sent bubble and a received bubble. It then shows only the bubble that matches
 * is_from_me. Callers fill the list through clear, addData or add, each of which refreshes the
 * view. Before rows appear, set the peer avatar and peer VIP flag. Register the listener with
 * setClick before anything is tapped, because every click handler calls it directly.
 */
package com.zendenor.ui.msg.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.telrara.RoundImageView;
import com.telrara.URL;
import com.welvetec.StringUtil;
import com.welvetec.sql.ChatInfo;
import com.model.ChatModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendenor.App;
import com.zendenor.order.R;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
	/**
	 * Decides whether the peer's VIP badge shows on received rows; it stays false until
	 * setToMeIsVip is called.
	 */
	private boolean toMeIsVip = false;
	private String user_icon_face = "", im_to_icon_face;
	public void setToMeIsVip(boolean toMeIsVip) {
		this.toMeIsVip = toMeIsVip;
	}

	public void setIm_to_icon_face(String im_to_icon_face) {
		this.im_to_icon_face = im_to_icon_face;
	}

	public String getIm_to_icon_face() {
		return im_to_icon_face;
	}

	private Context context;
	private List<ChatInfo> datas;

	public ChatAdapter(Context context) {
		this.context = context;
		// The local user's avatar path is read from preferences once, so a later change only shows
		// up in a new adapter.
		user_icon_face = App.getInstance().getPreUtils().icon_face.getValue();
		datas = new ArrayList<ChatInfo>();
	}

	public void clear() {
		this.datas.clear();
		notifyDataSetChanged();
	}

	public void addData(List<ChatInfo> data) {
		this.datas.addAll(data);
		notifyDataSetChanged();
	}
	public void add(ChatInfo data) {
		this.datas.add(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public ChatInfo getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift whenever rows are cleared or added ahead of
		// a row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChatInfo info = datas.get(position);
		// The JSON is parsed again on every bind, including each time a recycled row scrolls back
		// into view.
		ChatModel.Data.Item bean = JSONObject.parseObject(info.json,
				ChatModel.Data.Item.class);
		Holder holder;
		// Views are looked up once per inflated row and cached in a Holder stored as the view's
		// tag; recycled rows reuse it.
		if (null == convertView) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.chat_to_me, null);
			holder.send_time = (TextView) convertView.findViewById(R.id.send_time);
			holder.chat_from_me_isvip = (ImageView) convertView
					.findViewById(R.id.chat_from_be_isvip);
			holder.chat_from_me = (TextView) convertView
					.findViewById(R.id.chat_from_me_msg);
			holder.chat_from_me_img = (ImageView) convertView
					.findViewById(R.id.chat_from_me_img);
			holder.chat_from_me_icon = (RoundImageView) convertView
					.findViewById(R.id.chat_from_me_icon);
			holder.chat_from_me_rl = (RelativeLayout) convertView
					.findViewById(R.id.chat_from_me_rl);
			holder.chat_to_me = (TextView) convertView
					.findViewById(R.id.chat_to_me_msg);
			holder.chat_to_me_isvip = (ImageView) convertView
					.findViewById(R.id.chat_to_me_isvip);
			holder.chat_to_me_icon = (RoundImageView) convertView
					.findViewById(R.id.chat_to_me_icon);
			holder.chat_to_me_ll = (LinearLayout) convertView
					.findViewById(R.id.chat_to_me_ll);
			holder.chat_to_me_img = (ImageView) convertView
					.findViewById(R.id.chat_to_me_img);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Any failure while setting the time is ignored so the rest of the row still renders.
		try {
			holder.send_time.setText(bean.create_time);
			holder.send_time.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
		// Only the exact string "1" counts as sent by the local user; any other value takes the
		// received branch.
		if (bean.is_from_me.equals("1")) {
			// 您发出的消息
			ImageLoader.getInstance().displayImage(
					URL.BASE_IMG + user_icon_face, holder.chat_from_me_icon,
					App.getInstance().getOptionsL());
			// Both containers are set in every bind because a recycled view may still show the
			// other side's bubble.
			holder.chat_to_me_ll.setVisibility(View.GONE);
			holder.chat_from_me_rl.setVisibility(View.VISIBLE);
			holder.chat_from_me.setText(bean.msg_content);

			// The badge is hidden first and only shown when the stored flag is true, so a recycled
			// row never keeps a stale badge.
			holder.chat_from_me_isvip.setVisibility(View.GONE);
			try {
				if (App.getInstance().getPreUtils().is_vip.getValue()) {

					holder.chat_from_me_isvip.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
			
			// A non-empty uri marks an image message: the text bubble is hidden and the image is
			// loaded from URL.BASE_IMG plus the uri.
			if (!StringUtil.isEmptyOrNull(info.uri)) {
				holder.chat_from_me.setVisibility(View.GONE);
				holder.chat_from_me_img.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(URL.BASE_IMG + info.uri,
						holder.chat_from_me_img);
			}else{
				holder.chat_from_me_img.setVisibility(View.GONE);
				holder.chat_from_me.setVisibility(View.VISIBLE);
			}

		} else {
			// 别人发来的消息
			ImageLoader.getInstance().displayImage(
					URL.BASE_IMG + im_to_icon_face, holder.chat_to_me_icon,
					App.getInstance().getOptionsL());
			holder.chat_to_me_ll.setVisibility(View.VISIBLE);
			holder.chat_from_me_rl.setVisibility(View.GONE);
			holder.chat_to_me.setText(bean.msg_content);
			holder.chat_to_me_isvip.setVisibility(View.GONE);
			try {
				if (toMeIsVip) {
					holder.chat_to_me_isvip.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
			if (!StringUtil.isEmptyOrNull(info.uri)) {
				holder.chat_to_me.setVisibility(View.GONE);
				holder.chat_to_me_img.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(URL.BASE_IMG + info.uri,
						holder.chat_to_me_img);
			}else{
				holder.chat_to_me_img.setVisibility(View.GONE);
				holder.chat_to_me.setVisibility(View.VISIBLE);
			}
		}

		// Listeners are reattached on every bind so that the captured position matches the row now
		// shown. Type codes: 1 is your avatar, 2 is the peer's avatar, 0 is an image on either
		// side.
		holder.chat_from_me_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				click.position(position, 1);
			}
		});
		holder.chat_to_me_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				click.position(position, 2);
			}
		});
		holder.chat_from_me_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				click.position(position, 0);
			}
		});
		holder.chat_to_me_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				click.position(position, 0);
			}
		});
		return convertView;
	}

	/**
	 * Holds one row's child views: the shared time label, plus avatar, bubble, image and VIP badge
	 * for each side.
	 */
	class Holder {
		TextView send_time;
		TextView chat_from_me;
		RoundImageView chat_from_me_icon;
		RelativeLayout chat_from_me_rl;
		ImageView chat_from_me_img;
		ImageView chat_from_me_isvip;
		TextView chat_to_me;
		RoundImageView chat_to_me_icon;
		LinearLayout chat_to_me_ll;
		ImageView chat_to_me_img;
		ImageView chat_to_me_isvip;
	}
	
	private imgclick click;

	public void setClick(imgclick click) {
		this.click = click;
	}
	
	public imgclick getClick() {
		return click;
	}
	
	/**
	 * Receives the adapter position of the tapped row and a type code of 0, 1 or 2, as set in
	 * getView.
	 */
	public interface imgclick{
		public void position(int position,int type);
	}

}
