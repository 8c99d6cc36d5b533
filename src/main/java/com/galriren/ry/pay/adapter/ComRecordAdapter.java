/*
 * Shows record rows from a list of maps with the amount, date and status. getView inflates
 * com_record_view only when no row is recycled and caches three TextViews in a holder kept as the
 * view tag. On each bind it fills them from TXAMT, ACTDAT and ORDSTATUS of the map at the
 * requested position.
 */
package com.galriren.ry.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galriren.ry.pay.R;
import com.galriren.ry.pay.util.StringUtil;

import java.util.List;
import java.util.Map;

public class ComRecordAdapter extends BaseAdapter{

    private Context context;

    private List<Map<String,Object>> items;

    public ComRecordAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // The list must be non-null, because its size is read on every layout pass.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ComRecordViewHolder viewHolder;
        if (convertView != null){
            viewHolder = (ComRecordViewHolder) convertView.getTag();
        }else{
            viewHolder = new ComRecordViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.com_record_view,null);
            // The amount goes to tv1, the date to tv3 and the status to tv4.
            viewHolder.amount = (TextView) convertView.findViewById(R.id.tv1);
            viewHolder.date = (TextView) convertView.findViewById(R.id.tv3);
            viewHolder.status = (TextView) convertView.findViewById(R.id.tv4);
            convertView.setTag(viewHolder);
        }
        Map<String,Object> map = items.get(position);
        // Values are shown exactly as StringUtil.toText returns them, so the amount has no
        // currency sign here, unlike in DealRecordAdapter.
        viewHolder.amount.setText(StringUtil.toText(map.get("TXAMT")));
        viewHolder.date.setText(StringUtil.toText(map.get("ACTDAT")));
        viewHolder.status.setText(StringUtil.toText(map.get("ORDSTATUS")));
        return convertView;
    }

    class ComRecordViewHolder{
        TextView amount;
        TextView date;
        TextView status;
    }
}
