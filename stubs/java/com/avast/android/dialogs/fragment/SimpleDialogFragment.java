// Stand-in for com.avast.android.dialogs.fragment.SimpleDialogFragment and its SimpleDialogBuilder
// (the avast android-styled-dialogs library, not served by any registry). Written from this project's
// callers: title, message and a positive button; the positive button and cancelling are reported
// to the IPositiveButtonDialogListener / ISimpleDialogCancelListener of the target fragment or
// host activity, under the request code.
package com.avast.android.dialogs.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;

import java.util.List;

public class SimpleDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "sdf_title";
    private static final String ARG_MESSAGE = "sdf_message";
    private static final String ARG_POSITIVE_BUTTON = "sdf_positive_button";

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager, SimpleDialogFragment.class);
    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments();
        if (args == null) {
            return builder;
        }
        CharSequence title = args.getCharSequence(ARG_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }
        CharSequence message = args.getCharSequence(ARG_MESSAGE);
        if (message != null) {
            builder.setMessage(message);
        }
        CharSequence positive = args.getCharSequence(ARG_POSITIVE_BUTTON);
        if (positive != null) {
            // Only a title, a message and a positive button are built here, while the library's
            // SimpleDialogFragment can also show negative and neutral buttons, which report to
            // their own listener interfaces.
            builder.setPositiveButton(positive, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (IPositiveButtonDialogListener listener : getPositiveButtonDialogListeners()) {
                        listener.onPositiveButtonClicked(mRequestCode);
                    }
                    dismiss();
                }
            });
        }
        return builder;
    }

    protected List<IPositiveButtonDialogListener> getPositiveButtonDialogListeners() {
        return getDialogListeners(IPositiveButtonDialogListener.class);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        for (ISimpleDialogCancelListener listener : getDialogListeners(ISimpleDialogCancelListener.class)) {
            listener.onCancelled(mRequestCode);
        }
    }

    /**
     * Collects the arguments, then show() makes the dialog fragment of the given class and shows
     * it in the fragment manager under the tag.
     */
    public static class SimpleDialogBuilder {
        protected final Context mContext;
        protected final FragmentManager mFragmentManager;
        protected final Class<? extends SimpleDialogFragment> mClass;
        private Fragment mTargetFragment;
        /**
         * The request code defaults to 0 in this stub, while the library's builders default to
         * -42, so a listener that tests for the default sees a different value.
         */
        private int mRequestCode;
        private String mTag = "simple_dialog";
        private boolean mCancelable = true;
        private boolean mCancelableOnTouchOutside = true;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveButtonText;

        protected SimpleDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> clazz) {
            mContext = context;
            mFragmentManager = fragmentManager;
            mClass = clazz;
        }

        protected SimpleDialogBuilder self() {
            return this;
        }

        public SimpleDialogBuilder setTitle(int titleResourceId) {
            mTitle = mContext.getText(titleResourceId);
            return self();
        }

        public SimpleDialogBuilder setMessage(int messageResourceId) {
            mMessage = mContext.getText(messageResourceId);
            return self();
        }

        public SimpleDialogBuilder setPositiveButtonText(int textResourceId) {
            mPositiveButtonText = mContext.getText(textResourceId);
            return self();
        }

        /**
         * The request code given here is the one reported to the target's listeners.
         */
        public SimpleDialogBuilder setTargetFragment(Fragment fragment, int requestCode) {
            mTargetFragment = fragment;
            mRequestCode = requestCode;
            return self();
        }

        public SimpleDialogBuilder setRequestCode(int requestCode) {
            mRequestCode = requestCode;
            return self();
        }

        public SimpleDialogBuilder setTag(String tag) {
            mTag = tag;
            return self();
        }

        public SimpleDialogBuilder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return self();
        }

        public SimpleDialogBuilder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return self();
        }

        protected Bundle prepareArguments() {
            Bundle args = new Bundle();
            args.putCharSequence(ARG_TITLE, mTitle);
            args.putCharSequence(ARG_MESSAGE, mMessage);
            args.putCharSequence(ARG_POSITIVE_BUTTON, mPositiveButtonText);
            args.putInt(ARG_REQUEST_CODE, mRequestCode);
            args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, mCancelableOnTouchOutside);
            return args;
        }

        public DialogFragment show() {
            SimpleDialogFragment fragment = (SimpleDialogFragment) Fragment.instantiate(mContext, mClass.getName(), prepareArguments());
            fragment.setCancelable(mCancelable);
            if (mTargetFragment != null) {
                fragment.setTargetFragment(mTargetFragment, mRequestCode);
            }
            fragment.show(mFragmentManager, mTag);
            return fragment;
        }
    }
}
