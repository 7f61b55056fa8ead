/*
 * Binds wallet records to wallet_list_item rows, caching the three text views in a Holder tag so
 * recycled rows skip the lookups. Rows are appended by addAll and removed only by clear, and each
 * bind rewrites all three views, so a recycled row keeps no text from an earlier item.
 */
package com.zendenor.ui.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.model.WalletModel;
import com.welvetec.StringUtil;
import com.zendenor.order.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 钱包明细行：金额、说明、时间。
 */
public class WalletAdapter extends BaseAdapter {
	private Context context;
	private List<WalletModel.Data.Item> data;

	public WalletAdapter(Context context) {
		this.context = context;
		data = new ArrayList<WalletModel.Data.Item>();
	}

	/**
	 * 追加行；null 不加任何行。
	 */
	public void addAll(List<WalletModel.Data.Item> datas) {
		if (datas != null) {
			data.addAll(datas);
		}
		// Notifies even when nothing was added.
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
	public WalletModel.Data.Item getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, not an id from the record.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.wallet_list_item, null);
			holder.count = (TextView) convertView.findViewById(R.id.wallet_count);
			holder.type = (TextView) convertView.findViewById(R.id.wallet_type);
			holder.date = (TextView) convertView.findViewById(R.id.wallet_update_date);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		WalletModel.Data.Item bean = data.get(position);
		// The amount gets only the yuan suffix; no rounding or sign is added here.
		holder.count.setText(StringUtil.formatStr(bean.amount) + "元");
		holder.type.setText(StringUtil.formatStr(bean.des));
		// create_time is shown in full, unlike the order and invite rows, which shorten it.
		holder.date.setText(StringUtil.formatStr(bean.create_time));
		return convertView;
	}

	class Holder {
		TextView count, type, date;
	}
}
