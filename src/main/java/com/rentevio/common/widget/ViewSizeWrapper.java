package com.rentevio.common.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Gives a view "width" and "height" properties in pixels, set through its layout params, so an
 * ObjectAnimator can resize it.
 */
public class ViewSizeWrapper {

    private final View view;

    public ViewSizeWrapper(View view) {
        this.view = view;
    }

    public void setWidth(int width) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        view.setLayoutParams(lp);
    }

    public void setHeight(int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }
}
