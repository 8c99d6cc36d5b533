/*
 * Lets the user pick a year, month and day on three wheels inside the sliding bottom dialog. When
 * the dialog is constructed, createContent fills each wheel with labels that carry a unit suffix.
 * show moves the wheels to the initial date, or to the middle item when there is none. The confirm
 * button strips the suffixes and passes plain numbers to the listener.
 */
package com.galriren.ry.pay.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.galriren.ry.pay.R;
import com.galriren.ry.pay.adapter.WheelStringAdapter;
import com.galriren.ry.pay.beans.YmdParcel;
import com.galriren.ry.pay.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;

/**
 * 日期选择弹框
 */
public class SlideDatePickDialog extends BaseSlideDialog {

    /**
     * 日期选择监听事件
     */
    public static interface OnDatePickListener {
        /**
         * 日期选择调用的方法
         * @param year
         * @param month
         * @param day
         */
        public void onSelected(String year, String month, String day);

    }
    /**
     * These are assigned in createContent, which runs from the base constructor, so they must stay
     * without initializers.
     */
    WheelView yearWheel;
    WheelView monthWheel;
    WheelView dayWheel;
    OnDatePickListener listener;
    /**
     * Read on every show, so it can be set or changed after construction. Null means there is no
     * preset date.
     */
    YmdParcel initialYmd;


    /**
     * setInitialYmd:初始化日期
     * @param initialYmd
     */
    public void setInitialYmd(YmdParcel initialYmd) {
        this.initialYmd = initialYmd;
    }

    /**
     * setOnDatePickListener:日期选择监听事件
     * @param listener
     */
    public void setOnDatePickListener(OnDatePickListener listener) {
        this.listener = listener;
    }


    /**
     * 构造器
     * @param context
     */
    public SlideDatePickDialog(Context context) {
        super(context);
    }

    @Override
    protected View createContent(Context context) {
        View layout = View.inflate(context, R.layout.dialog_date_pick, null);

        yearWheel = (WheelView) layout.findViewById(R.id.year);
        monthWheel = (WheelView) layout.findViewById(R.id.month);
        dayWheel = (WheelView) layout.findViewById(R.id.day);

        // These are final so the confirm listener can map each wheel's current index back to its
        // label in the same list.
        final List<String> years = new ArrayList<String>();
        final List<String> months = new ArrayList<String>();
        final List<String> days = new ArrayList<String>();

        Calendar calendar = Calendar.getInstance();

        // For current year Y the range is Y-200 to Y+200 inclusive: 401 labels, with Y at index
        // 200, the middle item.
        for (int i = calendar.get(Calendar.YEAR) - 200; i <= calendar.get(
                Calendar.YEAR) + 200; i++) {
            years.add(i + "年");
        }

        for (int i = 1; i <= 12; i++) {
            months.add(i + "月");
        }

        // Days always run from 1 to 31 and do not follow the chosen month.
        for (int i = 1; i <= 31; i++) {
            days.add(i + "日");
        }
        int textColor = context.getResources().getColor(R.color.gtextColor);

        WheelStringAdapter wheelStringAdapter = new WheelStringAdapter(
                getContext(), years.toArray(new String[0]));
        wheelStringAdapter.setItemTextColor(textColor);
        yearWheel.setViewAdapter(wheelStringAdapter);

        WheelStringAdapter wheelStringAdapter2 = new WheelStringAdapter(
                getContext(), months.toArray(new String[0]));
        wheelStringAdapter2.setItemTextColor(textColor);
        monthWheel.setViewAdapter(wheelStringAdapter2);

        WheelStringAdapter wheelStringAdapter3 = new WheelStringAdapter(
                getContext(), days.toArray(new String[0]));
        wheelStringAdapter3.setItemTextColor(textColor);
        dayWheel.setViewAdapter(wheelStringAdapter3);


        // The cancel button is hidden, and its listener only dismisses the dialog.
        setButtonVisibility(BaseSlideDialog.BUTTON_LEFT, View.GONE).
                setButtonClickListener(BaseSlideDialog.BUTTON_LEFT,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });

        getConfirmButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs. Values have no leading zeros,
                // so the label 5月 arrives as "5".
                dismiss();
                if (listener != null) {
                    String year = years.get(yearWheel.getCurrentItem())
                            .replace("年", "");
                    String month = months.get(monthWheel.getCurrentItem())
                            .replace("月", "");
                    String day = days.get(dayWheel.getCurrentItem())
                            .replace("日", "");
                    listener.onSelected(year, month, day);
                }
            }
        });

        return layout;
    }

    @Override
    protected void configureWindow(Window window) {
        super.configureWindow(window);
        // Runs from the base constructor after the content exists, and fixes the content height at
        // 220 dp.
        setContentSize(LayoutParams.MATCH_PARENT,
                ViewUtils.dpToPx(getContext(), 220.0F));
    }

    @Override
    public void show() {
        super.show();
        // Selection happens after super.show each time. A null initialYmd, or a value that is not
        // in the list, lands on the middle item.
        selectWheelItem(yearWheel, initialYmd == null ? null
                : initialYmd.getYear());
        selectWheelItem(monthWheel, initialYmd == null ? null : initialYmd
                .getMonth());
        selectWheelItem(dayWheel, initialYmd == null ? null : initialYmd
                .getDay());
    }

    /**
     * Matches by dropping the last character of each label and comparing the rest with targetItem
     * exactly. On the month wheel, "5" matches "5月" at index 4, but "05" matches nothing. With no
     * match, the item at half of getItemsCount() is used: for the 12 month labels that is index 6,
     * "7月", and for the 31 day labels it is index 15, "16日".
     */
    private void selectWheelItem(WheelView wheel, String targetItem) {
        WheelStringAdapter adapter = (WheelStringAdapter) wheel
                .getViewAdapter();
        String[] yearItems = adapter.getItems();
        boolean found = false;
        for (int i = 0; i < yearItems.length; i++) {
            // items carry a one-character unit suffix
            if (yearItems[i]
                    .substring(0, yearItems[i].length() - 1)
                    .equals(targetItem)) {
                wheel.setCurrentItem(i);
                found = true;
                break;
            }
        }
        if (!found) {
            wheel.setCurrentItem(adapter.getItemsCount() / 2);
        }
    }

}
