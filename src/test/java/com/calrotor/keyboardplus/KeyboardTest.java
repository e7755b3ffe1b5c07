/*
 * Behaviour tests for the keyboard driven through ImeHarness. They cover shift and caps lock,
 * switching between letters and symbols, and the keyboards chosen for phone, email, URL and
 * multi-line fields. They also cover layout, language, theme and orientation settings, long-press
 * characters, the settings key, swipes, one-handed mode, first-run screens and the enter key's
 * label. Most tests change shared preferences and then either call restart or read the keyboard
 * again. Several assertions read static fields on LatinIME and KeyboardSwitcher directly, so their
 * values carry over between steps.
 */
package com.calrotor.keyboardplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import com.calrotor.keyboardplus.preferences.LatinIMESettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Unlike ImeHarness.touch, the coordinates here do not add the view's padding.
     */
    private void longPress(ImeHarness h, Keyboard.Key key) {
        View view = h.view();
        float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the looper clock by one second while the finger is down, so the view's delayed
        // long-press work runs before the up event arrives.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        view.onTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the next recorded activity start of any class, in order; null when none remain.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void shiftCapitalisesOneLetterAndShiftLockHoldsIt() {
        ImeHarness h = new ImeHarness();
        // One shift press capitalises just the next letter, so adjustCase turns q into Q and 'ab'
        // comes out as 'Ab'.
        h.press(-1);
        assertEquals("Q", h.view().adjustCase("q"));
        h.type("ab");
        // Two presses lock shift, so 'cd' comes out as 'CD'. -5, the delete key, then removes the
        // D, leaving 'AbC'.
        h.press(-1);
        h.press(-1);
        h.type("cd");
        h.press(-5);
        assertEquals("AbC", h.text());
        assertTrue(h.keyboard().isShiftLocked());
    }

    @Test
    public void symbolsThenSpaceGoesBackToLetters() {
        ImeHarness h = new ImeHarness();
        // -2 switches to symbols. Shift there gives the shifted page with '~', and a second shift
        // goes back before '1' is pressed.
        h.press(-2);
        assertNotNull(h.key('1'));
        h.press(-1);
        assertNotNull("shifted symbols", h.key('~'));
        h.press(-1);
        h.press('1');
        // A space typed on the symbols keyboard is expected to return to the letters keyboard.
        h.press(' ');
        assertNotNull("letters again", h.key('q'));
        assertEquals("1 ", h.text());
    }

    @Test
    public void phoneFieldGetsTheKeypadWhoseZeroLongPressTypesPlus() {
        // A phone field gets a keypad with no letters. Long-pressing 0 types '+', and then 5 is
        // appended.
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_PHONE);
        assertNull(h.key('q'));
        longPress(h, h.key('0'));
        h.press('5');
        assertEquals("+5", h.text());
    }

    @Test
    public void emailAndUrlFieldsGetTheirBottomRows() {
        assertNotNull(new ImeHarness(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).key('@'));
        ImeHarness url = new ImeHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Taps '/' on the URL keyboard, then the key whose text is '.com'. key() matches codes
        // only, so that key is found by its text field.
        url.touch(url.key('/'));
        for (Keyboard.Key key : url.keyboard().getKeys()) {
            if (".com".equals(key.text)) url.touch(key);
        }
        assertEquals("/.com", url.text());
    }

    @Test
    public void layoutAndLanguageSettingsPickTheKeyboard() {
        ImeHarness h = new ImeHarness();
        // Keys are read again after each commit with no restart. The first key's code tells the
        // layouts apart, for example 'a' for azerty and 'й' for russian.
        prefs.edit().putString("international_keyboard", "azerty").commit();
        assertEquals('a', h.keyboard().getKeys().get(0).codes[0]);
        prefs.edit().putString("international_keyboard", "russian").commit();
        assertEquals('й', h.keyboard().getKeys().get(0).codes[0]);
        prefs.edit().putString("international_keyboard", "german").commit();
        assertNotNull(h.key('ö'));
        // Layout '1' with spanish is expected to show ñ. Layout '8' is a compact tablet layout
        // whose symbols page still has '1'.
        prefs.edit().putString("layout", "1").putString("international_keyboard", "spanish").commit();
        assertNotNull(h.key('ñ'));
        prefs.edit().putString("layout", "8").commit();
        h.press(-2);
        assertNotNull("compact tablet 5 inch symbols", h.key('1'));
    }

    @Test
    public void customCombinationPicksTheLayoutByOrientation() {
        ImeHarness h = new ImeHarness();
        // The portrait and landscape layouts apply only with the combination flag. The static flag
        // on LatinIME changes at once, but the layout id changes only on restart.
        prefs.edit().putString("portrait_layout", "2").putString("landscape_layout", "1")
                .putBoolean("custom_layout_combination", true).commit();
        assertTrue(LatinIME.custom_layout_combi);
        h.restart();
        assertEquals(2, KeyboardSwitcher.mLayoutId);
        // Switching the configuration to landscape and restarting picks the landscape layout, id
        // 1.
        RuntimeEnvironment.setQualifiers("+land");
        h.restart();
        assertEquals(1, KeyboardSwitcher.mLayoutId);
        assertNotNull(h.key('q'));
    }

    @Test
    public void newThemeBuildsNewViewWithDownloadedBackground() throws Exception {
        ImeHarness h = new ImeHarness();
        LatinKeyboardView old = h.view();
        // A theme change is expected to replace the keyboard view rather than restyle the old one;
        // this is why ImeHarness.view() fetches the view on every call.
        prefs.edit().putString("theme", "gray").commit();
        LatinKeyboardView gray = h.view();
        assertNotSame(old, gray);
        assertEquals(1, gray.getSymbolColorScheme());
        assertEquals("gray", KeyboardSwitcher.mCurrentTheme);
    }

    @Test
    public void longPressGivesSecondaryCharacterOrPopup() {
        ImeHarness h = new ImeHarness();
        Keyboard.Key q = h.key('q');
        // Letter keys carry a secondary character as thirdCode, '1' on q. A long press types it
        // only while the setting is on, so the restart after each change matters.
        assertEquals('1', ((LatinKeyboard.LatinKey) q).thirdCode);
        prefs.edit().putBoolean("digits_and_symbols_on_longpress", true).commit();
        h.restart();
        longPress(h, q);
        assertEquals("1", h.text());
        prefs.edit().putBoolean("digits_and_symbols_on_longpress", false).commit();
        h.restart();
        longPress(h, h.key('w'));
        // With the setting off, long-pressing w types nothing, so the text stays '1'.
        assertEquals("no character without the setting", "1", h.text());
    }

    @Test
    public void customSecondaryCharacterSettingReplacesThePopupOne() {
        // Set before the harness is built, so the keyboard is created with the custom character; w
        // keeps its default '2'.
        prefs.edit().putBoolean("custom_sec_characters", true).putString("Sec_q", "#").commit();
        ImeHarness h = new ImeHarness();
        assertEquals('#', ((LatinKeyboard.LatinKey) h.key('q')).thirdCode);
        assertEquals('2', ((LatinKeyboard.LatinKey) h.key('w')).thirdCode);
    }

    @Test
    public void settingsKeyFollowsItsSettingAndOpensTheHub() {
        ImeHarness h = new ImeHarness();
        // -100 is the settings key's code in these tests; by default the key is absent.
        assertNull(h.key(-100));
        prefs.edit().putString("settings_key", app.getString(R.string.settings_key_mode_always_show)).commit();
        h.restart();
        h.press(-100);
        // started() skips any other activities the press started.
        assertNotNull("hub opened", ImeHarness.started(LatinIMESettings.class));
        prefs.edit().putString("settings_key", app.getString(R.string.settings_key_mode_always_hide)).commit();
        h.restart();
        assertNull(h.key(-100));
    }

    @Test
    public void swipeSettingPerformsItsKey() {
        // Swipe preferences hold key codes as strings: left maps to -2, symbols, and down to -5,
        // delete. Right keeps its default.
        prefs.edit().putString("swipe_left", "-2").putString("swipe_down", "-5").commit();
        ImeHarness h = new ImeHarness();
        h.type("ab");
        // swipeDown deletes the 'b', and swipeRight is expected to leave the text unchanged.
        h.ime.swipeDown();
        h.ime.swipeRight();
        assertEquals("a", h.text());
        h.ime.swipeLeft();
        assertNotNull("symbols shown", h.key('1'));

        List<Integer> codes = new ArrayList<>();
        LatinKeyboardView view = h.view();
        // This proxy replaces the IME as the view's listener. It records the code of each onKey
        // call and returns null for every method.
        view.setOnKeyboardActionListener((LatinKeyboardBaseView.OnKeyboardActionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {LatinKeyboardBaseView.OnKeyboardActionListener.class},
                (proxy, method, args) -> method.getName().equals("onKey") && codes.add((Integer) args[0]) ? null : null));
        long now = SystemClock.uptimeMillis();
        // Down at x=300, a move to 200, and up at 100 within 40 ms make a 200-pixel leftward fling
        // along y=40.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 40, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 40, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 40, 0));
        assertTrue("a left fling sends its code", codes.contains(-426));
    }

    @Test
    public void oneHandedModeNarrowsKeysUntilLayoutChanges() {
        ImeHarness h = new ImeHarness();
        int screen = app.getResources().getDisplayMetrics().widthPixels;
        // The stored width equals the display width. One-handed mode on the right is expected to
        // keep the view full width but move the keys right.
        prefs.edit().putInt("resolution_width", screen).putBoolean("one_handed_operation", true)
                .putString("one_handed_side", "right").commit();
        h.restart();
        LatinKeyboardView view = h.view();
        view.measure(View.MeasureSpec.makeMeasureSpec(screen, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(screen, view.getMeasuredWidth());
        // q's left edge must be at or beyond a quarter of the screen, for example at least 270 on
        // a screen 1080 pixels wide.
        assertTrue("keys on the right", h.key('q').x >= screen / 4);
        h.type("p");
        assertEquals("p", h.text());
        // Changing the layout preference is expected to switch one-handed mode off at once.
        prefs.edit().putString("layout", "2").commit();
        assertFalse(LatinIME.mOneHandedEnabled);
    }

    @Test
    public void toolbarKeyLongPressOpensToolbarKeyChooser() {
        ImeHarness h = new ImeHarness();
        h.press(-2);
        // The shortcuts key is on the symbols keyboard; long-pressing it opens the toolbar key
        // chooser instead of the shortcuts screen.
        longPress(h, h.key(LatinKeyboardView.KEYCODE_SHORTCUTS));
        assertNotNull(ImeHarness.started(SelectToolbarKey.class));
    }

    @Test
    public void firstRunAsksForLayoutAndMeasuresScreen() {
        // With no layout and no stored screen width, creating the service starts two setup
        // screens. They may start in either order, so both class names go into a set.
        Robolectric.buildService(LatinIME.class).create();
        java.util.Set<String> started = new java.util.HashSet<>();
        started.add(nextStarted().getComponent().getClassName());
        started.add(nextStarted().getComponent().getClassName());
        assertTrue(started.contains(SelectLayout.class.getName()));
        assertTrue(started.contains(ScreenMetrics.class.getName()));
        // Once a layout and a width are stored, a newly created service starts nothing.
        prefs.edit().putString("layout", "3").putInt("resolution_width", 480).commit();
        Robolectric.buildService(LatinIME.class).create();
        assertNull(nextStarted());
    }

    @Test
    public void enterTypesANewlineInAMultiLineField() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        h.type("a");
        // 10 is the newline code sent by the enter key.
        h.press(10);
        h.type("b");
        assertEquals("a\nb", h.text());
    }

    @Test
    public void enterKeyFollowsTheFieldsAction() {
        ImeHarness h = new ImeHarness();
        // setImeOptions is called on the keyboard directly. The enter key's label follows the
        // action, 'Search' here, and falls back to 'Enter' when there is no action.
        h.keyboard().setImeOptions(app.getResources(), KeyboardSwitcher.MODE_TEXT,
                android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Search", h.key(10).label);
        h.keyboard().setImeOptions(app.getResources(), KeyboardSwitcher.MODE_TEXT, 0);
        assertEquals("Enter", h.key(10).label);
    }
}
