/*
 * Renders the keyboard view into a bitmap and checks pixel colours, to confirm that custom key
 * colours and background images from preferences are actually drawn. draw() measures the view at
 * screen width and lays it out before drawing, face() samples one point on a key, and writePng()
 * makes small solid-colour images to serve as backgrounds. Preferences persist across calls within
 * a test, so each test writes the settings it relies on before reading the view again.
 */
package com.calrotor.keyboardplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes drawing to a Canvas produce real pixels that getPixel can read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardDrawingTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static Bitmap draw(View view) {
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        // The width is exactly the screen's, and the height is anything up to 2000 px, so the view
        // chooses its own height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        // Layout gives the view its bounds; without it, draw would have no size to work with.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A point of the key's face away from its label and secondary character. */
    private static int face(Bitmap bitmap, Keyboard.Key key) {
        // Samples one fifth of the way across and four fifths of the way down; a key at (0,0)
        // sized 100x80 is sampled at (20,64).
        return bitmap.getPixel(key.x + key.width / 5, key.y + key.height * 4 / 5);
    }

    private static String writePng(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        // A 4x4 image of one colour, so any pixel read back is that colour. PNG is lossless, so
        // the colour survives the round trip; the quality argument does not affect PNG.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void customKeyColourIsDrawnOnLetterKeysOnly() {
        ImeHarness h = new ImeHarness();
        Bitmap plain = draw(h.view());
        prefs.edit().putBoolean("custom_color", true).putBoolean("custom_color_letterkey", true)
                .putInt("color_letterkey", Color.GREEN).commit();
        // The view is asked for again after the preference change and drawn a second time.
        Bitmap custom = draw(h.view());
        assertEquals(Color.GREEN, face(custom, h.key('q')));
        assertNotEquals(Color.GREEN, face(plain, h.key('q')));
        // -1 is the shift key, a non-letter key. Its face must look the same in both drawings,
        // which limits the custom colour to letter keys.
        assertEquals(face(plain, h.key(-1)), face(custom, h.key(-1)));
    }

    @Test
    public void themeBackgroundComesFromItsDownloadedFileOrTheCustomImage() throws Exception {
        // The file is written before the harness starts, in the view's download directory, under a
        // name derived from the theme.
        writePng(new File(LatinKeyboardView.File_DIR, "wood_bg.png"), Color.rgb(120, 60, 10));
        ImeHarness h = new ImeHarness();
        prefs.edit().putString("theme", "wood").commit();
        // Setting only the theme preference is expected to make the view's background the file's
        // bitmap.
        assertEquals(Color.rgb(120, 60, 10),
                ((BitmapDrawable) h.view().getBackground()).getBitmap().getPixel(0, 0));

        String custom = writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "bg.png"),
                Color.rgb(10, 20, 200));
        prefs.edit().putString("custom_background_path", custom).putBoolean("custom_background", true)
                .commit();
        // changeBackground is called explicitly. Once the custom background is on, its image is
        // expected to replace the theme's file.
        h.view().changeBackground();
        assertEquals(Color.rgb(10, 20, 200),
                ((BitmapDrawable) h.view().getBackground()).getBitmap().getPixel(0, 0));
    }
}
