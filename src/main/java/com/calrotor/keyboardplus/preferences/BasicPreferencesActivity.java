/*
 * Basic keyboard settings screen built from the preferences_basic resource. It listens for
 * preference changes so the one-handed side summary follows the chosen value, and it refreshes
 * that summary and the theme summary in onResume. On the first run it sets tablet-dependent
 * defaults for two checkboxes. The theme entry opens a theme picker chosen by tablet layout, and
 * the size entry opens PreferenceTest.
 */
package com.calrotor.keyboardplus.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;

import com.calrotor.keyboardplus.KeyboardSwitcher;
import com.calrotor.keyboardplus.PreferenceTest;
import com.calrotor.keyboardplus.R;
import com.calrotor.keyboardplus.utilities.Themepicker;
import com.calrotor.keyboardplus.utilities.ThemepickerHC;

public class BasicPreferencesActivity extends PreferenceActivityBase implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private PreferenceScreen mThemePreference;
	private ListPreference mOneHandedSide;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		addPreferencesFromResource(R.xml.preferences_basic);

		prefs = getPreferenceManager().getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);

		setThemePreference((PreferenceScreen) findPreference("theme_option"));
		setOneHandedSide((ListPreference) findPreference("one_handed_side"));

		Preference testSize = findPreference("test_size");
		testSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(BasicPreferencesActivity.this,
						PreferenceTest.class));
				return true;
			}
		});
		// Runs after the preferences are loaded, because it looks up checkboxes by key.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateThemeSummary();
		updateOneHandedSide();
	}

	protected void init() {
		// first_run_prefs defaults to true and is set to false right after, so these defaults are
		// applied only once and later user choices are kept.
		if (prefs.getBoolean("first_run_prefs", true)) {
			CheckBoxPreference popupPref = (CheckBoxPreference) findPreference("popup_on");
			if (isTablet)
				popupPref.setChecked(false);
			else
				popupPref.setChecked(true);

			CheckBoxPreference oneHandedOnDlgPref = (CheckBoxPreference) findPreference("one_handed_on_dialog");
			// Example: a phone at DENSITY_XHIGH gets the one-handed dialog checked, while a
			// tablet, or a phone at any other density, gets it unchecked. Popups are on for phones
			// and off for tablets.
			if (!isTablet && density == DisplayMetrics.DENSITY_XHIGH)
				oneHandedOnDlgPref.setChecked(true);
			else
				oneHandedOnDlgPref.setChecked(false);

			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("first_run_prefs", false);
			edit.commit();
		}
	}

	protected void setThemePreference(PreferenceScreen theme_pref) {
		mThemePreference = theme_pref;
		Intent intent;

		if (isTablet)
			intent = new Intent(this, ThemepickerHC.class);
		else
			intent = new Intent(this, Themepicker.class);
		mThemePreference.setIntent(intent);
	}

	protected void setOneHandedSide(ListPreference one_handed_side) {
		mOneHandedSide = one_handed_side;
	}

	protected void updateOneHandedSide() {
		if (mOneHandedSide != null) {
			CharSequence[] descriptions = getResources().getStringArray(
					R.array.one_handed_entries);
			// The summary is the entry at the index of the current value, so one_handed_entries
			// must list descriptions in the same order as the list's values.
			mOneHandedSide.setSummary(descriptions[mOneHandedSide
					.findIndexOfValue(mOneHandedSide.getValue())]);
		}
	}

	protected void updateThemeSummary() {
		if (mThemePreference != null) {
			CharSequence[] theme_descriptions;
			CharSequence[] theme_values;
			// The Honeycomb lists are used only on a tablet running Honeycomb or later. In both
			// pairs, descriptions and values match by index.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB && isTablet) {
				theme_descriptions = getResources().getTextArray(
						R.array.Theme_entries_honeycomb);
				theme_values = getResources().getTextArray(
						R.array.Theme_values_honeycomb);
			} else {
				theme_descriptions = getResources().getTextArray(
						R.array.Theme_entries);
				theme_values = getResources().getTextArray(
						R.array.Theme_values);
			}
			mThemePreference
					.setSummary(theme_descriptions[getIdCurrentTheme(theme_values)]);
		}
	}

	/**
	 * Returns the index of the current theme in theme_values. It takes the live value from
	 * KeyboardSwitcher when set, and otherwise the stored "theme" preference, defaulting to
	 * "honeycomb". Example: with values {"a","honeycomb"} and no live value, the result is 1; a
	 * theme not in the list gives 0, the first description.
	 */
	int getIdCurrentTheme(CharSequence[] theme_values) {
		int id = 0;
		String current_theme;
		if (KeyboardSwitcher.mCurrentTheme == null)			
			current_theme = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("theme", "honeycomb");
		else
			current_theme = KeyboardSwitcher.mCurrentTheme;

		for (int i = 0; i < theme_values.length; i++) {
			if (current_theme.equals(theme_values[i])) {
				id = i;
				break;
			}
		}
		return id;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		updateOneHandedSide();
	}
}
