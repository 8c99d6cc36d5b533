/*
 * Shows recommended friends, one map per share_friend row: name, login, recommendation time and
 * user status. getView inflates a row only when no recycled view is given and keeps its four text
 * views in a ViewHolder set as the tag. It then copies the four map values into them on every
 * call.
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

public class ShareFriendAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items;

	public ShareFriendAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView name;
		TextView login;
		TextView recommendTime;
		TextView status;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.share_friend, null);
			// 获取控件
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv1);
			viewHolder.login = (TextView) convertView.findViewById(R.id.tv2);
			viewHolder.recommendTime = (TextView) convertView
					.findViewById(R.id.tv3);
			viewHolder.status = (TextView) convertView.findViewById(R.id.tv4);
			// The convertView branch casts getTag to ViewHolder, so every row inflated here must
			// carry the holder before it is returned.
			convertView.setTag(viewHolder);
		}
		
		// Fetched once for this position and read for all four fields.
		Map<String, Object> item = items.get(position);

		viewHolder.name.setText(StringUtil.getString(item.get("CUST_NAME")));
		viewHolder.login.setText(StringUtil.getString(item.get("CUST_LOGIN")));
		viewHolder.recommendTime.setText(StringUtil.getString(item.get("RECOMMTIME")));
		viewHolder.status.setText(StringUtil.getString(item.get("USR_STATUS")));
		return convertView;
	}
}
