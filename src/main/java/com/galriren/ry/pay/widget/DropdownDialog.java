/*
 * Shows a modal list of strings under a title and reports the picked row to a callback. The
 * constructor only stores its arguments; onCreate inflates the layout, fills the title and list,
 * and adds the content at 80% of the screen width. A row click closes the dialog first and then
 * passes the row's index and its text to the listener, if one was given.
 */
package com.galriren.ry.pay.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.ry.pay.R;

import java.util.List;

public class DropdownDialog extends Dialog {
    private Context context;
    private DropdownDialogListItemClickListener listener;
    private String title;
    private List<String> items;

    public DropdownDialog(Context ct, String title, List<String> items, DropdownDialogListItemClickListener listener) {
        super(ct, R.style.Dialog);
        this.title = title;
        this.context = ct;
        this.items = items;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.drop_down_dialog, null);

        TextView tvTitle = (TextView) layout.findViewById(R.id.drop_down_title);
        final ListView lv = (ListView) layout.findViewById(R.id.drop_down_lv);

        tvTitle.setText(title);
        bindList(lv);

        // Width comes from the default display rather than from any parent, so a 1080 px wide
        // screen gives a dialog 864 px wide, while the height wraps the list.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels;
        int dialogWidth = (int) (screenWidth * 0.8);
        addContentView(layout, new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void bindList(ListView lv) {
        // The adapter reads the same List that was passed in, so each row position indexes
        // straight into items when the click is reported.
        lv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if( listener != null) {
                    listener.onItemClick(position,items.get(position));
                }
            }
        });
    }
}
