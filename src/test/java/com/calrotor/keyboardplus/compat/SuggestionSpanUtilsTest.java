/*
 * Robolectric tests of SuggestionSpanUtils. Each helper takes a word and returns it with spans
 * added: a bold grey style, or one SuggestionSpan whose suggestions and flags depend on the
 * helper. When there is nothing to mark, the helper hands back the very same object. The last test
 * sends ACTION_SUGGESTION_PICKED to this package and looks for the "before -> after" line a
 * receiver is expected to log.
 */
package com.calrotor.keyboardplus.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SuggestionSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuggestionSpanUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Requires exactly one SuggestionSpan over the whole text and returns it; the Spanned cast
     * fails on a plain String, so it suits only marked results.
     */
    private static SuggestionSpan span(CharSequence text) {
        SuggestionSpan[] spans = ((Spanned) text).getSpans(0, text.length(), SuggestionSpan.class);
        assertEquals(1, spans.length);
        return spans[0];
    }

    private static List<CharSequence> words(String... words) {
        // Copies into an ArrayList because Arrays.asList is fixed size and a test appends to the
        // list.
        return new ArrayList<CharSequence>(Arrays.asList(words));
    }

    @Test
    public void autoCorrectionIndicatorIsBoldGrey() {
        Spanned text = (Spanned) SuggestionSpanUtils.getTextWithAutoCorrectionIndicatorUnderline(context, "word");
        // Both spans are looked up over all four characters of "word".
        assertEquals(Typeface.BOLD, text.getSpans(0, 4, StyleSpan.class)[0].getStyle());
        assertEquals(Color.rgb(0x9E, 0x9E, 0x9E), text.getSpans(0, 4, ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void indicatorIsOneAutoCorrectionSpanOfTheText() {
        SuggestionSpan span = span(SuggestionSpanUtils.getTextWithIndicator(context, "word"));
        assertArrayEquals(new String[] {"word"}, span.getSuggestions());
        assertEquals(SuggestionSpan.FLAG_AUTO_CORRECTION, span.getFlags());
    }

    @Test
    public void suggestionSpansOfferTheOtherWordsUpToTheirMaximum() {
        SuggestionSpan plain = span(SuggestionSpanUtils.getTextWithSuggestionSpan(context, "teh",
                words("the", "teh", "ten"), true));
        // The typed word is left out and the others keep their order: the, teh, ten gives the,
        // ten; a plain span carries no flags.
        assertArrayEquals(new String[] {"the", "ten"}, plain.getSuggestions());
        assertEquals(0, plain.getFlags());

        List<CharSequence> many = words("teh");
        // The list holds teh plus SUGGESTIONS_MAX_SIZE + 3 other words; teh is dropped and the
        // rest are cut to the maximum from the front, so with Android's limit of 5 this keeps w0
        // to w4.
        for (int i = 0; i < SuggestionSpan.SUGGESTIONS_MAX_SIZE + 3; i++) many.add("w" + i);
        SuggestionSpan auto = span(SuggestionSpanUtils.getTextWithAutoCorrectionSuggestionSpan(context, "teh",
                many, true));
        assertEquals(SuggestionSpan.SUGGESTIONS_MAX_SIZE, auto.getSuggestions().length);
        assertEquals("w0", auto.getSuggestions()[0]);
        assertEquals(SuggestionSpan.FLAG_AUTO_CORRECTION, auto.getFlags());

        SuggestionSpan easy = span(SuggestionSpanUtils.getTextWithEasyCorrectSuggestionSpan(context, "teh",
                words("tea"), true));
        assertArrayEquals(new String[] {"tea"}, easy.getSuggestions());
        assertEquals(SuggestionSpan.FLAG_EASY_CORRECT, easy.getFlags());
    }

    @Test
    public void inputComesBackUnchangedWhenThereIsNothingToMark() {
        String word = "teh";
        // assertSame checks identity: each call must return its input object itself, not a copy.
        // The cases are an empty word, false as the last argument, and an empty or null suggestion
        // list.
        assertSame("", SuggestionSpanUtils.getTextWithAutoCorrectionIndicatorUnderline(context, ""));
        assertSame("", SuggestionSpanUtils.getTextWithIndicator(context, ""));
        assertSame(word, SuggestionSpanUtils.getTextWithSuggestionSpan(context, word, words("the"), false));
        assertSame(word, SuggestionSpanUtils.getTextWithAutoCorrectionSuggestionSpan(context, word,
                Collections.<CharSequence>emptyList(), true));
        assertSame(word, SuggestionSpanUtils.getTextWithEasyCorrectSuggestionSpan(context, word, null, true));
        assertSame("", SuggestionSpanUtils.getTextWithSuggestionSpan(context, "", words("the"), true));
    }

    @Test
    public void pickedSuggestionReachesTheDeclaredReceiver() {
        // setPackage makes the broadcast explicit to this app, and the idle call lets Robolectric
        // deliver it on the main looper before the log is read.
        context.sendBroadcast(new Intent(SuggestionSpanUtils.ACTION_SUGGESTION_PICKED)
                .setPackage(context.getPackageName())
                .putExtra(SuggestionSpanUtils.SUGGESTION_SPAN_PICKED_BEFORE, "teh")
                .putExtra(SuggestionSpanUtils.SUGGESTION_SPAN_PICKED_AFTER, "the"));
        ShadowLooper.idleMainLooper();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.contains("teh -> the");
        }
        assertTrue(logged);
    }
}
