/*
 * Runs the keyboard's settings screen: it builds the preference tree from XML, then links entries
 * to outside activities, color pickers and per-letter secondary-character lists. onCreate fills
 * the widgets from the stored values and registers the activity as listener, and onResume removes
 * entries whose feature is unavailable and refreshes the summaries. Every stored change then
 * reaches onSharedPreferenceChanged, which may show the voice confirmation, clear the custom
 * layout combination or redraw the color pickers. A color edit runs as click, choice dialog,
 * picker activity for result, then onActivityResult, with pref_color_key holding the target key
 * across those steps.
 */
package com.calrotor.keyboardplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.SpeechRecognizer;
import android.text.AutoText;
import android.util.DisplayMetrics;
import android.util.Log;

import com.calrotor.colorpickerlib.SuperdryColorPicker;
import com.calrotor.keyboardplus.utilities.ColorPickerPreference;
import com.calrotor.keyboardplus.utilities.Themepicker;
import com.calrotor.keyboardplus.utilities.ThemepickerHC;
import com.calrotor.keyboardplus.voice.SettingsUtil;
import com.calrotor.keyboardplus.voice.VoiceInputLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registers itself both as the shared-preference listener and as the dismiss listener of the voice
 * dialog, so both callbacks share the voice fields below.
 */
public class CopyOfLatinIMESettings extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        DialogInterface.OnDismissListener {
    private static final String TAG = "LatinIMESettings";

    private static final String QUICK_FIXES_KEY = "quick_fixes";
    private static final String VOICE_SETTINGS_KEY = "voice_mode";
    private static final String PREF_CUSTOM_COLORS = "custom_color";
    private static final String PREDICTION_SETTINGS_KEY = "prediction_settings";
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int VOICE_INPUT_CONFIRM_DIALOG = 0;
    private ListPreference mVoicePreference;
    private ListPreference mSettingsKeyPreference;
    private PreferenceScreen mThemePreference;
    /**
     * Whether voice mode was on after the last handled change; the confirmation is shown only when
     * a change moves it from off to on.
     */
    private boolean mVoiceOn;
    private VoiceInputLogger mLogger;
    /**
     * Cleared before the voice dialog opens and set by its OK button; onDismiss reads it to decide
     * whether to revert the voice setting.
     */
    private boolean mOkClicked = false;

    /**
     * Resource text used both as the stored "off" value of voice mode and as the default when
     * nothing is stored.
     */
    private String mVoiceModeOff;

    static final String PREF_SETTINGS_KEY = "settings_key";

    static final String PREF_COLOR_LETTERKEY = "color_letterkey";
    static final String PREF_COLOR_OTHERKEY = "color_otherkey";
    static final String PREF_COLOR_FONT_LETTERKEY = "color_font_letterkey";
    static final String PREF_COLOR_FONT_OTHERKEY = "color_font_otherkey";
    static final String PREF_COLOR_SECSYMBOL = "color_font_secondary_symbol";
    private ListPreference mSec_b;
    private ListPreference mSec_c;
    private ListPreference mSec_d;
    private ListPreference mSec_a;
    private ListPreference mSec_e;
    private ListPreference mSec_f;
    private ListPreference mSec_g;
    private ListPreference mSec_h;
    private ListPreference mSec_i;
    private ListPreference mSec_j;
    private ListPreference mSec_k;
    private ListPreference mSec_l;
    private ListPreference mSec_m;
    private ListPreference mSec_n;
    private ListPreference mSec_o;
    private ListPreference mSec_p;
    private ListPreference mSec_q;
    private ListPreference mSec_r;
    private ListPreference mSec_s;
    private ListPreference mSec_t;
    private ListPreference mSec_u;
    private ListPreference mSec_v;
    private ListPreference mSec_w;
    private ListPreference mSec_x;
    private ListPreference mSec_y;
    private ListPreference mSec_z;
    private ListPreference mSec_ñ;
    private ListPreference mSec_æ;
    private ListPreference mSec_ä;
    private ListPreference mSec_ø;
    private ListPreference mSec_ö;

    private CheckBoxPreference mQuickFixes;
    private SharedPreferences prefs;

