/*
 * Builds the keyboard's single settings screen from one preference XML and keeps each list
 * preference's summary text in step with its stored value. onCreate inflates the screen, wires the
 * color pickers, looks up the preferences it later refreshes and registers the activity as a
 * shared-preference listener. onResume removes entries the device cannot use and refreshes the
 * summaries. Every later change passes through onSharedPreferenceChanged, which requests a backup,
 * reacts to a few specific keys and refreshes the summaries again. Color keys go through a
 * Custom/Default dialog and a picker activity whose result is stored under the key remembered in
 * pref_color_key. Switching voice input from off to on opens a managed warning dialog, and its OK,
 * Cancel and dismiss handlers decide whether the setting stays on.
 */
package com.calrotor.keyboardplus.preferences;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.SpeechRecognizer;
import android.text.AutoText;
import android.util.DisplayMetrics;
import android.util.Log;

import com.calrotor.colorpickerlib.SuperdryColorPicker;
import com.calrotor.keyboardplus.KeyboardSwitcher;
import com.calrotor.keyboardplus.LatinIME;
import com.calrotor.keyboardplus.PreferenceTest;
import com.calrotor.keyboardplus.R;
import com.calrotor.keyboardplus.utilities.ColorPickerPreference;
import com.calrotor.keyboardplus.utilities.Themepicker;
import com.calrotor.keyboardplus.utilities.ThemepickerHC;
import com.calrotor.keyboardplus.voice.SettingsUtil;
import com.calrotor.keyboardplus.voice.VoiceInputLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Listens to preference changes, for summaries and side effects, and to the voice warning dialog's
 * dismissal, which can turn the voice setting back off.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AllPreferencesActivity extends PreferenceActivityBase implements
        SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnDismissListener {
    private static final String TAG = "LatinIMESettings";

    private static final String QUICK_FIXES_KEY = "quick_fixes";

    private static final String VOICE_SETTINGS_KEY = "voice_mode";

    /**
     * Key of the prediction category: onCreate styles it, and onResume removes the quick-fixes
     * checkbox from it.
     */
    private static final String PREDICTION_SETTINGS_KEY = "prediction_settings";

    private ListPreference mVoicePreference;
    private ListPreference mSettingsKeyPreference;
    private ListPreference mOneHandedSide;
    private CheckBoxPreference mQuickFixes;
    private CheckBoxPreference mCustomLayoutCombi;

    /**
     * Voice state as of the last preference change. onSharedPreferenceChanged reads it before
     * recomputing it, so the warning appears only on an off-to-on transition.
     */
    private boolean mVoiceOn;

    /**
     * Receives an event for each step of the voice warning dialog: shown, OK, cancel, dismissed,
     * and the resulting enabled or disabled state.
     */
    private VoiceInputLogger mLogger;
    /**
     * Whether the voice warning dialog was confirmed with OK
     */
    private boolean mOkClicked = false;

    /**
     * Key Symbol letter a
     */
    private ListPreference mSec_a;
    /**
     * Key Symbol letter b
     */
    private ListPreference mSec_b;
    /**
     * Key Symbol letter c
     */
    private ListPreference mSec_c;
    /**
     * Key Symbol letter d
     */
    private ListPreference mSec_d;
    /**
     * Key Symbol letter e
     */
    private ListPreference mSec_e;
    /**
     * Key Symbol letter f
     */
    private ListPreference mSec_f;
    /**
     * Key Symbol letter g
     */
    private ListPreference mSec_g;
    /**
     * Key Symbol letter h
     */
    private ListPreference mSec_h;
    /**
     * Key Symbol letter i
     */
    private ListPreference mSec_i;
    /**
     * Key Symbol letter j
     */
    private ListPreference mSec_j;
    /**
     * Key Symbol letter k
     */
    private ListPreference mSec_k;
    /**
     * Key Symbol letter l
     */
    private ListPreference mSec_l;
    /**
     * Key Symbol letter m
     */
    private ListPreference mSec_m;
    /**
     * Key Symbol letter n
     */
    private ListPreference mSec_n;
    /**
     * Key Symbol letter o
     */
    private ListPreference mSec_o;
    /**
     * Key Symbol letter p
     */
    private ListPreference mSec_p;
    /**
     * Key Symbol letter q
     */
    private ListPreference mSec_q;
    /**
     * Key Symbol letter r
     */
    private ListPreference mSec_r;
    /**
     * Key Symbol letter s
     */
    private ListPreference mSec_s;
    /**
     * Key Symbol letter t
     */
    private ListPreference mSec_t;
    /**
     * Key Symbol letter u
     */
    private ListPreference mSec_u;
    /**
     * Key Symbol letter v
     */
    private ListPreference mSec_v;
    /**
     * Key Symbol letter w
     */
    private ListPreference mSec_w;
    /**
     * Key Symbol letter x
     */
    private ListPreference mSec_x;
    /**
     * Key Symbol letter y
     */
    private ListPreference mSec_y;
    /**
     * Key Symbol letter z
     */
    private ListPreference mSec_z;
    /**
     * Key Symbol letter ñ
     */
    private ListPreference mSec_ñ;
    /**
     * Key Symbol letter æ
     */
    private ListPreference mSec_æ;
    /**
     * Key Symbol letter ö
     */
    private ListPreference mSec_ö;
    /**
     * Key Symbol letter ø
     */
    private ListPreference mSec_ø;
    /**
     * Key Symbol letter ä
     */
    private ListPreference mSec_ä;

    private Preference mContinuousVoiceRecPref;

    private ListPreference mSwipeLeftPref;
    private ListPreference mSwipeRightPref;
    private ListPreference mSwipeUpPref;
    private ListPreference mSwipeDownPref;

    /**
     * Theme picker
     */
    private PreferenceScreen mThemePreference;

    /**
     * Shared preferences of this screen's preference manager, set first in onCreate. Most reads,
     * writes and the listener registration go through it.
     */
    private SharedPreferences prefs;

    private static final String SELECTED_KEY = "SelectedKey";
    private static final String SELECTED_COLOR = "SelectedColor";
    /**
     * Colors read from preferences in onCreate and handed to the pickers. changedColor instead
     * holds the last value returned by the picker activity.
     */
    private int changedColorLetterKey, changedColorOtherKey, changedColorFontLetterKey, changedColorFontOtherKey, changedColor, changedColorSecSymbol;
    private int changedColorFontSuggestionsComposing;
    private int changedColorFontSuggestionsRecommended;
    private int changedColorFontSuggestionsAlternatives;

    /**
     * Request code that onActivityResult checks to recognize the picker's reply.
     */
    private static final int ACTION_GETCOLOR = 1;
    private static final String PREF_CUSTOM_COLORS = "custom_color";
    private boolean custom_colors;
    /**
     * Set by init on the first run only, and cleared by the next preference-change callback, which
     * also skips the Sec summary refresh that one time.
     */
    private boolean first_run;
    private static final int DEFAULT_COLOR_VALUE = 0xffff0000;
    /**
     * Key of the color preference the picker was opened for. onActivityResult stores the returned
     * color under it, and the instance state keeps it across recreation.
     */
    String pref_color_key;
    HashMap colorPickerPrefs;
    ColorPickerPreference colorpickerPref_Letterkey, colorpickerPref_FontLetterKey, colorpickerPref_FontOtherKey,
            colorpickerPref_Otherkey, colorpickerPref_SecSymbol;
    ColorPickerPreference colorpickerPref_FontSuggestionsComposing,
            colorpickerPref_FontSuggestionsRecommended,
                    colorpickerPref_FontSuggestionsAlternatives;
    /**
     * Screen density in dpi, measured once in onCreate and passed to every color picker
     * preference.
     */
    private int dpi = 0;

    /**
     * Keys added by setupColorPref in call order. Both summary loops walk exactly these keys.
     */
    ArrayList<String> colorkeyList = new ArrayList<String>();

    private String mVoiceModeOff;

    /**
     * Id passed to showDialog and matched in onCreateDialog for the voice warning.
     */
    private static final int VOICE_INPUT_CONFIRM_DIALOG = 0;

    @Override
    protected void onCreate(Bundle icicle) {
        // prefs must be set before anything below reads a preference.
        super.onCreate(icicle);
        prefs = getPreferenceManager().getSharedPreferences();
        // Restores the pending picker key so a result that arrives after recreation still lands on
        // the right preference.
        if (icicle != null)
            pref_color_key = icicle.getString("pref_color_key");
        // The XML must be inflated before any findPreference call; every lookup below depends on
        // its keys.
        addPreferencesFromResource(R.xml.preferences_all);
        setThemePreference((PreferenceScreen) findPreference("theme_option"));
        setOneHandedSide((ListPreference) findPreference("one_handed_side"));

        final PreferenceCategory preferenceCategoryFeedback = (PreferenceCategory) findPreference("cat_feedback");
        setPreferenceCategoryLayout(preferenceCategoryFeedback);
        final PreferenceCategory preferenceCategoryAppearance = (PreferenceCategory) findPreference("cat_appearance");
        setPreferenceCategoryLayout(preferenceCategoryAppearance);
        final PreferenceCategory preferenceCategoryLayout = (PreferenceCategory) findPreference("cat_layout");
        setPreferenceCategoryLayout(preferenceCategoryLayout);
        final PreferenceCategory preferenceCategoryTypingPreferences = (PreferenceCategory) findPreference("cat_typingpreferences");
        setPreferenceCategoryLayout(preferenceCategoryTypingPreferences);

        final PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(PREDICTION_SETTINGS_KEY);
        setPreferenceCategoryLayout(preferenceCategory);

        // dpi starts at 0 for each new instance, so the display metrics are measured once per
        // creation.
        if (dpi == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            dpi = metrics.densityDpi;
        }

        // Read values from shared pref
        custom_colors = prefs.getBoolean(PREF_CUSTOM_COLORS, false);
        // Each color falls back to DEFAULT_COLOR_VALUE when its key was never written.
        changedColorLetterKey = prefs.getInt("color_letterkey", DEFAULT_COLOR_VALUE);
        changedColorOtherKey = prefs.getInt("color_otherkey", DEFAULT_COLOR_VALUE);
        changedColorFontLetterKey = prefs.getInt("color_font_letterkey", DEFAULT_COLOR_VALUE);
        changedColorFontOtherKey = prefs.getInt("color_font_otherkey", DEFAULT_COLOR_VALUE);
        changedColorSecSymbol = prefs.getInt("color_font_secondary_symbol", DEFAULT_COLOR_VALUE);
        changedColorFontSuggestionsComposing = prefs.getInt("color_font_suggestion_composing", DEFAULT_COLOR_VALUE);
        changedColorFontSuggestionsRecommended = prefs.getInt("color_font_suggestion_recommended", DEFAULT_COLOR_VALUE);
        changedColorFontSuggestionsAlternatives = prefs.getInt("color_font_suggestion_alternatives", DEFAULT_COLOR_VALUE);

        // Setup color picker
        setupColorPref(colorpickerPref_Letterkey, "color_letterkey", changedColorLetterKey, dpi);
        // These calls, with the one above, fill colorkeyList and must come before the summary loop
        // below, which visits only keys added here.
        setupColorPref(colorpickerPref_Otherkey, "color_otherkey", changedColorOtherKey, dpi);
        setupColorPref(colorpickerPref_FontLetterKey, "color_font_letterkey", changedColorFontLetterKey, dpi);
        setupColorPref(colorpickerPref_FontOtherKey, "color_font_otherkey", changedColorFontOtherKey, dpi);
        setupColorPref(colorpickerPref_SecSymbol, "color_font_secondary_symbol", changedColorSecSymbol, dpi);
        setupColorPref(colorpickerPref_FontSuggestionsComposing, "color_font_suggestion_composing", changedColorFontSuggestionsComposing, dpi);
        setupColorPref(colorpickerPref_FontSuggestionsRecommended, "color_font_suggestion_recommended", changedColorFontSuggestionsRecommended, dpi);
        setupColorPref(colorpickerPref_FontSuggestionsAlternatives, "color_font_suggestion_alternatives", changedColorFontSuggestionsAlternatives, dpi);

        // Set summaries and color
        for (int i = 0; i < colorkeyList.size(); i++) {
            // With custom colors off, every picker shows color 0 and a blank summary. With them
            // on, a key whose "custom_" flag is set and whose stored value is not -1 shows that
            // color and its hex, so a stored 0xff336699 gives "#336699". Any other key shows color
            // 0 and "Default".
            String color_key = colorkeyList.get(i);
            ColorPickerPreference cp = (ColorPickerPreference) getPreferenceScreen().findPreference(color_key);
            if (prefs.getBoolean(PREF_CUSTOM_COLORS, false)) {
                int color = prefs.getInt(color_key, -1);
                if (prefs.getBoolean("custom_" + color_key, false) && color != -1) {
                    cp.setColor(color);
                    cp.setSummary(color2String(color));
                } else {
                    cp.setColor(0);
                    cp.setSummary("Default");
                }
            } else {
                cp.setColor(0);
                cp.setSummary(" ");
            }
        }

        // These references are kept so that resume and change callbacks can update checked state
        // and summaries without looking them up again.
        mCustomLayoutCombi = (CheckBoxPreference) findPreference("custom_layout_combination");
        mQuickFixes = (CheckBoxPreference) findPreference(QUICK_FIXES_KEY);
        mVoicePreference = (ListPreference) findPreference(VOICE_SETTINGS_KEY);
        mSettingsKeyPreference = (ListPreference) findPreference("settings_key");
        mThemePreference = (PreferenceScreen) findPreference("theme_option");

        // Gesture setting
        mSwipeRightPref = (ListPreference) findPreference("swipe_right");
        mSwipeLeftPref = (ListPreference) findPreference("swipe_left");
        mSwipeUpPref = (ListPreference) findPreference("swipe_up");
        mSwipeDownPref = (ListPreference) findPreference("swipe_down");

        mContinuousVoiceRecPref = getPreferenceScreen().findPreference("use_continuous_voice_rec");
        PreferenceCategory prefCatLayout = (PreferenceCategory) findPreference("cat_layout");
        // Build.VERSION.SDK is a string, so it is parsed before comparison. Below API 14 the
        // continuous voice option is removed from the layout category.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            prefCatLayout.removePreference(mContinuousVoiceRecPref);
        }

        // Copies stored density and width into LatinIME's static fields, with 0 when either was
        // never saved.
        LatinIME.mDensity = prefs.getInt("density", 0);
        LatinIME.mScreenWidth = prefs.getInt("resolution_width", 0);

        // Registered before init() so that init's commit reaches onSharedPreferenceChanged and
        // clears first_run.
        prefs.registerOnSharedPreferenceChangeListener(this);

        mVoiceModeOff = getString(R.string.voice_mode_off);
        // Voice counts as on for any stored value other than the "off" string, and a missing key
        // reads as off.
        mVoiceOn = !prefs.getString(VOICE_SETTINGS_KEY, mVoiceModeOff).equals(mVoiceModeOff);
        mLogger = VoiceInputLogger.getLogger(this);

        // Only the letters a through z and ñ are looked up. updateSecCharactersSummary refreshes
        // exactly this set.
        mSec_a = (ListPreference) findPreference("Sec_a");
        mSec_b = (ListPreference) findPreference("Sec_b");
        mSec_c = (ListPreference) findPreference("Sec_c");
        mSec_d = (ListPreference) findPreference("Sec_d");
        mSec_e = (ListPreference) findPreference("Sec_e");
        mSec_f = (ListPreference) findPreference("Sec_f");
        mSec_g = (ListPreference) findPreference("Sec_g");
        mSec_h = (ListPreference) findPreference("Sec_h");
        mSec_i = (ListPreference) findPreference("Sec_i");
        mSec_j = (ListPreference) findPreference("Sec_j");
        mSec_k = (ListPreference) findPreference("Sec_k");
        mSec_l = (ListPreference) findPreference("Sec_l");
        mSec_m = (ListPreference) findPreference("Sec_m");
        mSec_n = (ListPreference) findPreference("Sec_n");
        mSec_o = (ListPreference) findPreference("Sec_o");
        mSec_p = (ListPreference) findPreference("Sec_p");
        mSec_q = (ListPreference) findPreference("Sec_q");
        mSec_r = (ListPreference) findPreference("Sec_r");
        mSec_s = (ListPreference) findPreference("Sec_s");
        mSec_t = (ListPreference) findPreference("Sec_t");
        mSec_u = (ListPreference) findPreference("Sec_u");
        mSec_v = (ListPreference) findPreference("Sec_v");
        mSec_w = (ListPreference) findPreference("Sec_w");
        mSec_x = (ListPreference) findPreference("Sec_x");
        mSec_y = (ListPreference) findPreference("Sec_y");
        mSec_z = (ListPreference) findPreference("Sec_z");
        mSec_ñ = (ListPreference) findPreference("Sec_ñ");

        // For test
        Preference mypref1 = findPreference("test_preference1");
        // All five entries open the same PreferenceTest activity, and returning true marks the
        // click as handled.
        mypref1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(AllPreferencesActivity.this,
                        PreferenceTest.class));
                return true;
            }
        });
        Preference mypref2 = findPreference("test_preference2");
        mypref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(AllPreferencesActivity.this,
                        PreferenceTest.class));
                return true;
            }
        });
        Preference mypref3 = findPreference("test_preference3");
        mypref3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(AllPreferencesActivity.this,
                        PreferenceTest.class));
                return true;
            }
        });
        Preference mypref4 = findPreference("test_preference4");
        mypref4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(AllPreferencesActivity.this,
                        PreferenceTest.class));
                return true;
            }
        });
        Preference mypref5 = findPreference("test_preference5");
        mypref5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(AllPreferencesActivity.this,
                        PreferenceTest.class));
                return true;
            }
        });

        // Runs last, after prefs, the listener and the preference lookups are ready.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no AutoText entries for the list view, the quick-fixes checkbox is taken out of the
        // prediction category.
        if (AutoText.getSize(getListView()) < 1) {
            ((PreferenceGroup) findPreference(PREDICTION_SETTINGS_KEY))
                    .removePreference(mQuickFixes);
        }
        // Voice mode stays visible only when voice support is installed and a speech recognizer is
        // available. Otherwise it is removed from the top-level screen.
        if (LatinIME.VOICE_INSTALLED
                && SpeechRecognizer.isRecognitionAvailable(this)) {
            updateVoiceModeSummary();
        } else {
            PreferenceScreen prefScreen = getPreferenceScreen();
            prefScreen.removePreference(mVoicePreference);
        }
        // Summaries are refreshed on every resume so values changed while the screen was hidden
        // show up.
        updateSettingsKeySummary();
        updateSecCharactersSummary();
        updateThemeSummary();
        updateOneHandedSide();
        updateSwipeSummaries();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate so a destroyed activity receives no callbacks.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreation while the color picker is open keeps the key its result is stored under.
        outState.putString("pref_color_key", pref_color_key);
    }

    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Every change, whatever its key, asks the backup service to schedule a backup.
        new BackupManager(this).dataChanged();
        // Confirmation is shown only when voice was off before this change (mVoiceOn still holds
        // the old state) and the new value is not off.
        if (key.equals(VOICE_SETTINGS_KEY) && !mVoiceOn) {
            if (!prefs.getString(VOICE_SETTINGS_KEY, mVoiceModeOff).equals(
                    mVoiceModeOff)) {
                showVoiceConfirmation();
            }
        } else if (key.equals("layout")) {
            // A layout change clears the custom combination and one-handed flags. The commit
            // notifies this listener again for those keys, and those calls only refresh summaries.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("custom_layout_combination", false);
            editor.putBoolean("one_handed_operation", false);

            // Commit prefs
            editor.commit();
            // Keeps the checkbox in step with the value just written through the editor.
            mCustomLayoutCombi.setChecked(false);
        } else if (key.equals("Sec_b")) {
            // Only a change to Sec_b sets the keyboard refresh flag.
            KeyboardSwitcher.mRefreshKeyboard = true;
        } else if (key.equals(PREF_CUSTOM_COLORS)) {
            // Set summaries
            for (int i = 0; i < colorkeyList.size(); i++) {
                // Same summary rules as in onCreate, reapplied when the custom-colors switch
                // flips.
                String color_key = colorkeyList.get(i);
                ColorPickerPreference cp = (ColorPickerPreference) getPreferenceScreen().findPreference(color_key);
                if (prefs.getBoolean(PREF_CUSTOM_COLORS, false)) {
                    int color = prefs.getInt(color_key, -1);
                    if (prefs.getBoolean("custom_" + color_key, false) && color != -1) {
                        cp.setColor(color);
                        cp.setSummary(color2String(color));
                    } else {
                        cp.setColor(0);
                        cp.setSummary("Default");
                    }
                } else {
                    cp.setColor(0);
                    cp.setSummary(" ");
                }
            }
        }
        // Recomputed after the branches above so the voice check in the next callback compares
        // against this value.
        mVoiceOn = !prefs.getString(VOICE_SETTINGS_KEY, mVoiceModeOff).equals(
                mVoiceModeOff);
        updateVoiceModeSummary();
        updateSettingsKeySummary();
        // On the first callback after a first-run init, the Sec summary refresh is skipped once
        // and the flag is cleared.
        if (!first_run) {
            updateSecCharactersSummary();
        } else {
            first_run = false;
        }
        updateOneHandedSide();
        updateSwipeSummaries();
    }

    /**
     * On API 11 and later a lone "%" entry is returned as "%%", and any other entry is returned as
     * is. For example, "%" on API 14 gives "%%", while "&" gives "&".
     */
    private String formatForHC(CharSequence character) {
        if (character.equals("%") && Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            return "%%";
        } else
            return (String) character;
    }

    /**
     * Shows a Custom/Default choice for one color key and returns true so the click counts as
     * handled.
     */
    private boolean onColorPreferenceClick(Preference p) {
        final ColorPickerPreference pref = (ColorPickerPreference) p;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

        String message = "";
        // The extra note about mixing with the theme is added only for the two key background
        // colors.
        if (pref.getKey().equals("color_letterkey") || pref.getKey().equals("color_otherkey")) {
            message = "Note: on some themes the selected color will mix with the original key color and not replace it.\n\n";

        }

        alt_bld.setMessage(message + "Click \"Custom\", if you want to customize the color. Click \"Default\", if you want to use the default theme color").setCancelable(true)
                .setPositiveButton("Custom", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The key is remembered before the picker starts because onActivityResult
                        // receives only the color.
                        pref_color_key = pref.getKey();
                        // The picker is seeded with the stored color, or -1 when none was ever
                        // stored.
                        int color = prefs.getInt(pref_color_key, -1);
                        Intent intent = new Intent(AllPreferencesActivity.this, SuperdryColorPicker.class);
                        intent.putExtra(SELECTED_COLOR, color);
                        startActivityForResult(intent, ACTION_GETCOLOR);
                    }
                })
                .setNegativeButton("Default", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // Only the "custom_" flag is cleared. The stored color int stays, and the
                        // summary rules then show "Default".
                        editor.putBoolean("custom_" + pref.getKey(), false);
                        editor.commit();
                        pref.setColor(0);
                        pref.setSummary("Default");
                    }
                });
        AlertDialog alert = alt_bld.create();
        // Title for AlertDialog
        alert.setTitle("");
        alert.show();

        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful reply to ACTION_GETCOLOR is handled. Cancellation and other request
        // codes change nothing.
        if ((requestCode == ACTION_GETCOLOR) && (resultCode == RESULT_OK)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // An extras bundle without SELECTED_COLOR yields 0 here.
                changedColor = extras.getInt(SELECTED_COLOR);
                SharedPreferences.Editor editor = prefs.edit();
                // Writing the color and setting its "custom_" flag together makes both summary
                // loops show it as a custom color.
                editor.putInt(pref_color_key, changedColor);
                editor.putBoolean("custom_" + pref_color_key, true);
                editor.commit();

                ColorPickerPreference cp = (ColorPickerPreference) getPreferenceScreen().findPreference(pref_color_key);
                cp.setColor(changedColor);

                cp.setSummary(color2String(changedColor));
            }
        }
    }

    /**
     * Drops alpha and formats the RGB channels as lowercase two-digit hex, so 0x80ff0a10 becomes
     * "#ff0a10".
     */
    private String color2String(int color) {
        return String.format("#%02x%02x%02x", Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Each summary is the display entry for the chosen value, passed through formatForHC.
     */
    private void updateSecCharactersSummary() {
        mSec_b.setSummary(formatForHC(mSec_b.getEntry()));
        mSec_a.setSummary(formatForHC(mSec_a.getEntry()));
        mSec_c.setSummary(formatForHC(mSec_c.getEntry()));
        mSec_d.setSummary(formatForHC(mSec_d.getEntry()));
        mSec_e.setSummary(formatForHC(mSec_e.getEntry()));
        mSec_f.setSummary(formatForHC(mSec_f.getEntry()));
        mSec_g.setSummary(formatForHC(mSec_g.getEntry()));
        mSec_h.setSummary(formatForHC(mSec_h.getEntry()));
        mSec_i.setSummary(formatForHC(mSec_i.getEntry()));
        mSec_j.setSummary(formatForHC(mSec_j.getEntry()));
        mSec_k.setSummary(formatForHC(mSec_k.getEntry()));
        mSec_l.setSummary(formatForHC(mSec_l.getEntry()));
        mSec_m.setSummary(formatForHC(mSec_m.getEntry()));
        mSec_n.setSummary(formatForHC(mSec_n.getEntry()));
        mSec_o.setSummary(formatForHC(mSec_o.getEntry()));
        mSec_p.setSummary(formatForHC(mSec_p.getEntry()));
        mSec_q.setSummary(formatForHC(mSec_q.getEntry()));
        mSec_r.setSummary(formatForHC(mSec_r.getEntry()));
        mSec_s.setSummary(formatForHC(mSec_s.getEntry()));
        mSec_t.setSummary(formatForHC(mSec_t.getEntry()));
        mSec_u.setSummary(formatForHC(mSec_u.getEntry()));
        mSec_v.setSummary(formatForHC(mSec_v.getEntry()));
        mSec_w.setSummary(formatForHC(mSec_w.getEntry()));
        mSec_x.setSummary(formatForHC(mSec_x.getEntry()));
        mSec_y.setSummary(formatForHC(mSec_y.getEntry()));
        mSec_z.setSummary(formatForHC(mSec_z.getEntry()));
        mSec_ñ.setSummary(formatForHC(mSec_ñ.getEntry()));
    }

    /**
     * descriptions is indexed by the value's position in the preference's entry values, so
     * settings_key_modes must list descriptions in the same order.
     */
    private void updateSettingsKeySummary() {
        if (mSettingsKeyPreference != null) {
            final CharSequence[] descriptions = getResources().getStringArray(R.array.settings_key_modes);
            mSettingsKeyPreference.setSummary(
                    descriptions[mSettingsKeyPreference.findIndexOfValue(mSettingsKeyPreference.getValue())]);
        }
    }

    /**
     * Each swipe direction uses the swipe_entries array indexed by the position of its stored
     * value, so that array must follow the entry values' order. A direction whose preference was
     * not found is skipped.
     */
    private void updateSwipeSummaries() {
        updateSwipeRightSummary();
        updateSwipeLeftSummary();
        updateSwipeUpSummary();
        updateSwipeDownSummary();
    }

    private void updateSwipeRightSummary() {
        if (mSwipeRightPref != null) {
            final CharSequence[] descriptions = getResources().getStringArray(R.array.swipe_entries);
            mSwipeRightPref.setSummary(
                    descriptions[mSwipeRightPref.findIndexOfValue(mSwipeRightPref.getValue())]);
        }
    }

    private void updateSwipeLeftSummary() {
        if (mSwipeLeftPref != null) {
            final CharSequence[] descriptions = getResources().getStringArray(R.array.swipe_entries);
            mSwipeLeftPref.setSummary(
                    descriptions[mSwipeLeftPref.findIndexOfValue(mSwipeLeftPref.getValue())]);
        }
    }

    private void updateSwipeUpSummary() {
        if (mSwipeUpPref != null) {
            final CharSequence[] descriptions = getResources().getStringArray(R.array.swipe_entries);
            mSwipeUpPref.setSummary(
                    descriptions[mSwipeUpPref.findIndexOfValue(mSwipeUpPref.getValue())]);
        }
    }

    private void updateSwipeDownSummary() {
        if (mSwipeDownPref != null) {
            final CharSequence[] descriptions = getResources().getStringArray(R.array.swipe_entries);
            mSwipeDownPref.setSummary(
                    descriptions[mSwipeDownPref.findIndexOfValue(mSwipeDownPref.getValue())]);
        }
    }

    /**
     * mOkClicked is reset before each showing so an OK from an earlier round cannot keep voice on.
     */
    private void showVoiceConfirmation() {
        mOkClicked = false;
        showDialog(VOICE_INPUT_CONFIRM_DIALOG);
    }

    /**
     * The summary comes from voice_input_modes_summary at the index of the current value, so that
     * array must match the entry values' order.
     */
    private void updateVoiceModeSummary() {
        if (mVoicePreference != null) {
            final CharSequence[] descriptions = getResources().getStringArray(R.array.voice_input_modes_summary);
            mVoicePreference.setSummary(
                    descriptions[mVoicePreference.findIndexOfValue(mVoicePreference.getValue())]);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        // Only the voice warning id builds a dialog. Any other id is logged and yields null.
        if (id == VOICE_INPUT_CONFIRM_DIALOG) {
            DialogInterface.OnClickListener ocl =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancel writes the off value back, which fires the change listener
                            // again with voice now off.
                            if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                                mVoicePreference.setValue(mVoiceModeOff);
                                mLogger.settingsWarningDialogCancel();
                            } else if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                mOkClicked = true;
                                mLogger.settingsWarningDialogOk();
                            }
                            // Runs after either button and logs whether voice ends up enabled
                            // according to the current value.
                            updateVoicePreference();
                        }
                    };
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.voice_warning_title)
                    .setPositiveButton(android.R.string.ok, ocl)
                    .setNegativeButton(android.R.string.cancel, ocl);

            // The supported locales come from a settings string split on whitespace, with an
            // English-only default list when the setting is absent.
            final ArrayList<String> voiceInputSupportedLocales = LatinIME.newArrayList(SettingsUtil.getSettingsString(
                    getContentResolver(),
                    "latin_ime_voice_input_supported_locales",
                    "en en_US en_GB en_AU en_CA en_IE en_IN en_NZ en_SG en_ZA ").split("\\s+"));
            // Matching uses the default locale's toString form, so "en_US" matches but "fr_FR"
            // does not, and an unmatched locale gets the not-supported warning prepended.
            final boolean localeSupported =
                    voiceInputSupportedLocales.contains(Locale.getDefault().toString());

            if (localeSupported) {
                String message = getString(R.string.voice_warning_may_not_understand) + "\n\n" +
                        getString(R.string.voice_hint_dialog_message);
                builder.setMessage(message);
            } else {
                String message =
                        getString(R.string.voice_warning_locale_not_supported) + "\n\n" +
                                getString(R.string.voice_warning_may_not_understand) + "\n\n" +
                                getString(R.string.voice_hint_dialog_message);
                builder.setMessage(message);
            }
            dialog = builder.create();
            // The activity is the dismiss listener, so onDismiss runs however the dialog closes.
            dialog.setOnDismissListener(this);
            mLogger.settingsWarningDialogShown();
        } else {
            Log.e(TAG, "unknown dialog " + id);
        }
        return dialog;
    }

    /**
     * Dismissal follows either button's click handler, so mOkClicked already reflects that click
     * when this runs.
     */
    public void onDismiss(DialogInterface dialog) {
        // Unless the dialog was confirmed with OK, voice input is switched off again
        mLogger.settingsWarningDialogDismissed();
        if (!mOkClicked) {
            mVoicePreference.setValue(mVoiceModeOff);
        }
    }

    /**
     * Setup a color picker preference
     */
    private void setupColorPref(ColorPickerPreference cp, String key, int color, int dpi) {
        // The preference is looked up by key on the inflated screen, so the key must exist in the
        // XML. Its clicks open the Custom/Default dialog.
        ColorPickerPreference pref = (ColorPickerPreference) getPreferenceScreen().findPreference(key);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                return onColorPreferenceClick(preference);
            }
        });

        pref.setDpi(dpi);
        pref.setColor(color);
        // Adding the key here is what makes it part of both summary loops.
        colorkeyList.add(key);
    }

    private void updateVoicePreference() {
        // Any value other than the off string counts as enabled.
        boolean isChecked = !mVoicePreference.getValue().equals(mVoiceModeOff);
        if (isChecked) {
            mLogger.voiceInputSettingEnabled();
        } else {
            mLogger.voiceInputSettingDisabled();
        }
    }

    protected void init() {
        // first_run_prefs defaults to true, so this block runs until its false value has been
        // committed below.
        if (prefs.getBoolean("first_run_prefs", true)) {
            first_run = true;
            CheckBoxPreference popup_onPref = (CheckBoxPreference) findPreference("popup_on");
            // Popup defaults to off on tablets and on everywhere else.
            if (isTablet) {
                popup_onPref.setChecked(false);
            } else {
                popup_onPref.setChecked(true);
            }

            CheckBoxPreference oneHandedonDialogPref = (CheckBoxPreference) findPreference("one_handed_on_dialog");
            // The one-handed dialog option is checked only on a non-tablet whose density equals
            // DENSITY_XHIGH.
            if (isTablet || density != DisplayMetrics.DENSITY_XHIGH) {
                oneHandedonDialogPref.setChecked(false);
            } else {
                oneHandedonDialogPref.setChecked(true);
            }

            SharedPreferences.Editor edit = prefs.edit();
            // Committing false marks the defaults as applied, and the commit also notifies the
            // listener registered in onCreate.
            edit.putBoolean("first_run_prefs", false);
            edit.commit();
        }
    }

    protected void setThemePreference(PreferenceScreen theme_pref) {
        mThemePreference = theme_pref;
        Intent intent;
        // Tablets open ThemepickerHC and other devices open Themepicker when the theme screen is
        // tapped.
        if (isTablet) {
            intent = new Intent(this, ThemepickerHC.class);
        } else {
            intent = new Intent(this, Themepicker.class);
        }

        mThemePreference.setIntent(intent);
    }

    protected void setOneHandedSide(ListPreference one_handed_side) {
        mOneHandedSide = one_handed_side;
    }

    /**
     * one_handed_entries is indexed by the position of the stored value, so it must follow the
     * entry values' order.
     */
    protected void updateOneHandedSide() {
        if (mOneHandedSide != null) {
            final CharSequence[] descriptions = getResources().getStringArray(R.array.one_handed_entries);
            mOneHandedSide.setSummary(
                    descriptions[mOneHandedSide.findIndexOfValue(mOneHandedSide.getValue())]);
        }
    }

    protected void updateThemeSummary() {
        if (mThemePreference != null) {
            CharSequence[] descriptions;
            CharSequence[] values;
            // The honeycomb arrays are used only on API 11 and later on a tablet. Every other case
            // uses the plain theme arrays.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB && isTablet) {
                descriptions = getResources().getTextArray(R.array.Theme_entries_honeycomb);
                values = getResources().getTextArray(R.array.Theme_values_honeycomb);
            } else {
                descriptions = getResources().getTextArray(R.array.Theme_entries);
                values = getResources().getTextArray(R.array.Theme_values);
            }
            mThemePreference.setSummary(descriptions[getIdCurrentTheme(values)]);
        }
    }

    /**
     * Prefers the theme held in KeyboardSwitcher and otherwise reads "theme", which defaults to
     * "honeycomb". It returns the first index whose value equals that name.
     */
    int getIdCurrentTheme(CharSequence[] theme_values) {
        String currentTheme;
        if (KeyboardSwitcher.mCurrentTheme == null) {
            currentTheme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "honeycomb");
        } else {
            currentTheme = KeyboardSwitcher.mCurrentTheme;
        }

        for (int i = 0; i < theme_values.length; i++) {
            if (currentTheme.equals(theme_values[i])) {
                return i;
            }
        }
        // An unknown theme name falls back to index 0, so the first description is shown.
        return 0;
    }
}
