/*
 * Lists selectable types, one select_pos_type_item row per map, each showing the text stored under
 * ARG0. Recycled rows are reused, but no holder is kept, so the name TextView is looked up again
 * on every bind.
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

/**
 * 选择刷卡器类型ListView Adapter
 */
public class PosTypeAdapter extends BaseAdapter{

    private Context context;

    private List<Map<String, Object>> items;

    public PosTypeAdapter(Context context, List<Map<String, Object>> items) {
        super();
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
        // Only a missing row is inflated. The text is set below in both cases, so a recycled row
        // never keeps its old name.
        if (null == convertView) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.select_pos_type_item, null);
        }
        TextView posNameTV = (TextView) convertView.findViewById(R.id.spti_pos_name);
        String posName = StringUtil.toText(items.get(position).get("ARG0"));
        posNameTV.setText(posName);
        return convertView;
    }
}
