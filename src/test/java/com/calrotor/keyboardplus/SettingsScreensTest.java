/*
 * Robolectric tests for the keyboard's preference screens: the settings hub, basic and full
 * settings, the older settings screen, documentation links, and backup and restore. Each test
 * builds its screen, changes stored preferences or clicks a preference, and then checks the
 * default SharedPreferences, summaries, started intents, toasts or files on disk. Three helpers
 * are shared. `click` fires a preference's click listener directly, `answer` presses a button on
 * the newest dialog, and `run` combines the two to confirm an action. Tests that write preferences
 * need the screen to be set up first, so that its change listeners are registered.
 */
package com.calrotor.keyboardplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.calrotor.colorpickerlib.SuperdryColorPicker;
import com.calrotor.keyboardplus.preferences.AllPreferencesActivity;
import com.calrotor.keyboardplus.preferences.BackupRestorePreferencesActivity;
import com.calrotor.keyboardplus.preferences.BasicPreferencesActivity;
import com.calrotor.keyboardplus.preferences.DocsPreferencesActivity;
import com.calrotor.keyboardplus.preferences.LatinIMESettings;
import com.calrotor.keyboardplus.utilities.Themepicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The same Application and default preferences the screens use, so values written here are the
     * values the screens read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void runTasksAtOnce() {
        // Any AsyncTask the screens start runs on the calling thread, so its toast or file exists
        // as soon as the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void click(Preference preference) {
        // Calls the listener directly rather than going through a view, so the preference must
        // have a click listener or this throws a NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the looper runs work the button click posted, such as dismiss callbacks and
        // preference writes, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void everyPackagedResourceHasTheIdRGivesIt() throws Exception {
        // Counts matched resources so the final check can tell that the loop really compared ids.
        int checked = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // Skips non-int fields such as styleable arrays, since only single ids can be
                // looked up by name.
                if (field.getType() != int.class) continue;
                int packaged = app.getResources().getIdentifier(field.getName(), type.getSimpleName(),
                        app.getPackageName());
                // An identifier of 0 means the name is not packaged under that type, and the field
                // is not checked.
                if (packaged != 0) {
                    assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), packaged);
                    checked++;
                }
            }
        }
        // Fails if fewer than 301 ids matched, which would mean the lookup found almost nothing.
        assertTrue(checked > 300);
    }

    @Test
    public void hubLeadsToTheSettingsDocsAndUtilities() {
        PreferenceActivity hub = Robolectric.buildActivity(LatinIMESettings.class).setup().get();
        // In each row, the first entry is the category key and the rest are class names below the
        // app package, in the order the category lists them.
        String[][] expected = {
                {"cat_preferences", "preferences.BasicPreferencesActivity", "preferences.AllPreferencesActivity"},
                {"cat_info", "preferences.DocsPreferencesActivity"},
                {"cat_util", "preferences.TextSubstitutionsActivity",
                        "preferences.BackupRestorePreferencesActivity", "utilities.CustomBackground"}};
        for (String[] category : expected) {
            PreferenceGroup group = (PreferenceGroup) hub.findPreference(category[0]);
            // The category must hold exactly one preference per expected class, with no extras.
            assertEquals(category.length - 1, group.getPreferenceCount());
            for (int i = 1; i < category.length; i++) {
                Intent intent = group.getPreference(i - 1).getIntent();
                assertEquals("com.calrotor.keyboardplus." + category[i], intent.getComponent().getClassName());
                // Launches each target with the hub's own intent to show that every entry opens a
                // screen without error.
                assertNotNull(Robolectric.buildActivity(activityClass(intent), intent).setup().get());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<android.app.Activity> activityClass(Intent intent) {
        try {
            return (Class<android.app.Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception as an AssertionError so the test fails on a bad class
            // name without declaring throws.
            throw new AssertionError(e);
        }
    }

    @Test
    public void basicSettingsShowThemeAndSetFirstRunDefaults() {
        prefs.edit().putString("theme", "wood").commit();
        // The static theme field is cleared so the screen reads the stored "wood" value rather
        // than a theme held from earlier.
        KeyboardSwitcher.mCurrentTheme = null;
        BasicPreferencesActivity basic = Robolectric.buildActivity(BasicPreferencesActivity.class).setup().get();
        Preference theme = basic.findPreference("theme_option");
        assertEquals("Wood", theme.getSummary());
        assertEquals(Themepicker.class.getName(), theme.getIntent().getComponent().getClassName());
        // Both defaults are read with the opposite fallback, so they pass only if opening the
        // screen wrote first-run values.
        assertTrue(prefs.getBoolean("popup_on", false));
        assertFalse(prefs.getBoolean("one_handed_on_dialog", true));
        assertEquals("Left hand", basic.findPreference("one_handed_side").getSummary());
        click(basic.findPreference("test_size"));
        // Clicking the size-test preference is expected to have started PreferenceTest.
        assertNotNull(ImeHarness.started(PreferenceTest.class));
    }

    @Test
    public void colourPickedIsStoredWithItsFlagAndSummary() {
        // Colour preferences are used only once the custom colour switch is on.
        prefs.edit().putBoolean("custom_color", true).commit();
        ActivityController<AllPreferencesActivity> controller =
                Robolectric.buildActivity(AllPreferencesActivity.class).setup();
        AllPreferencesActivity all = controller.get();
        Preference letterKey = all.findPreference("color_letterkey");
        assertEquals("Default", letterKey.getSummary());
        click(letterKey);
        // Confirming the dialog must start the colour picker for a result.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(all).getNextStartedActivityForResult().intent;
        assertEquals(SuperdryColorPicker.class.getName(), pick.getComponent().getClassName());
        // The screen turns while the picker is open.
        all = controller.recreate().get();
        letterKey = all.findPreference("color_letterkey");
        shadowOf(all).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SelectedColor", 0xff336699));
        assertEquals(0xff336699, prefs.getInt("color_letterkey", 0));
        assertTrue(prefs.getBoolean("custom_color_letterkey", false));
        // The summary drops the alpha byte: 0xff336699 shows as "#336699".
        assertEquals("#336699", letterKey.getSummary());

        click(letterKey);
        // Declining the dialog clears the custom flag for this key, and the summary goes back to
        // "Default".
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("custom_color_letterkey", true));
        assertEquals("Default", letterKey.getSummary());
    }

    @Test
    public void voiceDialogKeepsVoiceOnOnlyAfterOk() {
        // The activity is only created here so the preference can be fetched before start and
        // resume attach the dialog-showing listener.
        ActivityController<AllPreferencesActivity> controller =
                Robolectric.buildActivity(AllPreferencesActivity.class).create();
        ListPreference voice = (ListPreference) controller.get().findPreference("voice_mode");
        controller.start().resume();
        String main = app.getString(R.string.voice_mode_main), off = app.getString(R.string.voice_mode_off);
        // Choosing the main voice mode opens a confirmation dialog, and OK keeps the value.
        voice.setValue(main);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main, prefs.getString("voice_mode", null));

        // Setting "off" first gives a value to fall back to when the next dialog is declined.
        voice.setValue(off);
        voice.setValue(main);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(off, prefs.getString("voice_mode", null));

        voice.setValue(main);
        ShadowAlertDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        // Dismissing the dialog without pressing a button also reverts to "off".
        assertEquals("dismissed without OK", off, prefs.getString("voice_mode", null));
    }

    @Test
    public void newLayoutClearsCustomCombinationAndOneHandedMode() {
        prefs.edit().putBoolean("custom_layout_combination", true).putBoolean("one_handed_operation", true).commit();
        AllPreferencesActivity all = Robolectric.buildActivity(AllPreferencesActivity.class).setup().get();
        // The layout is written through the editor, not the UI, so the screen's preference-change
        // listener must react to it.
        prefs.edit().putString("layout", "2").commit();
        assertFalse(prefs.getBoolean("custom_layout_combination", true));
        assertFalse(prefs.getBoolean("one_handed_operation", true));
        // The checkbox on screen must also show the cleared value, not just the stored one.
        assertFalse(((android.preference.CheckBoxPreference) all.findPreference("custom_layout_combination")).isChecked());
        click(all.findPreference("test_preference3"));
        assertNotNull(ImeHarness.started(PreferenceTest.class));
    }

    @Test
    public void summariesFollowSettingsKeySwipesAndSecondaryCharacters() {
        // The stored swipe value "-5" and secondary character "%" are set before the screen opens
        // so it builds summaries from them.
        prefs.edit().putString("swipe_up", "-5").putString("Sec_b", "%").commit();
        AllPreferencesActivity all = Robolectric.buildActivity(AllPreferencesActivity.class).setup().get();
        assertEquals("Always hide", all.findPreference("settings_key").getSummary());
        assertEquals("Delete", all.findPreference("swipe_up").getSummary());
        // An unset swipe shows "None".
        assertEquals("None", all.findPreference("swipe_left").getSummary());
        assertEquals("%", all.findPreference("Sec_b").getSummary().toString());
        // The refresh flag is reset first so the next assertion proves the change set it.
        KeyboardSwitcher.mRefreshKeyboard = false;
        ((ListPreference) all.findPreference("Sec_b")).setValue("1");
        assertTrue("the keyboard is rebuilt with the new character", KeyboardSwitcher.mRefreshKeyboard);
        ((ListPreference) all.findPreference("settings_key")).setValue(app.getString(R.string.settings_key_mode_auto));
        assertEquals("Automatic", all.findPreference("settings_key").getSummary());
    }

    @Test
    public void olderSettingsScreenStoresPickedColour() {
        prefs.edit().putBoolean("custom_color", true).commit();
        CopyOfLatinIMESettings older = Robolectric.buildActivity(CopyOfLatinIMESettings.class).setup().get();
        Preference otherKey = older.findPreference("color_otherkey");
        // Same picker flow as on the newer screen, without recreation: 0xff102030 shows as
        // "#102030".
        click(otherKey);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(older).getNextStartedActivityForResult().intent;
        shadowOf(older).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SelectedColor", 0xff102030));
        assertEquals("#102030", otherKey.getSummary());
        assertTrue(prefs.getBoolean("custom_color_otherkey", false));
        prefs.edit().putString("layout", "1").commit();
        // The flag was never written before, so a false read with a true fallback proves the
        // layout change wrote it false.
        assertFalse(prefs.getBoolean("custom_layout_combination", true));
    }

    @Test
    public void documentationLinksAndContactIntents() {
        DocsPreferencesActivity docs = Robolectric.buildActivity(DocsPreferencesActivity.class).setup().get();
        Intent faq = docs.findPreference("faq").getIntent();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertTrue(faq.getData().toString().startsWith("http"));
        Intent mail = docs.findPreference("contact_support").getIntent();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The contact intent carries exactly one recipient address.
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    private void run(BackupRestorePreferencesActivity screen, String key) {
        click(screen.findPreference(key));
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void backupThenRestoreThroughExternalStorage() throws Exception {
        BackupRestorePreferencesActivity screen =
                Robolectric.buildActivity(BackupRestorePreferencesActivity.class).setup().get();
        // With storage unmounted, backup must stop with the unmounted toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        run(screen, "backup_settings");
        assertEquals(app.getString(R.string.import_export_sdcard_unmounted), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        run(screen, "restore_textshortcuts");
        // Restoring shortcuts before any shortcut backup exists reports that the file is not
        // found.
        assertEquals(app.getString(R.string.restore_textshortcuts_file_not_found), ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("theme", "black").commit();
        run(screen, "backup_settings");
        assertEquals(app.getString(R.string.backup_success_settings), ShadowToast.getTextOfLatestToast());
        File backup = new File(Environment.getExternalStorageDirectory(), "ThumbKeyboard/tkb_settings.xml");
        // The backup file must hold the theme value "black" written just before.
        assertTrue(new String(Files.readAllBytes(backup.toPath())).contains("black"));

        // Changing the theme to "wood" before restoring makes it visible whether the restore
        // brought back "black".
        prefs.edit().putString("theme", "wood").commit();
        run(screen, "restore_settings");
        assertEquals(app.getString(R.string.restore_settings_success), ShadowToast.getTextOfLatestToast());
        // The process restarts on a device and reads the restored file again.
        File appPrefs = new File(app.getDataDir(), "shared_prefs/com.calrotor.keyboardplus_preferences.xml");
        // The app's preferences file on disk must hold the restored "black".
        assertTrue(new String(Files.readAllBytes(appPrefs.toPath())).contains("black"));

        // A shortcut is stored in the "data" preferences before backing them up, so its survival
        // can be checked later.
        app.getSharedPreferences("data", 0).edit().putString("sc1_name", "Addr").commit();
        run(screen, "backup_textshortcuts");
        File shortcutsBackup = new File(backup.getParentFile(), "tkb_shortcuts.xml");
        // Both backup files are replaced by directories of the same name, so each restore finds
        // the path but cannot read it.
        assertTrue(backup.delete() && backup.mkdir() && shortcutsBackup.delete() && shortcutsBackup.mkdir());
        run(screen, "restore_settings");
        assertEquals(app.getString(R.string.restore_settings_error), ShadowToast.getTextOfLatestToast());
        // A failed settings restore must leave the existing preferences file unchanged.
        assertTrue("kept", new String(Files.readAllBytes(appPrefs.toPath())).contains("black"));
        run(screen, "restore_textshortcuts");
        assertEquals(app.getString(R.string.restore_textshortcuts_error), ShadowToast.getTextOfLatestToast());
        File shortcuts = new File(app.getDataDir(), "shared_prefs/data.xml");
        // A failed shortcut restore must likewise keep the stored "Addr" shortcut.
        assertTrue("kept", new String(Files.readAllBytes(shortcuts.toPath())).contains("Addr"));
    }
}
