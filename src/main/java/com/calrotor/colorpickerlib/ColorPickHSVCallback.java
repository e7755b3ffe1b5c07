package com.calrotor.colorpickerlib;

/**
 * Receives each color change as a three-element HSV array.
 */
public interface ColorPickHSVCallback {

    /**
     * Get new changed color's HSV information.
     * @param newColor  1. hue<br/>
     *                  2. saturation<br/>
     *                  3. value
     */
    void onChangeColor(float[] newColor);
}
