/*
 * Lets the user pick a colour, starting from the colour passed in the "SelectedColor" extra, or
 * red when there is none. The starting colour is turned into HSV once and shown in the old-colour
 * view. Each touch on the colour field maps its position to a hue and a brightness at full
 * saturation and passes them to onChangeColor. onChangeColor stores the choice in the shared mHsv
 * array and refreshes the preview and the hex code. OK converts mHsv back to an int colour and
 * returns it; the other button finishes without setting a result.
 */
package com.calrotor.colorpickerlib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Colour picker: the colour field picks hue across and brightness down, the new colour shows
 * beside the old one, and OK hands it back as the "SelectedColor" extra.
 */
public class SuperdryColorPicker extends Activity implements ColorPickHSVCallback {
    public static final String SELECTED_COLOR = "SelectedColor";

    /**
     * Current choice as hue (0–360), saturation and value, each 0–1 apart from hue; onChangeColor
     * writes it and the OK button reads it.
     */
    private final float[] mHsv = new float[3];
    private View mNewColorView;
    private TextView mColorCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colorpickerlayout);
        int color = getIntent().getIntExtra(SELECTED_COLOR, Color.RED);
        Color.colorToHSV(color, mHsv);
        findViewById(R.id.pColor).setBackgroundColor(color);
        mNewColorView = findViewById(R.id.nColor);
        mColorCode = (TextView) findViewById(R.id.colorCode);

        View colorView = findViewById(R.id.colorView);
        int[] hues = new int[7];
        // Seven stops at hues 0, 60, … 360 repeat red at both ends, so the gradient matches the
        // touch mapping x * 360 across the full width.
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[] {i * 60f, 1f, 1f});
        }
        colorView.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, hues));
        colorView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Clamped to 0–1, so a drag past an edge keeps the end hue or brightness. For
                // example, a touch at x 150 on a 300-pixel field gives 0.5, which is hue 180.
                float x = Math.max(0f, Math.min(1f, event.getX() / v.getWidth()));
                float y = Math.max(0f, Math.min(1f, event.getY() / v.getHeight()));
                // Saturation is always 1 here, so the first touch drops the starting colour's
                // saturation. The top row gives value 1 and the bottom row gives value 0.
                onChangeColor(new float[] {x * 360f, 1f, 1f - y});
                return true;
            }
        });
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(SELECTED_COLOR, Color.HSVToColor(mHsv)));
                finish();
            }
        });
        findViewById(R.id.ng).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Shows the starting colour in the preview and its code before any touch.
        onChangeColor(mHsv.clone());
    }

    @Override
    public void onChangeColor(float[] newColor) {
        System.arraycopy(newColor, 0, mHsv, 0, 3);
        int color = Color.HSVToColor(mHsv);
        mNewColorView.setBackgroundColor(color);
        // The mask drops alpha, so opaque red 0xFFFF0000 shows as "#ff0000".
        mColorCode.setText(String.format("#%06x", color & 0xffffff));
    }
}
