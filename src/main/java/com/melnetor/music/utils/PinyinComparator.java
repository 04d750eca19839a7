/*
 * Orders songs for an alphabetical list by sort letter, then by title. "@" comes before all
 * letters and "#" after them, numbers within "#" compare by value, and Chinese characters compare
 * by pinyin reading. Both songs must be Mp3Info objects with non-null sortLetter and title, since
 * compare casts them and reads the fields directly.
 */
package com.melnetor.music.utils;

import com.xiami.sdk.entities.BaseSong;

import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 根据汉字和拼音进行排序 *
 */
public class PinyinComparator implements Comparator<BaseSong> {
    /**
     * 先按首字母，再按名字排序 *
     */
    public int compare(BaseSong o1, BaseSong o2) {
        String str1 = ((Mp3Info) o1).sortLetter;
        String str2 = ((Mp3Info) o2).sortLetter;
        // Different letters: "@" on either side takes first place and "#" last, e.g. A against #
        // gives -1 and @ against # gives -1; other pairs keep String order.
        int flag = str1.compareTo(str2);

        if (flag != 0) {
            if (str1.equals("@") || str2.equals("#")) {
                flag = -1;
            } else if (str1.equals("#") || str2.equals("@")) {
                flag = 1;
            }
        } else {
            // 相等，则根据名字来排序
            String letter = str1;
            String t1 = ((Mp3Info) o1).title;
            String t2 = ((Mp3Info) o2).title;

            // Within "#", titles are ordered by the first number they contain, e.g. 2 Song before
            // 10 Song; titles with no digits get Integer.MAX_VALUE and come after numbered ones,
            // and equal numbers strip leading digits and compare the rest.
            if (letter.equals("#")) {
                int int1 = intVal(t1);
                int int2 = intVal(t2);
                if (int1 != int2) {
                    return int1 < int2 ? -1 : 1;
                } else if (int1 != Integer.MAX_VALUE) {
                    t1 = leftNumTrim(t1);
                    t2 = leftNumTrim(t2);
                }
            }

            //根据字符比较
            int len = Math.min(t1.length(), t2.length());
            for (int i = 0; i < len; i++) {
                char c1 = t1.charAt(i);
                char c2 = t2.charAt(i);
                if (c1 != c2) {
                    if (c1 < 128 && c2 < 128) {
                        if (c1 < c2) {
                            return -1;
                        } else if (c1 > c2) {
                            return 1;
                        } else {
                            continue;
                        }
                    }

                    // If either character is outside ASCII, their first pinyin readings decide. A
                    // character with no reading (null array) sorts before one with a reading, and
                    // two without fall back to character order. Different characters with the same
                    // first reading count as equal, and the scan goes on.
                    String[] p1arr = PinyinHelper.toHanyuPinyinStringArray(c1);
                    String[] p2arr = PinyinHelper.toHanyuPinyinStringArray(c2);
                    if (p1arr == null && p2arr == null) {
                        if (c1 < c2) {
                            return -1;
                        }
                        if (c1 > c2) {
                            return 1;
                        }
                        continue;
                    }
                    flag = arrCompare(p1arr, p2arr);
                    if (flag != 0) {
                        break;
                    }

                }
            }//end for

            // All compared characters tie: the shorter title comes first, e.g. Love before Love
            // Song.
            if (flag == 0) {
                if (t1.length() == t2.length()) {
                    flag = 0;
                } else {
                    flag = t1.length() < t2.length() ? -1 : 1;
                }

            }

        }
        return flag;
    }

    /**
     * Reads the first run of digits anywhere in str, e.g. ab12c3 gives 12; gives Integer.MAX_VALUE
     * when there is none.
     */
    int intVal(String str) {
        int ret = 0;
        boolean numInc = false;
        for (int i = 0; i < str.length(); i++) {
            if (isDigit(str.charAt(i))) {
                numInc = true;
                ret = ret * 10 + (str.charAt(i) - '0');
            } else if (numInc) {
                break;
            }
        }
        if (!numInc) {
            ret = Integer.MAX_VALUE;
        }
        return ret;
    }

    /**
     * Removes leading digits only, e.g. 03abc gives abc; a string of only digits gives an empty
     * string.
     */
    String leftNumTrim(String str) {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (!isDigit(c)) {
                return str.substring(i);
            }
        }

        return "";
    }

    boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Compares only the first reading of each array, character by character, then by length; a
     * null first array gives -1 and a null second array gives 1.
     */
    private int arrCompare(String[] arr1, String[] arr2) {
        int ret = -1;
        if (arr1 == null) {
            ret = -1;
        } else if (arr2 == null) {
            ret = 1;
        } else {
            //只比较第一个
            String t1 = arr1[0];
            String t2 = arr2[0];
            int len = Math.min(t1.length(), t2.length());
            for (int i = 0; i < len; i++) {
                char c1 = t1.charAt(i);
                char c2 = t2.charAt(i);
                if (c1 != c2) {
                    if (c1 < c2) {
                        return -1;
                    } else if (c1 > c2) {
                        return 1;
                    } else {
                        continue;
                    }
                }
            }

            if (t1.length() == t2.length()) {
                ret = 0;
            } else {
                ret = t1.length() < t2.length() ? -1 : 1;
            }
        }

        return ret;
    }//end arrCompare(String[] arr1, String[] arr2)
}
