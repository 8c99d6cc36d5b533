/*
 * Holds one shared output format that is configured once in the private constructor. getPinyin
 * reads that format for each character in turn and appends either the first reading or the
 * character itself. convert is the same call under another name.
 */
package com.galriren.ry.pay.sortlist;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns Chinese text into its pinyin for the letter-indexed lists: each Chinese character becomes
 * its first reading, lower case without tones ("北京" gives "beijing"); other characters stay as
 * they are. The work is pinyin4j's.
 */
public class CharacterParser {

    private static final CharacterParser INSTANCE = new CharacterParser();

    /**
     * Shared by every caller through the single instance and set only in the constructor.
     */
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so 绿 becomes "lv".
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static CharacterParser getInstance() {
        return INSTANCE;
    }

    public String getPinyin(String text) {
        if (text == null) {
            // Null gives an empty string, so callers can sort on the result without a null check.
            return "";
        }
        StringBuilder pinyin = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A character with several readings, such as 行, takes whichever one pinyin4j lists
            // first, which may not be the reading meant in context.
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                readings = null;
            }
            if (readings != null && readings.length > 0) {
                pinyin.append(readings[0]);
            } else {
                // Non-Chinese characters have no readings and are copied unchanged, so "A1北" gives
                // "A1bei".
                pinyin.append(c);
            }
        }
        return pinyin.toString();
    }

    public String convert(String text) {
        return getPinyin(text);
    }
}
