/*
 * Gallery subclass used as the cover flow that shows theme previews. It adds no behaviour and only
 * forwards the two constructors; the one that takes an AttributeSet lets it be inflated from XML
 * layouts.
 */
package com.calrotor.keyboardplus.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The theme pickers' cover flow: a gallery of theme previews.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

    public CoverFlow(Context context) {
        super(context);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
