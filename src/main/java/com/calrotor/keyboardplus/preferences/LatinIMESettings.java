/*
 * Builds the keyboard's main settings screen. It loads the preference layout from XML, then
 * applies the inherited category styling to three categories. The constants are the preference
 * keys that other code can use to read the key and font colour settings.
 */
package com.calrotor.keyboardplus.preferences;

import android.os.Bundle;
import android.preference.PreferenceCategory;

import com.calrotor.keyboardplus.R;

/**
 * Custom Input Method Settings
 */
public class LatinIMESettings extends PreferenceActivityBase {
    /**
     * These constants only name keys. No code in this class reads or writes them.
     */
    public static final String PREF_SETTINGS_KEY = "settings_key";
    public static final String PREF_COLOR_LETTERKEY = "color_letterkey";
    public static final String PREF_COLOR_OTHERKEY = "color_otherkey";
    public static final String PREF_COLOR_SECSYMBOL = "color_font_secondary_symbol";
    public static final String PREF_COLOR_FONT_LETTERKEY = "color_font_letterkey";
    public static final String PREF_COLOR_FONT_OTHERKEY = "color_font_otherkey";
    public static final String PREF_COLOR_FONT_SUGGESTION_ALTERNATIVES = "color_font_suggestion_alternatives";
    public static final String PREF_COLOR_FONT_SUGGESTION_COMPOSING = "color_font_suggestion_composing";
    public static final String PREF_COLOR_FONT_SUGGESTION_RECOMMENDED = "color_font_suggestion_recommended";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // This must run before the findPreference calls below. Until the XML is inflated, none of
        // the categories exist to be looked up.
        addPreferencesFromResource(R.xml.preferences);

        // Each lookup casts to PreferenceCategory, so the key in the XML must name a category
        // element.
        setPreferenceCategoryLayout((PreferenceCategory) findPreference("cat_preferences"));
        setPreferenceCategoryLayout((PreferenceCategory) findPreference("cat_info"));
        setPreferenceCategoryLayout((PreferenceCategory) findPreference("cat_util"));
    }
}
