/*
 * Binds a list of DetailModel.Data.Item records to rows of the near_persion_item layout for a
 * ListView, one row per record in the order they were added. Callers fill the list with addAll and
 * empty it with clear, and each call asks the list to redraw. getView reuses recycled row views
 * through a Holder stored as the view tag. It then writes the rating, area and distance, name,
 * face image, sex icon, work years, education, position and daily price from the record at that
 * position.
 */
package com.zendenor.ui.near.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telrara.URL;
import com.welvetec.StringUtil;
import com.model.DetailModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendenor.App;
import com.zendenor.order.R;

import java.util.ArrayList;
import java.util.List;

public class HunnterAdapter extends BaseAdapter {
    /**
     * The backing list is created once and never replaced, and addAll appends to it, so every
     * position passed to getView, getItem or getItemId is an index into this list.
     */
    private List<DetailModel.Data.Item> data;
    private Context context;

    public HunnterAdapter(Context context) {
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
        // The row position doubles as the item id, so an id names a different record after clear
        // and addAll.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder = null;
        DetailModel.Data.Item bean = data.get(i);
        // A child view lookup happens only when a fresh view is inflated. A recycled view carries
        // its Holder in the tag, so the findViewById calls run once per row view.
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(context).inflate(R.layout.near_persion_item, null);
            holder.ratingBar_persion = (RatingBar) view.findViewById(R.id.ratingBar_persion);
            holder.order_area = (TextView) view.findViewById(R.id.order_area);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.sex = (ImageView) view.findViewById(R.id.sex);
            holder.office = (TextView) view.findViewById(R.id.office);
            holder.office_price = (TextView) view.findViewById(R.id.price);

            holder.year = (TextView) view.findViewById(R.id.hunner_work_year);
            holder.edu = (TextView) view.findViewById(R.id.hunner_max_edu);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        try{
            // score_sum must parse as a whole number: "4" gives four stars, while "4.5", an empty
            // string or null throw, and the catch sets the rating to 0.
            holder.ratingBar_persion.setRating(Integer.parseInt(bean.score_sum));
        }catch (Exception e){
            holder.ratingBar_persion.setRating(0);
        }

        // The server's distance text is preferred. Otherwise the raw distance in metres is shown,
        // so "1234" shows "1234m"; no distance at all shows "0m".
        String distance = "";
        if(!StringUtil.isEmptyOrNull(bean.distance_txt))distance = bean.distance_txt;
        else if(!StringUtil.isEmptyOrNull(bean.distance)){
            distance = bean.distance + "m";
        }else
            distance = "0m";
        holder.order_area.setText( StringUtil.formatStr(bean.city_area_name)+" "+distance);
        holder.name.setText(StringUtil.formatStr(bean.true_name));

        ImageLoader.getInstance().displayImage(URL.BASE_IMG + bean.icon_face,holder.icon,App.getInstance().getOptionsJ());
        // Every branch sets an image, so a recycled row never keeps the previous record's icon:
        // "1" shows icon_nan, any other non-empty value shows icon_nv, and no value shows the
        // transparent image.
        if(!StringUtil.isEmptyOrNull(bean.sex)){
            if(bean.sex.equals("1"))holder.sex.setImageResource(R.drawable.icon_nan);
            else holder.sex.setImageResource(R.drawable.icon_nv);
        }else {
            holder.sex.setImageResource(R.drawable.transparent_img);
        }

        holder.year.setText(StringUtil.formatStr(bean.work_years));
        holder.edu.setText(StringUtil.formatStr(bean.edu_max));
        holder.office.setText(StringUtil.formatStr(bean.position_name));
        // The price is the express_money text followed by "/天", so "200" shows "200/天".
        holder.office_price.setText(StringUtil.formatStr(bean.express_money)+"/天");
        return view;
    }

    /**
     * Caches one row's child views so getView can bind data without repeated lookups.
     */
    class Holder {
        private RatingBar ratingBar_persion;
        private TextView order_area;
        private ImageView icon;
        private TextView name;
        private ImageView sex;
        private TextView office;
        private TextView office_price;
        private TextView year;
        private TextView edu;
    }
}
