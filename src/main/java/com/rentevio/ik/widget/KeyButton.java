/*
 * A button that reads a key code, modifier bits and a repeat flag from layout attributes and, when
 * repeat is on, calls its click listener again while held. On press the touch listener cancels any
 * pending repeat and runs mActionRepeater, whose first run only marks the delay and reposts itself
 * 500 ms later; later runs call Action every 50 ms until up or cancel removes it. The ordinary
 * click on release still goes through the base button, because the touch listener returns false.
 */
package com.rentevio.ik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rentevio.ik.R;

import java.lang.ref.SoftReference;

/**
 * 按键按钮，长按时可重复触发点击
 */
public class KeyButton extends AppCompatButton implements IKey {

	private int mCode; // key code
	private int mFlags; // modifier flags
	private boolean mSupportsRepeat; // should we perform repeated action upon long hold?

	private OnClickListener mOnClickListener;

	/**
	 * Action reaches the button only through a SoftReference, so it does not keep the button
	 * reachable by itself.
	 */
	private final Action mAction = new Action(this);

	public KeyButton(Context context) {
		super(context);
		init(context, null);
	}

	public KeyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public KeyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Without attributes, or with any missing, the code and flags are 0 and repeat is off.
	 */
	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.KeyButtonView, 0, 0);
			mCode = ta.getInteger(R.styleable.KeyButtonView_keyCode, 0);
			mFlags = ta.getInteger(R.styleable.KeyButtonView_keyFlags, 0);
			mSupportsRepeat = ta.getBoolean(R.styleable.KeyButtonView_keyRepeat, false);
			ta.recycle();
		}

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				final int action = ev.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					mInitialDelayElapsed = false;

					// Clears a pending run so each press restarts the 500 ms delay.
					getHandler().removeCallbacks(mActionRepeater);
					mActionRepeater.run(); // Perform action now
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					getHandler().removeCallbacks(mActionRepeater);
				}

				// Returning false lets the base button run its own press and click handling.
				return false;
			}
		});
	}

	/**
	 * 监听不会触发
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		// Kept so Action can call the same listener during repeats.
		mOnClickListener = onClickListener;
		super.setOnClickListener(onClickListener);
	}

	/**
	 * @return The key code
	 */
	@Override
	public int getKeyCode() {
		return mCode;
	}

	/**
	 * @return Whether the shift flag is set
	 */
	@Override
	public boolean hasShiftFlag() {
		// Modifier bits are 1 shift, 2 ctrl and 4 alt; flags of 5 mean shift and alt.
		return (mFlags & 1) != 0;
	}

	/**
	 * @return Whether the ctrl flag is set
	 */
	@Override
	public boolean hasCtrlFlag() {
		return (mFlags & 2) != 0;
	}

	/**
	 * @return Whether the alt flag is set
	 */
	@Override
	public boolean hasAltFlag() {
		return (mFlags & 4) != 0;
	}

	/**
	 * False at each press; the first run sets it and waits, later runs repeat.
	 */
	private boolean mInitialDelayElapsed;
	private final Runnable mActionRepeater = new Runnable() {
		@Override
		public void run() {
			if (mInitialDelayElapsed) {
				// Without repeat, the run after the delay stops here and nothing is reposted.
				if (!mSupportsRepeat)
					return;

				mAction.run();
				// Repeats every 50 ms on the view's Handler until removed on up or cancel.
				getHandler().postAtTime(this, SystemClock.uptimeMillis() + 50);
			} else {
				mInitialDelayElapsed = true;
				getHandler().postAtTime(this, SystemClock.uptimeMillis() + 500);
			}
		}
	};

	private final static class Action implements Runnable {
		private SoftReference<KeyButton> sView;

		public Action(KeyButton view) {
			sView = new SoftReference<>(view);
		}

		@Override
		public void run() {
			KeyButton view = sView.get();
			if (view != null && view.mOnClickListener != null) {
				view.mOnClickListener.onClick(view);
			}
		}
	}
}
