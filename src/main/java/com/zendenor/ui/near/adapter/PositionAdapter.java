/*
 * Binds DetailModel.Data.Item records to rows of the near_office_item layout for a ListView of
 * positions. Each row shows the update time, area, daily price, position name, publisher and
 * distance. Items are appended with addAll and removed with clear, and both ask the list to
 * redraw. Two flags change how every row looks: isChoice swaps between two row sections and hides
 * the price, and isJobParty shows a status label. getView reads both flags each time it binds a
 * row, so a flag change only shows on rows bound after it.
 */
package com.zendenor.ui.near.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvetec.StringUtil;
import com.model.DetailModel;
import com.zendenor.order.R;

import java.util.ArrayList;
import java.util.List;

public class PositionAdapter extends BaseAdapter{
    private List<DetailModel.Data.Item> data;
    private Context context;
    /**
     * When true, rows show order_item_2 and hide order_item_1 and the price; only setChoice
     * changes it.
     */
    private boolean isChoice = false;
    /**
     * When true, each row shows the job_party_refuse_item label; only setJobParty changes it.
     */
    private boolean isJobParty = false;

    public PositionAdapter(Context context){
        this.context = context;
        data = new ArrayList<>();
    }

    public void addAll(List<DetailModel.Data.Item> data){
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void clear(){
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public DetailModel.Data.Item getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is returned as the id, so ids shift whenever the list is cleared and
        // refilled.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        Holder holder;
        DetailModel.Data.Item bean = data.get(i);
        // Child views are looked up only for a freshly inflated row; recycled rows get their
        // Holder back from the tag.
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(context).inflate(R.layout.near_office_item, null);
            holder.order_item_1 = (RelativeLayout) view.findViewById(R.id.near_order_item_1);
            holder.office_price = (TextView) view.findViewById(R.id.office_price);

            holder.order_item_2 = (RelativeLayout) view.findViewById(R.id.near_order_item_2);
            holder.job_party_refuse_item = (TextView) view.findViewById(R.id.job_party_refuse_item);
            holder.name = (TextView) view.findViewById(R.id.office_name);
            holder.company_name = (TextView) view.findViewById(R.id.company_name);

            holder.office_date = (TextView) view.findViewById(R.id.near_order_item_time);
            holder.distance = (TextView) view.findViewById(R.id.distance);
            holder.order_area = (TextView) view.findViewById(R.id.order_area);
            holder.quyu = (TextView) view.findViewById(R.id.quyu);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }


        try {
            // Shows the first 16 characters of update_time. A null value, or one shorter than 16
            // characters, throws; the empty catch swallows it and the date text is not set on this
            // bind.
            holder.office_date.setText(bean.update_time.substring(0, 16));
        } catch (Exception e) {
        }
        holder.order_area.setText(StringUtil.formatStr(bean.city_area_name));
        // Both area views show the same city_area_name text.
        holder.quyu.setText(StringUtil.formatStr(bean.city_area_name));
        holder.office_price.setText(StringUtil.formatStr(bean.money) + "/天");
        holder.name.setText(StringUtil.formatStr(bean.position_name));
        holder.company_name.setText(StringUtil.formatStr(bean.publisher_name));
        // Same distance rule as the hunter list: distance_txt wins, otherwise the raw distance in
        // metres plus "m" ("1234" gives "1234m"), otherwise "0m".
        String distance = "";
        if(!StringUtil.isEmptyOrNull(bean.distance_txt))distance = bean.distance_txt;
        else if(!StringUtil.isEmptyOrNull(bean.distance)){
            distance = bean.distance + "m";
        }else
            distance = "0m";
        holder.distance.setText(distance);
        if(isJobParty){
            holder.job_party_refuse_item.setVisibility(View.VISIBLE);
            // The label follows the row index, not the record: row 0 shows "拒绝", row 1 shows
            // "被拒绝", and row 2 shows "拒绝" again.
            if(i % 2 == 0){
                holder.job_party_refuse_item.setText("拒绝");
            }else {
                holder.job_party_refuse_item.setText("被拒绝");
            }
        }else {
            holder.job_party_refuse_item.setVisibility(View.GONE);
        }
        // Both branches set the visibility of all three views, so a recycled row never keeps the
        // layout of the other mode.
        if(isChoice){
            holder.order_item_2.setVisibility(View.VISIBLE);
            holder.order_item_1.setVisibility(View.GONE);
            holder.office_price.setVisibility(View.GONE);
        }else {
            holder.order_item_2.setVisibility(View.GONE);
            holder.order_item_1.setVisibility(View.VISIBLE);
            holder.office_price.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * 是否为选择职位
     * @param isChoice
     */
    public void setChoice(boolean isChoice){
        // Unlike setJobParty, this does not call notifyDataSetChanged. It must therefore be set
        // before rows are drawn, as ChoiceOfficeActivity does before setAdapter, or be followed by
        // a redraw.
        this.isChoice = isChoice;
    }

    public void setJobParty(boolean isJobParty){
        this.isJobParty = isJobParty;
        // Redraws the list so the label change reaches rows already on screen.
        notifyDataSetChanged();
    }

    class Holder {
        private RelativeLayout order_item_1;
        private TextView office_price;
        private RelativeLayout order_item_2;
        private TextView job_party_refuse_item;
        private TextView name;
        private TextView company_name;
        private TextView office_date;
        private TextView distance;
        private TextView order_area;
        private TextView quyu;
    }
}
