/*
 * Lists order records held as maps, one row per map, showing order number, status, the paying and
 * receiving account numbers and the order time. getView inflates bank_record_item_adapter only
 * when no recycled row is offered and caches the five TextViews in a holder stored as the view
 * tag. It rewrites every field on each bind, so a reused row never keeps stale text from another
 * position.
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

public class BankRecordAdapter extends BaseAdapter {

    private Context context;

    private List<Map<String, Object>> items;

    /**
     * The context is used only to obtain a LayoutInflater in getView. The items list is kept by
     * reference, so later changes to it show only after notifyDataSetChanged.
     */
    public BankRecordAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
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
        BankRecordViewHolder viewHolder;
        // A recycled row already carries its holder in the tag, so findViewById runs only once per
        // inflated row.
        if (convertView != null) {
            viewHolder = (BankRecordViewHolder) convertView.getTag();
        } else {
            viewHolder = new BankRecordViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.bank_record_item_adapter, null);
            viewHolder.orderNumber = (TextView)convertView.findViewById(R.id.bria_tv_order_number);
            viewHolder.orderStatus = (TextView)convertView.findViewById(R.id.bria_tv_order_status);
            viewHolder.bankOutNo = (TextView)convertView.findViewById(R.id.bria_tv_bank_out_no);
            viewHolder.bankInNo = (TextView)convertView.findViewById(R.id.bria_tv_bank_in_no);
            viewHolder.orderTime = (TextView)convertView.findViewById(R.id.bria_tv_order_time);
            convertView.setTag(viewHolder);
        }
        Map<String, Object> map = items.get(position);
        viewHolder.orderNumber.setText(StringUtil.toText(map.get("ORDNO")));
        viewHolder.orderStatus.setText(StringUtil.toText(map.get("ORDSTATUS")));
        // Both account numbers are masked with the arguments 8 and 4, unlike the 4 and 4 that
        // BankListAdapter uses for cards.
        viewHolder.bankOutNo.setText(StringUtil.mask(StringUtil.toText(map.get("BANKPAYACNO")),8,4));
        viewHolder.bankInNo.setText(StringUtil.mask(StringUtil.toText(map.get("TGETACCNO")),8,4));
        // ACTDAT is shown as StringUtil.toText returns it, with no date formatting.
        viewHolder.orderTime.setText(StringUtil.toText(map.get("ACTDAT")));
        return convertView;
    }

    /**
     * Holds the five row TextViews, which are found once when the row is inflated.
     */
    class BankRecordViewHolder {

        TextView orderNumber;

        TextView orderStatus;

        TextView bankOutNo;

        TextView bankInNo;

        TextView orderTime;
    }
}
