/*
 * Small UI helpers: dpToPx converts density-independent pixels to pixels, and startCountdown
 * disables a button and shows a seconds countdown that a background thread feeds through a
 * Handler.
 */
package com.galriren.ry.pay.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

/**
 * @Description:DP值换成PX值
 */
public class ViewUtils {

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5 px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Holds 10; the countdown code uses its own count values, not this field.
     */
    private static int count = "0123456789".length();

    /**
     * 按钮倒计时
     *
     * @param button
     */
    public static void startCountdown(final Button button) {
        button.setEnabled(false);
        // The no-arg Handler binds to the calling thread's Looper, so call this from the UI
        // thread; the button is changed only here.
        final android.os.Handler handler = new android.os.Handler() {
            @Override
            public void handleMessage(Message msg) {
                Integer count = (Integer) msg.obj;
                if (button != null) {
                    button.setEnabled(false);
                    if (count > 0) {
                        button.setEnabled(false);
                        button.setText(count + "");

                    } else {
                        //重新编辑按钮文字为获取验证码
                        button.setEnabled(true);
                        button.setText("获取验证码");
                    }

                }

                super.handleMessage(msg);
            }

        };


        new Thread(new Runnable() {
            private int count = 180;
            private Message msg;
            @Override
            public void run() {

                // Each loop sleeps one second before decrementing, so the button first shows 179
                // and reaches 0, and is re-enabled, after about 180 seconds.
                do {
                    // 每隔1s更新一次按钮中时间文字数字信息;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    count--;
                    msg = new Message();
                    msg.obj = count;
                    handler.sendMessage(msg);

                } while (count > 0);
            }
        }

        ).start();

    }


}
