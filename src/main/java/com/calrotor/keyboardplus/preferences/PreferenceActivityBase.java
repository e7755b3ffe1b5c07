/*
 * Base activity for the settings screens. onCreate records a tablet flag from a boolean resource
 * and the display density in dpi, in protected fields that subclasses read. Two helpers style a
 * preference category and make a preference open a web link. Subclasses must call super.onCreate
 * before reading isTablet or density, because both are set only there.
 */
package com.calrotor.keyboardplus.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.DisplayMetrics;

import com.calrotor.keyboardplus.R;

/**
 * Base of the settings screens: knows whether the device is a tablet and its display density,
 * and gives categories their layout and entries their web links.
 */
public class PreferenceActivityBase extends PreferenceActivity {
    protected boolean isTablet;
    protected int density;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // densityDpi is dots per inch, for example 240 on a high-density screen, not a scale
        // factor.
        density = metrics.densityDpi;
    }

    protected void setPreferenceCategoryLayout(PreferenceCategory pref_cat) {
        // Build.VERSION.SDK is the API level as a string, so it is parsed before the comparison.
        // Below Ice Cream Sandwich the category keeps its default layout.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pref_cat.setLayoutResource(R.layout.preference_category_holo_custom);
        }
    }

    /**
     * Clicking the preference then starts an ACTION_VIEW intent for the parsed url, so whichever
     * app handles that link opens it.
     */
    protected void setOpenUrlIntent(Preference pref, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        pref.setIntent(intent);
    }
}
