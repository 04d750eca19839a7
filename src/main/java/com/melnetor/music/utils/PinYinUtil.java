package com.melnetor.music.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * The sort letter of a title.
 */
public class PinYinUtil {
	/**
	 * The upper-case first letter; for a leading Chinese character the first letter of its
	 * pinyin; "#" for anything else, including an empty or null title. Leading spaces are skipped.
	 */
	public static String getHeadChar(String str) {
		if (str == null || str.trim().isEmpty()) {
			return "#";
		}
		char c = str.trim().charAt(0);
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyin != null && pinyin.length > 0 && !pinyin[0].isEmpty()) {
			c = pinyin[0].charAt(0);
		}
		c = Character.toUpperCase(c);
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}
}
