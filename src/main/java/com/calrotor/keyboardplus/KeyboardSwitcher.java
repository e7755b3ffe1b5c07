/*
 * Chooses, builds and caches the keyboard shown by the LatinIME input method service, through one
 * shared instance that init must set up before any other call. init reads the theme, layout and
 * international-keyboard preferences into shared fields and registers the instance for preference
 * changes. A mode request flows from setKeyboardMode through getKeyboardId, which asks
 * getKeyboardLayout for an XML resource based on the layout id, mode, screen orientation and
 * international id. It then passes through getKeyboard, which reuses or builds a LatinKeyboard
 * held under soft references keyed by KeyboardId. getTheme inflates the keyboard view for the
 * current theme, and onKey drives a small auto-switch state that asks the service to change mode
 * after symbol input.
 */
package com.calrotor.keyboardplus;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.InflateException;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This class acts as a state machine that keeps track of which keyboard is
 * currently being shown. When the layout of the keyboard changes, the current
 * keyboard is no longer valid, so a new one is created based on current state.
 */
public class KeyboardSwitcher implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final int[] KBD_PHONE = {R.xml.kbd_phone,
            R.xml.kbd_phone_black};
    private static final int[] KBD_PHONE_SYMBOLS = {R.xml.kbd_phone_symbols,
            R.xml.kbd_phone_symbols_black};
    private static final int[] KBD_SYMBOLS = {R.xml.kbd_symbols,
            R.xml.kbd_symbols_black};
    private static final int[] KBD_SYMBOLS_SHIFT = {R.xml.kbd_symbols_shift,
            R.xml.kbd_symbols_shift_black};
    private static final int[] KBD_QWERTY = {R.xml.qwerty_large,
            R.xml.qwerty_compact, R.xml.qwerty_compact_tablet,
            R.xml.azerty_large, R.xml.azerty_compact, R.xml.spanish_large,
            R.xml.spanish_compact};

	/**
	 * getKeyboard checks membership in this list to decide whether a newly built keyboard counts
	 * as a symbols keyboard for voice-key placement through hasVoiceButton. The test is by
	 * resource id, not by mode, so a layout absent from the list, such as symbols_compact_tablet
	 * or symbols_shift_tablet7_normal_spilt, is treated like a primary keyboard.
	 */
	private static final List<Integer> KBD_SYMBOL = Arrays.asList(
            R.xml.symbols_tablet10, R.xml.symbols_standard10,
            R.xml.symbols_shift_tablet10, R.xml.symbols_tablet7,
            R.xml.symbols_shift_tablet7, R.xml.symbols_small10,
            R.xml.symbols_shift_small10, R.xml.symbols_tablet5,
            R.xml.symbols_shift_tablet5, R.xml.symbols_large,
            R.xml.symbols_shift_large, R.xml.symbols_compact,
            R.xml.symbols_shift_compact, R.xml.kbd_symbols,
            R.xml.kbd_symbols_shift, R.xml.symbols_shift_standard10);

    /**
     * Mode values passed to setKeyboardMode and getKeyboardLayout. MODE_SYMBOLS given to the
     * public setKeyboardMode is turned into MODE_TEXT with the symbols flag set, and MODE_NONE
     * skips the layout lookup, so its id carries resource 0.
     */
    public static final int MODE_NONE = 0;

    public static final int MODE_TEXT = 1; // normal keyboard
    public static final int MODE_SYMBOLS = 2;
    public static final int MODE_PHONE = 3;
    public static final int MODE_URL = 4;
    public static final int MODE_EMAIL = 5;
    public static final int MODE_IM = 6;
    public static final int MODE_WEB = 7;
    public static final int MODE_SYMBOLS_SHIFTED = 8;
    public static final int MODE_TOOLBAR = 9;
    public static final int MODE_PHONE_SYMBOLS = 10;

    /**
     * Resource ids stored as KeyboardId.mKeyboardMode and handed to the LatinKeyboard constructor.
     * getKeyboardId and the make*Id helpers take the _WITH_SETTINGS_KEY twin whenever
     * mHasSettingsKey is true, so the two variants are cached as different keyboards.
     */
    public static final int KEYBOARDMODE_NORMAL = R.id.mode_normal;
    public static final int KEYBOARDMODE_URL = R.id.mode_url;
    public static final int KEYBOARDMODE_EMAIL = R.id.mode_email;
    public static final int KEYBOARDMODE_IM = R.id.mode_im;
    public static final int KEYBOARDMODE_WEB = R.id.mode_webentry;
    public static final int KEYBOARDMODE_SYMBOLS = R.id.mode_symbols;
    public static final int KEYBOARDMODE_NORMAL_WITH_SETTINGS_KEY = R.id.mode_normal_with_settings_key;
    public static final int KEYBOARDMODE_URL_WITH_SETTINGS_KEY = R.id.mode_url_with_settings_key;
    public static final int KEYBOARDMODE_EMAIL_WITH_SETTINGS_KEY = R.id.mode_email_with_settings_key;
    public static final int KEYBOARDMODE_IM_WITH_SETTINGS_KEY = R.id.mode_im_with_settings_key;
    public static final int KEYBOARDMODE_WEB_WITH_SETTINGS_KEY = R.id.mode_webentry_with_settings_key;
    public static final int KEYBOARDMODE_SYMBOLS_WITH_SETTINGS_KEY = R.id.mode_symbols_with_settings_key;

    /**
     * String resource ids for the settings-key preference. updateSettingsKeyState compares the
     * stored preference text with the strings these resources resolve to, not with the ids
     * themselves.
     */
    static final int SETTINGS_KEY_MODE_AUTO = R.string.settings_key_mode_auto;
    static final int SETTINGS_KEY_MODE_ALWAYS_SHOW = R.string.settings_key_mode_always_show;
    static final int SETTINGS_KEY_MODE_ALWAYS_HIDE = R.string.settings_key_mode_always_hide;
    static final int DEFAULT_SETTINGS_KEY_MODE = R.string.settings_key_mode_always_hide;

    /**
     * Preference keys read in init and watched in onSharedPreferenceChanged. The layout value is a
     * decimal string that is parsed into one of the layout ids below.
     */
    public static final String PREF_KEYBOARD_LAYOUT = "layout";
    public static final String PREF_KEYBOARD_THEME = "theme";
    public static final String PREF_INT_KEYBOARD = "international_keyboard";
    public static final String DEFAULT_THEME_ID = "honeycomb";
    public static final String DEFAULT_INT_KEYBOARD = "qwerty";
    /**
     * Public static theme name. init loads it from preferences, and changeLatinKeyboardView
     * replaces it after inflating a new view.
     */
    public static  String mCurrentTheme = null;
    /**
     * Raised by onSharedPreferenceChanged when a change needs the keyboard redrawn. This class
     * only ever sets it to true.
     */
    public static boolean mRefreshKeyboard = false;
    /**
     * Not final: init overwrites it before any read, giving "11" (TABLET7_NORMAL_SPLIT) on a
     * Honeycomb tablet and "3" (QWERTY_STANDARD) elsewhere. It is the fallback whenever a layout
     * preference is unset.
     */
    public static String DEFAULT_LAYOUT_ID = "1";

    public static boolean alternate_characters_off = false; // use alternate characters of sec. characters for symbols
    public static boolean hide_comma = false;
    public static boolean show_cursor_row = false;
    public static boolean mVoiceEnable = true;
    
    /**
     * Layout ids as stored, in decimal text, in the layout, portrait_layout and landscape_layout
     * preferences, and matched by the switch in getKeyboardLayout. For example, a stored "12"
     * selects QWERTY_TABLET5.
     */
    static final int THUMB_LARGE = 1;
    static final int THUMB_COMPACT = 2;
    static final int SMALL_TABLET10 = 10;
    static final int TABLET7_LARGE_SPLIT = 5;
    static final int TABLET7_NORMAL_SPLIT = 11;
    static final int THUMB_TABLET10 = 4;
    static final int THUMB_TABLET5 = 6;
    static final int THUMB_COMPACT_TABLET5 = 8;
    static final int THUMB_COMPACT_TABLET7 = 7;
    static final int STANDARD_TABLET10 = 9;
    static final int QWERTY_STANDARD = 3;
    static final int QWERTY_TABLET5 = 12;
    /**
     * Compared with the view's getSymbolColorScheme in isBlackSym. Only the value 1 counts as
     * black.
     */
    private static final int CHAR_THEME_COLOR_WHITE = 0;
    private static final int CHAR_THEME_COLOR_BLACK = 1;

    /**
     * Default shared preferences, assigned only in init. getKeyboardLayout and
     * setPreviousCustomPortraitLayout read it directly, so both need init to have run.
     */
    static SharedPreferences prefs;
    
