/*
 * Binds a list of map points of interest to search-result rows and tracks which row is selected.
 * Rows are built from a reusable view holder, and row 0 can show a substitute item (firItem) and a
 * "first" label instead of its list entry. The selected index is kept in position and marks only
 * that row; callers set it and then call refresh() to redraw.
 */
package com.zendenor.ui.other.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.welvetec.StringUtil;
import com.zendenor.order.R;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends BaseAdapter {
	private Context context;
	private List<PoiItem> data;
	/**
	 * When true, only row 0 shows the is_first label; every other row hides it.
	 */
	private boolean isCheckFirst = false;
	/**
	 * Shown in place of data.get(0) when set, but only for display: getItem(0) still returns the
	 * list entry.
	 */
	private PoiItem firItem;

	public void setFirItem(PoiItem firItem) {
		this.firItem = firItem;
	}

	public PoiItem getFirItem() {
		return firItem;
	}

	public AddressAdapter(Context context) {
		super();
		this.context = context;
		this.data = new ArrayList<PoiItem>();
	}

	public void setCheckFirst(boolean isCheckFirst) {
		this.isCheckFirst = isCheckFirst;
	}

	/**
	 * Appends to the existing items rather than replacing them, so callers use clear() first to
	 * show a new result set.
	 */
	public void addAll(List<PoiItem> datas) {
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
	public PoiItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so it does not follow an item if the list is cleared and
		// refilled.
		return position;
	}

	/**
	 * Index of the selected row; -1 matches no index, so no check mark is shown until setPosition
	 * is called.
	 */
	private int position = -1;

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		final PoiItem bean = data.get(index);
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.search_address_retult_item, null);
			holder.is_choice_address = (ImageView) convertView
					.findViewById(R.id.is_choice_address);
			holder.address = (TextView) convertView
					.findViewById(R.id.address_detail);
			holder.name = (TextView) convertView.findViewById(R.id.address_area);
			holder.first = (TextView) convertView.findViewById(R.id.is_first);
			holder.address_ll = (LinearLayout) convertView
					.findViewById(R.id.address_ll);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Only display uses the substitute; for example, with firItem set, row 0 shows firItem's
		// title and snippet while rows 1..n show their own entries.
		PoiItem bean2 = bean;
		if (index == 0 && firItem != null) {
			bean2 = firItem;
		}

		if (index == 0 && isCheckFirst) {
			holder.first.setVisibility(View.VISIBLE);
		} else {
			holder.first.setVisibility(View.GONE);
		}

		// Hides the name when the title is empty; address_ll's final visibility is decided by the
		// snippet check that follows, not by this branch.
		if (StringUtil.isEmptyOrNull(bean2.getTitle())) {
			holder.name.setVisibility(View.GONE);
			holder.name.setText(bean2.getSnippet());
			holder.address_ll.setVisibility(View.GONE);
		} else {
			holder.name.setVisibility(View.VISIBLE);
			holder.address_ll.setVisibility(View.VISIBLE);
		}
		if (StringUtil.isEmptyOrNull(bean2.getSnippet())) {
			holder.address_ll.setVisibility(View.GONE);
		} else {
			holder.address_ll.setVisibility(View.VISIBLE);
		}
		holder.name.setText(bean2.getTitle());
		holder.address.setText(bean2.getSnippet());

		// Recycled row views keep their last state, so the mark is hidden first and then shown
		// only for the selected index.
		holder.is_choice_address.setVisibility(View.GONE);
		if (position == index) {
			holder.is_choice_address.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	class Holder {
		TextView name;
		TextView address;
		ImageView is_choice_address;
		TextView first;
		LinearLayout address_ll;
	}

	/**
	 * Does not notify the list; call refresh() afterwards to redraw the check marks.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
