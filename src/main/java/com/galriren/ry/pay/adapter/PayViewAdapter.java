/*
 * Pages through prebuilt payment-method views in a ViewPager, pairing each page view with the
 * PayTypeItem at the same index. setViewList copies the page views into the adapter's own list and
 * refreshes the pager, while setPayTypeItems only swaps the item list reference. instantiateItem
 * adds the page, fills its three buttons from the item, and wires two of them. The type button
 * moves the pager to the next page, wrapping to the first, and the pay button reports the item to
 * the registered listener.
 */
package com.galriren.ry.pay.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galriren.ry.pay.R;
import com.galriren.ry.pay.beans.PayTypeItem;

import java.util.ArrayList;
import java.util.List;

//充值方式介绍滑动
public class PayViewAdapter extends PagerAdapter {
    List<View> viewList; //放页面的数组
    List<PayTypeItem> payTypeItems;// 各个eg：充值方式的介绍集合
    ViewPager viewPager;//用来滑动的
    OnPayViewClickListener onPayViewClickListener;


    public PayViewAdapter() {
        super();
        this.viewList = new ArrayList<View>();
        this.payTypeItems = new ArrayList<PayTypeItem>();
    }

    /**
     * Without a pager, a click on the type button does nothing.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * The listener is read at click time, so it can be set after the pages are built.
     */
    public void setOnPayViewClickListener(OnPayViewClickListener onPayViewClickListener) {
        this.onPayViewClickListener = onPayViewClickListener;
    }

    /**
     * The given list is copied into the adapter's own list, so later changes to the caller's list
     * do not affect paging until this method is called again.
     */
    public void setViewList(List<View> viewList) {
        this.viewList.clear();
        this.viewList.addAll(viewList);
        notifyDataSetChanged();
    }

    /**
     * This method does not call notifyDataSetChanged. The list must hold an entry for every page
     * index before instantiateItem runs, or get throws IndexOutOfBoundsException.
     */
    public void setPayTypeItems(List<PayTypeItem> payTypeItems) {
        this.payTypeItems = payTypeItems;
    }

    /**
     * 页面的数量
     */
    @Override
    public int getCount() {
        return viewList.size();
    }


    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page view itself as the key object, so an identity
        // comparison is enough to match a page.
        return arg0 == arg1;
    }

    /**
     * 给view加点击事件
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        final PayTypeItem payTypeBean = payTypeItems.get(position);
        View view = viewList.get(position);
        // Page views come from the adapter's list and are not inflated here, so the same View
        // objects are added and removed as the user swipes.
        container.addView(view);
        Button button = (Button) view.findViewById(R.id.vpaymore);
        Button pay = (Button) view.findViewById(R.id.vpaytext);
        Button type = (Button) view.findViewById(R.id.vpaytype);
        button.setText(payTypeBean.moreText);
        pay.setText(payTypeBean.payText);
        type.setBackgroundResource(payTypeBean.backgroundResId);
        // The more button gets its text but no click handler; passing null clears any handler set
        // on this view earlier.
        button.setOnClickListener(null);
        type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager != null) {
                    // Example with three pages: from position 2, nextPos becomes 3, which is not
                    // below getCount, so the pager goes back to page 0.
                    int nextPos = position + 1;
                    nextPos = nextPos >= getCount() ? 0 : nextPos;
                    viewPager.setCurrentItem(nextPos);
                }
            }
        });
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPayViewClickListener != null) {
                    onPayViewClickListener.onPayViewClick(v, payTypeBean);
                }
            }
        });
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page is found by position in the adapter's list rather than through the object
        // argument; both refer to the same view, since instantiateItem returned it.
        View view = viewList.get(position);
        container.removeView(view);
    }

    // 监听滑出的是哪一页的Button
    public interface OnPayViewClickListener {
        void onPayViewClick(View v, PayTypeItem payTypeBean);
    }
}
