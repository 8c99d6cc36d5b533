/*
 * Stand-in for the kankan wheel widget's text adapter (kankan.wheel.widget.adapters
 * .AbstractWheelTextAdapter), which no registry serves. It makes the item views of a WheelView:
 * a view inflated from the item layout (or a plain TextView when there is none), with the item's
 * text put into the layout's text view and coloured by configureTextView.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

    protected final Context context;
    private final LayoutInflater inflater;
    /** Layout of one item; 0 for a plain TextView. */
    private final int itemResource;
    /** Id of the text view inside the item layout; 0 when the item itself is the TextView. */
    private int itemTextResource;
    private int textColor = 0xFF333333;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public void setItemTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    /** The view of item index, reusing cachedView when given; null for an index out of range. */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = cachedView;
        if (view == null) {
            // Here an itemResource of 0 gives a plain TextView; in kankan's adapter 0 gives no
            // view at all, and the built-in TextView is asked for with -1.
            view = itemResource == 0 ? newTextView() : inflater.inflate(itemResource, parent, false);
        }
        TextView text = itemTextResource == 0
                ? (view instanceof TextView ? (TextView) view : null)
                : (TextView) view.findViewById(itemTextResource);
        if (text != null) {
            text.setText(getItemText(index));
            // configureTextView runs for every item here, inflated layouts included; kankan's
            // adapter calls it only for its built-in TextView.
            configureTextView(text);
        }
        return view;
    }

    protected void configureTextView(TextView view) {
        view.setTextColor(textColor);
    }

    private TextView newTextView() {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        return view;
    }
}
