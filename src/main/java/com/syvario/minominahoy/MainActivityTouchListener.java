/*
 * Passes each touch event on the view it is attached to straight to MainActivity.handleTouch,
 * along with the state it was built with, and returns that method's result unchanged. The
 * positions, flags, start time and Runnable are held in arrays kept by reference. Any write that
 * handleTouch makes through them is therefore seen by the code that built this listener, and it
 * persists from one event to the next.
 */
package com.syvario.minominahoy;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Has no logic of its own; its role is to carry the shared arrays and views into every call.
 */
final class MainActivityTouchListener implements View.OnTouchListener {
    private final MainActivity activity;
    private final float[] downX;
    private final float[] downY;
    private final boolean[] touching;
    private final boolean[] refreshing;
    private final WebView webView;
    private final TextView indicator;
    private final boolean[] sawReloading;
    private final long[] refreshStart;
    private final Handler handler;
    private final Runnable[] loop;

    MainActivityTouchListener(
        MainActivity activity,
        float[] downX,
        float[] downY,
        boolean[] touching,
        boolean[] refreshing,
        WebView webView,
        TextView indicator,
        boolean[] sawReloading,
        long[] refreshStart,
        Handler handler,
        Runnable[] loop
    ) {
        // References are stored as given, not copied, so this listener and its creator share the
        // same array contents.
        this.activity = activity;
        this.downX = downX;
        this.downY = downY;
        this.touching = touching;
        this.refreshing = refreshing;
        this.webView = webView;
        this.indicator = indicator;
        this.sawReloading = sawReloading;
        this.refreshStart = refreshStart;
        this.handler = handler;
        this.loop = loop;
    }

    /**
     * The view and event come last in the call, after every piece of shared state.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The return value decides whether the event is sawReloading; returning true stops the view
        // from handling it itself.
        return MainActivity.handleTouch(
            activity,
            downX,
            downY,
            touching,
            refreshing,
            webView,
            indicator,
            sawReloading,
            refreshStart,
            handler,
            loop,
            v,
            event
        );
    }
}
