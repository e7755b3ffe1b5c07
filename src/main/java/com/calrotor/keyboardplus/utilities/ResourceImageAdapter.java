/*
 * Supplies the cover-flow picker with theme preview images taken from drawable resources. The
 * constructor chooses one of four resource-ID arrays by screen orientation and the isTablet
 * resource flag. It loads that array into a shared ID list, which getCount and createBitmap index
 * by position. Each decoded bitmap is also noted in a map of weak references keyed by position.
 */
package com.calrotor.keyboardplus.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.calrotor.keyboardplus.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ImageAdapter for resource images.
 */
public class ResourceImageAdapter extends AbstractCoverFlowImageAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = ResourceImageAdapter.class.getSimpleName();

    /**
     * Holds the array chosen in the constructor, which is then copied into IMAGE_RESOURCE_IDS.
     */
    private int[] DEFAULT_RESOURCE_LIST;
    private static final int DEFAULT_LIST_SIZE = 20;
    /**
     * This list is static, so every instance shares it. Constructing another adapter or calling
     * setResources replaces the IDs that all instances report.
     */
    private static final List<Integer> IMAGE_RESOURCE_IDS = new ArrayList<>(DEFAULT_LIST_SIZE);
    /**
     * Weak references let the garbage collector reclaim preview bitmaps that are no longer in use.
     * An entry's get() can therefore return null later.
     */
    private final Map<Integer, WeakReference<Bitmap>> bitmapMap = new HashMap<>();
    private final Context context;
    /**
     * Phone portrait previews. Position i in the picker maps to entry i here.
     */
    private int[] mImageIdsPortait = {
            R.drawable.honeycomb_pt_phone, R.drawable.ics_pt_phone,
            R.drawable.ipad_pt_phone, R.drawable.wood_pt_phone,
            R.drawable.glass_pt_phone, R.drawable.gingerbread_pt_phone,
            R.drawable.nuanceblue_pt_phone, R.drawable.nuancered_pt_phone,
            R.drawable.honeycombcity_pt_phone, R.drawable.digitalred_pt_phone,
            R.drawable.tab_pt_phone,
            R.drawable.black_pt_phone, R.drawable.vivid_pt_phone, R.drawable.vividred_pt_phone,
            R.drawable.vividblue_pt_phone, R.drawable.vividgreen_pt_phone,
            R.drawable.vividorange_pt_phone, R.drawable.vividpink_pt_phone,
            R.drawable.vividpurple_pt_phone, R.drawable.vividyellow_pt_phone, R.drawable.wp7_pt_phone,
            R.drawable.gray_pt_phone, R.drawable.plain_artistic1_pt_phone, R.drawable.plain_artistic2_pt_phone,
            R.drawable.plain_metal_pt_phone, R.drawable.plain_pulse_pt_phone, R.drawable.plain_phase_beam_pt_phone};

    /**
     * Tablet portrait has no previews, so in that case getCount returns 0.
     */
    private int[] mImageIdsHoneycombPortait = {};

    /**
     * Phone landscape is also empty, giving a count of 0.
     */
    private int[] mImageIdsLandscape = {};

    /**
     * Tablet landscape previews, used when isTablet is true and the orientation is not portrait.
     */
    private int[] mImageIdsHoneycombLandscape = {
            R.drawable.honeycomb_ls_tablet, R.drawable.ics_ls_tablet,
            R.drawable.ipad_ls_tablet, R.drawable.wood_ls_tablet,
            R.drawable.glass_ls_tablet, R.drawable.gingerbread_ls_tablet, R.drawable.nuance_blue_ls_tablet,
            R.drawable.nunace_red_ls_tablet, R.drawable.honeycombcity_ls_tablet,
            R.drawable.honeycomb_bluecrystal_ls_tablet, R.drawable.honeycomb_lotus_ls_tablet,
            R.drawable.honeycomb_bucky_ls_tablet, R.drawable.tab_ls_tablet,
            R.drawable.black_ls_tablet, R.drawable.vivid_ls_tablet, R.drawable.vivid_red_ls_tablet,
            R.drawable.vivid_blue_ls_tablet, R.drawable.vivid_green_ls_tablet,
            R.drawable.vivid_orange_ls_tablet, R.drawable.vivid_pink_ls_tablet,
            R.drawable.vivid_purple_ls_tablet, R.drawable.vivid_yellow_ls_tablet, R.drawable.wp7_ls_tablet,
            R.drawable.gray_ls_tablet, R.drawable.plain_artistic1_ls_tablet, R.drawable.plain_artistic2_ls_tablet,
            R.drawable.plain_metal_ls_tablet, R.drawable.plain_pulse_ls_tablet,
            R.drawable.plain_phase_beam_ls_tablet};

    public ResourceImageAdapter(Context context) {
        this.context = context;


        int mOrientation = context.getResources().getConfiguration().orientation;
        DEFAULT_RESOURCE_LIST = null;
        System.gc();

        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        // Any orientation other than portrait, including undefined, takes the landscape branch.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isTablet) {
                DEFAULT_RESOURCE_LIST = mImageIdsHoneycombPortait;
            } else {
                DEFAULT_RESOURCE_LIST = mImageIdsPortait;
            }
        } else {
            if (isTablet) {
                DEFAULT_RESOURCE_LIST = mImageIdsHoneycombLandscape;
            } else {
                DEFAULT_RESOURCE_LIST = mImageIdsLandscape;
            }
        }

        setResources(DEFAULT_RESOURCE_LIST);

    }

    /**
     * The list is cleared before the copy, so earlier IDs never linger. notifyDataSetChanged then
     * tells the adapter's observers that the count and items changed. The method is synchronized
     * with getCount so a count is never read mid-copy on another thread.
     */
    public final synchronized void setResources(final int[] resourceIds) {
        IMAGE_RESOURCE_IDS.clear();
        for (final int resourceId : resourceIds) {
            IMAGE_RESOURCE_IDS.add(resourceId);
        }
        notifyDataSetChanged();
    }

    @Override
    public synchronized int getCount() {
        return IMAGE_RESOURCE_IDS.size();
    }

    @Override
    protected Bitmap createBitmap(final int position) {
        final Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(
                IMAGE_RESOURCE_IDS.get(position))).getBitmap();
        // A later call for the same position replaces the map entry.
        bitmapMap.put(position, new WeakReference<>(bitmap));
        return bitmap;
    }
}
