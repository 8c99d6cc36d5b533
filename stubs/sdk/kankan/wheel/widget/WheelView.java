/*
 * Stand-in for the kankan wheel widget (kankan.wheel.widget.WheelView), which no registry serves:
 * a vertical picker that shows five items of its adapter around the current one, between two
 * lines. Dragging scrolls it, a fling runs on and slows down, and on release it settles on the
 * nearest item, which becomes the current item.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private AbstractWheelTextAdapter viewAdapter;
    private int currentItem;
    /** Pixels the items are moved down from the resting place of the current item. */
    private int offset;
    private int itemHeight;
    /** Item views for the visible rows, reused from draw to draw. */
    private final View[] rows = new View[VISIBLE_ITEMS + 2];
    /** Parent handed to the adapter so that inflated items get layout parameters. */
    private final ViewGroup itemParent;
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector gestures;
    private int lastScrollerY;
    private boolean flinging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        itemParent = new FrameLayout(context);
        linePaint.setColor(0xFFBBBBBB);
        linePaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                flinging = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollItems((int) -dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                lastScrollerY = 0;
                flinging = true;
                scroller.fling(0, 0, 0, (int) vy, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        viewAdapter = adapter;
        for (int i = 0; i < rows.length; i++) {
            rows[i] = null;
        }
        itemHeight = 0;
        setCurrentItem(currentItem);
        requestLayout();
    }

    public AbstractWheelTextAdapter getViewAdapter() {
        return viewAdapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves to the item at once; an index out of range is clamped to the items there are. */
    public void setCurrentItem(int index) {
        int count = itemCount();
        scroller.forceFinished(true);
        flinging = false;
        offset = 0;
        // With no adapter or no items the current item becomes 0, and an index out of range is
        // clamped to the first or last item; kankan's WheelView, when not cyclic, returns from
        // setCurrentItem in both cases and leaves the current item as it was.
        currentItem = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
        invalidate();
    }

    private int itemCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private int itemHeight() {
        if (itemHeight == 0) {
            View sample = itemCount() > 0 ? viewAdapter.getItem(0, null, itemParent) : null;
            if (sample != null) {
                sample.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                itemHeight = sample.getMeasuredHeight();
            }
            if (itemHeight <= 0) {
                itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
            }
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int height = resolveSize(itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
                heightSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), height);
    }

    /** Moves the items by dy pixels (down when positive), changing the current item on the way. */
    private void scrollItems(int dy) {
        int count = itemCount();
        if (count == 0) {
            return;
        }
        int h = itemHeight();
        offset += dy;
        while (offset > h / 2 && currentItem > 0) {
            currentItem--;
            offset -= h;
        }
        while (offset < -h / 2 && currentItem < count - 1) {
            currentItem++;
            offset += h;
        }
        // no scrolling past the first or the last item
        if ((currentItem == 0 && offset > 0) || (currentItem == count - 1 && offset < 0)) {
            offset = 0;
            scroller.forceFinished(true);
        }
        invalidate();
    }

    private void settle() {
        flinging = false;
        if (offset != 0) {
            lastScrollerY = 0;
            scroller.startScroll(0, 0, 0, -offset, 200);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return false;
        }
        boolean handled = gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flinging) {
            settle();
        }
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled || action == MotionEvent.ACTION_UP;
    }

    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) {
            if (flinging) {
                settle();
            }
            return;
        }
        int y = scroller.getCurrY();
        scrollItems(y - lastScrollerY);
        lastScrollerY = y;
        if (scroller.isFinished()) {
            if (flinging) {
                settle();
            } else {
                offset = 0;
            }
        }
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = itemCount();
        if (count == 0) {
            return;
        }
        int h = itemHeight();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int centreTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
        int first = currentItem - VISIBLE_ITEMS / 2 - 1;
        for (int slot = 0; slot < rows.length; slot++) {
            int index = first + slot;
            if (index < 0 || index >= count) {
                continue;
            }
            View row = viewAdapter.getItem(index, rows[slot], itemParent);
            rows[slot] = row;
            row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            row.layout(0, 0, width, h);
            int top = centreTop + (index - currentItem) * h + offset;
            canvas.save();
            canvas.translate(getPaddingLeft(), top);
            row.draw(canvas);
            canvas.restore();
        }
        // Only two plain lines mark the current row; kankan's WheelView paints a centre drawable
        // over that row and fading shadows at the top and bottom instead.
        canvas.drawLine(0, centreTop, getWidth(), centreTop, linePaint);
        canvas.drawLine(0, centreTop + h, getWidth(), centreTop + h, linePaint);
    }
}
