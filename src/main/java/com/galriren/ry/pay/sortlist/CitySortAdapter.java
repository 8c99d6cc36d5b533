/*
 * Backs a ListView of SortModel entries, showing each name and a letter header only above the
 * first row of each letter group. getView asks getSectionForPosition for the row's first
 * sort-letter character and compares the row index with getPositionForSection for that character,
 * so the list must already be sorted with equal letters adjacent, as PinyinComparator arranges.
 * setCityList swaps the whole list and triggers a redraw.
 */
package com.galriren.ry.pay.sortlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galriren.ry.pay.R;

import java.util.List;

public class CitySortAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Held by reference; every count, item and section lookup reads it directly, so it must be
     * non-null before the adapter is attached.
     */
    private List<SortModel> cityList = null;
    private Context context;

    public CitySortAdapter(Context mContext, List<SortModel> cityList) {
        this.context = mContext;
        this.cityList = cityList;
    }

    public void setCityList(List<SortModel> mCityList) {
        this.cityList = mCityList;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.cityList.size();
    }

    public Object getItem(int position) {
        return cityList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv_city_sort_listview_item_catalog;
        TextView tv_city_sort_listview_item_title;
        final SortModel cityItem = cityList.get(position);
        // Rows are recycled: a newly inflated row stores its two TextViews in a ViewHolder tag, so
        // later reuse skips findViewById.
        if (convertView == null) {
            ViewHolder vh = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.city_sort_listview_item, null);
            tv_city_sort_listview_item_title = (TextView) convertView.findViewById(R.id.tv_city_sort_listview_item_title);
            tv_city_sort_listview_item_catalog = (TextView) convertView.findViewById(R.id.tv_city_sort_listview_item_catalog);
            vh.catalogView = tv_city_sort_listview_item_catalog;
            vh.titleView = tv_city_sort_listview_item_title;
            convertView.setTag(vh);
        } else {
            ViewHolder vh = (ViewHolder) convertView.getTag();
            tv_city_sort_listview_item_catalog = vh.catalogView;
            tv_city_sort_listview_item_title = vh.titleView;
        }

        int section = getSectionForPosition(position);

        // Example: rows with letters A, A, B give sections 65, 65, 66; getPositionForSection(65)
        // is 0, so only row 0 shows the A header and row 2 is the first to show B.
        if(position == getPositionForSection(section)){
            tv_city_sort_listview_item_catalog.setVisibility(View.VISIBLE);
            tv_city_sort_listview_item_catalog.setText(cityItem.getSortLetters());
        }else{
            tv_city_sort_listview_item_catalog.setVisibility(View.GONE);
        }

        tv_city_sort_listview_item_title.setText(this.cityList.get(position).getName());

        return convertView;
    }


    /**
     * The section id is the char code of the first sort letter, for example 'B' gives 66;
     * sortLetters must be non-empty here.
     */
    public int getSectionForPosition(int position) {
        return cityList.get(position).getSortLetters().charAt(0);
    }

    /**
     * Scans from the top for the first row whose uppercased first letter equals the section code.
     * It returns -1 when none matches, and getView then hides the header because no position
     * equals -1.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = cityList.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    public Object[] getSections(){
        return null;
    }

    static final class ViewHolder {
        TextView catalogView;
        TextView titleView;
    }
}
