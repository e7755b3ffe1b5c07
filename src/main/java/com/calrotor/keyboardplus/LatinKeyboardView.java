/*
 * Extends the base keyboard view with theme backgrounds, one-handed width, long-press remapping
 * and touch filtering. Each touch goes first to a gesture detector, where a left fling sends a
 * special code. It then passes a jump filter that drops long sudden moves and puts synthetic up
 * and down events in their place, and finally reaches the base view. On release, a language-change
 * direction reported by the keyboard sends a next- or previous-language code and cancels the
 * touch. setKeyboard must run before the jump filter can drop anything, and both background
 * loading and drawing retry after OutOfMemoryError through the shared GC helper.
 */
package com.calrotor.keyboardplus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.MotionEvent;

import com.calrotor.keyboardplus.utilities.MemoryWarning;

import java.util.List;

public class LatinKeyboardView extends LatinKeyboardBaseView {
    final static boolean DEBUG_AUTO_PLAY = false;
    final static boolean DEBUG_LINE = false;

    /**
     * Negative codes keep these special actions apart from character codes, which are zero or
     * more; each one is delivered through the listener's onKey like a character.
     */
    static final int KEYCODE_OPTIONS = -100;
    static final int KEYCODE_OPTIONS_LONGPRESS = -101;
    static final int KEYCODE_VOICE = -102;

    static final int KEYCODE_F1 = -103;
    static final int KEYCODE_NEXT_LANGUAGE = -104;
    static final int KEYCODE_PREV_LANGUAGE = -105;

    public static final int KEYCODE_SHORTCUTS = -106;
    static final int KEYCODE_TOOLBAR = -107;
    static final int KEYCODE_REGULARKB = -108;
    static final int KEYCODE_THUMBKB = -109;
    static final int KEYCODE_EDIT_TBKEY = -110;
    static final int KEYCODE_SMALLKB = -111;

    static final int KEYCODE_RETURN = 10;

    /**
     * Theme background images are read from this directory by changeBackground, as the name plus
     * "_bg.png".
     */
    public static final String File_DIR="/data/data/com.calrotor.keyboardplus/files/";

    private static final int MSG_TOUCH_DOWN = 1;
    private static final int MSG_TOUCH_UP = 2;

    private Bitmap mBuffer;
    private Canvas mCanvas;
    private boolean mDrawPending;
    private Paint mPaint;
    private final String TAG = "Thumb Keyboard";
    private final boolean DEBUG = DEBUG_AUTO_PLAY;

    private Drawable mBackground;
    private Keyboard mPhoneKeyboard;
    private int mLastX;
    private int mLastY;
    private boolean mDisableDisambiguation;
    /**
     * Squared jump distance in pixels. Starting at Integer.MAX_VALUE means no move can exceed it,
     * so nothing is dropped until setKeyboard sets a real value.
     */
    private int mJumpThresholdSquare = Integer.MAX_VALUE;
    /**
     * A y position three quarters down the keyboard; a jump is filtered only when its start or its
     * end lies above this line.
     */
    private int mLastRowY;
    /**
     * True from the first dropped move until the next up event; while it is set, every move is
     * swallowed.
     */
    private boolean mDroppingEvents;
    private boolean mDownDelivered;
    Handler mHandler2;

    private final Rect mDirtyRect = new Rect();
    private boolean mKeyboardChanged;
    private Keyboard.Key mInvalidatedKey;

    static final int MEDIUM = 2;
    static final int LOW = 3;
    static final int HIGH = 1;

    /**
     * Fling limits in pixels: a left fling must travel more than 120 horizontally and drift no
     * more than 250 vertically.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    /**
     * Minimum horizontal fling speed for a left swipe, in the pixels per second that
     * GestureDetector reports.
     */
    private int mSwipeLeftThresholdVelocicity = 500;
    private int mSwipeRightThresholdVelocicity = 4000;

    private GestureDetector mGestureDetector;
    private Context mContext;

    LatinKeyboard.LatinKey[] mDrawableKeys;

