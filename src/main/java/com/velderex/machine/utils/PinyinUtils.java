/*
 * Rewrites one pinyin syllable from a tone mark to a trailing tone digit. It also lowercases the
 * text and writes ü as v.
 */
package com.velderex.machine.utils;

/**
 * 拼音声调转换
 */
public class PinyinUtils {

    private static final String TONE_MARKS = "āáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜ";
    private static final String TONE_VOWELS = "aeiouv";

    /**
     * 声调符号转数字，如 zhāng 为 zhang1，lǜ 为 lv4；ü 写作 v，轻声不加数字
     */
    public static String convertToneMark2ToneNumber(String pinyin) {
        StringBuilder result = new StringBuilder();
        int tone = 0;
        for (char c : pinyin.toLowerCase().toCharArray()) {
            int index = TONE_MARKS.indexOf(c);
            if (index >= 0) {
                // The marks are grouped four per vowel in tone order, so index/4 picks the vowel
                // and index%4+1 the tone. In hǎo, ǎ is index 2, giving a and tone 3, so the result
                // is hao3. With several marks, the last one decides the tone.
                result.append(TONE_VOWELS.charAt(index / 4));
                tone = index % 4 + 1;
            } else if (c == 'ü') {
                result.append('v');
            } else {
                result.append(c);
            }
        }
        if (tone > 0) {
            result.append(tone);
        }
        return result.toString();
    }
}