    /**
     * Static and rewritten on each onCreate from a resource; it picks the popup default on first
     * run and which theme picker activity opens.
     */
    public static boolean isTablet = false;
    /**
     * Zero means the screen density has not been measured for this instance yet.
     */
    private int dpi = 0;

    HashMap colorPickerPrefs;
    ColorPickerPreference colorpickerPref_Letterkey;
    ColorPickerPreference colorpickerPref_Otherkey;
    ColorPickerPreference colorpickerPref_FontLetterKey;
    ColorPickerPreference colorpickerPref_FontOtherKey;
    ColorPickerPreference colorpickerPref_SecSymbol;

    /**
     * Keys of the color pickers, filled by setupColorPref; onCreate and the custom-colors branch
     * of the listener both iterate it to redraw the pickers.
     */
    ArrayList<String> colorkeyList = new ArrayList<String>();

    private int changedColorFontLetterKey;
    private int changedColorFontOtherKey;
    private int changedColorSecSymbol;
    private int changedColor;
    private static final String SELECTED_KEY = "SelectedKey";
    /**
     * Extra name used both to pass the current color to the picker and to read the chosen color
     * back.
     */
    private static final String SELECTED_COLOR = "SelectedColor";
    /**
     * Request code matched in onActivityResult.
     */
    private static final int ACTION_GETCOLOR = 1;
    /**
     * Fallback color given to a picker when no color is stored under its key.
     */
    private static final int DEFAULT_COLOR_VALUE = 0xffff0000;
    private int changedColorOtherKey;
    private int changedColorLetterKey;
    private boolean custom_colors;
    private CheckBoxPreference mCustomLayoutCombi;
    /**
     * Key of the picker awaiting a result; set by the Custom button, saved in and restored from
     * the instance state, and used as the storage key in onActivityResult.
     */
    String pref_color_key;


