/*
 * Base adapter for the cover flow galleries. Subclasses supply getCount and createBitmap, and
 * getView puts the bitmap for a position into an ImageView, reusing a recycled one when it is
 * offered. Item ids are simply the positions.
 */
package com.calrotor.keyboardplus.utilities;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Adapter of a cover flow: each item is the bitmap that the subclass makes for its position.
 */
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {

    protected abstract Bitmap createBitmap(int position);

    @Override
    public Bitmap getItem(int position) {
        return createBitmap(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view of any other kind is not reused; a fresh ImageView is made in the
        // parent's context.
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView
                : new ImageView(parent.getContext());
        // getItem calls createBitmap anew each time, so every bind builds the bitmap again;
        // nothing is cached here.
        imageView.setImageBitmap(getItem(position));
        return imageView;
    }
}
