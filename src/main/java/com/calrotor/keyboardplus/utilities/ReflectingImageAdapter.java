/*
 * Cover flow adapter that mirrors another adapter. Its count and each bitmap come from the linked
 * adapter's getCount and getItem, so both always show the same images, and every bind asks the
 * linked adapter to build its bitmap again.
 */
package com.calrotor.keyboardplus.utilities;

import android.graphics.Bitmap;

/**
 * Shows the images of another cover flow adapter.
 */
public class ReflectingImageAdapter extends AbstractCoverFlowImageAdapter {
    private final AbstractCoverFlowImageAdapter linkedAdapter;

    public ReflectingImageAdapter(AbstractCoverFlowImageAdapter linkedAdapter) {
        this.linkedAdapter = linkedAdapter;
    }

    @Override
    public int getCount() {
        return linkedAdapter.getCount();
    }

    @Override
    protected Bitmap createBitmap(int position) {
        return linkedAdapter.getItem(position);
    }
}
