/*
 * Builds an Android Keyboard from XML whose keys are all LatinKeys, each with a secondary
 * character and a toolbar number. The constructor scans the keys once. It replaces secondary
 * characters from settings when custom ones are on and remembers the enter, voice and space keys
 * so that later calls can relabel them. It then narrows the keys for one-handed use on phones.
 * Shift lock takes effect only after enableShiftLock. The language, completion and symbol-colour
 * methods do nothing or return fixed values, because there is a single input language and no
 * completion.
 */
package com.calrotor.keyboardplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;

import java.util.List;

/**
 * A keyboard of LatinKeys, with shift lock, an enter key labelled after the field's action, a
 * voice key that turns into a comma when voice is off, and the one-handed narrowing.
 */
public class LatinKeyboard extends Keyboard {
    /**
     * Character codes of '\n' and ' ', matched against each key's first code.
     */
    static final int KEYCODE_ENTER = 10;
    static final int KEYCODE_SPACE = 32;

    /**
     * The XML of the keyboard being built, set by KeyboardSwitcher before the constructor runs.
     */
    public static int xml;

    /**
     * 0 when the two-argument constructor is used; isAlphaKeyboard treats 0 as not alphabetic.
     */
    private final int mMode;
    private final SharedPreferences mPrefs;
    private Key mEnterKey;
    private CharSequence mEnterLabel;
    private Key mMicKey;
    /**
     * Stays -1 on keyboards that have no space key.
     */
    private int mSpaceKeyIndex = -1;
    private boolean mShiftLockEnabled;
    private boolean mShiftLocked;

    public LatinKeyboard(Context context, int xmlLayoutResId) {
        this(context, xmlLayoutResId, 0);
    }

    public LatinKeyboard(Context context, int xmlLayoutResId, int mode) {
        super(context, xmlLayoutResId, mode);
        mMode = mode;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean customSecondary = mPrefs.getBoolean("custom_sec_characters", false);
        List<Key> keys = getKeys();
        for (int i = 0; i < keys.size(); i++) {
            Key key = keys.get(i);
            // Only single-letter keys take a custom secondary character, read from "Sec_" plus the
            // label. An empty setting keeps the first popup character set by LatinKey.
            if (customSecondary && key.label != null && key.label.length() == 1
                    && Character.isLetter(key.label.charAt(0))) {
                String sec = mPrefs.getString("Sec_" + key.label, "");
                // The cast holds because createKeyFromXml makes every key a LatinKey.
                if (sec.length() > 0) ((LatinKey) key).thirdCode = sec.charAt(0);
            }
            // Only the first code is checked; if two keys share a code, the later one is
            // remembered.
            switch (key.codes[0]) {
                case KEYCODE_ENTER:
                    mEnterKey = key;
                    // The XML label is kept so setImeOptions can restore it for fields with no
                    // named action.
                    mEnterLabel = key.label;
                    break;
                case LatinKeyboardView.KEYCODE_VOICE:
                    mMicKey = key;
                    break;
                case KEYCODE_SPACE:
                    mSpaceKeyIndex = i;
                    break;
            }
        }
        // Reads the static flag loaded by LatinIME, so those settings must be loaded before
        // keyboards are built.
        if (LatinIME.mOneHandedEnabled && isKeyboardsUsingOneHanded(context.getResources())) {
            narrowForOneHand(context.getResources().getDisplayMetrics().widthPixels);
        }
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
            XmlResourceParser parser) {
        return new LatinKey(res, parent, x, y, parser);
    }

    /**
     * Phones narrow their keyboards in one-handed mode; tablets do not.
     */
    public static boolean isKeyboardsUsingOneHanded(Resources res) {
        return !res.getBoolean(R.bool.isTablet);
    }

    /**
     * Squeezes the keys into three quarters of the width, on the side the settings name.
     */
    private void narrowForOneHand(int screenWidth) {
        // Uses at least the keyboard's own minimum width.
        int width = Math.max(getMinWidth(), screenWidth);
        boolean right = "right".equals(mPrefs.getString("one_handed_side", "left"));
        int gap = width / 4;
        for (Key key : getKeys()) {
            // For example, width 1080 gives gap 270; a key at x 400 and width 100 moves to x 300
            // with width 75, or to x 570 on the right side. Integer division rounds down.
            key.x = key.x * 3 / 4 + (right ? gap : 0);
            key.width = key.width * 3 / 4;
            key.gap = key.gap * 3 / 4;
        }
    }

