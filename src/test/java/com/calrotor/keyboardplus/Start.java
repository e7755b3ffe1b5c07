/*
 * Uses the "start" system property to open either an activity or the keyboard under native
 * graphics, so drawing yields real pixels. A name that loads as a class is treated as a screen,
 * and anything else is typed into a multi-line text field. Either view is measured to the screen
 * width with a height cap, then drawn into a PNG.
 */
package com.calrotor.keyboardplus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the program the way Android does (README: "Start"). Given text (-Dstart="Hi there"),
 * it starts LatinIME for a multi-line text field, types the text by touching the keyboard's keys, prints
 * the field and saves the keyboard as target/keyboard.png. Given an activity class
 * (-Dstart=com.calrotor.keyboardplus.preferences.LatinIMESettings), it starts that screen,
 * prints its texts and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Without the property, "Hello world" is typed.
        String what = System.getProperty("start", "Hello world");
        Class<?> screen = null;
        try {
            // A name that fails to load as a class leaves screen null, which selects typing.
            screen = Class.forName(what);
        } catch (ClassNotFoundException e) {
            // not a class: text to type
        }
        if (screen != null) {
            // A loadable class that is not an Activity makes asSubclass throw ClassCastException.
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            // Idling runs posted work so the screen is complete before it is measured and drawn.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            layout(root, 1200);
            printTexts(root);
            save(root, "target/screen.png");
        } else {
            ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            h.type(what);
            System.out.println("Field: " + h.text());
            View view = h.view();
            layout(view, 2000);
            save(view, "target/keyboard.png");
        }
    }

    private static void layout(View view, int maxHeight) {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        // The width is fixed to the display width, while the height may be anything up to
        // maxHeight. A view drawn before any layout would have zero size, and createBitmap rejects
        // zero.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static void printTexts(View view) {
        // Depth-first walk that prints only non-empty TextViews, EditTexts included, in view
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, String file) throws Exception {
        // The bitmap matches the laid-out size, so layout must run first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
