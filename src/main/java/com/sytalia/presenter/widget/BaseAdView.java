/*
 * A frame that reports on-screen changes to visibilityListener. Attach, detach and visibility
 * changes of the view or its parents all call updateOnScreen. It compares with the last state, so
 * the listener hears only real changes and never the same value twice in a row.
 */
package com.sytalia.presenter.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The frame under the ad views. It tells visibilityListener VISIBLE when the view comes on screen
 * (attached to a window, itself and its parents visible) and GONE when it leaves.
 */
public class BaseAdView extends FrameLayout {
    protected VisibilityListener visibilityListener;
    /**
     * Starts false, so the first attach while shown reports VISIBLE.
     */
    private boolean onScreen;

    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    public BaseAdView(Context context) {
        super(context);
    }

    private void updateOnScreen(boolean attached) {
        // isShown is true only when this view and all its ancestors are visible. A parent set to
        // GONE therefore makes this report GONE once.
        boolean now = attached && isShown();
        if (now != onScreen) {
            onScreen = now;
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(now ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateOnScreen(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateOnScreen(false);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The window token stands in for being attached, since this can fire both while attached
        // and while detached.
        updateOnScreen(getWindowToken() != null);
    }
}