    public boolean isAlphaKeyboard() {
        return mMode != 0 && mMode != KeyboardSwitcher.KEYBOARDMODE_SYMBOLS
                && mMode != KeyboardSwitcher.KEYBOARDMODE_SYMBOLS_WITH_SETTINGS_KEY;
    }

    public void enableShiftLock() {
        mShiftLockEnabled = true;
    }

    public void setShiftLocked(boolean shiftLocked) {
        // The lock is ignored until enableShiftLock has run. Locking also shifts, but unlocking
        // leaves the shift state as it is.
        mShiftLocked = shiftLocked && mShiftLockEnabled;
        if (mShiftLocked) {
            setShifted(true);
        }
    }

    public boolean isShiftLocked() {
        return mShiftLocked;
    }

    /**
     * Labels the enter key after the field's action.
     */
    public void setImeOptions(Resources res, int mode, int options) {
        if (mEnterKey == null) return;
        mEnterKey.iconPreview = null;
        // The mask keeps IME_FLAG_NO_ENTER_ACTION, so a field that sets it matches no case and
        // keeps the XML label, as does IME_ACTION_NONE. For example, IME_ACTION_SEARCH alone gives
        // "Search".
        switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                mEnterKey.label = "Go";
                break;
            case EditorInfo.IME_ACTION_NEXT:
                mEnterKey.label = "Next";
                break;
            case EditorInfo.IME_ACTION_DONE:
                mEnterKey.label = "Done";
                break;
            case EditorInfo.IME_ACTION_SEND:
                mEnterKey.label = "Send";
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                mEnterKey.label = "Search";
                break;
            default:
                mEnterKey.label = mEnterLabel;
                break;
        }
    }

    /**
     * Shows the voice key when this keyboard carries it; otherwise that key types a comma.
     */
    public void setVoiceMode(boolean hasVoiceButton, boolean hasVoice) {
        if (mMicKey == null) return;
        // Both flags are needed for the voice key. Otherwise the same key types ','; mMicKey stays
        // set, so a later call can turn it back.
        if (hasVoiceButton && hasVoice) {
            mMicKey.codes = new int[] {LatinKeyboardView.KEYCODE_VOICE};
            mMicKey.label = "Mic";
        } else {
            mMicKey.codes = new int[] {','};
            mMicKey.label = ",";
        }
    }

    /**
     * The keyboards are built in the switcher's one input language, so there is nothing to switch.
     */
    public void setLanguageSwitcher(LanguageSwitcher switcher, boolean isAutoCompletion,
            boolean isBlackSym) {
        setColorOfSymbolIcons(isAutoCompletion, isBlackSym);
    }

    /**
     * The keys carry text labels, drawn by the view in the theme's colours, and no symbol icons
     * to recolour.
     */
    public void setColorOfSymbolIcons(boolean isAutoCompletion, boolean isBlackSym) {
    }

    /**
     * Nothing is held between a key's press and its release here: the one input language makes
     * no language swipe.
     */
    public void keyReleased() {
    }

    /**
     * 1 or -1 after a swipe on the space bar to the next or previous language; there is one input
     * language, so always 0.
     */
    public int getLanguageChangeDirection() {
        return 0;
    }

    /**
     * The keyboard offers no word completion, so the space key shows no completion indicator.
     */
    public void setShowCompletionIndicator(boolean showCompletionIndicator) {
    }

    /**
     * Returns the index of the space key, the key to redraw when the completion state changes.
     */
    public int onAutoCompletionStateChanged(boolean isAutoCompletion) {
        // -1 when the keyboard has no space key.
        return mSpaceKeyIndex;
    }

    public static class LatinKey extends Keyboard.Key {
        /** The secondary character of the key, 0 when it has none. */
        public int thirdCode;
        /** The number of a toolbar key, 0 for other keys. */
        public int toolbarKeyNr;

        public LatinKey(Resources res, Keyboard.Row parent, int x, int y,
                XmlResourceParser parser) {
            super(res, parent, x, y, parser);
            // Read without a namespace; keys without the attribute keep 0.
            String nr = parser.getAttributeValue(null, "toolbarKeyNr");
            if (nr != null) toolbarKeyNr = Integer.parseInt(nr);
            // The first popup character becomes the secondary character, which the LatinKeyboard
            // constructor may replace from settings.
            if (popupCharacters != null && popupCharacters.length() > 0) {
                thirdCode = popupCharacters.charAt(0);
            }
        }
    }
}
