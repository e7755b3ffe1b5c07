/*
 * Draws every key itself, while KeyboardView keeps touch handling, long press, popups and
 * previews. Style attributes are read once in the constructor. Custom colours are read from the
 * default preferences on every onDraw, so a changed setting shows on the next redraw. setKeyboard
 * keeps its own reference for onDraw. onTouchEvent records the pointer count of each event before
 * the framework handles it.
 */
package com.calrotor.keyboardplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Keyboard view of the themes: KeyboardView handles touch, long press, popups and previews, and
 * this view draws the keys in the theme's colours (or the custom ones), each letter key with its
 * secondary character.
 */
public class LatinKeyboardBaseView extends KeyboardView {
    /**
     * The keyboard's listener: besides the framework's calls, it takes keys sent with the
     * position of the touch.
     */
    public interface OnKeyboardActionListener extends KeyboardView.OnKeyboardActionListener {
        /**
         * LatinIME implements this; its plain onKey forwards here with -1, -1 as the position.
         */
        void onKey(int primaryCode, int[] keyCodes, int x, int y);
    }

    /**
     * Null until setKeyboard; onDraw draws nothing while it is null.
     */
    protected Keyboard mKeyboard;

    private final Drawable mKeyBackground;
    private final int mKeyTextSize;
    private final int mLabelTextSize;
    private final int mKeyTextColor;
    private final int mModifierKeyTextColor;
    private final int mSymbolColorScheme;
    private final int mCandidateColorNormal;
    private final int mCandidateColorRecommended;
    private final int mCandidateColorOther;
    private final Typeface mKeyTextStyle;
    private final Paint mPaint = new Paint();
    private int mPointerCount;

    public LatinKeyboardBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LatinKeyboardBaseView(Context context, AttributeSet attrs, int defStyle) {
        // The two-argument form keeps the framework's keyboard view style.
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LatinKeyboardBaseView,
                defStyle, 0);
        mKeyBackground = a.getDrawable(R.styleable.LatinKeyboardBaseView_keyBackground);
        // 18 and 14 pixels are used when the theme lacks these attributes; the smaller size is for
        // multi-character labels and secondary characters.
        mKeyTextSize = a.getDimensionPixelSize(R.styleable.LatinKeyboardBaseView_keyTextSize, 18);
        mLabelTextSize = a.getDimensionPixelSize(R.styleable.LatinKeyboardBaseView_labelTextSize, 14);
        mKeyTextColor = a.getColor(R.styleable.LatinKeyboardBaseView_keyTextColor, Color.WHITE);
        // Modifier keys fall back to the normal key text colour.
        mModifierKeyTextColor = a.getColor(R.styleable.LatinKeyboardBaseView_modifierKeyTextColor,
                mKeyTextColor);
        mSymbolColorScheme = a.getInt(R.styleable.LatinKeyboardBaseView_symbolColorScheme, 0);
        mCandidateColorNormal = a.getColor(R.styleable.LatinKeyboardBaseView_candidateNormalColor,
                Color.WHITE);
        mCandidateColorRecommended = a.getColor(
                R.styleable.LatinKeyboardBaseView_candidateRecommendedColor, Color.WHITE);
        mCandidateColorOther = a.getColor(R.styleable.LatinKeyboardBaseView_candidateOtherColor,
                Color.GRAY);
        // The style number becomes the platform's default typeface in that style.
        mKeyTextStyle = Typeface.defaultFromStyle(
                a.getInt(R.styleable.LatinKeyboardBaseView_keyTextStyle, Typeface.NORMAL));
        // The typed array is released here and must not be used afterwards.
        a.recycle();
        mPaint.setAntiAlias(true);
        // Centre alignment makes the x given to drawText the middle of the label.
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void setKeyboard(Keyboard keyboard) {
        mKeyboard = keyboard;
        super.setKeyboard(keyboard);
    }

    @Override
    protected OnKeyboardActionListener getOnKeyboardActionListener() {
        // The cast throws ClassCastException if the listener set is not of the extended interface.
        return (OnKeyboardActionListener) super.getOnKeyboardActionListener();
    }

    /**
     * Returns the label unchanged here; onDraw passes every label through it.
     */
    protected CharSequence adjustCase(CharSequence label) {
        return label;
    }

    public int getCandidateColorNormal() {
        return mCandidateColorNormal;
    }

    public int getCandidateColorRecommended() {
        return mCandidateColorRecommended;
    }

    public int getCandidateColorOther() {
        return mCandidateColorOther;
    }