//International keyboards
    static int mLayoutId;
    /**
     * Set equal to mLayoutId by init and afterwards only by setPreviousLayout. getPreviousLayout
     * hands it back.
     */
    static int mPreviousLayoutId;
    /**
     * Holds QWERTY_STANDARD until setPreviousCustomPortraitLayout copies the portrait_layout
     * preference into it.
     */
    static int mPreviousCustomPortraitLayoutId = QWERTY_STANDARD;
    /**
     * International keyboard name from preferences. getKeyboardLayout checks it for azerty,
     * force_qwerty, russian, spanish and the five names of isScandinavianOrGermanKeyboard. Any
     * other value falls to the qwerty layouts.
     */
    private String mInternationalKeyboardId;


    /**
     * Keyboard modes that isAlphabetMode treats as letters. The symbols modes are absent, as is
     * the mode 0 that the two-argument KeyboardId constructor gives phone keyboards, so those
     * count as non-alphabet.
     */
    private static final int[] ALPHABET_MODES = {
        KEYBOARDMODE_NORMAL, KEYBOARDMODE_URL, KEYBOARDMODE_EMAIL,
        KEYBOARDMODE_IM, KEYBOARDMODE_WEB, KEYBOARDMODE_NORMAL_WITH_SETTINGS_KEY,
        KEYBOARDMODE_URL_WITH_SETTINGS_KEY, KEYBOARDMODE_EMAIL_WITH_SETTINGS_KEY,
        KEYBOARDMODE_IM_WITH_SETTINGS_KEY, KEYBOARDMODE_WEB_WITH_SETTINGS_KEY
    };

    /**
     * Created eagerly when the class loads. init fills in its service and preferences afterwards.
     */
    private static final KeyboardSwitcher sInstance = new KeyboardSwitcher();

    public static KeyboardSwitcher getInstance() {
        return sInstance;
    }

    /**
     * Set by init. Every layout, resource and orientation lookup goes through it.
     */
    private LatinIME mInputMethodService;

    // current keyboard view
    private LatinKeyboardView mInputView;

    /**
     * Supplied by setLanguageSwitcher and passed to each newly built keyboard.
     */
    private LanguageSwitcher mLanguageSwitcher;

    /**
     * Locale captured when setLanguageSwitcher runs. getKeyboard switches the resource
     * configuration to it while building. A later change of the switcher's locale is not picked up
     * until setLanguageSwitcher is called again.
     */
    private Locale mInputLocale;

    /**
     * Ids that toggleShift alternates between. Their layout depends on the layout id, orientation
     * and international keyboard, so they must be remade after any of those change.
     */
    private KeyboardId mSymbolsId;

    private KeyboardId mSymbolsShiftedId;

    /**
     * Toolbar keyboard id, null until makeKeyboards first runs.
     */
    private KeyboardId mToolbarId;

    /**
     * Id of the keyboard most recently set by setKeyboardMode or toggleShift. toggleToolbar leaves
     * it alone, so turning the toolbar off can restore it.
     */
    private KeyboardId mCurrentId;

    /**
     * True when the caller asked for MODE_SYMBOLS itself. toggleSymbols then leaves auto-switching
     * off, since symbols are the field's own starting keyboard.
     */
    private boolean mPreferSymbols;
    /**
     * Last mode stored by setKeyboardMode. setVoiceMode and toggleSymbols redraw with it.
     */
    private int mMode = MODE_NONE;
    private int mImeOptions;
    private boolean mIsSymbols;
    /**
     * Last value given to onAutoCompletionStateChanged. It is passed to keyboards when they are
     * built or recolored.
     */
    private boolean mIsAutoCompletionActive;
    /**
     * Recomputed by updateSettingsKeyState. It picks the _WITH_SETTINGS_KEY keyboard modes.
     */
    private boolean mHasSettingsKey;
    /**
     * mHasVoice and mVoiceOnPrimary together decide, through hasVoiceButton, which of the alphabet
     * and symbols keyboards carries the voice key. The voice flag they yield is part of each cache
     * key.
     */
    private boolean mHasVoice;
    private boolean mVoiceOnPrimary;
    /**
     * Whether the toolbar keyboard is shown. Each toggleToolbar call flips it.
     */
    private boolean mToolbar;
    /**
     * Last enableVoice value given to setKeyboardMode. onSharedPreferenceChanged reuses it when it
     * rebuilds the text keyboard.
     */
    private boolean mEnableVoice;
    private boolean custom_layout_combi;
	private int portrait_layout;
	private int landscape_layout;
    /**
     * Width seen by the last makeKeyboards call. It starts at 0, so the first call with a real
     * width clears the cache.
     */
    private int mLastDisplayWidth;
    /**
     * Built keyboards by id. Soft references let the garbage collector reclaim keyboards under
     * memory pressure, and getKeyboard then builds them again. makeKeyboards and setVoiceMode
     * clear the map.
     */
    private final HashMap<KeyboardId, SoftReference<LatinKeyboard>> mKeyboards = new HashMap<KeyboardId, SoftReference<LatinKeyboard>>();
    /**
     * Resource id of the keyboard most recently built by getKeyboard. A cache hit leaves it
     * unchanged.
     */
    public int xml;
    
    /**
     * Candidate text colors, copied from the view each time changeLatinKeyboardView inflates a new
     * one.
     */
    int mColorNormal;
    int mColorRecommended;
    int mColorOther;
	
    /**
     * When true, the next layout change in onSharedPreferenceChanged leaves one-handed mode on and
     * resets this flag.
     */
    public static boolean mChangingQWERTYforOneHandedKB = false;
    
    /**
     * This is an internal state, though you may want to set this for
     * experimental implementation. Do not reference it externally
     * except for logging.
     */
    private static final int AUTO_MODE_SWITCH_STATE_ALPHA = 0;
    /**
     * This is an internal state, though you may want to set this for
     * experimental implementation. Do not reference it externally
     * except for logging.
     */
    private static final int AUTO_MODE_SWITCH_STATE_SYMBOL_BEGIN = 1;
    /**
     * This is an internal state, though you may want to set this for
     * experimental implementation. Do not reference it externally
     * except for logging.
     */
    private static final int AUTO_MODE_SWITCH_STATE_SYMBOL = 2;
    /**
     * This is an internal state, though you may want to set this for
     * experimental implementation. Do not reference it externally
     * except for logging.
     */
    private static final int AUTO_MODE_SWITCH_STATE_MOMENTARY = 3;
    /**
     * This is an internal state, though you may want to set this for
     * experimental implementation. Do not reference it externally
     * except for logging.
     */
    private static final int AUTO_MODE_SWITCH_STATE_CHORDING = 4;
    /**
     * The public setKeyboardMode resets this to ALPHA. toggleSymbols moves it to SYMBOL_BEGIN,
     * onKey moves it to SYMBOL after a character, and then space or enter asks the service to
     * change mode. setAutoModeSwitchStateMomentary enters MOMENTARY, from which onKey goes to
     * CHORDING when not exactly one pointer is down.
     */
    private int mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_ALPHA;

    private final String TAG = "KEYBOARD_SWITCHER";

    private KeyboardSwitcher() {
        // Intentional empty constructor for singleton.
    }

    /**
     * Must run once before any other method, since it supplies the service and the preferences
     * that every lookup below reads.
     */
    public static void init(LatinIME ims) {
        sInstance.mInputMethodService = ims;

        // for keyboard layout changes retrieve layout resource
        prefs = PreferenceManager.getDefaultSharedPreferences(ims);

        // Build.VERSION.SDK is the API level as a string. Only exactly Honeycomb with the isTablet
        // resource true gets the split tablet default; later releases get the standard one.
        if ((Integer.parseInt(Build.VERSION.SDK) == Build.VERSION_CODES.HONEYCOMB) && (ims.getResources().getBoolean(R.bool.isTablet) == true)) {
        	DEFAULT_LAYOUT_ID = Integer.toString(TABLET7_NORMAL_SPLIT);
        }else{
        	DEFAULT_LAYOUT_ID = Integer.toString(QWERTY_STANDARD);
        }

        mCurrentTheme = prefs.getString(PREF_KEYBOARD_THEME, DEFAULT_THEME_ID);
        // The stored layout must be a decimal string such as "3". Integer.valueOf parses it into
        // the layout id used by getKeyboardLayout.
        mLayoutId = Integer.valueOf(prefs.getString(PREF_KEYBOARD_LAYOUT, DEFAULT_LAYOUT_ID));
        mPreviousLayoutId = mLayoutId;

        sInstance.mInternationalKeyboardId = prefs.getString(PREF_INT_KEYBOARD, DEFAULT_INT_KEYBOARD);
        // Needs mInputMethodService for its resources, which is why it follows the assignment at
        // the top.
        sInstance.updateSettingsKeyState(prefs);
        // From here on, every preference change calls onSharedPreferenceChanged on the shared
        // instance.
        prefs.registerOnSharedPreferenceChangeListener(sInstance);

        // Must follow the reads of mInternationalKeyboardId and the settings key state above.
        // getKeyboardLayout can read mInternationalKeyboardId, and mHasSettingsKey picks the
        // symbols mode. Voice is left off here, and makeKeyboards rebuilds these ids with voice
        // state.
        sInstance.mSymbolsId = sInstance.makeSymbolsId(false);
        sInstance.mSymbolsShiftedId = sInstance.makeSymbolsShiftedId(false);
    }

    /**
     * The input locale is read once here and cached in mInputLocale for getKeyboard.
     */
    public void setLanguageSwitcher(LanguageSwitcher languageSwitcher) {
        mLanguageSwitcher = languageSwitcher;
        mInputLocale = mLanguageSwitcher.getInputLocale();
    }

    /**
     * Symbols ids never enable shift lock, so getKeyboard leaves shift lock off on the keyboards
     * built from them.
     */
    private KeyboardId makeSymbolsId(boolean hasVoice) {
    	int keyboardResId = getKeyboardLayout(MODE_SYMBOLS);
        return new KeyboardId(keyboardResId, mHasSettingsKey ? KEYBOARDMODE_SYMBOLS_WITH_SETTINGS_KEY: KEYBOARDMODE_SYMBOLS, false, hasVoice);
    }

    private KeyboardId makeSymbolsShiftedId(boolean hasVoice) {
    	int keyboardResId = getKeyboardLayout(MODE_SYMBOLS_SHIFTED);
    	return new KeyboardId(keyboardResId, mHasSettingsKey ? KEYBOARDMODE_SYMBOLS_WITH_SETTINGS_KEY : KEYBOARDMODE_SYMBOLS, false, hasVoice);
    }
    
    /**
     * The toolbar keyboard uses the normal keyboard mode with the toolbar's own layout resource.
     */
    private KeyboardId makeToolbarId(boolean hasVoice) {
    	int keyboardResId = getKeyboardLayout(MODE_TOOLBAR);
    	return new KeyboardId(keyboardResId, mHasSettingsKey ? KEYBOARDMODE_NORMAL_WITH_SETTINGS_KEY : KEYBOARDMODE_NORMAL, false, hasVoice);
    }

    /**
     * Remakes the three auxiliary ids and decides whether cached keyboards survive. forceCreate
     * always empties the cache. Otherwise it is emptied only when the service's maximum width
     * differs from the last call: a rotation from width 480 to 800 clears it, while a second call
     * at 800 keeps it.
     */
    public void makeKeyboards(boolean forceCreate) {
        // These keyboards show voice only when voice is on but not on the primary keyboard,
        // matching hasVoiceButton(true).
        mSymbolsId = makeSymbolsId(mHasVoice && !mVoiceOnPrimary);
        mSymbolsShiftedId = makeSymbolsShiftedId(mHasVoice && !mVoiceOnPrimary);
        mToolbarId = makeToolbarId(mHasVoice && !mVoiceOnPrimary);
        if (forceCreate) mKeyboards.clear();
        // If the screen width has changed, drop the cached keyboards so they
        // are created again at the correct orientation
        int displayWidth = mInputMethodService.getMaxWidth();
        if (displayWidth == mLastDisplayWidth) return;
        // A changed width is recorded here. The clear below is skipped when forceCreate has
        // already emptied the map.
        mLastDisplayWidth = displayWidth;
        if (!forceCreate) mKeyboards.clear();
    }

    /**
     * Voice state is part of every KeyboardId and of each built keyboard, so a change in either
     * flag drops the whole cache before redrawing.
     */
    public void setVoiceMode(boolean enableVoice, boolean voiceOnPrimary) {
        if (enableVoice != mHasVoice || voiceOnPrimary != mVoiceOnPrimary) {
            mKeyboards.clear();
        }
        mHasVoice = enableVoice;
        mVoiceOnPrimary = voiceOnPrimary;
        // The recursion ends because mHasVoice was already set above, so the inner
        // setKeyboardMode sees enableVoice == mHasVoice and does not call back into setVoiceMode.
        // It redraws with the stored mMode, mImeOptions and mIsSymbols.
        setKeyboardMode(mMode, mImeOptions, mHasVoice, mIsSymbols);
    }

    /**
     * True only for the keyboard that should carry the voice key. With voice on and
     * mVoiceOnPrimary false, symbols keyboards get it and alphabet ones do not; with
     * mVoiceOnPrimary true it is the reverse.
     */
    private boolean hasVoiceButton(boolean isSymbols) {
        return mHasVoice && (isSymbols != mVoiceOnPrimary);
    }

    /**
     * Public entry point that resets auto-switching. A MODE_SYMBOLS request becomes
     * setKeyboardMode(MODE_TEXT, imeOptions, enableVoice, true), so mMode never holds MODE_SYMBOLS
     * from this path.
     */
    public void setKeyboardMode(int mode, int imeOptions, boolean enableVoice) {
        mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_ALPHA;
        mPreferSymbols = mode == MODE_SYMBOLS;
        mode = mPreferSymbols ? MODE_TEXT : mode;

		// A RuntimeException while building or showing the keyboard is logged with the mode,
		// options and symbols flag and is not rethrown, so this method always returns normally.
		try{
            setKeyboardMode(mode, imeOptions, enableVoice, mPreferSymbols);
            } catch (RuntimeException e) {
            	LatinImeLogger.logOnException(mode+","+imeOptions+","+mPreferSymbols, e);
            }
    }

    private void setKeyboardMode(int mode, int imeOptions, boolean enableVoice,
            boolean isSymbols) {
        // Without a view nothing is stored, so mMode, mImeOptions and mIsSymbols keep their
        // earlier values.
        if (mInputView == null)
            return;

        // mMode and mImeOptions must be stored before the voice check below. setVoiceMode
        // re-enters setKeyboardMode with mMode and mImeOptions, so storing them later would redraw
        // with the previous mode. mIsSymbols is still the old value during that inner call, and it
        // is corrected when the outer call resumes.
        mMode = mode;
        mImeOptions = imeOptions;
        mEnableVoice = enableVoice;
        if (enableVoice != mHasVoice) {
            setVoiceMode(enableVoice, mVoiceOnPrimary);
        }
        mIsSymbols = isSymbols;
        // Key preview popups follow the service's current setting each time a mode is set.
        mInputView.setPreviewEnabled(mInputMethodService.getPopupOn());
        KeyboardId id = getKeyboardId(mode, imeOptions, isSymbols);
        LatinKeyboard keyboard = getKeyboard(id);

        // Phone keyboards are also registered on the view as its phone keyboard.
        if (mode == MODE_PHONE) {
            mInputView.setPhoneKeyboard(keyboard);
        }

        // mCurrentId is updated before the view switches, so isAlphabetMode and toggleShift see
        // the new id.
        mCurrentId = id;
        mInputView.setKeyboard(keyboard);
        // Every mode change starts unshifted, even when the keyboard comes from the cache with a
        // shifted state from earlier use.
        keyboard.setShifted(false);
        keyboard.setShiftLocked(keyboard.isShiftLocked());
        // Applies the editor's IME options for the stored mode, whether the keyboard was just
        // built or taken from the cache.
        keyboard.setImeOptions(mInputMethodService.getResources(),mMode, imeOptions);
        // switches symbol set from black to white or vice versa of symbols in icon keys if needed
        keyboard.setColorOfSymbolIcons(mIsAutoCompletionActive, isBlackSym());
        
        // The settings-key state is refreshed after the keyboard is chosen, so a changed
        // settings_key preference shapes the next id built rather than this one.
        updateSettingsKeyState(PreferenceManager
                .getDefaultSharedPreferences(mInputMethodService));
    }
    
    /**
     * Returns the cached keyboard for id when its soft reference is still live. Otherwise it
     * builds one under the input locale, configures voice, the language switcher and shift lock,
     * and caches it. Equal ids share one keyboard object.
     */
    private LatinKeyboard getKeyboard(KeyboardId id) {
        SoftReference<LatinKeyboard> ref = mKeyboards.get(id);
        // A missing entry and a reference cleared by the collector are handled alike.
        LatinKeyboard keyboard = (ref == null) ? null : ref.get();
        if (keyboard == null) {
            Resources orig = mInputMethodService.getResources();
            Configuration conf = orig.getConfiguration();
            Locale saveLocale = conf.locale;
            // The resource configuration is switched to the input locale only while the keyboard
            // is built, so key labels load in that language. It is restored once the keyboard is
            // cached. An exception in between leaves the input locale in place.
            conf.locale = mInputLocale;
            orig.updateConfiguration(conf, null);
            // The static LatinKeyboard.xml and this.xml are both set before the constructor runs,
            // and both keep the id of the last keyboard built.
            LatinKeyboard.xml = id.mXml;
            this.xml = id.mXml;

            keyboard = new LatinKeyboard(mInputMethodService, id.mXml, id.mKeyboardMode);
            // The symbols test uses membership of the resource in KBD_SYMBOL, so the voice key
            // lands where hasVoiceButton says for that kind of keyboard.
            keyboard.setVoiceMode(hasVoiceButton(KBD_SYMBOL.contains(id.mXml)), mHasVoice);

            keyboard.setLanguageSwitcher(mLanguageSwitcher, mIsAutoCompletionActive,isBlackSym());
            // Only ids made with enableShiftLock true get shift lock here; in getKeyboardId those
            // are the alphabet modes.
            if (id.mEnableShiftLock) {
                keyboard.enableShiftLock();
            }
            // The keyboard is cached before the locale is put back, and restoring the locale does
            // not rebuild it.
            mKeyboards.put(id, new SoftReference<LatinKeyboard>(keyboard));
            conf.locale = saveLocale;
            orig.updateConfiguration(conf, null);
        }
        return keyboard;
    }

    /**
     * Builds the cache key for a mode. For example, MODE_URL with a settings key and isSymbols
     * false gives the alphabet layout from getKeyboardLayout, KEYBOARDMODE_URL_WITH_SETTINGS_KEY,
     * shift lock enabled, and hasVoiceButton(false).
     */
    private KeyboardId getKeyboardId(int mode, int imeOptions,
            boolean isSymbols) {
        boolean hasVoice = hasVoiceButton(isSymbols);
        
        getCharColorId();

        KeyboardId retKid = null;
        // With isSymbols set, the mode only decides between two layouts. Phone mode gets phone
        // symbols, made with the two-argument constructor and so with mode 0; any other mode gets
        // the regular symbols layout.
        if (isSymbols) {
            int keyboardLayoutRes = 0;
            if (mode == MODE_PHONE) {
            	keyboardLayoutRes = getKeyboardLayout(MODE_PHONE_SYMBOLS);
            	retKid = new KeyboardId(keyboardLayoutRes, hasVoice);
            }else{
            	keyboardLayoutRes = getKeyboardLayout(MODE_SYMBOLS);
            	retKid = new KeyboardId(keyboardLayoutRes, mHasSettingsKey ? KEYBOARDMODE_SYMBOLS_WITH_SETTINGS_KEY : KEYBOARDMODE_SYMBOLS, false,
            			hasVoice);
            }
            return retKid;
        }
        int keyboardLayoutRes = 0;
        // MODE_NONE skips the lookup, which leaves resource 0 in the id it builds below.
        if (mode != MODE_NONE) {
        	keyboardLayoutRes = getKeyboardLayout(mode);
        }
        // Modes without a case here, such as MODE_TOOLBAR or MODE_SYMBOLS_SHIFTED, return null.
        switch (mode) {
        case MODE_NONE:
        	LatinImeLogger.logOnWarning("getKeyboardId:"+mode+","+imeOptions+","+isSymbols);
            retKid = new KeyboardId(keyboardLayoutRes, mHasSettingsKey ? KEYBOARDMODE_NORMAL_WITH_SETTINGS_KEY : KEYBOARDMODE_NORMAL, true,
                    hasVoice);
            break;
        case MODE_TEXT:
            retKid = new KeyboardId(keyboardLayoutRes, mHasSettingsKey ? KEYBOARDMODE_NORMAL_WITH_SETTINGS_KEY : KEYBOARDMODE_NORMAL, true,
                    hasVoice);
            break;
        case MODE_SYMBOLS:
            retKid = new KeyboardId(keyboardLayoutRes, mHasSettingsKey ? KEYBOARDMODE_SYMBOLS_WITH_SETTINGS_KEY: KEYBOARDMODE_SYMBOLS, false,
                    hasVoice);
            break;

        case MODE_PHONE:
        	keyboardLayoutRes = getKeyboardLayout(MODE_PHONE);
            retKid = new KeyboardId(keyboardLayoutRes, hasVoice);
            break;
        case MODE_URL:
            retKid = new KeyboardId(keyboardLayoutRes, mHasSettingsKey ? KEYBOARDMODE_URL_WITH_SETTINGS_KEY : KEYBOARDMODE_URL, true,
                    hasVoice);
            break;
        case MODE_EMAIL:
            retKid = new KeyboardId(keyboardLayoutRes, mHasSettingsKey ? KEYBOARDMODE_EMAIL_WITH_SETTINGS_KEY : KEYBOARDMODE_EMAIL, true,
                    hasVoice);
            break;
        case MODE_IM:
            retKid = new KeyboardId(keyboardLayoutRes, mHasSettingsKey ? KEYBOARDMODE_IM_WITH_SETTINGS_KEY : KEYBOARDMODE_IM, true,
                    hasVoice);
            break;
        // Web entry uses the normal keyboard modes, not KEYBOARDMODE_WEB.
        case MODE_WEB:
            retKid = new KeyboardId(keyboardLayoutRes, mHasSettingsKey ? KEYBOARDMODE_NORMAL_WITH_SETTINGS_KEY : KEYBOARDMODE_NORMAL, true,
                    hasVoice);
            break;
        }
        return retKid;
    }

    public int getKeyboardMode() {
        return mMode;
    }

    /**
     * Returns false before any keyboard has been set. Otherwise it checks the current id's
     * keyboard mode against ALPHABET_MODES.
     */
    public boolean isAlphabetMode() {
        if (mCurrentId == null) {
            return false;
        }
        int currentMode = mCurrentId.mKeyboardMode;
        for (int mode : ALPHABET_MODES) {
            if (currentMode == mode) {
                return true;
            }
        }
        return false;
    }

    public void setShifted(boolean shifted) {
        if (mInputView != null) {
            mInputView.setShifted(shifted);
        }
    }

    public void setShiftLocked(boolean shiftLocked) {
        if (mInputView != null) {
            mInputView.setShiftLocked(shiftLocked);
        }
    }
    
    /**
     * Reads the lock state of the keyboard the view shows now, which may be the toolbar keyboard.
     * The view must exist.
     */
    public boolean isShiftLocked() {
        LatinKeyboard kb = (LatinKeyboard) mInputView.getKeyboard();
        return kb.isShiftLocked();
    }

    /**
     * Only acts on non-alphabet keyboards, alternating between the plain and the shifted symbols
     * ids. From the shifted id it goes to the plain one; from any other id, including a phone
     * keyboard, it goes to the shifted one.
     */
    public void toggleShift() {
        if (isAlphabetMode())
            return;

        // When both symbols ids are equal, for example because the lookup returned the same
        // resource for both, this test fails and every toggle selects the shifted keyboard.
        if (!mCurrentId.equals(mSymbolsId) && mCurrentId.equals(mSymbolsShiftedId)) {
        	//先从Map中查找
            LatinKeyboard symbolsKeyboard = getKeyboard(mSymbolsId);
            mCurrentId = mSymbolsId;
            mInputView.setKeyboard(symbolsKeyboard);
            // The plain symbols keyboard gets shift lock enabled but is left unshifted. The
            // shifted one is set to locked in the other branch, so it stays up until toggled.
            symbolsKeyboard.enableShiftLock();
            symbolsKeyboard.setShifted(false);
            symbolsKeyboard.setImeOptions(mInputMethodService.getResources(), mMode,
                    mImeOptions);
        } else {
            LatinKeyboard symbolsShiftedKeyboard = getKeyboard(mSymbolsShiftedId);
            mCurrentId = mSymbolsShiftedId;
            mInputView.setKeyboard(symbolsShiftedKeyboard);
            symbolsShiftedKeyboard.enableShiftLock();
            symbolsShiftedKeyboard.setShiftLocked(true);
            symbolsShiftedKeyboard.setImeOptions(mInputMethodService.getResources(), mMode,
                    mImeOptions);
        }
    }

    /**
     * In the momentary state with exactly one pointer down, cancelling input asks the service to
     * switch keyboard mode.
     */
    public void onCancelInput() {
        if (mAutoModeSwitchState == AUTO_MODE_SWITCH_STATE_MOMENTARY
                && getPointerCount() == 1) {
            mInputMethodService.changeKeyboardMode();
        }
    }

    /**
     * Keeps the current mode and flips mIsSymbols, passing mHasVoice so that no voice change is
     * triggered. The private setKeyboardMode does not touch the auto-switch state, so the state is
     * set afterwards: entering symbols from text begins SYMBOL_BEGIN, while leaving symbols, or a
     * field that asked for symbols, returns to ALPHA.
     */
    public void toggleSymbols() {
        setKeyboardMode(mMode, mImeOptions, mHasVoice, !mIsSymbols);
        if (mIsSymbols && !mPreferSymbols) {
            mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_SYMBOL_BEGIN;
        } else {
            mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_ALPHA;
        }
    }
    
    /**
     * Toggles the toolbar without touching mCurrentId. Turning it on while mCurrentId is a symbols
     * id flips only the flag. Turning it off reshows the keyboard for mCurrentId from the cache.
     */
    public void toggleToolbar() {
    	mToolbar = !mToolbar;
    	if(mToolbar){
            if (!mCurrentId.equals(mSymbolsId) && !mCurrentId.equals(mSymbolsShiftedId)) {
                LatinKeyboard toolbarKeyboard = getKeyboard(mToolbarId);
                mInputView.setKeyboard(toolbarKeyboard);
            }
    	}else{
    		LatinKeyboard normalKeyboard = getKeyboard(mCurrentId);
    		mInputView.setKeyboard(normalKeyboard);
    	}
    }

    /**
     * False when there is no view.
     */
    public boolean hasDistinctMultitouch() {
        return mInputView != null && mInputView.hasDistinctMultitouch();
    }

    public void setAutoModeSwitchStateMomentary() {
        mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_MOMENTARY;
    }

    public boolean isInMomentaryAutoModeSwitchState() {
        return mAutoModeSwitchState == AUTO_MODE_SWITCH_STATE_MOMENTARY;
    }

    public boolean isInChordingAutoModeSwitchState() {
        return mAutoModeSwitchState == AUTO_MODE_SWITCH_STATE_CHORDING;
    }

    /**
     * Feedback is wanted only when a view exists and no sliding key input is under way.
     */
    public boolean isVibrateAndSoundFeedbackRequired() {
        return mInputView != null && !mInputView.isInSlidingKeyInput();
    }

    /**
     * Returns 0 without a view, which makes the single-pointer checks in onKey and onCancelInput
     * fail.
     */
    private int getPointerCount() {
        return mInputView == null ? 0 : mInputView.getPointerCount();
    }

    /**
     * Advances the auto mode switch state for each key code. For example, after toggleSymbols,
     * typing '1' moves SYMBOL_BEGIN to SYMBOL, and a following space asks the service to change
     * mode; a space typed straight away leaves SYMBOL_BEGIN unchanged. Negative codes never start
     * symbol input.
     */
    public void onKey(int key) {
        switch (mAutoModeSwitchState) {
        case AUTO_MODE_SWITCH_STATE_SYMBOL_BEGIN:
            // a character key other than space or enter starts symbol input
            if (key != ' ' && key != '\n' && key >= 0) {
                mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_SYMBOL;
            }
            break;
        case AUTO_MODE_SWITCH_STATE_SYMBOL: // Symbol keyboard
            // enter or space returns to the previous keyboard
            if (key == '\n' || key == ' ') {
                mInputMethodService.changeKeyboardMode();
            }
            break;
        // In MOMENTARY, the mode change key itself picks the next state from the symbols flag now
        // in effect.
        case AUTO_MODE_SWITCH_STATE_MOMENTARY:
            if (key == LatinIME.KEYCODE_MODE_CHANGE) {
                if (mIsSymbols) {
                    mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_SYMBOL_BEGIN;
                } else {
                    mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_ALPHA;
                }
            } else if (getPointerCount() == 1) {
                // Any other key with a single pointer down switches back at once.
                mInputMethodService.changeKeyboardMode();
            } else {
                // With several pointers down, or with no view, the state becomes CHORDING.
                mAutoModeSwitchState = AUTO_MODE_SWITCH_STATE_CHORDING;
            }
            break;
        default:
            break;
        }
    }

    public LatinKeyboardView getInputView() {
        return mInputView;
    }
    
    public LatinIME getInputMethodService() {
    	return mInputMethodService;
    }

    /**
     * Forces a fresh view with the current theme, even if the theme is unchanged.
     */
    public void recreateInputView() {
        changeLatinKeyboardView(mCurrentTheme, true);
    }

    
    /**
     * Replaces the keyboard view when the theme differs, there is no view yet, or forceReset is
     * set. The theme test compares references, so an equal name held in a different String object
     * also counts as a change.
     */
    private void changeLatinKeyboardView(String newTheme, boolean forceReset) {
        if (mCurrentTheme != newTheme || mInputView == null || forceReset) {
            if (mInputView != null) {
                // The outgoing view is closed before it is replaced. On the first call there is
                // none.
                mInputView.closing();
            }

            mInputView = getTheme(newTheme);
            mInputView.setOnKeyboardActionListener(mInputMethodService);
            // Candidate colors and the theme name are taken from the new view before the service
            // is given it.
            mColorNormal = mInputView.getCandidateColorNormal();
            mColorRecommended = mInputView.getCandidateColorRecommended();
            mColorOther = mInputView.getCandidateColorOther();
            mCurrentTheme = newTheme;
            mInputView.changeBackground();
            if (mInputView != null) {
            	mInputMethodService.setInputView(mInputView);
            }
            // The service recalculates whether the input view is shown once it holds the new view.
            mInputMethodService.updateInputViewShown();
        }
        return;
    }
    
    /**
     * The typeface of the current theme's key labels.
     */
    public Typeface getDefaultThemeFont() {
        return mInputView == null ? Typeface.DEFAULT : mInputView.getKeyTextTypeface();
    }

	public int getCandidateColorNormal() { return mColorNormal; }
	public int getCandidateColorRecommended() { return mColorRecommended; }
	public int getCandidateColorOther() { return mColorOther; }
    
    // density 0: x-high, 1: high, otherwise medium
    private LatinKeyboardView getTheme(String theme) {
        // Inflates the keyboard view for a theme name at the density LatinIME.densityDPI reports,
        // trying up to eight times. After an OutOfMemoryError or InflateException, the GC helper
        // decides whether to try again. An unknown name ends the loop at once. Both routes that
        // end the loop without a view lead to the fallback gingerbread layout.
        LatinKeyboardView mLayout;
        
        // Resets the GC helper so that earlier failures do not count against this call.
        LatinIMEUtil.GCUtils.getInstance().reset();
        boolean tryGC = true;
       
        // tryGC turns false either for an unknown theme name or when the helper gives up, and
        // either case ends the loop.
        for (int i=0; i < 8 && tryGC; ++i) {
	        try{
	        	if (LatinIME.densityDPI() == 0) {
	        		
	            	// Names are matched in order, and "honeycomb_" and "plain" match anywhere in
	            	// the name. For example, "honeycomb_blue" gets the honeycomb2 layout and
	            	// "vivid_red" the shared vivid layout. At this density, "nuancered" uses the
	            	// high-density layout.
	            	if(theme.equals("honeycomb"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_honeycomb_theme, null);
	            	else if(theme.equals("iPad"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_ipad_theme, null);
	            	else if(theme.equals("gingerbread"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_gingerbread_theme, null);
	            	else if(theme.equals("honeycomb2") || theme.contains("honeycomb_"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_honeycomb2_theme, null);
	            	else if(theme.equals("digitalred"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_digitalred_theme, null);
	            	else if(theme.equals("glass"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_glass_theme, null);
	            	else if(theme.equals("gray"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_gray_theme, null);
	            	else if(theme.equals("galaxy_tab"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_tab_theme, null);
	            	else if(theme.equals("black"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_black_theme, null);
	            	else if(theme.equals("metal"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_metal_theme, null);
	            	else if(theme.equals("wp7"))
	                    mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_wp7_theme, null);
	            	else if(theme.equals("wood"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_wood_theme, null);
	            	else if(theme.equals("tkb"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_tkb_theme, null);
	        		else if(theme.equals("nuancered"))
	        			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_nuancered_theme, null);
	            	else if(theme.equals("vivid")||theme.equals("vivid_red")||theme.equals("vivid_blue")||theme.equals("vivid_green")||theme.equals("vivid_orange")||theme.equals("vivid_pink")||theme.equals("vivid_purple")||theme.equals("vivid_yellow"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_vivid_theme, null);
	            	else if(theme.contains("plain"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_plain_theme, null);
	            	else if(theme.equals("ics"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_ics_theme, null);
	            	else if(theme.equals("transparant"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_xhigh_transparant_theme, null);
	            	else {
	            		// An unknown theme name stops retrying. continue then fails the loop test
	            		// and reaches the fallback.
	            		tryGC = false;
	            		continue;
	            	}
	            	return mLayout;

	        	} else if(LatinIME.densityDPI() == 1) {        		
	        		
	        		if(theme.equals("honeycomb"))
	        			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_honeycomb_theme, null);
	            	else if(theme.equals("iPad"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_ipad_theme, null);
	            	else if(theme.equals("gingerbread"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_gingerbread_theme, null);
	            	else if(theme.equals("honeycomb2") || theme.contains("honeycomb_"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_honeycomb2_theme, null);
		    		else if(theme.equals("digitalred"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_digitalred_theme, null);
		    		else if(theme.equals("glass"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_glass_theme, null);
		    		else if(theme.equals("gray"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_gray_theme, null);
		    		else if(theme.equals("galaxy_tab"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_tab_theme, null);
		    		else if(theme.equals("black"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_black_theme, null);
		    		else if(theme.equals("metal"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_metal_theme, null);
		    		else if(theme.equals("wp7"))
		                mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_wp7_theme, null);
		    		else if(theme.equals("wood"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_wood_theme, null);
		    		else if(theme.equals("tkb"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_tkb_theme, null);
	        		else if(theme.equals("nuancered"))
	        			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_nuancered_theme, null);
		    		else if(theme.equals("vivid")||theme.equals("vivid_red")||theme.equals("vivid_blue")||theme.equals("vivid_green")||theme.equals("vivid_orange")||theme.equals("vivid_pink")||theme.equals("vivid_purple")||theme.equals("vivid_yellow"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_vivid_theme, null);
		    		else if(theme.contains("plain"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_plain_theme, null);
		    		else if(theme.equals("ics"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_ics_theme, null);
		    		else if(theme.equals("transparant"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_high_transparant_theme, null);
		    		else {
		    			tryGC = false;
		    			continue;
		    		}
		    		return mLayout;
	        		
	        	} else {
	        		if(theme.equals("honeycomb"))
	        			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_honeycomb_theme, null);
	            	else if(theme.equals("iPad"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_ipad_theme, null);
	            	else if(theme.equals("gingerbread"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_gingerbread_theme, null);
	            	else if(theme.equals("honeycomb2") || theme.contains("honeycomb_"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_honeycomb2_theme, null);
		    		else if(theme.equals("digitalred"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_digitalred_theme, null);
		    		else if(theme.equals("glass"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_glass_theme, null);
		    		else if(theme.equals("gray"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_gray_theme, null);
		    		else if(theme.equals("galaxy_tab"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_tab_theme, null);
		    		else if(theme.equals("black"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_black_theme, null);
		    		else if(theme.equals("metal"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_metal_theme, null);
		    		else if(theme.equals("wp7"))
		                mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_wp7_theme, null);
		    		else if(theme.equals("wood"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_wood_theme, null);
		    		else if(theme.equals("tkb"))
		    			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_tkb_theme, null);
	        		else if(theme.equals("nuancered"))
	        			mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_nuancered_theme, null);
		    		else if(theme.equals("vivid")||theme.equals("vivid_red")||theme.equals("vivid_blue")||theme.equals("vivid_green")||theme.equals("vivid_orange")||theme.equals("vivid_pink")||theme.equals("vivid_purple")||theme.equals("vivid_yellow"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_vivid_theme, null);
		    		else if(theme.contains("plain"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_plain_theme, null);
		    		else if(theme.equals("transparant"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_transparant_theme, null);
		    		else if(theme.equals("ics"))
	            		mLayout = (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_medium_ics_theme, null);
		    		else {
		    			tryGC = false;
		    			continue;
		    		}
		    		return mLayout;
	        	}
	        } catch (OutOfMemoryError outofmem) {
	    		// tryGCOrWait returns whether one more attempt should be made.
	    		tryGC = LatinIMEUtil.GCUtils.getInstance().tryGCOrWait(theme, outofmem);
        	} catch (InflateException e) {
	    		tryGC = LatinIMEUtil.GCUtils.getInstance().tryGCOrWait(theme, e);
	        }
        }
        //救火逻辑，真没辙了就返回基本的默认主题
        return (LatinKeyboardView)mInputMethodService.getLayoutInflater().inflate(R.layout.input_gingerbread_theme, null);
    }

    
    private void setKeyboard(LatinKeyboard kb) {
        mInputView.setKeyboard(kb);
    }

	/**
	 * Maps the layout id, mode, orientation and international keyboard to an XML resource. With
	 * LatinIME.custom_layout_combi set, mLayoutId is first replaced by the portrait or landscape
	 * preference, and that new value stays in the static field after the call.
	 */
	private int getKeyboardLayout(int mode) {
		if( LatinIME.custom_layout_combi )
		{
			// Square orientation counts as portrait. An orientation matching neither check keeps
			// the previous mLayoutId.
			if( mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT
				|| mInputMethodService.getOrientation() == Configuration.ORIENTATION_SQUARE)
			{
				mLayoutId = Integer.valueOf(prefs.getString("portrait_layout", DEFAULT_LAYOUT_ID));
			}
			else if( mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
			{
				mLayoutId = Integer.valueOf(prefs.getString("landscape_layout", DEFAULT_LAYOUT_ID));
			}
		}

       // A NullPointerException in the lookup, for example from a null mInternationalKeyboardId,
       // is logged, and the method returns qwerty_large after the catch.
       try
        {
        	// "break compactTablet" selects the compact tablet layouts at the end,
        	// a plain break out of the layout switch selects the tablet5 layouts
        	compactTablet:
        	{
        	// Each case does one of three things: it returns a resource, it breaks out of the
        	// switch to the tablet5 layouts, or it breaks compactTablet to the compact tablet
        	// layouts.
        	switch( mLayoutId )
    		{
	    			case THUMB_LARGE:
			    		switch (mode) {
			    		case MODE_SYMBOLS:
			    			return R.xml.symbols_large;
			    		case MODE_PHONE:
			    			return R.xml.kbd_phone;
			    		case MODE_SYMBOLS_SHIFTED:
			    			return R.xml.symbols_shift_large;
			    		case MODE_PHONE_SYMBOLS:
			    			return R.xml.kbd_phone_symbols;
			    		default:
			    			// Checked in the order azerty, force_qwerty, russian, spanish, the
			    			// Scandinavian and German names, then qwerty. For example, "german"
			    			// gives scandinavian_large and "french" gives qwerty_large.
			    			return mInternationalKeyboardId.equals("azerty") ? R.xml.azerty_large : 
			    				mInternationalKeyboardId.equals("force_qwerty") ? R.xml.fqwerty_large :
			    			    mInternationalKeyboardId.equals("russian") ? R.xml.russian_large :
								mInternationalKeyboardId.equals("spanish") ? R.xml.spanish_large :
								isScandinavianOrGermanKeyboard(mInternationalKeyboardId) ? R.xml.scandinavian_large : R.xml.qwerty_large;
						}

	    		case THUMB_COMPACT:
		    		switch (mode) {
			    		case MODE_SYMBOLS:
			    			return R.xml.symbols_compact;
			    		case MODE_PHONE:
			    			return R.xml.kbd_phone;
			    		case MODE_SYMBOLS_SHIFTED:
			    			return R.xml.symbols_shift_compact;
			    		case MODE_PHONE_SYMBOLS:
			    			return R.xml.kbd_phone_symbols;
			    		default:
			    			// Same order as the large layouts, using the compact resources.
			    			return mInternationalKeyboardId.equals("azerty") ? R.xml.azerty_compact : 
			    				mInternationalKeyboardId.equals("force_qwerty") ? R.xml.fqwerty_compact :
			    			    mInternationalKeyboardId.equals("russian") ? R.xml.russian_compact :
								mInternationalKeyboardId.equals("spanish") ? R.xml.spanish_compact :
								isScandinavianOrGermanKeyboard(mInternationalKeyboardId) ? R.xml.scandinavian_compact : R.xml.qwerty_compact;
			    		}
	    			
	    			case QWERTY_STANDARD:
			    		switch (mode) {
			    		case MODE_SYMBOLS:
			    			return R.xml.kbd_symbols;
			    		case MODE_PHONE:
			    			return R.xml.kbd_phone;
			    		case MODE_SYMBOLS_SHIFTED:
			    			return R.xml.kbd_symbols_shift;
			    		case MODE_PHONE_SYMBOLS:
			    			return R.xml.kbd_phone_symbols;
			    		default:
			    			// The standard phone layouts. Symbols here use the kbd_symbols
			    			// resources rather than a symbols_standard set.
			    			return mInternationalKeyboardId.equals("azerty") ? R.xml.azerty_standard : 
			    			    mInternationalKeyboardId.equals("force_qwerty") ? R.xml.fqwerty_standard : 
								mInternationalKeyboardId.equals("spanish") ? R.xml.spanish_standard :
								mInternationalKeyboardId.equals("russian") ? R.xml.russian_standard :
								isScandinavianOrGermanKeyboard(mInternationalKeyboardId) ? R.xml.scandinavian_standard : R.xml.qwerty_standard;
			    		}

	    			case THUMB_TABLET10:
	    				switch(mode){
	    					case MODE_SYMBOLS:
	    						return R.xml.symbols_tablet10;
	    						
	    					case MODE_PHONE:
	    						return R.xml.kbd_phone_10;
	    					
	    					case MODE_SYMBOLS_SHIFTED:
	    						return R.xml.symbols_shift_tablet10;
	    						
	    					case MODE_PHONE_SYMBOLS:
	    						return R.xml.kbd_phone_symbols_10;
	    					
	    					default:
	    						// one_shiftkey chooses the variant without a right shift only for
	    						// plain qwerty. The named international layouts ignore it.
	    						return mInternationalKeyboardId.equals("azerty") ? R.xml.azerty_tablet10 : 
			    			    mInternationalKeyboardId.equals("force_qwerty") ? R.xml.fqwerty_tablet10 :
								mInternationalKeyboardId.equals("spanish") ? R.xml.spanish_tablet10 :
								mInternationalKeyboardId.equals("russian") ? R.xml.russian_tablet10 :
								isScandinavianOrGermanKeyboard(mInternationalKeyboardId) ? R.xml.scandinavian_tablet10 : LatinIME.one_shiftkey ? R.xml.qwerty_tablet10_wo_rshift : R.xml.qwerty_tablet10;
	    				}

	    			// The split tablet layouts depend on orientation: portrait uses tablet7
	    			// resources and landscape uses tablet5. Phone modes ignore orientation.
	    			case TABLET7_LARGE_SPLIT:
	    				switch (mode) {
				    		case MODE_SYMBOLS:
				    			if(mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT){
				    				return R.xml.symbols_tablet7;
				    			}
				    			if(mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE){
				    				return R.xml.symbols_tablet5;
				    			}
				    			// other orientations fall through
				    		case MODE_SYMBOLS_SHIFTED:
				    			// In square orientation, a symbols request fails both tests, falls
				    			// into this case, fails again, and breaks out to the language
				    			// checks below.
				    			if(mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT){
				    			    return R.xml.symbols_shift_tablet7;
				    			}
				    			if(mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE){
				    			    return R.xml.symbols_shift_tablet5;
				    			}
				    			break;
				    		case MODE_PHONE:
				    			return R.xml.kbd_phone_7;
				    		case MODE_PHONE_SYMBOLS:
				    			return R.xml.kbd_phone_symbols_7;
				    		default:
				    			break;
	    				}
	    				// For each named international layout, landscape returns tablet5 and
	    				// portrait tablet7. Any other orientation breaks to the compact tablet
	    				// layouts for the requested mode. For example, azerty in square
	    				// orientation with MODE_SYMBOLS returns symbols_compact_tablet.
	    				if (mInternationalKeyboardId.equals("azerty")) {
	    					if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
	    						return R.xml.azerty_tablet5;
	    					}
	    					if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
	    						return R.xml.azerty_tablet7;
	    					}
	    					break compactTablet;
	    				}
	    				if (mInternationalKeyboardId.equals("force_qwerty")) {
	    					if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
	    						return R.xml.fqwerty_tablet5;
	    					}
	    					if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
	    						return R.xml.fqwerty_tablet7;
	    					}
	    					break compactTablet;
	    				}
	    				if (mInternationalKeyboardId.equals("spanish")) {
	    					if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
	    						return R.xml.spanish_tablet5;
	    					}
	    					if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
	    						return R.xml.spanish_tablet7;
	    					}
	    					break compactTablet;
	    				}
	    				if (mInternationalKeyboardId.equals("russian")) {
	    					if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
	    						return R.xml.russian_tablet5;
	    					}
	    					if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
	    						return R.xml.russian_tablet7;
	    					}
	    					break compactTablet;
	    				}
	    				if (isScandinavianOrGermanKeyboard(mInternationalKeyboardId)) {
	    					if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
	    						return R.xml.scandinavian_tablet5;
	    					}
	    					if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
	    						return R.xml.scandinavian_tablet7;
	    					}
	    					break compactTablet;
	    				}
	    				// For plain qwerty, one_shiftkey wins over orientation once the checks
	    				// above have passed. It therefore also answers a square-orientation
	    				// symbols request with qwerty_tablet7_wo_rshift.
	    				if (LatinIME.one_shiftkey) {
	    					return R.xml.qwerty_tablet7_wo_rshift;
	    				}
	    				if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
	    					return R.xml.qwerty_tablet7;
	    				}
	    				if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
	    					return R.xml.qwerty_tablet5;
	    				}
	    				break compactTablet;

	    			// Ids without a case of their own reach the default and get qwerty_large.
	    			case THUMB_TABLET5:
	    				// uses the tablet5 layouts below
	    				break;

	    			case THUMB_COMPACT_TABLET5:
	    			case THUMB_COMPACT_TABLET7:
	    				// uses the compact tablet layouts below
	    				break compactTablet;

						// Only azerty and russian have their own standard10 layouts. Every other
						// international id, spanish included, gets qwerty_standard10.
						case STANDARD_TABLET10:
							switch (mode) {
			    			case MODE_SYMBOLS:
			    				return R.xml.symbols_standard10;
			    			case MODE_PHONE:
			    				return R.xml.kbd_phone_10;
			    			case MODE_SYMBOLS_SHIFTED:
			    				return R.xml.symbols_shift_standard10;
			    			case MODE_PHONE_SYMBOLS:
			    				return R.xml.kbd_phone_symbols_10;
			    			default:
			    				return mInternationalKeyboardId.equals("azerty") ? R.xml.azerty_tablet10 :
			    				mInternationalKeyboardId.equals("russian") ? R.xml.russian_standard10 : R.xml.qwerty_standard10;
							}

						// Portrait uses the standard10 resources. Every other orientation uses
						// small10, whose alphabet layout ignores the international id.
						case SMALL_TABLET10:
							if( mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT )
							{
						   	 	switch (mode) {
					    			case MODE_SYMBOLS:
					    				return R.xml.symbols_standard10;
					    			case MODE_PHONE:
					    				return R.xml.kbd_phone_10;
					    			case MODE_SYMBOLS_SHIFTED:
					    				return R.xml.symbols_shift_standard10;
					    			case MODE_PHONE_SYMBOLS:
					    				return R.xml.kbd_phone_symbols_10;
					    			default:
					    				return mInternationalKeyboardId.equals("azerty") ? R.xml.azerty_tablet10 :
					    				R.xml.qwerty_standard10;
					    			}
							}
							switch (mode) {
			    			case MODE_SYMBOLS:
			    				return R.xml.symbols_small10;
			    			case MODE_PHONE:
			    				return R.xml.kbd_phone_10;
			    			case MODE_SYMBOLS_SHIFTED:
			    				return R.xml.symbols_shift_small10;
			    			case MODE_PHONE_SYMBOLS:
			    				return R.xml.kbd_phone_symbols_10;
			    			default:
			    				return R.xml.qwerty_small10;
							}

	    			case TABLET7_NORMAL_SPLIT: 
	    				switch (mode) {
				    		case MODE_SYMBOLS:
				    			return R.xml.symbols_tablet7;
				    		case MODE_PHONE:
				    			return R.xml.kbd_phone_7;
				    		case MODE_SYMBOLS_SHIFTED:
				    			// Only the shifted symbols differ by orientation: landscape gets
				    			// symbols_shift_tablet7, any other orientation the normal split
				    			// resource.
				    			return mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? R.xml.symbols_shift_tablet7 : R.xml.symbols_shift_tablet7_normal_spilt;
				    		case MODE_PHONE_SYMBOLS:
				    			return R.xml.kbd_phone_symbols_7;
				    		default:
				    			return mInternationalKeyboardId.equals("azerty") ? R.xml.azerty_tablet7 : 
				    			    mInternationalKeyboardId.equals("force_qwerty") ? R.xml.fqwerty_tablet7_normal_split :
				    			    mInternationalKeyboardId.equals("spanish") ? R.xml.spanish_tablet7 :
									mInternationalKeyboardId.equals("russian") ? R.xml.russian_tablet7 :
									isScandinavianOrGermanKeyboard(mInternationalKeyboardId) ? R.xml.scandinavian_tablet7 : LatinIME.one_shiftkey ? R.xml.qwerty_tablet7_normal_split_wo_rshift : R.xml.qwerty_tablet7_normal_split;
	    				}

						// Portrait uses the phone-sized standard resources, and landscape the
						// tablet5 ones. Any other orientation reaches a plain break, which leaves
						// the switch for the tablet5 block. For example, azerty in square
						// orientation ends with azerty_tablet5.
						case QWERTY_TABLET5:
				    		switch (mode) {
				    		case MODE_SYMBOLS:
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				    				return R.xml.kbd_symbols;
				    			}
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				    				return R.xml.symbols_tablet5;
				    			}
				    			// other orientations fall through
				    		case MODE_SYMBOLS_SHIFTED:
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				    				return R.xml.kbd_symbols_shift;
				    			}
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				    				return R.xml.symbols_shift_tablet5;
				    			}
				    			break;
				    		case MODE_PHONE:
				    			return R.xml.kbd_phone_5;
				    		case MODE_PHONE_SYMBOLS:
				    			return R.xml.kbd_phone_symbols_5;
				    		default:
				    			break;
				    		}
				    		if (mInternationalKeyboardId.equals("azerty")) {
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				    				return R.xml.azerty_standard;
				    			}
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				    				return R.xml.azerty_tablet5;
				    			}
				    			break;
				    		}
				    		if (mInternationalKeyboardId.equals("force_qwerty")) {
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				    				return R.xml.fqwerty_standard;
				    			}
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				    				return R.xml.fqwerty_tablet5;
				    			}
				    			break;
				    		}
				    		if (mInternationalKeyboardId.equals("spanish")) {
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				    				return R.xml.spanish_standard;
				    			}
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				    				return R.xml.spanish_tablet5;
				    			}
				    			break;
				    		}
				    		if (mInternationalKeyboardId.equals("russian")) {
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				    				return R.xml.russian_standard;
				    			}
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				    				return R.xml.russian_tablet5;
				    			}
				    			break;
				    		}
				    		if (isScandinavianOrGermanKeyboard(mInternationalKeyboardId)) {
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				    				return R.xml.scandinavian_standard;
				    			}
				    			if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				    				return R.xml.scandinavian_tablet5;
				    			}
				    			break;
				    		}
				    		if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				    			return R.xml.qwerty_standard;
				    		}
				    		if (mInputMethodService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				    			return R.xml.qwerty_tablet5;
				    		}
				    		break;

						default:
							return R.xml.qwerty_large;
	    		}

        		// tablet5 layouts
        		switch (mode) {
	    		// Reached from THUMB_TABLET5, and from QWERTY_TABLET5 in an orientation that is
	    		// neither portrait nor landscape.
	    		case MODE_SYMBOLS:
	    			return R.xml.symbols_tablet5;
	    		case MODE_PHONE:
	    			return R.xml.kbd_phone_5;
	    		case MODE_SYMBOLS_SHIFTED:
	    			return R.xml.symbols_shift_tablet5;
	    		case MODE_PHONE_SYMBOLS:
	    			return R.xml.kbd_phone_symbols_5;
	    		default:
	    			return mInternationalKeyboardId.equals("azerty") ? R.xml.azerty_tablet5 : 
	    			mInternationalKeyboardId.equals("force_qwerty") ? R.xml.fqwerty_tablet5 :
					mInternationalKeyboardId.equals("spanish") ? R.xml.spanish_tablet5 :
					mInternationalKeyboardId.equals("russian") ? R.xml.russian_tablet5 :
					isScandinavianOrGermanKeyboard(mInternationalKeyboardId) ? R.xml.scandinavian_tablet5 : R.xml.qwerty_tablet5;
	    		}
        	}

        	// compact tablet layouts
        	switch (mode) {
    		// Reached by break compactTablet from the two compact tablet ids, and from
    		// TABLET7_LARGE_SPLIT outside portrait and landscape.
    		case MODE_SYMBOLS:
    			return R.xml.symbols_compact_tablet;
    		case MODE_PHONE:
    			return R.xml.kbd_phone_7;
    		case MODE_SYMBOLS_SHIFTED:
    			return R.xml.symbols_shift_compact_tablet;
    		case MODE_PHONE_SYMBOLS:
    			return R.xml.kbd_phone_symbols_7;
    		default:
    			// No russian variant exists here, so "russian" gets the qwerty compact tablet
    			// layout.
    			return mInternationalKeyboardId.equals("azerty") ? R.xml.azerty_compact_tablet : 
    			mInternationalKeyboardId.equals("force_qwerty") ? R.xml.fqwerty_compact_tablet :
				mInternationalKeyboardId.equals("spanish") ? R.xml.spanish_compact_tablet :
				isScandinavianOrGermanKeyboard(mInternationalKeyboardId) ? R.xml.scandinavian_compact_tablet :
				LatinIME.one_shiftkey ? R.xml.qwerty_compact_tablet_wo_rshift : R.xml.qwerty_compact_tablet;
        	}
		} catch (NullPointerException npe)
		{
			
			Log.w(TAG, npe.toString() );
		}

		// Reached only after a caught NullPointerException, since every path in the try returns.
		return R.xml.qwerty_large;
	}
    
	/**
	 * Builds a keyboard straight from a layout id and model name, bypassing the cache and
	 * KeyboardId, and shows it. Only THUMB_LARGE and THUMB_COMPACT do anything. Their chains know
	 * azerty, spanish and the Scandinavian and German names, and use qwerty for the rest.
	 */
	private void changeLatinKeyboard(int keyboardtype, String keyboardmodel){
	    	
	    	switch(keyboardtype){
	    	case THUMB_LARGE:
	    		try
	    		{
	    			LatinKeyboard newKeyboard = keyboardmodel.equals("azerty") ? new LatinKeyboard(mInputMethodService, R.xml.azerty_large) : 
			    		keyboardmodel.equals("spanish") ? new LatinKeyboard(mInputMethodService, R.xml.spanish_large) : 
			    			isScandinavianOrGermanKeyboard(keyboardmodel) ? new LatinKeyboard(mInputMethodService, R.xml.scandinavian_large) : new LatinKeyboard(mInputMethodService, R.xml.qwerty_large);
	    			
	        setKeyboard(newKeyboard);
	    		} catch (NullPointerException npe)
	    		{
	    			Log.w(TAG, npe.toString() );
	    		}
	        break;
	    	
	    	case THUMB_COMPACT:
	    		try
	    		{
	        LatinKeyboard newKeyboard = keyboardmodel.equals("azerty") ? new LatinKeyboard(mInputMethodService, R.xml.azerty_compact) : 
	        	keyboardmodel.equals("spanish") ? new LatinKeyboard(mInputMethodService, R.xml.spanish_compact) : 
		    		isScandinavianOrGermanKeyboard(keyboardmodel) ? new LatinKeyboard(mInputMethodService, R.xml.scandinavian_compact) : new LatinKeyboard(mInputMethodService, R.xml.qwerty_compact);
		        
	        setKeyboard(newKeyboard);
	        
	    		} catch (NullPointerException npe)
	    		{
	    			Log.w(TAG, npe.toString() );
	    		}
	    	break;
	    	}
	    }  
    
	
	/**
	 * Exact, case-sensitive match against five names. For example, "swedish" is true and "Swedish"
	 * is false.
	 */
	private boolean isScandinavianOrGermanKeyboard(String keyboardmodel ){
		
		return keyboardmodel.equals("swedish") ? true : 
		   		keyboardmodel.equals("norwegian") ? true : 
    			keyboardmodel.equals("german") ? true :    				    
    			keyboardmodel.equals("danish") ? true :
				keyboardmodel.equals("finnish") ? true : false;
	}
    
    /**
     * Reacts to preference changes in groups: theme, settings key, layout and international
     * keyboard, keys that only need a redraw flag, one-handed operation, custom layouts and
     * backgrounds, and speech feedback. A key can match more than one group;
     * "international_keyboard" both rebuilds the keyboard and sets mRefreshKeyboard.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	// A theme change swaps the view without forcing, then flags a refresh.
    	if (KeyboardSwitcher.PREF_KEYBOARD_THEME.equals(key)) {
            changeLatinKeyboardView(
            		sharedPreferences.getString(key, DEFAULT_THEME_ID), false);
            mRefreshKeyboard=true; 
        } else if ("settings_key".equals(key)) {
            // The settings key appears or disappears through the keyboard mode, so the flag is
            // recomputed and the view recreated.
            updateSettingsKeyState(sharedPreferences);
            recreateInputView();
        } else if (PREF_KEYBOARD_LAYOUT.equals(key) || PREF_INT_KEYBOARD.equals(key)) {
        	// Reads both values whichever of the two changed. It then clears the custom
        	// combination, so getKeyboardLayout uses mLayoutId instead of the orientation
        	// preferences.
        	mLayoutId = Integer.valueOf(sharedPreferences.getString(PREF_KEYBOARD_LAYOUT, DEFAULT_LAYOUT_ID));
        	mInternationalKeyboardId = sharedPreferences.getString(
                    PREF_INT_KEYBOARD, DEFAULT_INT_KEYBOARD);
        		LatinIME.custom_layout_combi = false;
        		// The text keyboard is set first, with an id built from the new layout.
        		// makeKeyboards(true) then empties the cache and remakes the symbols and toolbar
        		// ids for that layout.
        		setKeyboardMode(MODE_TEXT, mImeOptions, mEnableVoice);
        		makeKeyboards(true);
        	
        	// A layout change turns one-handed mode off unless mChangingQWERTYforOneHandedKB
        	// marked it as part of a one-handed change. That flag is used once and reset.
        	if(LatinIME.mOneHandedEnabled == true) {
            	if(mChangingQWERTYforOneHandedKB == false) {
            		LatinIME.mOneHandedEnabled = false;
            	} else {
            		mChangingQWERTYforOneHandedKB = false;	 
            	}
            }
            
        }
        
        // these settings only need the keyboard to be refreshed
        if( key.equals("height_keyboard_portrait")
        		|| key.equals("height_keyboard_landscape")
        		|| key.equals("height_bottom_row")
        		|| key.equals("show_cursor_row")
        		|| key.equals("height_cursor_row")
        		|| key.equals("width_keys_portrait")
        		|| key.equals("width_keys_landscape")
        		|| key.equals("vertical_space_keys")
        		|| key.equals("horizontal_space_keys")
        		|| key.equals("one_shiftkey")
        		|| key.equals("international_keyboard")
                || key.equals("textsize_factor")
                || key.equals("secsymbolsize_factor")
                || key.equals("autocompletion_spacebar")
                || key.equals("one_handed_side")
                || key.equals("one_handed_gap")
                || key.equals("color_font_suggestion_composing")
                || key.equals("custom_color_font_suggestion_composing")
                || key.equals("color_font_suggestion_recommended")
                || key.equals("custom_color_font_suggestion_recommended")
                || key.equals("color_font_suggestion_alternatives")
                || key.equals("custom_color_font_suggestion_alternatives"))
        {	
        	// These settings only change how existing layouts are drawn, so only the refresh flag
        	// is raised.
        	mRefreshKeyboard=true; 
        } else if (key.equals("one_handed_operation")) {
        	// LatinIME.comingFromDialog suppresses one refresh and is reset as it is consumed.
        	if(LatinIME.comingFromDialog == false)        	
        		mRefreshKeyboard=true;
        	else
        		LatinIME.comingFromDialog = false;
        } else if (key.equals("custom_layout_combination")
        		|| key.equals("portrait_layout")
        		|| key.equals("landscape_layout")
        		|| key.equals("custom_sec_characters")
        		|| key.contains("Sec")||key.equals("custom_qwerty")
        		|| key.equals("custom_qwertz")
        		|| key.equals("custom_background")
        		|| key.equals("custom_background_path")) {
        	// All custom flags are reread from preferences, whichever key matched; any key
        	// containing "Sec" also lands here. The keyboard is then rebuilt as for a layout
        	// change.
        	LatinIME.customBackground = sharedPreferences.getBoolean("custom_background", false);
        	LatinIME.customBackgroundPath = sharedPreferences.getString("custom_background_path",null);
        	LatinIME.custom_layout_combi = sharedPreferences.getBoolean("custom_layout_combination", false);
        	LatinIME.custom_qwerty = sharedPreferences.getBoolean("custom_qwerty", false);
        	LatinIME.custom_qwertz = sharedPreferences.getBoolean("custom_qwertz", false);
        	
        	setKeyboardMode(MODE_TEXT, mImeOptions, mEnableVoice);
        	makeKeyboards(true);
        	// As with one-handed operation, a change coming from a dialog consumes
        	// comingFromDialog instead of raising the refresh flag.
        	if(LatinIME.comingFromDialog == false) 
    			mRefreshKeyboard=true;
    		else
    			LatinIME.comingFromDialog = false;
        	
        }
        
        // Turning speech feedback on asks for a refresh. Turning it off drops the service's
        // text-to-speech object.
        if(key.equals("text_to_speech_feedback")) {
        	LatinIME.mUseTextToSpeechFeedback = sharedPreferences.getBoolean("text_to_speech_feedback", false);
        	if(LatinIME.mUseTextToSpeechFeedback == true) {
        		mRefreshKeyboard = true;
        	} else {
        		LatinIME.mTts = null;
        	}
        }
    }
    
	/**
	 * False when there is no view.
	 */
	public boolean isBlackSym() {
		return mInputView!=null && mInputView.getSymbolColorScheme()==CHAR_THEME_COLOR_BLACK;
	}
	
    private int getCharColorId() {
        return isBlackSym() ? CHAR_THEME_COLOR_BLACK : CHAR_THEME_COLOR_WHITE;
    }
    
    /**
     * Needs a view with a keyboard, and applies to whichever keyboard the view shows now.
     */
    public void showCompletionIndicator(boolean mShowCompletionIndicator) {
        LatinKeyboardView keyboardView = getInputView();
        LatinKeyboard keyboard = (LatinKeyboard) keyboardView.getKeyboard();
        keyboard.setShowCompletionIndicator(mShowCompletionIndicator);
    }
    
    /**
     * Acts only on a real change. It stores the new state, the keyboard returns the key to redraw,
     * and the view invalidates it. Keyboards built later also take the stored value.
     */
    public void onAutoCompletionStateChanged(boolean isAutoCompletion) {
        if (isAutoCompletion != mIsAutoCompletionActive) {
            LatinKeyboardView keyboardView = getInputView();
            mIsAutoCompletionActive = isAutoCompletion;
            keyboardView.invalidateKey(((LatinKeyboard) keyboardView.getKeyboard())
                            .onAutoCompletionStateChanged(isAutoCompletion));
        }
    }

    /**
     * Cache key for built keyboards, made of the layout resource, keyboard mode, shift-lock flag
     * and voice flag. Two ids with the same four values are equal and share one cached keyboard.
     */
    private static class KeyboardId {
        public final int mXml;
        public final int mKeyboardMode;
        public final boolean mEnableShiftLock;
        private final int mHashCode;
        public final boolean mHasVoice;

        public KeyboardId(int xml, int mode, boolean enableShiftLock, boolean hasVoice) {
            mXml = xml;
            mKeyboardMode = mode;
            mEnableShiftLock = enableShiftLock;
            mHasVoice = hasVoice;
            // The hash is computed once from the same four fields that equals compares, so it
            // stays consistent with equals.
            mHashCode = Arrays.hashCode(new Object[] {
                    xml,
                    mode,
                    enableShiftLock,
                    hasVoice
            });
        }

        /**
         * Used for phone keyboards: mode 0 and no shift lock, which keeps them out of
         * ALPHABET_MODES.
         */
        public KeyboardId(int xml, boolean hasVoice) {
            this (xml, 0, false, hasVoice);
        }

        @Override
        public boolean equals(Object other) {
            // instanceof is false for null, so equals(null) returns false.
            return other instanceof KeyboardId && equals((KeyboardId) other);
        }

        private boolean equals(KeyboardId other) {
            return other.mXml == mXml
                    && other.mKeyboardMode == mKeyboardMode
                    && other.mEnableShiftLock == mEnableShiftLock
                    && other.mHasVoice == mHasVoice;
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }
    }

    /**
     * Shows the settings key when the preference is set to always show, or to auto with more than
     * one enabled input method. An unset preference counts as always hide.
     */
    private void updateSettingsKeyState(SharedPreferences prefs) {
        Resources resources = mInputMethodService.getResources();
        String settingsKeyMode = prefs.getString(
                "settings_key", 
                resources.getString(R.string.settings_key_mode_always_hide));

        // The preference holds the text of these string resources, so it is compared with the
        // resolved strings.
        if (settingsKeyMode.equals(resources.getString(R.string.settings_key_mode_always_show))
                || (settingsKeyMode.equals(
                        resources.getString(R.string.settings_key_mode_auto)) 
                        && LatinIMEUtil.hasMultipleEnabledIMEs(mInputMethodService))) {
            mHasSettingsKey = true;
        } else {
            mHasSettingsKey = false;
        }
    }    
    
    /**
     * Records the current layout id for getPreviousLayout.
     */
    public void setPreviousLayout() {
    	mPreviousLayoutId = mLayoutId;
    }
    
    public int getPreviousLayout() {
    	return mPreviousLayoutId;
    }
    
    public int getPreviousCustomPortraitLayout() {
    	return mPreviousCustomPortraitLayoutId;
    }

    /**
     * Parses the portrait_layout preference, or DEFAULT_LAYOUT_ID when it is unset. A non-numeric
     * value makes Integer.parseInt throw NumberFormatException.
     */
    public void setPreviousCustomPortraitLayout() {
    	String previousLayout = prefs.getString("portrait_layout", DEFAULT_LAYOUT_ID);
    	mPreviousCustomPortraitLayoutId = Integer.parseInt(previousLayout);
    }
}
