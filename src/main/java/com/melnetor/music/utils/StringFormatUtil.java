/*
 * Copies description into a SpannableStringBuilder and colors the first occurrence of searchTitle
 * with a ForegroundColorSpan. It returns null when either string is empty or the term does not
 * occur, so callers must handle null.
 */
package com.melnetor.music.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

public class StringFormatUtil {
	public static SpannableStringBuilder getFormatColorText(String description,
			String searchTitle, int color) {
		SpannableStringBuilder style = TextUtils.isEmpty(description) ? null : new SpannableStringBuilder(description);
		CharacterStyle charaStyle = new ForegroundColorSpan(color);//需要变色（高亮）的字体颜色
		if (TextUtils.isEmpty(description) || TextUtils.isEmpty(searchTitle)) {
			style = null;
		} else {
			if (description.contains(searchTitle)) {
				// Only the first match is colored: for "abcab" and "ab" the span covers 0 to 2.
				int start = description.indexOf(searchTitle);
				int end = start + searchTitle.length();
				style.setSpan(charaStyle, start, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				style = null;
			}
		}
		return style;
	}
}
