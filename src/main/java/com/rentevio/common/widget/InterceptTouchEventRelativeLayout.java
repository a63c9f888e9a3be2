/*
 * Lets one listener look at each touch event the layout would pass to its children and claim the
 * rest of the gesture by returning true; without a listener, or when it returns false, the layout
 * decides as RelativeLayout normally does.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that shows every touch passing down to its children to a listener first; the
 * listener may take the gesture by returning true.
 */
public class InterceptTouchEventRelativeLayout extends RelativeLayout {

    public interface OnInterceptTouchEventListener {
        boolean onInterceptTouchEvent(MotionEvent event);
    }

    private OnInterceptTouchEventListener listener;

    public InterceptTouchEventRelativeLayout(Context context) {
        super(context);
    }

    public InterceptTouchEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchEventRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnInterceptTouchEvent(OnInterceptTouchEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Read once into a local so the null check and the call use the same listener.
        OnInterceptTouchEventListener l = listener;
        // True here makes the children receive CANCEL and sends the following events to this
        // layout's own onTouchEvent.
        if (l != null && l.onInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
