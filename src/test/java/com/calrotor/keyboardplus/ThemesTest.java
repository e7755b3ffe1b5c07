/*
 * Robolectric tests that drive the theme pickers, the custom background screens and theme
 * downloads, then check the shared preferences, files and dialogs they leave behind. Before each
 * test, AsyncTask background work is made to run inline. Download tests first start
 * ThemeServer.java as a child JVM and point the JVM's proxy settings and trust store at it; after
 * each test that process is killed and those settings are cleared. tapTheme opens the phone picker
 * and clicks a theme, and downloadIsMarkedAndSelected then answers the dialog that click raised,
 * so they are called in that order.
 */
package com.calrotor.keyboardplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.calrotor.keyboardplus.preferences.BasicPreferencesActivity;
import com.calrotor.keyboardplus.utilities.BackgroundPicker;
import com.calrotor.keyboardplus.utilities.CoverFlow;
import com.calrotor.keyboardplus.utilities.CustomBackground;
import com.calrotor.keyboardplus.utilities.MemoryWarning;
import com.calrotor.keyboardplus.utilities.Themepicker;
import com.calrotor.keyboardplus.utilities.ThemepickerHC;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
    /**
     * JUnit makes a new instance for each test method, so these fields are read again for every
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Null unless the test called startThemeServer, which is why stopServer checks it before
     * destroying.
     */
    private Process server;

    @Before
    public void runTasksAtOnce() {
        // Runs each AsyncTask's background work on the thread that starts it, so a download has
        // finished when the click returns; tests still idle the main looper afterwards so that
        // work posted there runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        if (server != null) server.destroy();
        // These properties are JVM-wide, so they are cleared after every test; otherwise a later
        // test would send its downloads to this test's dead server port and keep its trust store.
        for (String property : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost",
                "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
            System.clearProperty(property);
        }
    }

    /**
     * Starts the theme server stand-in and sends the pickers' downloads to it: HTTP through its
     * port, HTTPS through its proxy port with its certificate trusted. The package's data folder,
     * which the download writes into, is made as an install makes it.
     */
    private void startThemeServer() throws Exception {
        new File("/data/data/com.calrotor.keyboardplus").mkdirs();
        // Runs the server as its own JVM in source-file mode, from a path relative to the working
        // directory, so tests must run from the project folder; the two zeros make it bind free
        // ports, and merged stderr means everything it prints arrives on one stream.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/theme-server/ThemeServer.java", "0", "0").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which it does only after both listeners
        // are bound, so no download can start before it is ready.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Java's built-in HTTP client reads these properties, so http downloads reach the server
        // whatever host name they use.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // For "Theme server listening on port 41235, HTTPS proxy port 41236, serving ..." this
        // pattern gives 41235, and the one two lines down gives 41236.
        System.setProperty("http.proxyPort", line.replaceAll(".* on port (\\d+).*", "$1"));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", line.replaceAll(".*HTTPS proxy port (\\d+).*", "$1"));
        // The HTTPS download checks the server's certificate against this store; without it the
        // TLS handshake would fail.
        System.setProperty("javax.net.ssl.trustStore", "stubs/theme-server/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
    }

    private Themepicker tapTheme(String theme) {
        Themepicker picker = Robolectric.buildActivity(Themepicker.class).setup().get();
        // The click position is the theme's index in Theme_values, so this relies on the coverflow
        // listing previews in that order; an unknown theme gives -1.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.Theme_values)).indexOf(theme);
        CoverFlow coverFlow = picker.findViewById(R.id.coverflow);
        coverFlow.performItemClick(null, position, position);
        // Runs what the click posted to the main thread, such as a dialog or the picker finishing,
        // before the caller checks it.
        ShadowLooper.idleMainLooper();
        return picker;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Answers OK to the download question; the file then lands and the theme is marked and chosen. */
    private void downloadIsMarkedAndSelected(android.app.Activity picker, String theme) {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // length() is 0 for a missing file, so this also fails when nothing was written.
        assertTrue(new File(LatinKeyboardView.File_DIR, theme + "_bg.png").length() > 0);
        // The downloaded mark is a boolean keyed by the theme's own value, separate from the
        // "theme" key that holds the choice.
        assertTrue(prefs.getBoolean(theme, false));
        assertEquals(theme, prefs.getString("theme", null));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void availableThemeIsChosenAndUsedByTheNextKeyboard() {
        // The harness is built before the pick; the test expects its keyboard view to report
        // symbol color scheme 1 once gray is chosen.
        ImeHarness h = new ImeHarness();
        Themepicker picker = tapTheme("gray");
        assertEquals("Honeycomb", text(picker, R.id.themeText));
        assertEquals("Theme available", text(picker, R.id.statusText));
        // "1/N" with N the number of theme values, so gray must be the first entry.
        assertEquals("1/" + app.getResources().getStringArray(R.array.Theme_values).length,
                text(picker, R.id.nrText));
        // An available theme is chosen by the click alone, with no dialog, and the picker closes.
        assertTrue(picker.isFinishing());
        assertEquals("gray", prefs.getString("theme", null));
        assertEquals(1, h.view().getSymbolColorScheme());
    }

    @Test
    public void phonePickerOpensAtAStoredThemeFromTheEndOfItsList() {
        ImeHarness h = new ImeHarness();
        prefs.edit().putString("theme", "plain_phase_beam").commit();
        Themepicker picker = Robolectric.buildActivity(Themepicker.class).setup().get();
        int previews = ((CoverFlow) picker.findViewById(R.id.coverflow)).getCount();
        assertEquals("Plain phase beam", text(picker, R.id.themeText));
        // The counter reads count/count, so the stored theme is expected to be the last preview
        // and the picker to open on it.
        assertEquals(previews + "/" + previews, text(picker, R.id.nrText));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletPickerFromTheSettingsDownloadsOverHttps() throws Exception {
        startThemeServer();
        new ImeHarness();
        // Removing any earlier copy makes the theme count as not downloaded, so the picker offers
        // the download; delete just returns false when no file exists.
        new File(LatinKeyboardView.File_DIR, "honeycomb_lotus_bg.png").delete();
        Intent open = Robolectric.buildActivity(BasicPreferencesActivity.class).setup().get()
                .findPreference("theme_option").getIntent();
        assertEquals(ThemepickerHC.class.getName(), open.getComponent().getClassName());
        ThemepickerHC picker = Robolectric.buildActivity(ThemepickerHC.class, open).setup().get();
        CoverFlow coverFlow = picker.findViewById(R.id.coverflow);
        String[] names = app.getResources().getStringArray(R.array.Theme_entries_honeycomb);
        assertEquals(names.length, coverFlow.getCount());
        int lotus = Arrays.asList(app.getResources().getStringArray(R.array.Theme_values_honeycomb))
                .indexOf("honeycomb_lotus");
        // Selecting, unlike clicking, only updates the name and status texts; the click below then
        // raises the download question.
        coverFlow.setSelection(lotus);
        ShadowLooper.idleMainLooper();
        assertEquals("Honeycomb lotus", text(picker, R.id.themeText));
        assertEquals("Click on theme to download", text(picker, R.id.statusText));

        coverFlow.performItemClick(null, lotus, lotus);
        downloadIsMarkedAndSelected(picker, "honeycomb_lotus");
    }

    @Test
    public void keepingCustomBackgroundIsAsked() {
        new ImeHarness();
        prefs.edit().putBoolean("custom_background", true).commit();
        LatinIME.customBackground = true;
        Themepicker picker = tapTheme("black");
        // Declining to keep the custom background is expected to switch its preference off and
        // close the picker.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("custom_background", true));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void themeDownloadedFromTheServerIsMarkedAndSelected() throws Exception {
        startThemeServer();
        // This goes through the phone picker, so the download uses the HTTP proxy port rather than
        // the HTTPS one.
        new File(LatinKeyboardView.File_DIR, "vivid_green_bg.png").delete();
        downloadIsMarkedAndSelected(tapTheme("vivid_green"), "vivid_green");
    }

    @Test
    public void refusedDownloadShowsTheError() throws Exception {
        startThemeServer();
        // Killing the server and waiting for it to exit leaves the proxy properties aimed at a
        // closed port, so the download connection is refused.
        server.destroy();
        server.waitFor();
        tapTheme("plain_metal");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Error downloading theme", shadowOf(latestDialog()).getTitle().toString());
        // The default is false, so this fails only if the failed download still marked the theme.
        assertFalse(prefs.getBoolean("plain_metal", false));
    }

    @Test
    public void pickedImageBecomesTheCustomBackgroundAndCanBeReset() throws Exception {
        new ImeHarness();
        CustomBackground choice = Robolectric.buildActivity(CustomBackground.class).setup().get();
        choice.findViewById(R.id.btnCustomBG).performClick();
        // The activity BackgroundPicker is captured from the next started intent instead of being
        // launched.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(BackgroundPicker.class.getName(), next.getComponent().getClassName());

        BackgroundPicker picker = Robolectric.buildActivity(BackgroundPicker.class, next).setup().get();
        // BackgroundPicker is expected to start a chooser for a result, wrapping a GET_CONTENT
        // request for any image.
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // The file is never created; only its path is compared with the stored
        // custom_background_path.
        File image = new File(app.getFilesDir(), "mine.png");
        // Delivers the chooser's result as if this file were picked, which should store its path,
        // set the static flag and finish the picker.
        shadowOf(picker).receiveResult(chooser, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        assertTrue(picker.isFinishing());
        assertEquals(image.getPath(), prefs.getString("custom_background_path", null));
        assertTrue(LatinIME.customBackground);

        CustomBackground reset = Robolectric.buildActivity(CustomBackground.class).setup().get();
        reset.findViewById(R.id.btnThemeBG).performClick();
        assertFalse(prefs.getBoolean("custom_background", true));

        prefs.edit().putBoolean("custom_background", true).commit();
        // Just setting up MemoryWarning, with no click, is expected to turn the preference off
        // again.
        Robolectric.buildActivity(MemoryWarning.class).setup();
        assertFalse(prefs.getBoolean("custom_background", true));
    }
}
