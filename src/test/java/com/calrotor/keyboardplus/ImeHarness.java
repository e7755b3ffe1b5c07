/*
 * Test helper that runs the LatinIME service against a real EditText under Robolectric, doing by
 * hand the steps the platform would take. It focuses the field, creates the service, binds and
 * starts input through the input method interface, then creates and starts the input view. Tests
 * find keys by code on the current keyboard and tap them with down and up touch events at their
 * centres. The main looper is drained after each step so posted work has run before assertions.
 * Typed text is read back from the field, and started() pulls launched activities from the
 * application's record.
 */
package com.calrotor.keyboardplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts LatinIME for a text field of an activity as Android does, and types on its keyboard
 * view by touching each key's centre.
 */
public class ImeHarness {
    public final Activity activity;
    public final EditText field;
    public final LatinIME ime;
    /**
     * Filled in by the field's onCreateInputConnection and passed again by restart, so later
     * starts see the same input type and options.
     */
    public final EditorInfo info = new EditorInfo();
    /**
     * Container below the field into which view() moves the keyboard view, so that the view
     * belongs to the activity's window.
     */
    private final FrameLayout holder;

    public ImeHarness(int inputType) {
        // Android gives the focused app's window focus; key events from the keyboard need it.
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        field = new EditText(activity);
        field.setInputType(inputType);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(field);
        holder = new FrameLayout(activity);
        root.addView(holder);
        activity.setContentView(root);
        // The field is focused before its input connection is made, as it would be on a device.
        field.requestFocus();
        ime = Robolectric.buildService(LatinIME.class).create().get();
        InputConnection ic = field.onCreateInputConnection(info);
        InputMethod im = (InputMethod) ime.onCreateInputMethodInterface();
        // The calls follow the platform's order: bind the connection, start input on it, then
        // create the input view and start it.
        im.bindInput(new InputBinding(ic, null, 0, 0));
        im.startInput(ic, info);
        ime.onCreateInputView();
        ime.onStartInputView(info, false);
        // Runs everything the start-up steps posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    public ImeHarness() {
        this(InputType.TYPE_CLASS_TEXT);
    }

    /** Starts input in the field again, as when it gets the keyboard once more. */
    public void restart() {
        // Passes restarting=true. Tests call this after changing preferences that are expected to
        // take effect on the next start of input.
        ime.onStartInputView(info, true);
    }

    /** The keyboard view, shown under the field (a view takes touches once in a window). */
    public LatinKeyboardView view() {
        // After a theme change the switcher can hand back a new view, so the view is fetched on
        // every call and moved into the holder when it is not already there.
        LatinKeyboardView view = KeyboardSwitcher.getInstance().getInputView();
        if (view.getParent() != holder) {
            // A view can have only one parent, so it is detached from its current parent before
            // being added.
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            holder.removeAllViews();
            holder.addView(view);
            ShadowLooper.idleMainLooper();
        }
        return view;
    }

    public LatinKeyboard keyboard() {
        return (LatinKeyboard) view().getKeyboard();
    }

    /**
     * Matches only a key's primary code and returns the first such key, or null; for example,
     * key('q') on the phone keypad is null.
     */
    public Keyboard.Key key(int code) {
        for (Keyboard.Key key : keyboard().getKeys()) {
            if (key.codes[0] == code) return key;
        }
        return null;
    }

    public void touch(Keyboard.Key key) {
        LatinKeyboardView view = view();
        // Key coordinates are relative to the keyboard, so the view's padding is added. A key at
        // x=0 with width 40 and left padding 5 is touched at x=25.
        float x = key.x + key.width / 2f + view.getPaddingLeft();
        float y = key.y + key.height / 2f + view.getPaddingTop();
        // Down and up at the same spot 10 ms apart make a tap, well short of a long press.
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    public void press(int code) {
        Keyboard.Key key = key(code);
        // Fails the test with the missing code rather than a NullPointerException inside touch.
        if (key == null) throw new AssertionError("no key " + code + " on the keyboard");
        touch(key);
    }

    /** Types the text, pressing shift before each capital letter. */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            if (Character.isUpperCase(c)) {
                // -1 is the shift key. Keys are still found by their lowercase primary code, so
                // 'A' becomes shift followed by 'a'.
                press(-1);
                c = Character.toLowerCase(c);
            }
            press(c);
        }
    }

    /** The next activity the program started of the given class, skipping others. */
    public static Intent started(Class<?> activity) {
        Intent next;
        // Started activities are taken in order, and any of another class are dropped. The result
        // is null when none of the wanted class remains.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !activity.getName().equals(next.getComponent().getClassName())) {
        }
        return next;
    }

    public String text() {
        return field.getText().toString();
    }
}
