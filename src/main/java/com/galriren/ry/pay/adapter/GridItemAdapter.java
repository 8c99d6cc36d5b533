/*
 * Feeds a grid of picture tiles, each showing a title from PICNAME and an image loaded from
 * PICURL. The constructor configures one BitmapUtils so that loan_pic shows both during loading
 * and after a failed load, with RGB_565 bitmaps. getView reuses recycled cells through a holder
 * stored in the view tag. When the picture address text is empty, it skips the loader and sets
 * loan_pic as the ImageView background instead.
 */
package com.galriren.ry.pay.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriren.ry.pay.R;
import com.galriren.ry.pay.util.StringUtil;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;
import java.util.Map;

/**
 * GridView适配器
 */
public class GridItemAdapter extends BaseAdapter{

    private Context context;

    private List<Map<String,Object>> items;

    private BitmapUtils bitmapUtils;

    public GridItemAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        bitmapUtils = new BitmapUtils(this.context);
        bitmapUtils.configDefaultLoadingImage(R.drawable.loan_pic);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.loan_pic);
        // RGB_565 uses two bytes per pixel and drops alpha, which halves memory for each decoded
        // tile image.
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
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
        GridItemViewHolder viewHolder;
        // A recycled cell already carries its holder in the tag, so findViewById runs only once
        // per inflated cell.
        if (null != convertView) {
            viewHolder = (GridItemViewHolder) convertView.getTag();
        }else{
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.grid__view_item2,null);
            viewHolder = new GridItemViewHolder();
            viewHolder.iconView = (ImageView)convertView.findViewById(R.id.gvi_iv_item_pic);
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.gvi_tv_item_title);
            convertView.setTag(viewHolder);
        }
        Map<String,Object> tempMap = items.get(position);
        viewHolder.titleView.setText(StringUtil.toText(tempMap.get("PICNAME")));
        // The address is compared only with the empty string, so only empty text skips the loader.
        // Any other value, even whitespace, is handed to BitmapUtils.
        String picUrl = StringUtil.toText(tempMap.get("PICURL"));
        if (!"".equals(picUrl)) {
            bitmapUtils.display(viewHolder.iconView, picUrl);
        } else {
            // The placeholder is set as the background, not as the image source, so it sits behind
            // whatever drawable the ImageView already holds.
            viewHolder.iconView.setBackgroundResource(R.drawable.loan_pic);
        }
        return convertView;
    }

    class GridItemViewHolder{

        ImageView iconView;

        TextView titleView;
    }
}
