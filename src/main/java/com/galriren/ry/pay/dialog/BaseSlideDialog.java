/*
 * Builds a full-width dialog anchored at the bottom, from a shared template that holds a content
 * frame, a footer and two buttons. The constructor inflates the template and asks the subclass for
 * its body through createContent. It then places that body in the frame and calls configureWindow.
 * Subclasses customise the dialog by overriding those two hooks, and they use the chaining setters
 * to show, hide or wire the buttons.
 */
package com.galriren.ry.pay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galriren.ry.pay.R;

/**
 * {@link BaseSlideDialog}统一管理弹出白卡窗口样式.
 */
public class BaseSlideDialog extends Dialog {

    protected Button btnConfirm, btnCancel;

    protected View footerView;
    private FrameLayout contentFrame;

    public BaseSlideDialog(Context context) {
        this(context, R.style.WheelViewDialog);
    }

    public BaseSlideDialog(Context context, int theme) {
        super(context, theme);
        // This runs during construction, before subclass field initializers. Fields that a
        // subclass sets in createContent must not have initializers of their own, or the
        // initializers would overwrite them.
        initViews(context);
    }

    private void initViews(Context context) {
        setContentView(R.layout.dialog_slidebottom_template);

        btnCancel = (Button) findViewById(R.id.vcancel);

        btnConfirm = (Button) findViewById(R.id.vconfirm);

        footerView = findViewById(R.id.vfooter);

        View content = createContent(context);

        contentFrame = (FrameLayout) findViewById(R.id.vcontent);
        contentFrame.addView(content, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // Called last because overrides may call setContentSize, which needs contentFrame to be
        // assigned already.
        configureWindow(getWindow());
    }

    /**
     * setContentSize:内容尺寸
     * @param width
     * @param height
     */
    public void setContentSize(int width, int height) {
        // Uses LinearLayout params, so the content frame must sit directly inside a LinearLayout
        // in the template.
        contentFrame.setLayoutParams(new LinearLayout.LayoutParams(width,
                height));
    }


    protected View createContent(Context context){
        return null;
    }


    /**
     * Both Back and a touch outside the dialog cancel it.
     */
    protected void configureWindow(Window window) {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        window.setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * 重写父类show方法
     */
    @Override
    public void show() {
        super.show();
    }

    public Button getConfirmButton() {
        return btnConfirm;
    }

    public static final int BUTTON_LEFT = 2;
    public static final int BUTTON_RIGHT = 1;

    /**
     * BUTTON_RIGHT targets the confirm button and BUTTON_LEFT the cancel button. Any other value
     * changes nothing, and this is returned for chaining.
     */
    public BaseSlideDialog setButtonVisibility(int button, int visibility) {
        switch (button) {
            case BUTTON_RIGHT:
                btnConfirm.setVisibility(visibility);
                break;

            case BUTTON_LEFT:
                btnCancel.setVisibility(visibility);
                break;
        }
        return this;
    }

    public BaseSlideDialog setButtonClickListener(int button,
                                                  View.OnClickListener listener) {
        switch (button) {
            case BUTTON_RIGHT:
                btnConfirm.setOnClickListener(listener);
                break;

            case BUTTON_LEFT:
                btnCancel.setOnClickListener(listener);
                break;
        }
        return this;
    }

}
