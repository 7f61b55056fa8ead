/*
 * Binds DetailModel items to order_item rows, reusing recycled rows through a Holder stored as the
 * view tag. Callers set the mode flags through the setters and fill rows with addAll. The setters
 * do not call notifyDataSetChanged, so a flag change shows only when rows are next bound. Rows
 * accumulate across addAll calls until clear is called.
 */
package com.zendenor.ui.mine.adapter;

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
 * 发布者的职位列表（我的发布）和订单列表（我的订单）共用的行。
 * 行显示职位、日薪、开工时间、区域和地址、状态文字；订单行另显示猎手姓名。
 * 状态文字的颜色：进行中为橙色，已结束为灰色，已拒绝为红色。
 */
public class OrderAdapter extends BaseAdapter {
	private Context context;
	private List<DetailModel.Data.Item> data;
	/** true：行是我发布的职位；false：行是订单 */
	private boolean isFabu = false;
	/** 我的发布的“已拒绝”页 */
	private boolean isJujue = false;
	/** 我的发布的分组：1进行中 2历史发布 3已拒绝 */
	private int groupType = 1;
	/** 我的订单的“进行中”页 */
	private boolean isPublisherOrderStatue = false;

	public OrderAdapter(Context context) {
		this.context = context;
		data = new ArrayList<DetailModel.Data.Item>();
	}

	public void setFabu(boolean isFabu) {
		this.isFabu = isFabu;
	}

	public void setJujue(boolean isJujue) {
		this.isJujue = isJujue;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public void setPublisherOrderStatue(boolean isPublisherOrderStatue) {
		this.isPublisherOrderStatue = isPublisherOrderStatue;
	}

	/**
	 * 追加行；null 不加任何行。
	 */
	public void addAll(List<DetailModel.Data.Item> datas) {
		if (datas != null) {
			data.addAll(datas);
		}
		// notifyDataSetChanged runs even when datas is null, so the list redraws either way.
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
	public DetailModel.Data.Item getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, not an id from the item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A row is inflated only when ListView has none to recycle; the Holder kept as the tag
		// spares the six findViewById calls on reuse.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.order_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.office_name);
			holder.status = (TextView) convertView.findViewById(R.id.order_status);
			holder.price = (TextView) convertView.findViewById(R.id.office_price);
			holder.date = (TextView) convertView.findViewById(R.id.near_order_item_time);
			holder.area = (TextView) convertView.findViewById(R.id.order_area);
			holder.hunter = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		DetailModel.Data.Item bean = data.get(position);
		holder.name.setText(StringUtil.formatStr(bean.position_name));
		holder.price.setText(StringUtil.formatStr(bean.money) + "/天");
		// 开工时间只显示到分钟，例如 "2025-06-01 08:30:00" 显示 "2025-06-01 08:30"
		String start = StringUtil.formatStr(bean.start_time);
		if (start.length() > 16) {
			start = start.substring(0, 16);
		}
		holder.date.setText(start);
		holder.area.setText(StringUtil.formatStr(bean.city_area_name) + " "
				+ StringUtil.formatStr(bean.work_address));
		holder.status.setText(StringUtil.formatStr(bean.order_stat_txt));
		// Both branches set the hunter visibility and the status colour, because a recycled row
		// keeps whatever the previous item set.
		if (isFabu) {
			holder.hunter.setVisibility(View.GONE);
			// isJujue wins over groupType: with isJujue true the text is red even when groupType
			// is 2; otherwise 3 gives red, 2 gives grey and anything else gives orange.
			if (isJujue || groupType == 3) {
				holder.status.setTextColor(context.getResources().getColor(R.color.red_font1));
			} else if (groupType == 2) {
				holder.status.setTextColor(context.getResources().getColor(R.color.grey));
			} else {
				holder.status.setTextColor(context.getResources().getColor(R.color.orange));
			}
		} else {
			holder.hunter.setVisibility(View.VISIBLE);
			holder.hunter.setText(StringUtil.formatStr(bean.true_name));
			if (isPublisherOrderStatue) {
				holder.status.setTextColor(context.getResources().getColor(R.color.orange));
			} else {
				holder.status.setTextColor(context.getResources().getColor(R.color.grey));
			}
		}
		return convertView;
	}

	class Holder {
		TextView name, status, price, date, area, hunter;
	}
}
