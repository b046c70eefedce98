/*
 * Watches touches that begin in a band along the left or right edge (10% of the width by default).
 * Once such a touch moves mostly sideways past the touch slop, the layout claims the gesture from
 * its children and hands each later event to the SwipeListener until up or cancel.
 * onInterceptTouchEvent judges the down and the moves. onTouchEvent forwards the claimed stream,
 * and when no child took the touch it runs the same judgement itself. An optional guard can veto
 * tracking at the moment of the down; a missing listener means no touch is ever tracked.
 */
package com.daltania.app.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Takes over a horizontal drag that starts in an edge band and hands its events to a listener;
 * every other touch goes to the children as usual.
 */
public class DaltaniaSwipeInterceptLayout extends FrameLayout {

    public interface SwipeListener { boolean onSwipe(MotionEvent event); }
    public interface InterceptGuard { boolean canIntercept(); }

    private float edgeFraction = 0.1f;
    private boolean fromRight = false;
    private InterceptGuard guard;
    private SwipeListener listener;
    private final int touchSlop;
    private boolean tracking = false;
    private boolean intercepting = false;
    private float downX, downY;

    public DaltaniaSwipeInterceptLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEdgeFraction(float fraction) { this.edgeFraction = fraction; }
    public void setEdgeSide(boolean fromRight) { this.fromRight = fromRight; }
    public void setInterceptGuard(InterceptGuard guard) { this.guard = guard; }
    public void setSwipeListener(SwipeListener listener) { this.listener = listener; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // For example, a width of 1000 and a fraction of 0.1 give a 100 px band: x ≤ 100
                // when the band is on the left, x ≥ 900 when it is on the right.
                float band = getWidth() * edgeFraction;
                boolean inBand = fromRight ? ev.getX() >= getWidth() - band : ev.getX() <= band;
                tracking = listener != null && inBand && (guard == null || guard.canIntercept());
                intercepting = false;
                downX = ev.getX();
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // Only a drag that is longer than the slop and wider than it is tall is claimed,
                // so a vertical scroll stays with the children.
                if (tracking && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) intercepting = true;
                return intercepting;
            default:
                // Up, cancel and any other action end tracking, but the return value still reports
                // whether the gesture had already been claimed.
                tracking = false;
                return intercepting;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a child that took the touch, the events come here directly: an edge touch is
        // kept, and its drag is judged as onInterceptTouchEvent would.
        if (!intercepting && ev.getActionMasked() != MotionEvent.ACTION_DOWN) onInterceptTouchEvent(ev);
        // Returning true for a tracked edge touch keeps the rest of the gesture arriving here, so
        // its later moves can still be judged.
        if (!intercepting || listener == null) return tracking || super.onTouchEvent(ev);
        listener.onSwipe(ev);
        int action = ev.getActionMasked();
        // Both flags reset after the last event, so the next gesture starts unclaimed.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            intercepting = false;
            tracking = false;
        }
        return true;
    }
}
