/*
 * A TextView whose only behaviour of its own is holding a countdown listener and clearing its text
 * on reset. The listener interface declares no methods.
 */
package com.dalmetor.qi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 倒计时视图：倒计时由奖励按钮文字显示，此视图保持隐藏
 */
public class CountdownView extends TextView {

    public interface CountdownListener {
    }

    private CountdownListener countdownListener;

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountdownListener(CountdownListener listener) {
        countdownListener = listener;
    }

    public void reset() {
        setText("");
    }
}
