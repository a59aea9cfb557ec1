package com.syvario.minominahoy;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Forwards every touch to MainActivity.handleTouch with shared state. The arrays hold mutable
 * per-gesture state that both this listener and the activity read and write, so they must be the
 * same instances the activity keeps, not copies.
 */
final class MainActivityTouchListener implements View.OnTouchListener {
    private final MainActivity activity;
    private final float[] downX;
    private final float[] downY;
    private final boolean[] moved;
    private final boolean[] longPressed;
    private final WebView webView;
    private final TextView textView;
    private final boolean[] consumed;
    private final long[] downTimes;
    private final Handler handler;
    private final Runnable[] pendingRunnables;

    MainActivityTouchListener(
        MainActivity activity,
        float[] downX,
        float[] downY,
        boolean[] moved,
        boolean[] longPressed,
        WebView webView,
        TextView textView,
        boolean[] consumed,
        long[] downTimes,
        Handler handler,
        Runnable[] pendingRunnables
    ) {
        this.activity = activity;
        this.downX = downX;
        this.downY = downY;
        this.moved = moved;
        this.longPressed = longPressed;
        this.webView = webView;
        this.textView = textView;
        this.consumed = consumed;
        this.downTimes = downTimes;
        this.handler = handler;
        this.pendingRunnables = pendingRunnables;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The return value decides whether the event is consumed; returning true stops the view
        // from handling it itself.
        return MainActivity.handleTouch(
            activity,
            downX,
            downY,
            moved,
            longPressed,
            webView,
            textView,
            consumed,
            downTimes,
            handler,
            pendingRunnables,
            v,
            event
        );
    }
}
