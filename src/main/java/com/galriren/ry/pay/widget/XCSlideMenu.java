/*
 * Turns a horizontal scroll view into a side drawer: its LinearLayout child holds a menu panel as
 * wide as the screen minus 100 dp, followed by a full-screen content panel. Scroll x of 0 shows
 * the menu and scroll x equal to the menu width shows only content; releases and the show, hide
 * and toggle calls snap to one of the two. While scrolling, the menu fades and shrinks and the
 * content scales toward its left edge. None of this runs until setScrollEnabled(true).
 */
package com.galriren.ry.pay.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.galriren.ry.pay.R;
import com.nineoldandroids.view.ViewHelper;

public class XCSlideMenu extends HorizontalScrollView {
    private ViewGroup menuView;
    private ViewGroup contentView;
    private LinearLayout container;
    private boolean menuShown;
    private int menuWidth = 0;
    private int peekWidth;
    private int screenWidth;
    private boolean initialized = false;
    private boolean scrollEnabled = false;

    public XCSlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        // Width of content still showing when the menu is open: 100 dp in pixels, e.g. 300 px at
        // density 3.
        peekWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Panel widths are set on the first measure only, before super.onMeasure, so that pass
        // already uses them; a 1080 px screen with a 300 px peek gives a 780 px menu.
        if(!initialized) {
            container = (LinearLayout) getChildAt(0);
            menuView = (ViewGroup) container.getChildAt(0);
            contentView = (ViewGroup) container.getChildAt(1);
            menuWidth = screenWidth - peekWidth;
            menuView.getLayoutParams().width = menuWidth;
            contentView.getLayoutParams().width = screenWidth;
            initialized = true;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Starts with the menu hidden whenever the bounds change.
        if(scrollEnabled && changed) {
            this.scrollTo(menuWidth, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!scrollEnabled) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getAction();
        // requestDisallowInterceptTouchEvent(true) on the pager asks its parents, this view
        // included, not to take its touch events.
        if(action == MotionEvent.ACTION_MOVE && findViewById(R.id.tab_one_autoPagerView) != null) {
            ((AutoPagerView) findViewById(R.id.tab_one_autoPagerView)).requestDisallowInterceptTouchEvent(true);
        } else if(action == MotionEvent.ACTION_CANCEL && findViewById(R.id.tab_one_autoPagerView) != null) {
            ((AutoPagerView) findViewById(R.id.tab_one_autoPagerView)).requestDisallowInterceptTouchEvent(true);
        } else if(action == MotionEvent.ACTION_UP) {
            // Past half the menu width the drawer closes, otherwise it opens; returning true skips
            // the scroll view's own handling of the release.
            if(this.getScrollX() >= menuWidth / 2) {
                this.smoothScrollTo(menuWidth, 0);
                menuShown = false;
            } else {
                this.smoothScrollTo(0, 0);
                menuShown = true;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void showMenu() {
        if(scrollEnabled && !menuShown) {
            smoothScrollTo(0, 0);
            menuShown = true;
        }
    }

    public void hideMenu() {
        if(scrollEnabled && menuShown) {
            smoothScrollTo(menuWidth, 0);
            menuShown = false;
        }
    }

    public void toggleMenu() {
        if(scrollEnabled) {
            if(menuShown) {
                hideMenu();
            } else {
                showMenu();
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollEnabled) {
            // scale runs from 0 with the menu open to 1 with it closed. At scroll 390 of a 780 px
            // menu it is 0.5: the menu is scaled to 0.85, shifted 312 px and half transparent, and
            // the content is scaled to 0.9 around its left middle.
            float scale = l * 1.0f / menuWidth;
            float leftScale = 1 - 0.3f * scale;
            float rightScale = 0.8f + scale * 0.2f;

            ViewHelper.setTranslationX(menuView, scale * menuWidth * 0.8f);
            ViewHelper.setScaleX(menuView, leftScale);
            ViewHelper.setScaleY(menuView, leftScale);
            ViewHelper.setAlpha(menuView, (1.0f - scale) * 1.0f + 0.0f);

            ViewHelper.setPivotX(contentView, 0);
            ViewHelper.setPivotY(contentView, contentView.getHeight() / 2);
            ViewHelper.setScaleY(contentView, rightScale);
            ViewHelper.setScaleX(contentView, rightScale);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Same request as in onTouchEvent, made for every event that reaches this view while the
        // pager is in its hierarchy.
        if(findViewById(R.id.tab_one_autoPagerView) != null) {
            ((AutoPagerView) findViewById(R.id.tab_one_autoPagerView)).requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(findViewById(R.id.tab_one_autoPagerView) != null) {
            ((AutoPagerView) findViewById(R.id.tab_one_autoPagerView)).requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }
}
