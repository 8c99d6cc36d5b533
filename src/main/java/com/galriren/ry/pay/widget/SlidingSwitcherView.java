/*
 * Pages horizontally through the views of a LinearLayout (first child), with a row of indicator
 * dots in a second LinearLayout. Each page is sized to this view's width, and switching pages
 * means changing the left margin of the first page, which shifts the rest with it; page i fills
 * the view at margin -i times the width. Dragging a page moves that margin, and on release a
 * MarginAnimTask steps it 20 px at a time until it crosses a page offset, then snaps to the
 * nearest one. currentIndex and the indicators change at release, ahead of the animation.
 */
package com.galriren.ry.pay.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galriren.ry.pay.R;

public class SlidingSwitcherView extends RelativeLayout implements View.OnTouchListener {
    private int itemWidth;
    private int currentIndex;
    private ViewGroup.MarginLayoutParams slideParams;
    private int pageCount;
    private float downX;
    private float moveX;
    private float upX;
    private VelocityTracker velocityTracker;
    private LinearLayout indicatorContainer;
    private LinearLayout pageContainer;
    /**
     * Margin at which each page fills the view: 0, -w, -2w and so on for page width w.
     */
    private int[] pageOffsets;
    private View slideView;
    /**
     * Drag limits for the margin: the last page's offset at the low end and 0, the first page's
     * offset, at the high end.
     */
    private int minMargin = 0;
    private int maxMargin = 0;

    public SlidingSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void slideToNext() {
        // A negative step moves the pages left, toward later pages; the animation stops at the
        // first page offset it crosses.
        new MarginAnimTask().execute(new Integer[]{-20});
    }

    public void slideToPrevious() {
        new MarginAnimTask().execute(new Integer[]{20});
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Pages and indicators are rebuilt only when the bounds change, since the page width is
        // this view's own width.
        if(changed) {
            initPages();
            initIndicatorView();
        }
    }

    private void initPages() {
        itemWidth = getWidth();
        pageContainer = (LinearLayout) getChildAt(0);
        pageCount = pageContainer.getChildCount();
        pageOffsets = new int[pageCount];
        for(int i = 0; i < pageCount; i++) {
            pageOffsets[i] = -i * itemWidth;
            View view = pageContainer.getChildAt(i);
            MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
            params.width = itemWidth;
            view.setLayoutParams(params);
            view.setOnTouchListener(this);
        }
        // Expects at least one page; with none, index -1 throws.
        minMargin = pageOffsets[pageCount - 1];
        slideView = pageContainer.getChildAt(0);
        slideParams = (MarginLayoutParams) slideView.getLayoutParams();
    }