    /**
     * Order matters here: the theme is set before the XML is inflated, setupColorPref must run
     * before the loop that walks colorkeyList, and every findPreference key must exist in the XML
     * or the casts and calls that follow fail.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        prefs = getPreferenceManager().getSharedPreferences();
        // Restores the pending picker key so a color result that arrives after the activity was
        // recreated is stored under the right key.
        if (icicle != null)
            pref_color_key = icicle.getString("pref_color_key");
        isTablet = getResources().getBoolean(R.bool.isTablet);
        // The SDK level is parsed from the string form; setTheme has to come before
        // addPreferencesFromResource to affect the inflated views.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(R.style.honeycomb_holo);
        }
        addPreferencesFromResource(R.xml.prefs);
        // On the first run the popup default is off for tablets and on for phones; committing the
        // flag keeps this from running again for the same preference store.
        if (prefs.getBoolean("first_run_prefs", true)) {
            CheckBoxPreference popupPref = (CheckBoxPreference) findPreference("popup_on");
            if (isTablet) {
                popupPref.setChecked(false);
            } else {
                popupPref.setChecked(true);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first_run_prefs", false);
            editor.commit();
        }

        // The theme entry opens one of two picker activities depending on isTablet.
        PreferenceScreen theme_option = (PreferenceScreen) findPreference("theme_option");
        Intent intent;
        if (isTablet)
            intent = new Intent(this, ThemepickerHC.class);
        else
            intent = new Intent(this, Themepicker.class);
        theme_option.setIntent(intent);

        setPreferenceCategoryLayout((PreferenceCategory)
                findPreference("cat_feedback"));
        setPreferenceCategoryLayout((PreferenceCategory)
                findPreference("cat_appearance"));
        setPreferenceCategoryLayout((PreferenceCategory)
                findPreference("cat_layout"));
        setPreferenceCategoryLayout((PreferenceCategory)
                findPreference("cat_typingpreferences"));
        setPreferenceCategoryLayout((PreferenceCategory)
                findPreference("prediction_settings"));
        setPreferenceCategoryLayout((PreferenceCategory)
                findPreference("cat_documentation"));
        // Documentation entries open their addresses through ACTION_VIEW, see setOpenUrlIntent.
        setOpenUrlIntent(findPreference("faq"),
                "http://www.keyboard-app.example/thumb-keyboard-faq");
        setOpenUrlIntent(findPreference("quick_start_guide"),
                "http://www.keyboard-app.example/thumb-keyboard-quick-start-guide");
        setOpenUrlIntent(findPreference("comprehensive_guide"),
                "http://www.keyboard-app.example/comprehensive-guide");
        setOpenUrlIntent(findPreference("follow_twitter"),
                "http://twitter.com/intent/user?screen_name=KeyboardApp");
        // The support entry starts a send intent with a fixed recipient and subject; the intent
        // runs when the entry is clicked.
        Preference contact_support = findPreference("contact_support");
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@keyboard-app.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Thumb Keyboard");
        contact_support.setIntent(emailIntent);

        // Measured once per instance and handed to each color picker.
        if (dpi == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            dpi = metrics.densityDpi;
        }

        custom_colors = prefs.getBoolean(PREF_CUSTOM_COLORS, false);

        // Each stored color is read with DEFAULT_COLOR_VALUE as fallback and set on its picker;
        // each setupColorPref call also appends its key to colorkeyList.
        changedColorLetterKey = prefs.getInt(PREF_COLOR_LETTERKEY, DEFAULT_COLOR_VALUE);
        changedColorOtherKey = prefs.getInt(PREF_COLOR_OTHERKEY, DEFAULT_COLOR_VALUE);
        changedColorFontLetterKey = prefs.getInt(PREF_COLOR_FONT_LETTERKEY, DEFAULT_COLOR_VALUE);
        changedColorFontOtherKey = prefs.getInt(PREF_COLOR_FONT_OTHERKEY, DEFAULT_COLOR_VALUE);
        changedColorSecSymbol = prefs.getInt(PREF_COLOR_SECSYMBOL, DEFAULT_COLOR_VALUE);
        setupColorPref(colorpickerPref_Letterkey, PREF_COLOR_LETTERKEY, changedColorLetterKey, dpi);
        setupColorPref(colorpickerPref_Otherkey, PREF_COLOR_OTHERKEY, changedColorOtherKey, dpi);
        setupColorPref(colorpickerPref_FontLetterKey, PREF_COLOR_FONT_LETTERKEY, changedColorFontLetterKey, dpi);
        setupColorPref(colorpickerPref_FontOtherKey, PREF_COLOR_FONT_OTHERKEY, changedColorFontOtherKey, dpi);
        setupColorPref(colorpickerPref_SecSymbol, PREF_COLOR_SECSYMBOL, changedColorSecSymbol, dpi);

        // With custom colors off, every picker shows color 0 and a blank summary. With them on, a
        // picker shows its stored color and hex text only when its "custom_" flag is true and the
        // color is not 0xffffffff, which here counts as unset; otherwise it shows 0 and "Default".
        // Example: flag true and 0xff3366cc stored gives summary "#3366cc".
        for (int i = 0; i < colorkeyList.size(); i++) {
            String color_key = colorkeyList.get(i);
            ColorPickerPreference cp = (ColorPickerPreference) getPreferenceScreen().findPreference(color_key);
            if (prefs.getBoolean(PREF_CUSTOM_COLORS, false)) {
                int color = prefs.getInt(color_key, 0xffffffff);
                if (prefs.getBoolean("custom_" + color_key, false) && color != 0xffffffff) {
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

        mCustomLayoutCombi = (CheckBoxPreference) findPreference("custom_layout_combination");

        mQuickFixes = (CheckBoxPreference) findPreference(QUICK_FIXES_KEY);
        mVoicePreference = (ListPreference) findPreference(VOICE_SETTINGS_KEY);
        mSettingsKeyPreference = (ListPreference) findPreference(PREF_SETTINGS_KEY);
        mThemePreference = (PreferenceScreen) findPreference("themebrowser");
        // Copies the stored density and screen width into static LatinIME fields, 0 when absent.
        LatinIME.mDensity = prefs.getInt("density", 0);
        LatinIME.mScreenWidth = prefs.getInt("resolution_width", 0);
        // Unregistered in onDestroy; from here on every write to this store, including those made
        // below and in onActivityResult, comes back through onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
        mVoiceModeOff = getString(R.string.voice_mode_off);
        // Voice counts as on whenever the stored mode differs from the "off" text.
        mVoiceOn = !(prefs.getString(VOICE_SETTINGS_KEY, mVoiceModeOff)
                .equals(mVoiceModeOff));
        mLogger = VoiceInputLogger.getLogger(this);
        // updateSecCharactersSummary reads each of these lists, so a key missing from the XML
        // fails there on the first resume.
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

        // The five test entries each open PreferenceTest; returning true marks the click as
        // handled.
        Preference testPref1 = findPreference("test_preference1");
        testPref1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(CopyOfLatinIMESettings.this, PreferenceTest.class);
                startActivity(intent);
                return true;
            }
        });

        Preference testPref2 = findPreference("test_preference2");
        testPref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(CopyOfLatinIMESettings.this, PreferenceTest.class);
                startActivity(intent);
                return true;
            }
        });

        Preference testPref3 = findPreference("test_preference3");
        testPref3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(CopyOfLatinIMESettings.this, PreferenceTest.class);
                startActivity(intent);
                return true;
            }
        });

        Preference testPref4 = findPreference("test_preference4");
        testPref4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(CopyOfLatinIMESettings.this, PreferenceTest.class);
                startActivity(intent);
                return true;
            }
        });

        Preference testPref5 = findPreference("test_preference5");
        testPref5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(CopyOfLatinIMESettings.this, PreferenceTest.class);
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The quick-fixes entry is removed from the prediction group when AutoText has no entries
        // for the list view's locale.
        if (AutoText.getSize(getListView()) < 1)
            ((PreferenceGroup)
                    findPreference(PREDICTION_SETTINGS_KEY))
                    .removePreference(mQuickFixes);

        // The voice entry stays only when voice input is installed and a recognizer is available;
        // otherwise it is taken off the root screen.
        if (LatinIME.VOICE_INSTALLED
                && SpeechRecognizer.isRecognitionAvailable(this)) {
            updateVoiceModeSummary();
        } else {
            getPreferenceScreen().removePreference(
                    mVoicePreference);
        }
        // Summaries are refreshed on every resume so values changed in other activities show up
        // when the user returns.
        updateSettingsKeySummary();
        updateSecCharactersSummary();

    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener that onCreate registered.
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

    /**
     * Runs for each written key, including writes this class makes itself; those re-enter here
     * with their own key and mostly just refresh the summaries at the end.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Every change is reported to the backup service.
        new BackupManager(this).dataChanged();
        // The confirmation opens only on a change from off to on; mVoiceOn is updated at the end
        // so the next call compares against this value.
        if (key.equals(VOICE_SETTINGS_KEY) && !mVoiceOn) {
            if (!prefs.getString(VOICE_SETTINGS_KEY, mVoiceModeOff)
                    .equals(mVoiceModeOff)) {
                showVoiceConfirmation();
            }

        } else if (key.equals("layout")) {
            // Choosing a layout clears the custom layout combination in the store and in the
            // checkbox; the commit causes one more call with that key.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("custom_layout_combination", false);
            editor.commit();
            mCustomLayoutCombi.setChecked(false);

        } else if (key.equals("Sec_b")) {
            // A change to Sec_b sets the static refresh flag in KeyboardSwitcher.
            KeyboardSwitcher.mRefreshKeyboard = true;

        } else if (key.equals(PREF_CUSTOM_COLORS)) {
            // Uses the same display rule as the loop in onCreate, now applied to the new
            // custom-colors value.
            for (int i = 0; i < colorkeyList.size(); i++) {
                String color_key = colorkeyList.get(i);
                ColorPickerPreference cp = (ColorPickerPreference) getPreferenceScreen().findPreference(color_key);
                if (prefs.getBoolean(PREF_CUSTOM_COLORS, false)) {
                    int color = prefs.getInt(color_key, 0xffffffff);
                    if (prefs.getBoolean("custom_" + color_key, false) && color != 0xffffffff) {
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
        // Runs after every branch: the voice state is recomputed and all three summary sets are
        // rewritten.
        mVoiceOn = !(prefs.getString(VOICE_SETTINGS_KEY, mVoiceModeOff)
                .equals(mVoiceModeOff));
        updateVoiceModeSummary();
        updateSettingsKeySummary();
        updateSecCharactersSummary();
    }

    // On API 11 and higher a lone "%" entry is escaped as "%%" for use as a summary.
    private String formatForHC(CharSequence charSequence) {
        // Any other entry is returned unchanged through a cast to String.
        if (charSequence.equals("%")
                && Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            return "%%";
        } else {
            return (String) charSequence;
        }
    }

    /**
     * Shows a Custom/Default choice for a color picker; returning true marks the click as handled.
     * Custom records the key, then starts the picker with the stored color, or 0xffffffff if none,
     * and the result goes to onActivityResult. Default clears only the "custom_" flag and leaves
     * the stored color value in place.
     */
    private boolean onColorPreferenceClick(Preference preference) {
        final ColorPickerPreference pref = (ColorPickerPreference) preference;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        String message = "";
        // The mixing note is added only for the two key-background colors.
        if (pref.getKey().equals(PREF_COLOR_LETTERKEY) || pref.getKey().equals(PREF_COLOR_OTHERKEY))
            message = "Note: on some themes the selected color will mix with the original key color and not replace it.\n\n";

        alt_bld.setMessage(message + "Click \"Custom\", if you want to customize the color. Click \"Default\", if you want to use the default theme color")
                .setCancelable(true)
                .setPositiveButton("Custom", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pref_color_key = pref.getKey();
                        Intent intent;
                        int color = prefs.getInt(pref_color_key, 0xffffffff);
                        intent= new Intent(CopyOfLatinIMESettings.this, SuperdryColorPicker.class);
                        intent.putExtra(SELECTED_COLOR, color);
                        CopyOfLatinIMESettings.this.startActivityForResult(intent, ACTION_GETCOLOR);
                    }
                })
                .setNegativeButton("Default", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("custom_" + pref.getKey(), false);
                        editor.commit();
                        pref.setColor(0);
                        pref.setSummary("Default");
                    }
                });
        AlertDialog alert = alt_bld.create();
        alert.setTitle("");
        alert.show();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled picker or a result without extras leaves the store and the widget as they
        // were.
        if (requestCode == ACTION_GETCOLOR && resultCode == RESULT_OK) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                changedColor = bundle.getInt(SELECTED_COLOR);
                SharedPreferences.Editor editor = prefs.edit();
                // The color and its "custom_" flag are written together so the display rule in
                // onCreate and the listener treats the key as customized.
                editor.putInt(pref_color_key, changedColor);
                editor.putBoolean("custom_" + pref_color_key, true);
                editor.commit();
                // The widget is updated directly because the listener's color branch only runs
                // when the custom-colors switch itself changes.
                ColorPickerPreference cp = (ColorPickerPreference) getPreferenceScreen().findPreference(pref_color_key);
                cp.setColor(changedColor);
                cp.setSummary(color2String(changedColor));
            }
        }
    }

    /**
     * Drops the alpha channel and prints the three color components as two-digit lowercase hex,
     * for example 0x80ff8000 gives "#ff8000".
     */
    private String color2String(int color) {
        return String.format("#%02x%02x%02x", Color.red(color),
                Color.green(color), Color.blue(color));
    }

    /**
     * Each secondary-character list shows its selected entry text as its summary, passed through
     * formatForHC.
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
     * The summary comes from settings_key_modes at the index of the current value in the list's
     * values, so that array must line up with the list's values and the stored value must be one
     * of them.
     */
    private void updateSettingsKeySummary() {
        mSettingsKeyPreference
                .setSummary(getResources().getStringArray(R.array.settings_key_modes)[mSettingsKeyPreference
                        .findIndexOfValue(mSettingsKeyPreference.getValue())]);
    }

    /**
     * mOkClicked is cleared first so an OK from an earlier showing does not carry over; showDialog
     * builds the dialog through onCreateDialog.
     */
    private void showVoiceConfirmation() {
        mOkClicked = false;
        showDialog(VOICE_INPUT_CONFIRM_DIALOG);
    }

    /**
     * Same lookup as updateSettingsKeySummary, using the voice_input_modes_summary array.
     */
    private void updateVoiceModeSummary() {
        mVoicePreference
                .setSummary(getResources().getStringArray(R.array.voice_input_modes_summary)[mVoicePreference
                        .findIndexOfValue(mVoicePreference.getValue())]);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case VOICE_INPUT_CONFIRM_DIALOG:
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                                    mVoicePreference.setValue(mVoiceModeOff);
                                    mLogger.settingsWarningDialogCancel();
                                } else if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                    mOkClicked = true;
                                    mLogger.settingsWarningDialogOk();
                                }
                                updateVoicePreference();
                            }
                        };
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.voice_warning_title)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener);

                // The supported locales come from a system setting, with a built-in list as
                // default, split on whitespace.
                ArrayList<String> voiceInputSupportedLocales =
                        LatinIME.newArrayList(SettingsUtil.getSettingsString(
                                getContentResolver(),
                                "latin_ime_voice_input_supported_locales",
                                "en en_US en_GB en_AU en_CA en_IE en_IN en_NZ en_SG en_ZA ")
                                .split("\\s+"));

                // The default locale's string form must match a list item exactly: "en_US"
                // matches, "de_DE" does not and adds the not-supported warning in front of the
                // message.
                boolean localeSupported =
                        voiceInputSupportedLocales.contains(Locale.getDefault().toString());
                if (localeSupported) {
                    String message = getString(R.string.voice_warning_may_not_understand)
                            + "\n\n" + getString(R.string.voice_hint_dialog_message);
                    builder.setMessage(message);
                } else {
                    String message = getString(R.string.voice_warning_locale_not_supported)
                            + "\n\n" + getString(R.string.voice_warning_may_not_understand)
                            + "\n\n" + getString(R.string.voice_hint_dialog_message);
                    builder.setMessage(message);
                }
                dialog = builder.create();
                // Dismissal in any way, button, back or outside tap, goes to onDismiss.
                dialog.setOnDismissListener(this);
                mLogger.settingsWarningDialogShown();
                break;
            // An unknown id is logged and null is returned.
            default:
                Log.e(TAG, "unknown dialog " + id);
        }
        return dialog;
    }

    /**
     * Logs the dismissal and reverts voice mode to off unless OK was clicked, so closing the
     * dialog without OK undoes the change that opened it.
     */
    public void onDismiss(DialogInterface dialog) {
        mLogger.settingsWarningDialogDismissed();
        if (!mOkClicked) {
            // mOkClicked is only set by the dialog's OK button.
            mVoicePreference.setValue(mVoiceModeOff);
        }
    }

    /**
     * Finds the picker by key, routes its clicks to onColorPreferenceClick, gives it the density
     * and starting color, and records the key in colorkeyList for the redraw loops.
     */
    private void setupColorPref(ColorPickerPreference cp, String key, int color, int dpi) {
        ColorPickerPreference colorPicker = (ColorPickerPreference) getPreferenceScreen().findPreference(key);
        colorPicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                return onColorPreferenceClick(preference);
            }
        });
        colorPicker.setDpi(dpi);
        colorPicker.setColor(color);
        colorkeyList.add(key);
    }

    /**
     * Logs whether voice input is enabled according to the list's current value.
     */
    private void updateVoicePreference() {
        boolean isChecked = !mVoicePreference.getValue().equals(mVoiceModeOff);
        if (isChecked) {
            mLogger.voiceInputSettingEnabled();
        } else {
            mLogger.voiceInputSettingDisabled();
        }
    }

    /**
     * On API 14 and higher the category header uses a custom layout; older versions keep the
     * default one.
     */
    private void setPreferenceCategoryLayout(PreferenceCategory pref_cat) {
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pref_cat.setLayoutResource(R.layout.preference_category_holo_custom);
        }
    }

    /**
     * Attaches a view intent for the URL, which the preference starts when clicked.
     */
    private void setOpenUrlIntent(Preference pref, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        pref.setIntent(intent);
    }
}
