/*
 * Binds a flat list of named items to one-line area_item rows, keeping the TextView itself as the
 * row tag, so no holder class is needed. Rows accumulate across addAll calls, so showing a
 * different set needs clear before addAll.
 */
package com.zendenor.ui.other.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.model.AreaModel;
import com.welvetec.StringUtil;
import com.zendenor.order.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 岗位类型选择的行：每行显示名称（一级、二级分组或岗位）。
 */
public class AreaAdapter extends BaseAdapter {
	private Context context;
	private List<AreaModel.Data.Item> data;

	public AreaAdapter(Context context) {
		this.context = context;
		data = new ArrayList<AreaModel.Data.Item>();
	}

	/**
	 * 追加行；null 不加任何行。
	 */
	public void addAll(List<AreaModel.Data.Item> datas) {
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
	public AreaModel.Data.Item getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, not an id from the item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView name;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.area_item, null);
			name = (TextView) convertView.findViewById(R.id.area_item_tx);
			// The cast holds because every row this adapter returns is inflated above with its
			// TextView as the tag.
			convertView.setTag(name);
		} else {
			name = (TextView) convertView.getTag();
		}
		// Only name is shown; the item's other fields are not used here.
		name.setText(StringUtil.formatStr(data.get(position).name));
		return convertView;
	}
}
