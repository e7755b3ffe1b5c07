/*
 * Decorates a typed or picked word with spans for the input connection's composing text. At class
 * load, SuggestionSpan, its five-argument constructor and four of its static constants are looked
 * up by reflection through CompatUtils, and a failed lookup leaves that field null. Each method
 * first checks the fields it needs and returns the input unchanged if any is null or the text is
 * empty. Otherwise it reuses the input when it is already Spannable, so the caller's object gains
 * the span, or wraps it in a SpannableString, then spans the whole text.
 */
package com.calrotor.keyboardplus.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SuggestionSpan;
import android.util.Log;

import com.calrotor.keyboardplus.SuggestionSpanPickedNotificationReceiver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SuggestionSpanUtils {

	public static final String ACTION_SUGGESTION_PICKED = "android.text.style.SUGGESTION_PICKED";
	public static final String SUGGESTION_SPAN_PICKED_HASHCODE = "hashcode";
	public static final String SUGGESTION_SPAN_PICKED_BEFORE = "before";
	public static final String SUGGESTION_SPAN_PICKED_AFTER = "after";

	private static final String TAG = SuggestionSpanUtils.class.getSimpleName();

	/**
	 * These lookups run in static initializer order: the constructor and fields depend on
	 * CLASS_SuggestionSpan, and the OBJ_ values depend on the Field objects, so reordering them
	 * would read fields that are still null.
	 */
	private static final Class<?> CLASS_SuggestionSpan = CompatUtils.getClass(
			"android.text.style.SuggestionSpan");
	private static final Class<?>[] INPUT_TYPE_SuggestionSpan = new Class<?>[] {
			Context.class, Locale.class, String[].class, int.class, Class.class };
	private static final Constructor<?> CONSTRUCTOR_SuggestionSpan =
			CompatUtils.getConstructor(CLASS_SuggestionSpan, INPUT_TYPE_SuggestionSpan);

	public static final Field FIELD_FLAG_EASY_CORRECT = CompatUtils.getField(
			CLASS_SuggestionSpan, "FLAG_EASY_CORRECT");
	public static final Field FIELD_FLAG_MISSPELLED = CompatUtils.getField(
			CLASS_SuggestionSpan, "FLAG_MISSPELLED");
	public static final Field FIELD_FLAG_AUTO_CORRECTION = CompatUtils.getField(
			CLASS_SuggestionSpan, "FLAG_AUTO_CORRECTION");
	public static final Field FIELD_SUGGESTIONS_MAX_SIZE = CompatUtils.getField(
			CLASS_SuggestionSpan, "SUGGESTIONS_MAX_SIZE");

	/**
	 * Passing null as the target object reads a static field, and the value is boxed so a missing
	 * field can be told apart from a real flag value of zero.
	 */
	public static final Integer OBJ_FLAG_EASY_CORRECT =
			(Integer) CompatUtils.getFieldValue(null, null, FIELD_FLAG_EASY_CORRECT);
	public static final Integer OBJ_FLAG_MISSPELLED =
			(Integer) CompatUtils.getFieldValue(null, null, FIELD_FLAG_MISSPELLED);
	public static final Integer OBJ_FLAG_AUTO_CORRECTION =
			(Integer) CompatUtils.getFieldValue(null, null, FIELD_FLAG_AUTO_CORRECTION);
	public static final Integer OBJ_SUGGESTIONS_MAX_SIZE =
			(Integer) CompatUtils.getFieldValue(null, null, FIELD_SUGGESTIONS_MAX_SIZE);
	
    /**
     * Only the class and constructor are checked here; the OBJ_ constants are checked separately
     * by each method.
     */
    public static final boolean SUGGESTION_SPAN_IS_SUPPORTED =
    		CLASS_SuggestionSpan != null && CONSTRUCTOR_SuggestionSpan != null;

	
    private SuggestionSpanUtils() {
		// This utility class is not publicly instantiable.
	}

	/**
	 * Marks the whole text bold and gray instead of attaching a SuggestionSpan, but it still
	 * returns the text unchanged unless every reflected constant was found.
	 */
	public static CharSequence getTextWithAutoCorrectionIndicatorUnderline(
			Context context, CharSequence splitText) {
		if(TextUtils.isEmpty(splitText) || CONSTRUCTOR_SuggestionSpan == null) {
			return splitText;
		}
		if (OBJ_FLAG_AUTO_CORRECTION == null || OBJ_SUGGESTIONS_MAX_SIZE == null ||
				OBJ_FLAG_MISSPELLED == null || OBJ_FLAG_EASY_CORRECT == null) {
			return splitText;
		}
		
		Spannable spannable;
		if (splitText instanceof Spannable) {
			spannable = (Spannable) splitText;
		}
		else {
			spannable = new SpannableString(splitText);
		}
		
		// SuggestionSpan constructor arguments; no SuggestionSpan is attached here.
		final Object[] suggestionSpanArgs = new Object[] {
				context, null /* locale */,
				new String[0] /* suggestions */,
				OBJ_FLAG_AUTO_CORRECTION.intValue() /* flags */,
				null /* notificationTargetClass*/ };
		
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(0x9E, 0x9E, 0x9E));
		StyleSpan ss = new StyleSpan(Typeface.BOLD);

		// SPAN_COMPOSING marks the styling as part of the composing region, and
		// EXCLUSIVE_EXCLUSIVE keeps characters typed at either edge unstyled.
		spannable.setSpan(ss, 0, splitText.length(),
				((Spanned.SPAN_COMPOSING|Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)));
		spannable.setSpan(fcs, 0, splitText.length(),
				((Spanned.SPAN_COMPOSING|Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)));
		return spannable;
	}
	
	
	/**
	 * Calls the SuggestionSpan constructor directly; a non-null CONSTRUCTOR_SuggestionSpan shows
	 * the class exists at run time.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static CharSequence getTextWithIndicator(
			Context context, CharSequence splitText) {
		if(TextUtils.isEmpty(splitText) || CONSTRUCTOR_SuggestionSpan == null ||
				OBJ_SUGGESTIONS_MAX_SIZE == null) {
			return splitText;
		}
		
		Spannable spannable;
		if (splitText instanceof Spannable) {
			spannable = (Spannable) splitText;
		}
		else {
			spannable = new SpannableString(splitText);
		}
		
		// The only suggestion offered is the text itself.
		String[] suggestions = new String[]{splitText.toString()};	
		SuggestionSpan suggestionSpan = new SuggestionSpan(context, 
				suggestions, SuggestionSpan.FLAG_AUTO_CORRECTION);
		
		if(spannable.length() == 0) {
			Log.w(TAG, "Suggestion span was not created.");
		}
		else {
			// EXCLUSIVE_INCLUSIVE lets characters appended at the end join the span, while text
			// inserted before the start does not.
			spannable.setSpan(suggestionSpan, 0, splitText.length(),
					(Spanned.SPAN_COMPOSING|Spanned.SPAN_EXCLUSIVE_INCLUSIVE));
			
			splitText = spannable;
		}
		
		return splitText;
	}
	
	/**
	 * Builds the span through the reflected constructor with no flags and no notification target,
	 * so it also works where the class is reached only by reflection.
	 */
	public static CharSequence getTextWithSuggestionSpan(
			Context context, CharSequence pickedWord,
			List<CharSequence> suggestedWords, boolean typedWordValid) {
		if(!typedWordValid || TextUtils.isEmpty(pickedWord) ||
				CONSTRUCTOR_SuggestionSpan == null ||
				suggestedWords == null  || suggestedWords.size() == 0 ||
				OBJ_SUGGESTIONS_MAX_SIZE == null) {
			return pickedWord;
		}

		Spannable spannable;
		if (pickedWord instanceof Spannable) {
			spannable = (Spannable) pickedWord;
		}
		else {
			spannable = new SpannableString(pickedWord);
		}
		
		final List<String> suggestionsList = new ArrayList<String>();
		for (int i = 0; i < suggestedWords.size(); ++i) {
			// The limit is checked before each add, so skipped duplicates do not count: with a
			// limit of 2, picked word the and suggestions the, then, they, them, the list becomes
			// then, they.
			if (suggestionsList.size() >= OBJ_SUGGESTIONS_MAX_SIZE) {
				break;
			}
			
			final CharSequence word = suggestedWords.get(i);
			
			// TextUtils.equals compares characters, so the picked word is never offered as its own
			// alternative; a null entry passes this test and then throws at toString.
			if (!TextUtils.equals(pickedWord, word)) {
				suggestionsList.add(word.toString());
			}
		}
		
		final Object suggestionSpan = CompatUtils.newInstance(
				CONSTRUCTOR_SuggestionSpan, context, null /* locale */,
				suggestionsList.toArray(new String[suggestionsList.size()]) /* suggestions */,
				0 /* flags */,
				null /* notificationTargetClass*/ );
		// A null result from CompatUtils.newInstance leaves pickedWord returned as plain text.
		if (suggestionSpan != null) {
			spannable.setSpan(
					suggestionSpan, 0, pickedWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			pickedWord = spannable;
		}
		return pickedWord;
	}  
	
	/**
	 * Same filtering as getTextWithSuggestionSpan, but sets FLAG_AUTO_CORRECTION and names
	 * SuggestionSpanPickedNotificationReceiver as the class notified when a suggestion is picked.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static CharSequence getTextWithAutoCorrectionSuggestionSpan(
			Context context, CharSequence pickedWord,
			List<CharSequence> suggestedWords, boolean typedWordValid) {
		if(!typedWordValid || TextUtils.isEmpty(pickedWord) ||
				CONSTRUCTOR_SuggestionSpan == null ||
				suggestedWords == null  || suggestedWords.size() == 0 ||
				OBJ_SUGGESTIONS_MAX_SIZE == null) {
			return pickedWord;
		}

		Spannable spannable;
		if (pickedWord instanceof Spannable) {
			spannable = (Spannable) pickedWord;
		}
		else {
			spannable = new SpannableString(pickedWord);
		}
		
		final List<String> suggestionsList = new ArrayList<String>();
		for (int i = 0; i < suggestedWords.size(); ++i) {
			if (suggestionsList.size() >= OBJ_SUGGESTIONS_MAX_SIZE) {
				break;
			}
			
			final CharSequence word = suggestedWords.get(i);
			
			if (!TextUtils.equals(pickedWord, word)) {
				suggestionsList.add(word.toString());
			}
		}
		
		// A false typedWordValid returns before this point, so only words reported valid receive
		// alternatives.
		SuggestionSpan suggestionSpan = new SuggestionSpan(context, null /* locale */,
				 suggestionsList.toArray(new String[suggestionsList.size()]), SuggestionSpan.FLAG_AUTO_CORRECTION, SuggestionSpanPickedNotificationReceiver.class);

		if (suggestionSpan != null) {
			spannable.setSpan(
					suggestionSpan, 0, pickedWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			pickedWord = spannable;
		}
		return pickedWord;
	}
	
	/**
	 * Same as getTextWithAutoCorrectionSuggestionSpan but flagged FLAG_EASY_CORRECT instead of
	 * auto-correction.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static CharSequence getTextWithEasyCorrectSuggestionSpan(
			Context context, CharSequence pickedWord,
			List<CharSequence> suggestedWords, boolean typedWordValid) {
		if(!typedWordValid || TextUtils.isEmpty(pickedWord) ||
				CONSTRUCTOR_SuggestionSpan == null ||
				suggestedWords == null  || suggestedWords.size() == 0 ||
				OBJ_SUGGESTIONS_MAX_SIZE == null) {
			return pickedWord;
		}

		Spannable spannable;
		if (pickedWord instanceof Spannable) {
			spannable = (Spannable) pickedWord;
		}
		else {
			spannable = new SpannableString(pickedWord);
		}
		
		final List<String> suggestionsList = new ArrayList<String>();
		for (int i = 0; i < suggestedWords.size(); ++i) {
			if (suggestionsList.size() >= OBJ_SUGGESTIONS_MAX_SIZE) {
				break;
			}
			
			final CharSequence word = suggestedWords.get(i);
			
			if (!TextUtils.equals(pickedWord, word)) {
				suggestionsList.add(word.toString());
			}
		}
		
		// With FLAG_EASY_CORRECT, the editor may offer these alternatives even though the span is
		// not marked as an auto-correction.
		SuggestionSpan suggestionSpan = new SuggestionSpan(context, null /* locale */,
				 suggestionsList.toArray(new String[suggestionsList.size()]), SuggestionSpan.FLAG_EASY_CORRECT, SuggestionSpanPickedNotificationReceiver.class);

		if (suggestionSpan != null) {
			spannable.setSpan(
					suggestionSpan, 0, pickedWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			pickedWord = spannable;
		}
		return pickedWord;
	}
	
    
}
