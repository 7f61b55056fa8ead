/*
 * Binds invite records to invite_record_item rows through a cached Holder. Each bind sets the text
 * of all three views and the colour of the status, so a recycled row keeps nothing from the item
 * it showed before.
 */
package com.zendenor.ui.talent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.model.InviteRecordModel;
import com.welvetec.StringUtil;
import com.zendenor.order.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请记录行：被邀请人的手机号、注册日期、资料是否已完善（is_info_save 为 "1"）。
 */
public class InviteAdapter extends BaseAdapter {
	private Context context;
	private List<InviteRecordModel.Data.Item> data;

	public InviteAdapter(Context context) {
		this.context = context;
		data = new ArrayList<InviteRecordModel.Data.Item>();
	}

	/**
	 * 追加行；null 不加任何行。
	 */
	public void addAll(List<InviteRecordModel.Data.Item> datas) {
		if (datas != null) {
			data.addAll(datas);
		}
		// Notifies even when datas is null.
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
	public InviteRecordModel.Data.Item getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.invite_record_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.invite_name);
			holder.date = (TextView) convertView.findViewById(R.id.invite_date);
			holder.full = (TextView) convertView.findViewById(R.id.invite_is_full);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		InviteRecordModel.Data.Item bean = data.get(position);
		// The mobile number goes into the name field.
		holder.name.setText(StringUtil.formatStr(bean.mobile));
		// 只显示日期，例如 "2025-06-01 08:30:00" 显示 "2025-06-01"
		holder.date.setText(StringUtil.formatStr(bean.create_time).split(" ")[0]);
		// Comparing on the literal tolerates null: null or any value other than "1" counts as not
		// complete.
		if ("1".equals(bean.is_info_save)) {
			holder.full.setText("资料已完善");
			holder.full.setTextColor(context.getResources().getColor(R.color.green));
		} else {
			holder.full.setText("资料未完善");
			holder.full.setTextColor(context.getResources().getColor(R.color.grey));
		}
		return convertView;
	}

	class Holder {
		TextView name, date, full;
	}
}
