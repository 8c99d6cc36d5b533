/*
 * Builds the home banner in code: a ViewPager fills the frame, with a row of dots laid over its
 * bottom edge. setPageViewPics copies the page maps, makes one dot per page, sets an adapter that
 * shows each page's "PIC" view and starts the timer. A Handler runnable moves to the next page
 * every four seconds and posts itself again. Page changes recolour the dots, and attaching or
 * detaching the view restarts or stops the timer.
 */
package com.galriren.ry.pay.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The home page's banner: a pager of pictures that turns to the next page every few seconds,
 * with one dot per page. Each page map holds the picture view under "PIC", the link under "PATH"
 * and the click flag under "APPIMG_CLICK"; a page whose flag is "1" and that has a link opens the
 * link when tapped.
 */
public class AutoPagerView extends FrameLayout {

    private static final long INTERVAL_MS = 4000;

    private final ViewPager pager;
    private final LinearLayout dots;
    private final Handler handler = new Handler();
    private final List<Map<String, Object>> pages = new ArrayList<Map<String, Object>>();
    /**
     * Set once the timer has started, so attaching to a window again resumes it.
     */
    private boolean running;

    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            if (pages.size() > 1) {
                // The modulo wraps the last page back to the first, e.g. with 3 pages index 2
                // turns to 0.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % pages.size(), true);
            }
            // The runnable posts itself again even with one page or none, so the timer keeps going
            // until removeCallbacks.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public AutoPagerView(Context context) {
        this(context, null);
    }

    public AutoPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dots = new LinearLayout(context);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams dotsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dotsParams.bottomMargin = dp(6);
        addView(dots, dotsParams);
        // The selected dot follows the page whether the timer or a swipe turned it.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markDot(position);
            }
        });
    }

    public void setPageViewPics(List<Map<String, Object>> pics) {
        // The list is copied into pages, so later changes to the caller's list don't change the
        // adapter's count; the maps themselves are shared.
        pages.clear();
        if (pics != null) {
            pages.addAll(pics);
        }
        dots.removeAllViews();
        for (int i = 0; i < pages.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(7), dp(7));
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            dots.addView(dot, params);
            // A final local for each page lets each click listener open its own page's link.
            final Map<String, Object> page = pages.get(i);
            Object pic = page.get("PIC");
            if (pic instanceof View) {
                ((View) pic).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(page);
                    }
                });
            }
        }
        pager.setAdapter(new PicAdapter());
        // Dot 0 is marked for the first page shown, since markDot otherwise runs only when the
        // page changes.
        markDot(0);
        // start clears any pending turn first, so calling setPageViewPics again does not stack
        // timers.
        start();
    }

    private void openLink(Map<String, Object> page) {
        Object path = page.get("PATH");
        // A link opens only when the flag is the string "1" and the path is not empty; otherwise a
        // tap does nothing.
        if ("1".equals(page.get("APPIMG_CLICK")) && path != null && path.toString().length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path.toString()));
            // NEW_TASK is added because the view's context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }

    private void markDot(int selected) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Each dot gets a fresh oval, white when selected and half-transparent grey otherwise.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == selected ? Color.WHITE : Color.argb(0x80, 0x80, 0x80, 0x80));
            dots.getChildAt(i).setBackgroundDrawable(shape);
        }
    }

    private void start() {
        handler.removeCallbacks(turnPage);
        running = true;
        handler.postDelayed(turnPage, INTERVAL_MS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing pending turns stops the runnable from posting itself again after the view
        // leaves the window.
        handler.removeCallbacks(turnPage);
        super.onDetachedFromWindow();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, e.g. 7 dp at density 1.5 gives (int)(10.5 + 0.5) = 11.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class PicAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own key, because instantiateItem returns the picture view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // The picture view from the map is added directly to the pager, so each map must hold
            // its own View instance.
            View pic = (View) pages.get(position).get("PIC");
            ((ViewPager) container).addView(pic);
            return pic;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }
}
