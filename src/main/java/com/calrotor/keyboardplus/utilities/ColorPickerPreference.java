/*
 * Preference whose row carries a small coloured square as its widget. setColor and setDpi store
 * their value and call notifyChanged so that the row is bound again. onBindView then sizes and
 * paints the square from those two fields.
 */
package com.calrotor.keyboardplus.utilities;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.calrotor.keyboardplus.R;

/**
 * A preference whose row shows its colour in a small square beside the summary.
 */
public class ColorPickerPreference extends Preference {
    private int mColor;
    /**
     * Defaults to the baseline density of 160 dpi, at which one pixel equals one dp, until setDpi
     * is called.
     */
    private int mDpi = DisplayMetrics.DENSITY_DEFAULT;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.prefcolorview);
    }

    public void setColor(int color) {
        mColor = color;
        notifyChanged();
    }

    public void setDpi(int dpi) {
        mDpi = dpi;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View colorView = view.findViewById(R.id.prefcolorlayout);
        // If the widget layout has no such view, nothing is drawn. The side is worked out in
        // integer arithmetic: at 240 dpi it is 30*240/160 = 45 px, and at 120 dpi 3600/160 rounds
        // down to 22 px.
        if (colorView != null) {
            // A square of 30 density-independent pixels.
            int size = 30 * mDpi / DisplayMetrics.DENSITY_DEFAULT;
            colorView.getLayoutParams().width = size;
            colorView.getLayoutParams().height = size;
            colorView.setBackgroundColor(mColor);
        }
    }
}