    private void initIndicatorView() {
        indicatorContainer = (LinearLayout) getChildAt(1);
        refreshIndicators();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Log.d("TAG", "on touch event");
        trackVelocity(event);
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d("TAG", "action move");
                moveX = event.getRawX();
                int distance = (int) (moveX - downX);
                // The margin is the drag distance added to the current page's offset: with 500 px
                // pages on page 1, a 120 px drag right gives -500 + 120 = -380.
                slideParams.leftMargin = Math.max(minMargin, Math.min(maxMargin, distance - currentIndex * itemWidth));
                Log.d("TAG", "left margin is " + slideParams.leftMargin);
                // The margin is held between minMargin and maxMargin, so a drag past the first or
                // last page stops at that page's offset.
                slideView.setLayoutParams(slideParams);
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getRawX();
                // A release at the first or last page's offset starts no slide; the index follows
                // that page.
                if(isWithinBounds()) {
                    // A short drag right leaves the margin above the current page's offset, so
                    // slideToNext steps it back down to that offset; a short drag left is undone
                    // the same way by slideToPrevious.
                    if(isSwipingRight()) {
                        if(shouldSnapPrevious()) {
                            currentIndex--;
                            slideToPrevious();
                            refreshIndicators();
                        } else {
                            slideToNext();
                        }
                    } else if(isSwipingLeft()) {
                        if(shouldSnapNext()) {
                            currentIndex++;
                            slideToNext();
                            refreshIndicators();
                        } else {
                            slideToPrevious();
                        }
                    }
                } else {
                    // Integer division maps the end offset back to an index, e.g. -1000 with 500
                    // px pages gives 2.
                    currentIndex = -slideParams.leftMargin / itemWidth;
                    refreshIndicators();
                }
                // The tracker is released at the end of each gesture and obtained again by the
                // next event.
                releaseVelocityTracker();
                break;
        }
        return false;
    }

    private boolean isWithinBounds() {
        return slideParams.leftMargin < maxMargin && slideParams.leftMargin > minMargin;
    }

    private boolean isSwipingRight() {
        return upX - downX > 0;
    }

    private boolean isSwipingLeft() {
        return upX - downX < 0;
    }

    private boolean shouldSnapNext() {
        // Snaps on a drag of more than half a page or on a release speed above 200 px per second.
        return downX - upX > itemWidth / 2 || getScrollVelocity() > 200;
    }

    private boolean shouldSnapPrevious() {
        return upX - downX > itemWidth / 2 || getScrollVelocity() > 200;
    }

    private void refreshIndicators() {
        // Rebuilds one equal-width cell per page each time, with the focused drawable only at
        // currentIndex.
        indicatorContainer.removeAllViews();
        for(int i = 0; i < pageCount; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            RelativeLayout fl = new RelativeLayout(getContext());
            ImageView imageView = new ImageView(getContext());
            if(i == currentIndex) {
                imageView.setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                imageView.setBackgroundResource(R.drawable.page_indicator_unfocused);
            }
            RelativeLayout.LayoutParams ps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ps.addRule(RelativeLayout.CENTER_IN_PARENT);
            fl.addView(imageView, ps);
            indicatorContainer.addView(fl, params);
        }
    }

    /**
     * doInBackground only computes margins and sleeps off the UI thread, while each step and the
     * final value are applied to the layout params on the UI thread through onProgressUpdate and
     * onPostExecute.
     */
    class MarginAnimTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return animateMargin((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            settleMargin((Integer) o);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            setMarginProgress((Integer[]) values);
        }

        protected Integer animateMargin(Integer... margin) {
            int m = slideParams.leftMargin;
            // Every 10 ms the margin moves by one step; the loop ends only when a move reaches or
            // passes a page offset, and that value is then rounded to the nearest offset.
            while(true) {
                m = m + margin[0];
                if(crossesPageBoundary(m, margin[0])) {
                    return nearestPageOffset(m);
                }
                publishProgress(new Integer[]{m});
                sleepQuietly(10);
            }
        }

        protected void setMarginProgress(Integer... intt) {
            slideParams.leftMargin = intt[0];
            slideView.setLayoutParams(slideParams);
        }

        protected void settleMargin(Integer i) {
            slideParams.leftMargin = i;
            slideView.setLayoutParams(slideParams);
        }
    }

    /**
     * Checks whether the move ending at margin reached or passed any page offset in its direction.
     * With a step of -20, a move from -490 to -510 crosses -500, since -510 <= -500 and -490 >
     * -500.
     */
    private boolean crossesPageBoundary(int margin, int direction) {
        for(int m : pageOffsets) {
            if(direction > 0) {
                if(margin >= m && (margin - direction) < m) {
                    return true;
                }
            } else { // direction <= 0
                if(margin <= m && (margin - direction) > m) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares absolute values, which works because every offset is 0 or negative: with offsets 0,
     * -500, -1000 and margin -510 the differences are 510, 10 and 490, so -500 is returned.
     */
    private int nearestPageOffset(int margin) {
        margin = Math.abs(margin);
        int nearestOffset = pageOffsets[0];
        int minDiff = Math.abs(Math.abs(nearestOffset) - margin);
        for(int i : pageOffsets) {
            int diff = Math.abs(Math.abs(i) - margin);
            if(diff < minDiff) {
                nearestOffset = i;
                minDiff = diff;
            }
        }
        return nearestOffset;
    }

    private void trackVelocity(MotionEvent ev) {
        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private int getScrollVelocity() {
        // The 1000 ms unit gives pixels per second; the sign is dropped so both directions compare
        // with the same threshold.
        velocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) velocityTracker.getXVelocity();
        return Math.abs(velocity);
    }

    private void releaseVelocityTracker() {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    private void sleepQuietly(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
