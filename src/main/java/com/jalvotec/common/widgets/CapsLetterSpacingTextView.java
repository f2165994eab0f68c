/*
 * A TextView that shows its text upper-cased and letter-spaced, while getText still returns the
 * text as set. Each setText stores the original and runs applyLetterSpacing. That method
 * upper-cases the text, restores the word SCiO and puts a non-breaking space between every pair of
 * characters. Each of those spaces is then narrowed to half width with a ScaleXSpan.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalvotec.common.utils.StringUtils;

public class CapsLetterSpacingTextView extends TextView {

	/**
	 * A non-breaking space, so the inserted gaps never become line breaks.
	 */
	private static final String SPACER = "\u00a0";

	/**
	 * Horizontal scale applied to each spacer; 0.5 makes it half as wide.
	 */
	private static final float LETTER_SPACING = 0.5f;

	// No initializer: it would run after TextView's constructor has set the XML text through
	// setText below, and wipe it before init reads it.
	private CharSequence originalText;

	public CapsLetterSpacingTextView(Context context) {
		// Without attributes there is no XML text to read, so init is skipped; later setText calls
		// are still spaced.
		super(context);
	}

	public CapsLetterSpacingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CapsLetterSpacingTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void setText(final CharSequence text, BufferType type) {
		originalText = text;
		applyLetterSpacing();
	}

	@Override
	public CharSequence getText() {
		return originalText;
	}

	private void init() {
		originalText = getText();
		applyLetterSpacing();
		this.invalidate();
	}

	private void applyLetterSpacing() {
		// Null, blank or null-word text, as judged by StringUtils.isEmpty, is shown unchanged and
		// without spans.
		if (originalText == null || StringUtils.isEmpty(originalText.toString())) {
			super.setText(originalText, BufferType.NORMAL);
			return;
		}
		String scioHandled = handleScio(originalText.toString().toUpperCase());
		StringBuilder builder = addSpacers(scioHandled);

		SpannableString finalText = spaceLetters(builder);

		super.setText(finalText, BufferType.SPANNABLE);
	}

	@NonNull
    private SpannableString spaceLetters(StringBuilder builder) {
		SpannableString finalText = new SpannableString(builder.toString());
		if (builder.toString().length() > 1) {
			// Spacers sit at every odd index: AB becomes A, space, B, with length 3, and only
			// index 1 is scaled.
			for (int i = 1; i < builder.toString().length(); i+=2) {
				finalText.setSpan(new ScaleXSpan(LETTER_SPACING),
						i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return finalText;
	}

	@NonNull
    private StringBuilder addSpacers(String originalText) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < originalText.length(); i++) {
			builder.append("" + originalText.charAt(i));
			if (i + 1 < originalText.length()) {
				builder.append(SPACER);
			}
		}
		return builder;
	}

	@NonNull
    private String handleScio(String text) {
		// Matches only whole words split on single spaces, so a word such as SCIO followed by a
		// comma is not matched.
		String[] split = text.split(" ");
		boolean scioFound = false;

		for (int i = 0; i < split.length; i++) {
			if (split[i].equals("SCIO")) {
				split[i] = "SCiO";
				scioFound = true;
			}
		}

		// Without a match the text is returned as is, so the split and rejoin below never touch
		// other spacing.
		if (!scioFound) {
			return text;
		}

		String result = "";

		for (int i = 0; i < split.length; i++) {
			result += split[i];

			if (i + 1 < split.length) {
				result += " ";
			}
		}
		return result;
	}
}
