/*
 * Drives the keyboard end to end through ImeHarness to test shorthand expansion, the shortcuts
 * screens, voice input and spoken key feedback. Each test sets preferences and types or presses
 * keys. It then follows the activities the keyboard starts, building them with Robolectric from
 * the recorded intents. Speech is simulated with Robolectric's shadows: recognition results are
 * injected into the latest SpeechRecognizer, and the text-to-speech init callback is fired by
 * hand.
 */
package com.calrotor.keyboardplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Text substitutions, shortcuts, voice input and spoken feedback, through the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void shorthandIsReplacedWhenSpaceOrPunctuationFollows() {
        ImeHarness h = new ImeHarness();
        // 'thx' and 'sml' expand when a space or the full stop follows them, while 'thxx' matches
        // nothing and stays as typed.
        h.type("thx ok sml");
        h.press('.');
        h.type(" thxx ");
        assertEquals("Thanks ok :). thxx ", h.text());
    }

    @Test
    public void shorthandIsMatchedWhateverItsCase() {
        ImeHarness h = new ImeHarness();
        // Two shift presses lock capitals, so 'thx' is typed in upper case and is still expected
        // to expand to 'Thanks'.
        h.press(-1);
        h.press(-1);
        h.type("thx ");
        assertEquals("Thanks ", h.text());
    }

    @Test
    public void shortcutEditedThenInsertedIntoTheField() {
        ImeHarness h = new ImeHarness();
        // -2 switches to the symbols keyboard, where the shortcuts key sits.
        h.press(-2);
        h.press(LatinKeyboardView.KEYCODE_SHORTCUTS);
        // The activity is built from the intent the keyboard started, so it receives whatever that
        // intent carries.
        ActivityController<Shortcuts> shortcuts =
                Robolectric.buildActivity(Shortcuts.class, ImeHarness.started(Shortcuts.class)).setup();
        Button slot = shortcuts.get().findViewById(R.id.bt2);
        assertEquals("long press to edit", slot.getText().toString());

        slot.performLongClick();
        // Item 0 of the slot's context menu opens the editor. For button bt2, the static
        // edited-slot number is expected to be 2.
        shortcuts.get().onContextItemSelected(new RoboMenuItem(0));
        assertEquals(2, LatinIME.currentEditedShortcutButton);
        EditShortcut edit = Robolectric.buildActivity(EditShortcut.class, ImeHarness.started(EditShortcut.class))
                .setup().get();
        ((EditText) edit.findViewById(R.id.buttonText)).setText("Addr");
        ((EditText) edit.findViewById(R.id.buttonShortcut)).setText("1 Main St");
        edit.findViewById(R.id.btSave).performClick();
        assertTrue(edit.isFinishing());

        // Pausing and resuming makes the screen reload its slots, which shows the saved label.
        shortcuts.pause().resume();
        assertEquals("Addr", slot.getText().toString());
        // Clicking a filled slot finishes the screen. The shortcut text is expected in the field
        // only once input starts again, hence restart.
        slot.performClick();
        assertTrue(shortcuts.get().isFinishing());
        h.restart();
        assertEquals("1 Main St", h.text());
    }

    @Test
    public void emptySlotKeepsItsHintAfterACancelledEdit() {
        // The harness is built only so that the service exists; the shortcuts screen here is
        // opened with a default intent.
        new ImeHarness();
        ActivityController<Shortcuts> shortcuts = Robolectric.buildActivity(Shortcuts.class).setup();
        Button slot = shortcuts.get().findViewById(R.id.bt3);
        slot.performLongClick();
        shortcuts.get().onContextItemSelected(new RoboMenuItem(0));
        EditShortcut edit = Robolectric.buildActivity(EditShortcut.class, ImeHarness.started(EditShortcut.class))
                .setup().get();
        edit.findViewById(R.id.btCancel).performClick();
        assertTrue(edit.isFinishing());
        shortcuts.pause().resume();
        // A cancelled edit saves nothing, so the empty slot keeps its hint text.
        assertEquals("long press to edit", slot.getText().toString());
    }

    @Test
    public void micKeyShowsWithVoiceOnAndCommitsTheBestResult() {
        ImeHarness h = new ImeHarness();
        // There is no mic key until the voice mode preference is set and input restarts.
        assertNull(h.key(LatinKeyboardView.KEYCODE_VOICE));
        prefs.edit().putString("voice_mode", app.getString(R.string.voice_mode_main)).commit();
        h.restart();
        h.press(LatinKeyboardView.KEYCODE_VOICE);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("hello there", "hello their")));
        // Two candidates are offered; only the first, best-ranked one is expected in the field.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertEquals("hello there", h.text());
    }

    @Test
    public void typedKeysAreSpokenUntilFeedbackIsTurnedOff() {
        prefs.edit().putBoolean("text_to_speech_feedback", true).commit();
        // Clears the static engine that earlier tests may have left, so this test starts without
        // one.
        LatinIME.mTts = null;
        ImeHarness h = new ImeHarness();
        ActivityController<InitTextToSpeech> init = Robolectric.buildActivity(InitTextToSpeech.class,
                ImeHarness.started(InitTextToSpeech.class)).setup();
        // The setup screen first asks for a voice data check. Answering pass, with US English
        // available, leads to an engine being created in LatinIME.mTts.
        Intent check = shadowOf(init.get()).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(init.get()).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        // Robolectric's engine does not call back on its own, so successful initialisation is
        // reported by hand.
        shadowOf(LatinIME.mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("US English at country level is set", Locale.US, shadowOf(LatinIME.mTts).getCurrentLanguage());
        assertSame("the engine outlives the finished screen", app, shadowOf(LatinIME.mTts).getContext());

        h.type("a");
        assertEquals("a", shadowOf(LatinIME.mTts).getLastSpokenText());
        // Turning the preference off is expected to clear the static engine at once, without
        // restarting input.
        prefs.edit().putBoolean("text_to_speech_feedback", false).commit();
        assertNull(LatinIME.mTts);
    }
}
