/*
 * Input method service. At creation it loads preferences into static fields that keyboard classes
 * read, such as mOneHandedEnabled in LatinKeyboard, and builds keyboards through the
 * KeyboardSwitcher singleton. It also opens setup screens when no layout or screen width has been
 * stored yet. Each time a field takes focus, onStartInputView reloads settings if the switcher
 * asked for a refresh, picks a keyboard mode from the field's input type and the voice setting,
 * and types any pending shortcut. onKey runs commands for the special negative codes and commits
 * characters, then passes every code on to the switcher. Swipes replay key codes stored in
 * preferences.
 */
package com.calrotor.keyboardplus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.calrotor.keyboardplus.preferences.LatinIMESettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The input method service: shows the themed keyboard view of KeyboardSwitcher and types its keys
 * into the field.
 */
public class LatinIME extends InputMethodService
        implements LatinKeyboardBaseView.OnKeyboardActionListener {
    /**
     * Command codes are negative, so they never clash with characters: onKey types only codes of 0
     * or more.
     */
    static final int KEYCODE_DELETE = -5;
    static final int KEYCODE_SHIFT = -1;
    static final int KEYCODE_MODE_CHANGE = -2;
    static final int KEYCODE_HIDE = -3;
    static final int KEYCODE_TOOLBAR_KEY_LONGPRESS = -300;
    /** A long press sends its secondary character as this offset plus the character. */
    static final int LONGPRESS_OFFSET = 100000;

    public static final boolean VOICE_INSTALLED = true;

    /**
     * These static fields hold the values of the last loadSettings or onStartInputView. Other
     * classes read them directly.
     */
    public static SharedPreferences dataPrefs;
    public static boolean customBackground;
    public static String customBackgroundPath;
    public static boolean custom_layout_combi;
    public static boolean custom_qwerty;
    public static boolean custom_qwertz;
    public static boolean one_shiftkey;
    public static boolean mOneHandedEnabled;
    public static int resolution_width;
    public static boolean mDigits_and_symbols_on_longpress;
    public static boolean mUseTextToSpeechFeedback;
    public static boolean comingFromDialog;
    public static int currentEditedShortcutButton;
    public static int mDensity;
    public static int mScreenWidth;
    public static TextToSpeech mTts;
    /** Text of a shortcut picked in Shortcuts, typed when the keyboard serves a field again. */
    public static String shortcutToInsert;

    private KeyboardSwitcher mKeyboardSwitcher;
    private TextSubstitutionsDictionary mSubstitutions;
    private SharedPreferences mPrefs;

    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        dataPrefs = getSharedPreferences("data", MODE_PRIVATE);
        // init must run before getInstance hands out the shared switcher.
        KeyboardSwitcher.init(this);
        mKeyboardSwitcher = KeyboardSwitcher.getInstance();
        mKeyboardSwitcher.setLanguageSwitcher(new LanguageSwitcher(this));
        // Keyboards built for an earlier instance of the service are not reused.
        mKeyboardSwitcher.makeKeyboards(true);
        mSubstitutions = new TextSubstitutionsDictionary(this);
        loadSettings();
        // The two checks are independent, so on a first run both the layout screen and the
        // screen-metrics screen may start.
        if (!mPrefs.contains("layout")) {
            startNewTask(SelectLayout.class);
        }
        if (!mPrefs.contains("resolution_width")) {
            startNewTask(ScreenMetrics.class);
        }
    }

    private void loadSettings() {
        customBackground = mPrefs.getBoolean("custom_background", false);
        customBackgroundPath = mPrefs.getString("custom_background_path", null);
        custom_layout_combi = mPrefs.getBoolean("custom_layout_combination", false);
        custom_qwerty = mPrefs.getBoolean("custom_qwerty", false);
        custom_qwertz = mPrefs.getBoolean("custom_qwertz", false);
        one_shiftkey = mPrefs.getBoolean("one_shiftkey", false);
        mOneHandedEnabled = mPrefs.getBoolean("one_handed_operation", false);
        // Falls back to the display's current pixel width until a measured width has been stored.
        resolution_width = mPrefs.getInt("resolution_width",
                getResources().getDisplayMetrics().widthPixels);
        mUseTextToSpeechFeedback = mPrefs.getBoolean("text_to_speech_feedback", false);
    }

    @Override
    public View onCreateInputView() {
        // The view is rebuilt each time the framework asks for an input view, so it picks up the
        // current settings.
        mKeyboardSwitcher.recreateInputView();
        return mKeyboardSwitcher.getInputView();
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        // The refresh flag is cleared before reloading, so one request causes one reload. refresh
        // is also passed to makeKeyboards so that the keyboards are rebuilt too.
        boolean refresh = KeyboardSwitcher.mRefreshKeyboard;
        if (refresh) {
            KeyboardSwitcher.mRefreshKeyboard = false;
            loadSettings();
            mKeyboardSwitcher.recreateInputView();
        }
        mKeyboardSwitcher.makeKeyboards(refresh);

        int mode;
        // For example, an email field of class TYPE_CLASS_TEXT with
        // TYPE_TEXT_VARIATION_EMAIL_ADDRESS falls to the default branch and gets MODE_EMAIL.
        // Number, phone and date fields all share the phone keyboard.
        int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_PHONE:
            case InputType.TYPE_CLASS_DATETIME:
                mode = KeyboardSwitcher.MODE_PHONE;
                break;
            default:
                if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
                    mode = KeyboardSwitcher.MODE_EMAIL;
                } else if (variation == InputType.TYPE_TEXT_VARIATION_URI) {
                    mode = KeyboardSwitcher.MODE_URL;
                } else if (variation == InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE) {
                    mode = KeyboardSwitcher.MODE_IM;
                } else if (variation == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT) {
                    mode = KeyboardSwitcher.MODE_WEB;
                } else {
                    mode = KeyboardSwitcher.MODE_TEXT;
                }
        }
        // The voice setting is compared with resource strings. Any value other than "off" enables
        // the voice key, and only the "main" value sets the second flag.
        String voiceMode = mPrefs.getString("voice_mode", getString(R.string.voice_mode_off));
        boolean enableVoice = !voiceMode.equals(getString(R.string.voice_mode_off));
        mKeyboardSwitcher.setKeyboardMode(mode, attribute.imeOptions, enableVoice);
        mKeyboardSwitcher.setVoiceMode(enableVoice, voiceMode.equals(getString(R.string.voice_mode_main)));
        mDigits_and_symbols_on_longpress = mPrefs.getBoolean("digits_and_symbols_on_longpress", false);

        // The shortcut is typed once and then cleared, so later fields don't receive it again.
        if (shortcutToInsert != null) {
            commitTyped(shortcutToInsert);
            shortcutToInsert = null;
        }
        // Speech setup is started only while mTts is still null; until then, commitTyped speaks
        // nothing.
        if (mUseTextToSpeechFeedback && mTts == null) {
            startNewTask(InitTextToSpeech.class);
        }
    }

    public boolean getPopupOn() {
        return mPrefs.getBoolean("popup_on", true);
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * 0 for x-high density displays, 1 for high, 2 for the others.
     */
    public static int densityDPI() {
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        // For example, densityDpi 320 (xhigh) gives 0, 240 (high) gives 1 and 160 gives 2.
        return dpi >= DisplayMetrics.DENSITY_XHIGH ? 0 : dpi >= DisplayMetrics.DENSITY_HIGH ? 1 : 2;
    }

    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        // Sized to the number of elements before they are added.
        ArrayList<E> list = new ArrayList<E>(elements.length);
        Collections.addAll(list, elements);
        return list;
    }

    public void changeKeyboardMode() {
        mKeyboardSwitcher.toggleSymbols();
    }

    /** Starts one of the program's screens from the keyboard, which is not an activity. */
    private void startNewTask(Class<?> activity) {
        startActivity(new Intent(this, activity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // -1, -1 stands for "no touch position".
        onKey(primaryCode, keyCodes, -1, -1);
    }

    public void onKey(int primaryCode, int[] keyCodes, int x, int y) {
        switch (primaryCode) {
            case KEYCODE_DELETE:
                handleBackspace();
                break;
            case KEYCODE_SHIFT:
                handleShift();
                break;
            case KEYCODE_MODE_CHANGE:
                changeKeyboardMode();
                break;
            case KEYCODE_HIDE:
                requestHideSelf(0);
                break;
            case LatinKeyboardView.KEYCODE_OPTIONS:
                startNewTask(LatinIMESettings.class);
                break;
            case LatinKeyboardView.KEYCODE_OPTIONS_LONGPRESS:
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
                break;
            case LatinKeyboardView.KEYCODE_VOICE:
                startVoiceRecognition();
                break;
            case LatinKeyboardView.KEYCODE_SHORTCUTS:
                startNewTask(Shortcuts.class);
                break;
            case LatinKeyboardView.KEYCODE_TOOLBAR:
                mKeyboardSwitcher.toggleToolbar();
                break;
            case KEYCODE_TOOLBAR_KEY_LONGPRESS:
                startNewTask(SelectToolbarKey.class);
                break;
            case LatinKeyboardView.KEYCODE_RETURN:
                sendKeyChar('\n');
                break;
            default:
                // Long-press codes arrive offset: 100097 is typed as 97, 'a'. Negative codes that
                // match no case type nothing.
                if (primaryCode > LONGPRESS_OFFSET) {
                    handleCharacter(primaryCode - LONGPRESS_OFFSET);
                } else if (primaryCode >= 0) {
                    handleCharacter(primaryCode);
                }
        }
        // The switcher sees every code, commands included, after it has been handled here.
        mKeyboardSwitcher.onKey(primaryCode);
    }

    private LatinKeyboard currentKeyboard() {
        LatinKeyboardView view = mKeyboardSwitcher.getInputView();
        // Null until the switcher has created its input view.
        return view == null ? null : (LatinKeyboard) view.getKeyboard();
    }

    /**
     * On alphabet keyboards, shift cycles off → shifted → locked → off; on other keyboards it
     * calls the switcher's toggleShift.
     */
    private void handleShift() {
        LatinKeyboard keyboard = currentKeyboard();
        if (!mKeyboardSwitcher.isAlphabetMode()) {
            mKeyboardSwitcher.toggleShift();
        } else if (keyboard.isShiftLocked()) {
            mKeyboardSwitcher.setShiftLocked(false);
            mKeyboardSwitcher.setShifted(false);
        } else if (keyboard.isShifted()) {
            mKeyboardSwitcher.setShiftLocked(true);
        } else {
            mKeyboardSwitcher.setShifted(true);
        }
    }

    private void handleBackspace() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // With a selection, committing empty text replaces the selection. Otherwise one character
        // before the cursor is deleted.
        if (TextUtils.isEmpty(ic.getSelectedText(0))) {
            ic.deleteSurroundingText(1, 0);
        } else {
            ic.commitText("", 1);
        }
    }

    private void handleCharacter(int primaryCode) {
        LatinKeyboard keyboard = currentKeyboard();
        // Upper case applies only on an alphabet keyboard that is shifted; for example, 'a' (97)
        // becomes 'A' (65).
        boolean shifted = keyboard != null && keyboard.isShifted() && mKeyboardSwitcher.isAlphabetMode();
        if (shifted) {
            primaryCode = Character.toUpperCase(primaryCode);
        }
        // A space or punctuation ends the word, so the word before the cursor is substituted
        // before the separator itself is typed.
        if (!Character.isLetterOrDigit(primaryCode)) {
            substituteLastWord();
        }
        commitTyped(String.valueOf((char) primaryCode));
        // A plain shift lasts for one character; a locked shift stays on.
        if (shifted && !keyboard.isShiftLocked()) {
            mKeyboardSwitcher.setShifted(false);
        }
    }

    /**
     * Replaces the word before the cursor with its first text substitution, if it has one.
     */
    private void substituteLastWord() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // Only the last 64 characters are read, so a longer word is seen only by its last part.
        CharSequence before = ic.getTextBeforeCursor(64, 0);
        if (TextUtils.isEmpty(before)) return;
        int start = before.length();
        while (start > 0 && Character.isLetterOrDigit(before.charAt(start - 1))) start--;
        String word = before.subSequence(start, before.length()).toString();
        if (word.length() == 0) return;
        List<String> substitutions = mSubstitutions.getSubstitutions(word, false);
        if (!substitutions.isEmpty()) {
            // Deletes exactly the word's length before the cursor, then commits the first
            // substitution in its place.
            ic.deleteSurroundingText(word.length(), 0);
            ic.commitText(substitutions.get(0), 1);
        }
    }

    private void commitTyped(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(text, 1);
        }
        // QUEUE_FLUSH drops any earlier speech, so only the latest committed text is spoken.
        if (mUseTextToSpeechFeedback && mTts != null) {
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    private void startVoiceRecognition() {
        // Each press creates a new recognizer; the listener destroys it after a result or an
        // error.
        final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new RecognitionListener() {
            public void onResults(Bundle results) {
                ArrayList<String> matches =
                        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    // Only the first match in the result list is typed.
                    commitTyped(matches.get(0));
                }
                recognizer.destroy();
            }

            public void onError(int error) {
                recognizer.destroy();
            }

            public void onReadyForSpeech(Bundle params) {}
            public void onBeginningOfSpeech() {}
            public void onRmsChanged(float rmsdB) {}
            public void onBufferReceived(byte[] buffer) {}
            public void onEndOfSpeech() {}
            public void onPartialResults(Bundle partialResults) {}
            public void onEvent(int eventType, Bundle params) {}
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(intent);
    }

    public void onText(CharSequence text) {
        commitTyped(text);
    }

    /** Performs the key code stored in the given swipe setting; 0 does nothing. */
    private void swipe(String key) {
        // The setting holds a key code as a string; the default "0" means the swipe does nothing.
        int code = Integer.parseInt(mPrefs.getString(key, "0"));
        if (code != 0) {
            // Goes through the full onKey, so a swipe can run a command as well as type a
            // character.
            onKey(code, null, -1, -1);
        }
    }

    public void swipeLeft() {
        swipe("swipe_left");
    }

    public void swipeRight() {
        swipe("swipe_right");
    }

    public void swipeUp() {
        swipe("swipe_up");
    }

    public void swipeDown() {
        swipe("swipe_down");
    }

    public void onPress(int primaryCode) {
    }

    public void onRelease(int primaryCode) {
    }
}
