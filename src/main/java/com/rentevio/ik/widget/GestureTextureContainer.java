/*
 * Wraps a GestureTextureView that is its first inflated child, turns off child clipping, and then
 * takes over every touch so it can hand the touch to that view. onInterceptTouchEvent records
 * whether the base class would have intercepted, and onTouchEvent uses that record to pick default
 * handling or forwarding.
 */
package com.rentevio.ik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class GestureTextureContainer extends RelativeLayout {
	/**
	 * Base-class intercept result for the latest event, read by onTouchEvent.
	 */
	private boolean defaultHandle;
	private boolean clipChildren;
	private GestureTextureView textureView;

	public GestureTextureContainer(Context context) {
		super(context);
	}

	public GestureTextureContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GestureTextureContainer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only the first child is checked; any other layout leaves textureView null and the
		// container behaves like a plain RelativeLayout.
		if (getChildCount() > 0 && getChildAt(0) instanceof GestureTextureView) {
			textureView = (GestureTextureView) getChildAt(0);
			// 允许子控件超出容器范围
			setClipChildren(false);
		}
	}

	@Override
	public void setClipChildren(boolean clipToPadding) {
		super.setClipChildren(clipToPadding);
		// Kept so onInterceptTouchEvent can tell whether clipping is off.
		this.clipChildren = clipToPadding;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		defaultHandle = super.onInterceptTouchEvent(ev);
		// With clipping off and a texture view present this is true, so each event comes to this
		// container's onTouchEvent instead of its children.
		return defaultHandle || !clipChildren && textureView != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events the parent chose to intercept, or any without a texture view, keep its default
		// handling; all others go to the texture view.
		if (defaultHandle || textureView == null) {
			return super.onTouchEvent(event);
		}
		return textureView.onTouchEvent(event);
	}
}
