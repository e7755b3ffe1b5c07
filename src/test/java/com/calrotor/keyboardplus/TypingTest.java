/*
 * Types "Hi there" through the keyboard harness and checks that the field then holds exactly that
 * text.
 */
package com.calrotor.keyboardplus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypingTest {
    @Test
    public void typedKeysLandInTheField() {
        ImeHarness h = new ImeHarness();
        h.type("Hi there");
        assertEquals("Hi there", h.text());
    }
}
