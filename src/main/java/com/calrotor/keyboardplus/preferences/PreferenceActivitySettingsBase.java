/*
 * Provides a preference-screen base that subclasses wire up with a theme entry and a
 * one-handed-side list. Subclasses pass those preferences in through the setters. onResume and any
 * shared-preference change then refresh their summaries from the string arrays. init seeds
 * device-dependent defaults once, guarded by a stored flag. Theme lookup prefers the theme held in
 * KeyboardSwitcher and falls back to the stored "theme" value.
 */
package com.calrotor.keyboardplus.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;

import com.calrotor.keyboardplus.KeyboardSwitcher;
import com.calrotor.keyboardplus.R;
import com.calrotor.keyboardplus.utilities.Themepicker;
import com.calrotor.keyboardplus.utilities.ThemepickerHC;

public class PreferenceActivitySettingsBase extends PreferenceActivityBase
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences prefs;
    protected boolean first_run;
    private PreferenceScreen mThemePreference;

    public PreferenceActivitySettingsBase() {
        super();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The listener is registered on the manager's own preferences, so changes made on this
        // screen trigger onSharedPreferenceChanged.
        prefs = getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here picks up a theme chosen in the picker activity once the user returns.
        // The change listener only refreshes the one-handed summary.
        updateThemeSummary();
        updateOneHandedSide();
    }

    /**
     * Subclasses call this after their preferences are inflated, since it looks up "popup_on" and
     * "one_handed_on_dialog" by key. The defaults are written only while "first_run_prefs" is
     * missing or true. The flag is then committed synchronously, so later calls do nothing.
     */
    protected void init() {
        if (prefs.getBoolean("first_run_prefs", true)) {
            first_run = true;
            CheckBoxPreference popupPref = (CheckBoxPreference) this
                    .findPreference("popup_on");
            // isTablet and density are inherited fields. Popups default to on for phones and off
            // for tablets.
            if (isTablet) {
                popupPref.setChecked(false);
            } else {
                popupPref.setChecked(true);
            }
            CheckBoxPreference oneHandedOnDlgPref = (CheckBoxPreference) this
                    .findPreference("one_handed_on_dialog");
            // The one-handed dialog defaults to on only for a non-tablet at extra-high density.
            // Any other device gets off.
            if (isTablet == false && density == DisplayMetrics.DENSITY_XHIGH) {
                oneHandedOnDlgPref.setChecked(true);
            } else {
                oneHandedOnDlgPref.setChecked(false);
            }

            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("first_run_prefs", false);
            edit.commit();
        }
    }

    /**
     * Attaching the intent makes a tap on this preference open the tablet or phone theme picker.
     * The reference is kept so updateThemeSummary can set its summary.
     */
    protected void setThemePreference(PreferenceScreen theme_pref) {
        mThemePreference = theme_pref;

        Intent intent;
        if (isTablet) {
            intent = new Intent(PreferenceActivitySettingsBase.this,
                    ThemepickerHC.class);
        } else {
            intent = new Intent(PreferenceActivitySettingsBase.this,
                    Themepicker.class);
        }
        mThemePreference.setIntent(intent);
    }

    private ListPreference mOneHandedSide;

    protected void setOneHandedSide(ListPreference one_handed_side) {
        mOneHandedSide = one_handed_side;
    }

    // update the one handed side
    protected void updateOneHandedSide() {
        if (mOneHandedSide != null) {
            CharSequence[] one_side_descriptions = getResources()
                    .getStringArray(R.array.one_handed_entries);
            // The stored value is mapped to its index in the list's values, then to the same index
            // in the one_handed_entries array. The two arrays are assumed to be parallel.
            mOneHandedSide.setSummary(one_side_descriptions[mOneHandedSide
                    .findIndexOfValue(mOneHandedSide.getValue())]);
        }
    }

    protected void updateThemeSummary() {
        if (mThemePreference != null) {
            CharSequence[] theme_descriptions;
            CharSequence[] theme_values;
            // Build.VERSION.SDK is a string, so it is parsed before comparing with the Honeycomb
            // API level. The Honeycomb arrays are used only when both the level and isTablet hold.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB && isTablet) {
                theme_descriptions = getResources().getTextArray(
                        R.array.Theme_entries_honeycomb);
                theme_values = getResources().getTextArray(
                        R.array.Theme_values_honeycomb);
            } else {
                theme_descriptions = getResources().getTextArray(
                        R.array.Theme_entries);
                theme_values = getResources().getTextArray(R.array.Theme_values);
            }
            mThemePreference.setSummary(theme_descriptions[getIdCurrentTheme(theme_values)]);
        }
    }

    /**
     * Returns the index of the current theme within theme_values. For example, with values
     * {"a","b","c"} and a current theme of "c", it returns 2. When nothing matches, it returns 0,
     * so the first description is shown.
     */
    int getIdCurrentTheme(CharSequence[] theme_values) {
        String current_theme;
        if (KeyboardSwitcher.mCurrentTheme == null) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // This path is used only while KeyboardSwitcher has not set a theme. The stored value
            // defaults to "honeycomb".
            current_theme = sp.getString("theme", "honeycomb");
        } else
            current_theme = KeyboardSwitcher.mCurrentTheme;
        for (int i = 0; i < theme_values.length; i++) {
            if (current_theme.equals(theme_values[i])) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String s) {
        // Any key change refreshes the one-handed summary, whichever key changed.
        updateOneHandedSide();
    }

}
