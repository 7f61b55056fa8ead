/*
 * Lists Discuss entries from an in-memory list that addAll appends to and clear empties, and both
 * call notifyDataSetChanged to redraw attached views. getView inflates talent_pingjia_item only
 * when no recycled row is passed in, caching its views in a Holder stored as the row's tag. It
 * then fills the row's name, the date part of create_time and des, and it picks the name field by
 * the stored login type.
 */
package com.zendenor.ui.office.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.model.PJModel.Data.Discuss;
import com.zendenor.App;
import com.zendenor.order.R;

import java.util.ArrayList;
import java.util.List;

public class TalentPingjiaAdapter extends BaseAdapter {
	private Context context;
	private List<Discuss> data;

	/**
	 * Read on every getView call, so changing it affects only rows bound after the change; nothing
	 * here restores the layout colour when it is false.
	 */
	private boolean isBlueColor = false;

	public TalentPingjiaAdapter(Context context) {
		super();
		this.context = context;
		data = new ArrayList<Discuss>();
	}

	public void setBlueColor(boolean isBlueColor) {
		this.isBlueColor = isBlueColor;
	}

	public void addAll(List<Discuss> datas) {
		data.addAll(datas);
		this.notifyDataSetChanged();
	}

	public void clear() {
		data.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Discuss getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a different entry after clear or a later
		// addAll.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Discuss bean = data.get(position);
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.talent_pingjia_item, null);

			holder.name = (TextView) convertView.findViewById(R.id.talent_name);
			holder.date = (TextView) convertView.findViewById(R.id.talent_date);
			holder.desc = (TextView) convertView.findViewById(R.id.talent_desc);
			holder.talent_pj_ll = (LinearLayout) convertView
					.findViewById(R.id.talent_pj_ll);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		if (isBlueColor)
			holder.name.setTextColor(context.getResources().getColor(
					R.color.blue_text));

		// Login type 2 shows the publisher's name; any other login type shows hunter_true_name.
		if (App.getInstance().getPreUtils().login_type.getValue() == 2) {
			holder.name.setText(bean.publisher_name);
		} else {
			holder.name.setText(bean.hunter_true_name);
		}

		// Keeps only the text before the first space, so a "date time" value shows just its date
		// part.
		holder.date.setText(bean.create_time.split(" ")[0]);
		holder.desc.setText(bean.des);
		return convertView;
	}

	class Holder {
		TextView name;
		TextView date;
		TextView desc;
		LinearLayout talent_pj_ll;
	}
}
