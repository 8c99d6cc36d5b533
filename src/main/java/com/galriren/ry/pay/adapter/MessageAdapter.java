/*
 * Shows MessageBean items in about_message_item rows: the title, the sender in the content field,
 * a marker view whose visibility depends on the extra value, and a time built from the type
 * string. Rows are recycled, but no holder is kept, so the views are looked up with findViewById
 * on each bind. The time text is parsed from the first eight characters of getType as yyyyMMdd and
 * reformatted with dashes. When parsing fails, the raw type is shown instead.
 */
package com.galriren.ry.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.MessageBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

//消息
public class MessageAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private ArrayList<MessageBean> messages;

    private Context context;

    /**
     * The inflater is taken once here and reused for every new row.
     */
    public MessageAdapter(Context context, ArrayList<MessageBean> messages) {
        super();
        this.context = context;
        this.messages = messages;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int arg0) {
        return messages.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated only when none is recycled; all fields below are rewritten either
        // way.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.about_message_item, null);
        }
        MessageBean message = messages.get(position);
        TextView title = (TextView) convertView
                .findViewById(R.id.tv_about_message_title);
        // String concatenation shows a null title as the text "null".
        title.setText("" + message.getTitle());
        TextView content_text = (TextView) convertView
                .findViewById(R.id.tv_about_message_content);
        String extra = message.getExtra();
        TextView show_message_layout = (TextView) convertView.findViewById(R.id.tv_show_message);
        // Calling equals on the literal makes a null extra fall into the visible branch, so only
        // exactly "1" hides the marker. INVISIBLE keeps the marker's space in the layout, so the
        // surrounding views do not shift.
        if ("1".equals(extra)) {
            show_message_layout.setVisibility(View.INVISIBLE);
        } else {
            show_message_layout.setVisibility(View.VISIBLE);
        }
        // The content field shows the sender, and a null sender appears as the text "null", just
        // as the title does.
        content_text.setText("" + message.getSender());
        TextView time = (TextView) convertView
                .findViewById(R.id.tv_about_message_time);
        try {
            // New formatters are built on each bind. A type shorter than eight characters, such as
            // abc, throws StringIndexOutOfBoundsException, and the second catch shows abc
            // unchanged. Eight characters that do not parse as yyyyMMdd make parse throw
            // ParseException, which falls back the same way.
            Date date = new SimpleDateFormat("yyyyMMdd").parse(message.getType().subSequence(0, 8).toString());
            time.setText(new SimpleDateFormat("yyyy-MM-dd").format(date));
        } catch (ParseException e) {
            e.printStackTrace();
            time.setText(message.getType());
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            time.setText(message.getType());
        }


        return convertView;
    }
}
