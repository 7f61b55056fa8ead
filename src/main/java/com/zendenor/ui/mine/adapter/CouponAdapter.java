/*
 * Shows a list of coupon rows, each with a checkbox that is visible only after setResult(true).
 * Rows come in through addAll and leave through clear, and each of those rebinds the list. Chosen
 * coupon ids are kept in ids, which getView reads to restore each checkbox and the checkbox
 * listeners write. Every check change then calls the checkChoice callback, so setClick must be
 * called before the user can toggle a box.
 */
package com.zendenor.ui.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.model.CouponModel;
import com.umeng.analytics.MobclickAgent;
import com.zendenor.order.R;

import java.util.ArrayList;
import java.util.List;

public class CouponAdapter extends BaseAdapter {
	private Context context;
	private List<CouponModel.Data.Item> data;
	/**
	 * Starts false, so checkboxes stay hidden until setResult(true) is called and the rows are
	 * rebound.
	 */
	private boolean isResult = false;
	/**
	 * Holds the chosen coupon ids. setIds replaces the list reference itself, so afterwards the
	 * caller and this adapter read and write the same list.
	 */
	private List<String> ids; 
	private checkChoice click;

	public CouponAdapter(Context context) {
		this.context = context;
		this.ids = new ArrayList<String>();
		data = new ArrayList<CouponModel.Data.Item>();
	}

	public void setResult(boolean isResult) {
		this.isResult = isResult;
	}

	public void addAll(List<CouponModel.Data.Item> datas) {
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
	public CouponModel.Data.Item getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so it does not stay with an item across clear and
		// addAll.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.yhq_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.title);
			holder.coupon_choice = (CheckBox) convertView.findViewById(R.id.coupon_choice);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// If binding throws, the exception is reported through MobclickAgent and the row is
		// returned as far as it was bound.
		try {
			if (isResult) {
				holder.coupon_choice.setVisibility(View.VISIBLE);
			} else {
				holder.coupon_choice.setVisibility(View.GONE);
			}
			final CouponModel.Data.Item bean = data.get(position);
			final String id = bean.id;
			// Rows are recycled, so the checked state is restored from ids rather than kept by the
			// view, with the earlier row's listener taken off first so restoring fires none.
			holder.coupon_choice.setOnCheckedChangeListener(null);
			if (ids.contains(id)) {
				holder.coupon_choice.setChecked(true);
			} else {
				holder.coupon_choice.setChecked(false);
			}
			holder.coupon_choice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					// Checking replaces the chosen id; unchecking drops only this row's id.
					if (arg1) {
						// Checking makes this row's id the only entry. For example, with ids
						// ["a"], checking row "b" leaves ["b"]; row "a" is redrawn unchecked only
						// when the list rebinds, for instance through reset.
						ids.clear();
						ids.add(id);
					} else {
						ids.remove(id);
					}
					click.position();
				}
			});
			// The label is the same fixed text on every row and does not depend on bean.
			holder.name.setText("保\n险\n券");
		} catch (Exception e) {
			MobclickAgent.reportError(context, e);
		}
		return convertView;
	}

	public void reset() {
		// Rebinds the visible rows so their checkboxes match ids again, for example after setIds.
		notifyDataSetChanged();
	}

	public void setIds(List<String> ids) {
		this.ids = ids;
	}

	public List<String> getIds() {
		return ids;
	}

	/**
	 * Caches the row views; getView fills only name and coupon_choice.
	 */
	class Holder {
		RatingBar rating;
		TextView date, name;
		CheckBox coupon_choice;
	}

	public void setClick(checkChoice click) {
		this.click = click;
	}

	/**
	 * Called with no arguments after each check change; the receiver reads the current choice
	 * through getIds.
	 */
	public interface checkChoice {
		void position();
	}
	
}
