/*
 * Binds a job's list of other jobs from the same publisher to one-line rows showing the position
 * name. The TextView is stored as the row tag, so recycled rows skip the lookup, and rows
 * accumulate across addAll calls until clear is called.
 */
package com.zendenor.ui.talent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.model.DetailModel;
import com.welvetec.StringUtil;
import com.zendenor.order.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布者的其他职位：每行显示职位名称。
 */
public class TOfficeAdapter extends BaseAdapter {
	private Context context;
	private List<DetailModel.Data.Item.Publish_other_job_list> data;

	public TOfficeAdapter(Context context) {
		this.context = context;
		data = new ArrayList<DetailModel.Data.Item.Publish_other_job_list>();
	}

	/**
	 * 追加行；null 不加任何行。
	 */
	public void addAll(List<DetailModel.Data.Item.Publish_other_job_list> datas) {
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
	public DetailModel.Data.Item.Publish_other_job_list getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position; the entry carries no id used here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView name;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.talent_office_item, null);
			name = (TextView) convertView.findViewById(R.id.t_office_item_tx);
			convertView.setTag(name);
		} else {
			// The cast holds because every row returned here is inflated above with its TextView
			// as the tag.
			name = (TextView) convertView.getTag();
		}
		name.setText(StringUtil.formatStr(data.get(position).position_name));
		return convertView;
	}
}