    private boolean mPlaying;
    private String mStringToPlay;
    private int mStringIndex;
    /**
     * Keys indexed by their first code when that code lies in 0..255; filled by findKeys.
     */
    private Keyboard.Key[] mAsciiKeys = new Keyboard.Key[256];
    /**
     * Set after a long press has sent a key's third code.
     */
    static boolean mLongPressSecCharacter;
    /**
     * Holds the toolbar key whose long press is being reported, because the onKey call for it
     * carries no key data.
     */
    static LatinKeyboard.LatinKey toolbarkey = null;
    SharedPreferences prefs;

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;
        // onTouchEvent feeds every touch to this detector, which is how left flings are seen.
        mGestureDetector = new GestureDetector(context, new MyGestureDetector());

    }

    public void setPhoneKeyboard(Keyboard keyboard) {
        mPhoneKeyboard = keyboard;
    }

    /**
     * Sets the view background. With customBackground on, the image comes from its path; otherwise
     * a theme name picks an image from File_DIR, and a theme with no match leaves the background
     * as it is.
     */
    public void changeBackground() {
        // Resets the GC helper's try count so this load starts fresh; the count reaching 3 is what
        // opens the memory warning below.
        LatinIMEUtil.GCUtils.getInstance().reset();
        boolean successfulloaded = true;
        // Allows up to eight attempts. The flag is cleared after a pass without error so the loop
        // ends; after an error it takes the value tryGCOrWait returns, and a false return stops
        // retrying.
        for (int i = 0; i < 8; i++) {
            if (!successfulloaded)
                break;
            try {
                String mBackgroundFile = "";
                if (LatinIME.customBackground) {
                    // With a custom background but no path, nothing is set.
                    if (LatinIME.customBackgroundPath != null)
                        this.setBackgroundDrawable(Drawable.createFromPath(LatinIME.customBackgroundPath));
                } else {
                    String currentTheme = KeyboardSwitcher.mCurrentTheme;
                    if (KeyboardSwitcher.mCurrentTheme.equals("vivid"))
                        mBackgroundFile = "vivid_bg";
                    else if (KeyboardSwitcher.mCurrentTheme.equals("vivid_red"))
                        mBackgroundFile = "vivid_red_bg";
                    else if (KeyboardSwitcher.mCurrentTheme.equals("vivid_blue"))
                        mBackgroundFile = "vivid_blue_bg";
                    else if (KeyboardSwitcher.mCurrentTheme.equals("vivid_green"))
                        mBackgroundFile = "vivid_green_bg";
                    else if (KeyboardSwitcher.mCurrentTheme.equals("vivid_orange"))
                        mBackgroundFile = "vivid_orange_bg";
                    else if (KeyboardSwitcher.mCurrentTheme.equals("vivid_pink"))
                        mBackgroundFile = "vivid_pink_bg";
                    else if (KeyboardSwitcher.mCurrentTheme.equals("vivid_purple"))
                        mBackgroundFile = "vivid_purple_bg";
                    else if (KeyboardSwitcher.mCurrentTheme.equals("vivid_yellow"))
                        mBackgroundFile = "vivid_yellow_bg";
                    else if (currentTheme.contains("plain"))
                        mBackgroundFile = currentTheme + "_bg";
                    else if (currentTheme.equals("wood"))
                        mBackgroundFile = currentTheme + "_bg";
                    else if (currentTheme.equals("honeycomb2"))
                        mBackgroundFile = currentTheme + "_bg";
                    else if (currentTheme.contains("honeycomb_"))
                        mBackgroundFile = currentTheme + "_bg";
                    // An empty name means the theme matched no case. For example, theme "wood"
                    // gives "wood_bg", loaded from File_DIR + "wood_bg.png", and any theme
                    // containing "plain" or "honeycomb_" maps the same way.
                    if (!mBackgroundFile.equals("")) {
                        this.setBackgroundDrawable(Drawable
                                .createFromPath(LatinKeyboardView.File_DIR
                                        + mBackgroundFile + ".png"));
                    }
                }
                successfulloaded = false;
            } catch (OutOfMemoryError oom) {
                successfulloaded = LatinIMEUtil.GCUtils.getInstance().tryGCOrWait(
                        "background out of memory exception", oom);
                // On the third GC try a warning activity opens; FLAG_ACTIVITY_NEW_TASK lets
                // startActivity work from a context that is not an Activity.
                if (LatinIMEUtil.GCUtils.getInstance().mGCTryCount == 3) {

                    Intent warningintent = new Intent();
                    warningintent.setClass(this.mContext, MemoryWarning.class);
                    warningintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.mContext.startActivity(warningintent);
                }
            } catch (InflateException ie) {
                // Inflate failures are retried the same way but never open the warning.
                successfulloaded = LatinIMEUtil.GCUtils.getInstance().tryGCOrWait(
                        "background out of memory exception", ie);
            }
        }

    }

    @Override
    public void setPreviewEnabled(boolean previewEnabled) {
        if (getKeyboard() == mPhoneKeyboard) {
            // Phone uses its own key previews
            super.setPreviewEnabled(false);
        } else {
            super.setPreviewEnabled(previewEnabled);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a keyboard, the view is only as large as its padding.
        if (mKeyboard == null) {
            setMeasuredDimension(getPaddingLeft() + getPaddingRight(),
                    getPaddingTop() + getPaddingBottom());
        } else {
            int width;

            // In one-handed mode the width is the stored screen width instead of the keyboard's
            // minimum width.
            if (LatinIME.mOneHandedEnabled
                    && LatinKeyboard.isKeyboardsUsingOneHanded(mContext
                    .getResources()))
                width = LatinIME.resolution_width;
            else
                width = mKeyboard.getMinWidth();

            width = width + getPaddingLeft() + getPaddingRight();
            // If the parent offers less than the wanted width plus a 10 pixel margin, the offered
            // size is used. With 490 wanted, an offer of 480 gives 480, while an offer of 800
            // keeps 490.
            if (MeasureSpec.getSize(widthMeasureSpec) < width + 10)
                width = MeasureSpec.getSize(widthMeasureSpec);

            setMeasuredDimension(width, mKeyboard.getHeight()
                    + getPaddingTop() + getPaddingBottom());
        }
    }

    @Override
    public void setKeyboard(Keyboard newKeyboard) {
        Keyboard oldKeyboard = getKeyboard();
        if (oldKeyboard instanceof LatinKeyboard) {
            // Reset old keyboard state before switching to new keyboard.
            ((LatinKeyboard) oldKeyboard).keyReleased();
        }
        super.setKeyboard(newKeyboard);
        // The threshold is one seventh of the keyboard width, squared so that handleSuddenJump can
        // compare squared distances. Width 700 gives 100, stored as 10000.
        mJumpThresholdSquare = newKeyboard.getMinWidth() / 7;
        mJumpThresholdSquare = mJumpThresholdSquare * mJumpThresholdSquare;
        // Integer math: a height of 400 puts the line at y 300.
        mLastRowY = newKeyboard.getHeight() * 3 / 4;
        setKeyboardLocal(newKeyboard);
    }

    /**
     * Remaps long presses by key. Options, the phone '0', keys with a third code, toolbar keys and
     * return each send their own code, and every other key goes to the base view. The key is cast
     * to LatinKey without a check, so it must be one.
     */
    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {
        boolean ret = true;
        LatinKeyboard.LatinKey key = (LatinKeyboard.LatinKey) popupKey;
        int primaryCode = key.codes[0];
        if (primaryCode == KEYCODE_OPTIONS)
            ret = invokeOnKey(KEYCODE_OPTIONS_LONGPRESS);
        else if (primaryCode == '0'
                && getKeyboard() == mPhoneKeyboard)
            ret = invokeOnKey('+');

        else if (key.thirdCode != 0 && !TextUtils.equals(key.label, ".") && LatinIME.mDigits_and_symbols_on_longpress) {
            // This branch runs when the key has a third code, its label is not "." and the
            // digits-and-symbols setting is on. The sent code has LONGPRESS_OFFSET added, while
            // codes carries the plain third code; ret stays true.
            int[] codes = {key.thirdCode};
            getOnKeyboardActionListener().onKey(key.thirdCode + LatinIME.LONGPRESS_OFFSET, codes, -1, -1);
            mLongPressSecCharacter = true;
        } else if (key.toolbarKeyNr != 0) {
            // The pressed toolbar key is stored in the static field before its long press is sent.
            LatinKeyboardView.toolbarkey = key;
            getOnKeyboardActionListener().onKey(LatinIME.KEYCODE_TOOLBAR_KEY_LONGPRESS, null, -1, -1);
            invalidate();
        } else if (primaryCode == KEYCODE_RETURN)
            ret = invokeOnKey(-427);
        else
            ret = super.onLongPress(key);
        return ret;
    }

    /**
     * Sends the code with no codes array and -1 coordinates, and always reports the long press as
     * handled.
     */
    private boolean invokeOnKey(int primaryCode) {
        getOnKeyboardActionListener().onKey(primaryCode, null, -1, -1);
        return true;
    }

    /**
     * On a shifted alpha LatinKeyboard, uppercases labels of one or two characters that start
     * lowercase. "q" becomes "Q" and "th" becomes "TH", while "abc" or "1a" come back unchanged.
     */
    @Override
    protected CharSequence adjustCase(CharSequence label) {
        Keyboard keyboard = getKeyboard();
        if (keyboard.isShifted() && keyboard instanceof LatinKeyboard
                && ((LatinKeyboard) keyboard).isAlphaKeyboard()
                && !TextUtils.isEmpty(label)
                && label.length() < 3
                && Character.isLowerCase(label.charAt(0)))
            label = label.toString().toUpperCase();

        return label;
    }

    /**
     * Returns false and changes nothing when the current keyboard is not a LatinKeyboard.
     */
    public boolean setShiftLocked(boolean shiftLocked) {
        Keyboard keyboard = getKeyboard();
        if (keyboard instanceof LatinKeyboard) {
            ((LatinKeyboard) keyboard).setShiftLocked(shiftLocked);
            // Shift has been locked, redraw icon for the shift key.
            invalidateAllKeys();
            return true;
        }
        return false;
    }

    /**
     * Returns true when the event was consumed here and must not reach the base view. The last
     * position is recorded for every event, except while disambiguation is off, when the method
     * returns before updating it.
     */
    private boolean handleSuddenJump(MotionEvent me) {
        final int action = me.getAction();
        final int x = (int) me.getX();
        final int y = (int) me.getY();
        boolean result = false;

        // Multi-touch disables the jump filtering until the next up event.
        if (me.getPointerCount() > 1)
            mDisableDisambiguation = true;
        if (mDisableDisambiguation) {
            if (action == MotionEvent.ACTION_UP)
                mDisableDisambiguation = false;
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDroppingEvents = false;
                mDisableDisambiguation = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // With threshold 10000 and the line at 300, a move from (100,100) to (100,250)
                // gives 22500, which exceeds 10000 and starts above the line, so it is dropped. A
                // move between two points both at y 300 or more is never dropped.
                final int distanceSquare = (mLastX - x) * (mLastX - x)
                        + (mLastY - y) * (mLastY - y);
                if (distanceSquare > mJumpThresholdSquare
                        && (mLastY < mLastRowY || y < mLastRowY)) {
                    // Suddenly moved into the space bar or bottom row area from
                    // a
                    // higher row.
                    // This is not user's intention. Drop this event.
                    if (!mDroppingEvents) {
                        // Only the first dropped move sends the synthetic up. It releases the key
                        // pressed at the last accepted position.
                        mDroppingEvents = true;
                        // Send an up event at the last position
                        final MotionEvent cancel = MotionEvent.obtain(
                                me.getEventTime(), me.getEventTime(),
                                MotionEvent.ACTION_UP, mLastX, mLastY,
                                me.getMetaState());
                        // The event goes straight to the base class handler, so it skips this
                        // filter and the gesture detector.
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    result = true;
                } else if (mDroppingEvents)
                    result = true;
                break;
            case MotionEvent.ACTION_UP:
                // When a dropped stroke ends, a synthetic down is sent at the release point.
                // Because result stays false, the real up then reaches the base view, so the touch
                // ends as a tap where the finger lifted.
                if (mDroppingEvents) {
                    final MotionEvent translated = MotionEvent.obtain(
                            me.getEventTime(), me.getEventTime(),
                            MotionEvent.ACTION_DOWN, x, y, me.getMetaState());
                    super.onTouchEvent(translated);
                    translated.recycle();
                    mDroppingEvents = false;
                }
                break;
        }
        mLastX = x;
        mLastY = y;
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // The detector sees every event, dropped ones included, and its return value is ignored,
        // so a fling never stops normal key handling.
        mGestureDetector.onTouchEvent(me);

        // The cast requires the current keyboard to be a LatinKeyboard.
        final LatinKeyboard keyboard = (LatinKeyboard) getKeyboard();
        boolean result;
        if (handleSuddenJump(me))
            result = true;
        else {
            // Release key states in case we were in the middle of a
            // composition.
            if (me.getAction() == MotionEvent.ACTION_DOWN)
                keyboard.keyReleased();
            if (me.getAction() == MotionEvent.ACTION_UP) {
                // A direction of 1 sends the next-language code and any other non-zero value sends
                // the previous one; mLastX and mLastY hold the last position handleSuddenJump
                // recorded.
                int direction = keyboard.getLanguageChangeDirection();
                if (direction != 0) {
                    getOnKeyboardActionListener()
                            .onKey(
                                    direction == 1 ? KEYCODE_NEXT_LANGUAGE
                                            : KEYCODE_PREV_LANGUAGE, null,
                                    mLastX, mLastY);

                    // The caller's event is changed in place to a cancel, so the base view
                    // receives a cancel instead of a release.
                    me.setAction(MotionEvent.ACTION_CANCEL);
                    keyboard.keyReleased();
                    return super.onTouchEvent(me);
                }
            }
            result = super.onTouchEvent(me);
        }

        return result;
    }

    private void setKeyboardLocal(Keyboard k) {
    }

    /**
     * Stores each key whose first code is 0 to 255 in mAsciiKeys. When two keys share a code, the
     * later one in the list wins, and the array is not cleared first.
     */
    private void findKeys() {
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (int i = 0; i < keys.size(); i++) {
            int code = keys.get(i).codes[0];
            if (code >= 0 && code <= 255)
                mAsciiKeys[code] = keys.get(i);
        }
    }

    public void startPlaying(String s) {
    }

    /**
     * Retries drawing after OutOfMemoryError the way changeBackground retries loading: up to eight
     * passes, ending after a clean draw or when tryGCOrWait returns false.
     */
    @Override
    public void draw(Canvas c) {
        LatinIMEUtil.GCUtils.getInstance().reset();
        boolean successfulDrawn = true;
        for (int i = 0; i < 8; i++) {
            if (!successfulDrawn)
                break;
            try {
                super.draw(c);
                successfulDrawn = false;
            } catch (OutOfMemoryError oom) {

                successfulDrawn = LatinIMEUtil.GCUtils.getInstance().tryGCOrWait(
                        "LatinKeyboardView", oom);
            }
        }

    }

    /**
     * Turns a leftward fling into code -426 sent to the action listener, and returns true only
     * then.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean result = false;
            try {
                // Example: start (400,100), end (200,130), velocityX -900. The drift of 30 passes,
                // and the 200 pixel travel and speed of 900 exceed 120 and 500, so -426 is sent.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > mSwipeLeftThresholdVelocicity) {
                    Log.v("TEST", "Left Swipe");
                    getOnKeyboardActionListener().onKey(-426, null, -1, -1);
                    result = true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > mSwipeRightThresholdVelocicity) {
                    // left to right swipe: no action
                }
            } catch (Exception e) {
            }

            // An exception in the checks or in onKey is swallowed, and result stays false.
            return result;
        }
    }

}
