/*
 * Shows bank card rows from a list of maps, one row per map, each with the account holder name,
 * the card number passed through StringUtil.mask, and the bank name. getView inflates
 * bank_list_item_adapter only when no recycled row is offered and keeps its three TextViews in a
 * holder set as the view tag. On each call it refills them from the map at the requested position.
 * The list is held by reference, so callers that change it must call notifyDataSetChanged
 * themselves.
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

public class BankListAdapter extends BaseAdapter {

    private Context context;

    private List<Map<String, Object>> items;

    public BankListAdapter(List<Map<String, Object>> items, Context context) {
        super();
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The size follows the shared list directly, so the list must not be null.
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
        BankListViewHolder bankListViewHolder;
        // A recycled row already carries its holder in the tag, so the three lookups run only for
        // newly inflated rows.
        if (null != convertView) {
            bankListViewHolder = (BankListViewHolder) convertView.getTag();
        } else {
            bankListViewHolder = new BankListViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.bank_list_item_adapter, null);
            bankListViewHolder.holder = (TextView) convertView.findViewById(R.id.blia_tv_holder);
            bankListViewHolder.bankNo = (TextView) convertView.findViewById(R.id.blia_tv_bank_no);
            bankListViewHolder.bankName = (TextView) convertView.findViewById(R.id.blia_tv_bank_name);
            convertView.setTag(bankListViewHolder);
        }
        // Each key is read through StringUtil.toText, so the map values are never cast directly.
        Map<String, Object> tempMap = items.get(position);
        bankListViewHolder.holder.setText(StringUtil.toText(tempMap.get("ACCOUNT_NAME")));
        // The card number is masked with the arguments 4 and 4, while BankRecordAdapter uses 8 and
        // 4 for its account numbers.
        bankListViewHolder.bankNo.setText(StringUtil.mask(StringUtil.toText(tempMap.get("BANKCARDNO")), 4, 4));
        bankListViewHolder.bankName.setText(StringUtil.toText(tempMap.get("BANKNAME")));
        return convertView;
    }

    /**
     * Holds the three row TextViews, which are found once when the row is inflated.
     */
    class BankListViewHolder {

        TextView holder;

        TextView bankNo;

        TextView bankName;
    }
}
