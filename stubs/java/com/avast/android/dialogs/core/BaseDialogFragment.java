// Stand-in for com.avast.android.dialogs.core.BaseDialogFragment (the avast android-styled-dialogs library,
// not served by any registry). Written from this project's callers: a support-library
// DialogFragment whose subclasses fill a Builder (title, message, custom view, buttons) in build().
package com.avast.android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog's content is made by build() in onCreateView, so getView() is the dialog's content.
 * The request code is the target fragment's request code when a target is set, else the one stored
 * in the arguments.
 */
public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {

    protected static final String ARG_REQUEST_CODE = "sdf_request_code";
    protected static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "sdf_cancelable_on_touch_outside";

    protected int mRequestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (getTargetFragment() != null) {
            mRequestCode = getTargetRequestCode();
        } else if (args != null) {
            mRequestCode = args.getInt(ARG_REQUEST_CODE, 0);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme());
        // The title is drawn by the content view, not by the window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle args = getArguments();
        dialog.setCanceledOnTouchOutside(args == null || args.getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, true));
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return build(new Builder(inflater)).create();
    }

    /**
     * Fills the builder with what the dialog shows; returns the builder to use.
     */
    protected abstract Builder build(Builder initialBuilder);

    @Override
    public void onShow(DialogInterface dialog) {
    }

    /**
     * The target fragment when one is set and implements the type, else the host activity when it
     * does.
     */
    protected <T> List<T> getDialogListeners(Class<T> listenerType) {
        List<T> listeners = new ArrayList<>(1);
        Fragment target = getTargetFragment();
        if (target != null) {
            if (listenerType.isInstance(target)) {
                listeners.add(listenerType.cast(target));
            }
        } else if (listenerType.isInstance(getActivity())) {
            listeners.add(listenerType.cast(getActivity()));
        }
        return listeners;
    }

    /**
     * Collects the parts of the dialog and lays them out top to bottom: title, message, custom
     * view, then the buttons at the end of a row.
     */
    public static class Builder {
        private final LayoutInflater mInflater;
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private CharSequence mPositiveText;
        private View.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private View.OnClickListener mNegativeListener;

        Builder(LayoutInflater inflater) {
            mInflater = inflater;
            mContext = inflater.getContext();
        }

        public LayoutInflater getLayoutInflater() {
            return mInflater;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, View.OnClickListener listener) {
            mNegativeText = mContext.getText(textId);
            mNegativeListener = listener;
            return this;
        }

        View create() {
            int pad = dp(20);
            LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);
            if (mTitle != null) {
                TextView title = new TextView(mContext);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                title.setText(mTitle);
                title.setPadding(pad, pad, pad, 0);
                root.addView(title);
            }
            if (mMessage != null) {
                TextView message = new TextView(mContext);
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                message.setText(mMessage);
                message.setPadding(pad, pad, pad, 0);
                root.addView(message);
            }
            if (mView != null) {
                root.addView(mView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (mNegativeText != null || mPositiveText != null) {
                LinearLayout buttons = new LinearLayout(mContext);
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                buttons.setGravity(Gravity.END);
                buttons.setPadding(dp(8), dp(8), dp(8), dp(8));
                addButton(buttons, mNegativeText, mNegativeListener);
                addButton(buttons, mPositiveText, mPositiveListener);
                root.addView(buttons, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return root;
        }

        private void addButton(LinearLayout bar, CharSequence text, View.OnClickListener listener) {
            if (text != null) {
                Button button = new Button(mContext, null, android.R.attr.borderlessButtonStyle);
                button.setText(text);
                button.setOnClickListener(listener);
                bar.addView(button);
            }
        }

        private int dp(int value) {
            return Math.round(value * mContext.getResources().getDisplayMetrics().density);
        }
    }
}