    /** 0 for white key symbols, 1 for black ones. */
    public int getSymbolColorScheme() {
        return mSymbolColorScheme;
    }

    public Typeface getKeyTextTypeface() {
        return mKeyTextStyle;
    }

    public boolean hasDistinctMultitouch() {
        return true;
    }

    /** Keys are typed on release, never by sliding from one key to the next. */
    public boolean isInSlidingKeyInput() {
        return false;
    }

    /** The fingers down in the last touch event. */
    public int getPointerCount() {
        return mPointerCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Recorded before super handles the event, so listeners it calls see the count for this
        // event.
        mPointerCount = me.getPointerCount();
        return super.onTouchEvent(me);
    }

    private static boolean isLetterKey(Keyboard.Key key) {
        return key.label != null && key.label.length() == 1
                && Character.isLetter(key.label.charAt(0));
    }

    /** The custom colour under key, or the given default when custom colours are off for it. */
    private static int customColor(SharedPreferences prefs, String key, int def) {
        // Both the master "custom_color" switch and the per-item "custom_" switch must be on; if
        // either is off, the default is used.
        return prefs.getBoolean("custom_color", false) && prefs.getBoolean("custom_" + key, false)
                ? prefs.getInt(key, def) : def;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mKeyboard == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default keeps the key text colour's RGB and sets its alpha to 0x99, so white
        // 0xFFFFFFFF becomes 0x99FFFFFF.
        int secondaryColor = customColor(prefs, "color_font_secondary_symbol",
                (mKeyTextColor & 0x00ffffff) | 0x99000000);
        // 0 means no tint, so a custom colour of exactly 0 also draws the untinted background.
        int letterKeyColor = customColor(prefs, "color_letterkey", 0);
        int otherKeyColor = customColor(prefs, "color_otherkey", 0);
        int letterTextColor = customColor(prefs, "color_font_letterkey", mKeyTextColor);
        int otherTextColor = customColor(prefs, "color_font_otherkey", mModifierKeyTextColor);
        for (Keyboard.Key key : mKeyboard.getKeys()) {
            boolean letter = isLetterKey(key);
            // Each key is drawn with the origin at its top-left corner; restore undoes the
            // translation before the next key.
            canvas.save();
            canvas.translate(key.x + getPaddingLeft(), key.y + getPaddingTop());
            if (mKeyBackground != null) {
                // Gives the background its pressed or normal look for this key.
                mKeyBackground.setState(key.getCurrentDrawableState());
                mKeyBackground.setBounds(0, 0, key.width, key.height);
                int keyColor = letter ? letterKeyColor : otherKeyColor;
                if (keyColor != 0) {
                    // SRC_ATOP tints only the drawable's visible pixels and keeps its shape.
                    mKeyBackground.setColorFilter(keyColor, PorterDuff.Mode.SRC_ATOP);
                } else {
                    // The one background drawable serves every key, so the previous key's tint
                    // must be cleared.
                    mKeyBackground.clearColorFilter();
                }
                mKeyBackground.draw(canvas);
            }
            if (key.label != null) {
                String label = adjustCase(key.label).toString();
                mPaint.setTypeface(mKeyTextStyle);
                mPaint.setTextSize(label.length() > 1 ? mLabelTextSize : mKeyTextSize);
                mPaint.setColor(letter ? letterTextColor : otherTextColor);
                // The baseline centres the text vertically: height 100, ascent -30 and descent 8
                // give (100 + 30 - 8) / 2 = 61.
                canvas.drawText(label, key.width / 2f,
                        (key.height - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
            } else if (key.icon != null) {
                // The icon is centred at its intrinsic size and is not scaled to the key.
                int left = (key.width - key.icon.getIntrinsicWidth()) / 2;
                int top = (key.height - key.icon.getIntrinsicHeight()) / 2;
                key.icon.setBounds(left, top, left + key.icon.getIntrinsicWidth(),
                        top + key.icon.getIntrinsicHeight());
                key.icon.draw(canvas);
            }
            // Only single-letter keys with a nonzero secondary character show it, small, in the
            // top-right corner.
            if (letter && key instanceof LatinKeyboard.LatinKey
                    && ((LatinKeyboard.LatinKey) key).thirdCode != 0) {
                mPaint.setTextSize(mLabelTextSize * 0.7f);
                mPaint.setColor(secondaryColor);
                canvas.drawText(String.valueOf((char) ((LatinKeyboard.LatinKey) key).thirdCode),
                        key.width - mLabelTextSize * 0.6f, mLabelTextSize * 0.8f, mPaint);
            }
            canvas.restore();
        }
    }
}
