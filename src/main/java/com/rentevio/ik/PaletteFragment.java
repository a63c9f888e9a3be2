/*
 * Builds a grid of round color swatches from the brush_preset array resource and offers the tapped
 * color to the other fragments in the same fragment manager. Each swatch keeps its color in its
 * tag, and onClick reads it back from there. Fragments that implement PaletteListener are asked in
 * list order; the first to return true takes the color and ends the search, while one that returns
 * false lets the next listener see it.
 */
package com.rentevio.ik;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.rentevio.common.widget.CircleImageView;

import java.util.List;

public class PaletteFragment extends BaseFragment implements View.OnClickListener {

    private GridLayout presetColors;
    private int[] colors;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rentevio__fragment_palette, container, false);

        presetColors = (GridLayout) view.findViewById(R.id.presetColors);
        colors = getResources().getIntArray(R.array.brush_preset);

        final int buttonSize = getResources().getDimensionPixelSize(R.dimen.rentevio__circle_button_size);
        final int borderColor = Color.TRANSPARENT;
        Context context = inflater.getContext();
        for (int color : colors) {
            CircleImageView preset = new CircleImageView(context);
            preset.setImageDrawable(new ColorDrawable(color));
            // A 4dp border in pixels, e.g. density 2 gives 8 px; it is transparent, so it only
            // insets the color.
            preset.setBorderWidth(Math.round(4 * getDisplayDensity()));
            preset.setBorderColor(borderColor);
            preset.setTag(color);
            preset.setOnClickListener(this);
            presetColors.addView(preset, new ViewGroup.LayoutParams(buttonSize, buttonSize));
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        int color = (int) v.getTag();
        List<Fragment> fragments = getFragmentManager().getFragments();
        // With no fragment list the click is dropped and no listener is told.
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof PaletteListener) {
                    if (((PaletteListener) f).onSelectedColorChanged(color)) {
                        break;
                    }
                }
            }
        }

    }

    /**
     * Implemented by fragments that want palette picks; returning true stops the color from
     * reaching any later listener.
     */
    public interface PaletteListener {
        boolean onSelectedColorChanged(@ColorInt int newColor);
    }
}
