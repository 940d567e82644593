/*
 * Classifies single chars as Chinese, Latin letter, digit or unknown, accepting both ASCII and
 * fullwidth forms of letters and digits. classify tests the ranges in a fixed order, and
 * isHanziNumeral is a separate check for eleven numeral characters.
 */
package app.text;

public class CharKind {

    // 未知
    public static final int UNKNOWN = -1;

    // 数字
    public static final int DIGIT = 0;

    // 字母
    public static final int LETTER = 1;

    //汉字数字
    public static final int HANZI_NUMERAL = 2;

    // 汉字
    public static final int CHINESE = 3;

    /**
     * 返回字符类别
     * @param ch
     * @return
     */

    public static int classify(char ch) {
        // Chinese is tested first, so classify never returns HANZI_NUMERAL: numerals such as 三 lie
        // in the CJK range and come back as CHINESE, and callers needing that kind must call
        // isHanziNumeral.
        if (isChinese(ch)) {
            return CHINESE;
        }

        if (isLetter(ch)) {
            return LETTER;
        }

        if (isDigit(ch)) {
            return DIGIT;
        }

        return UNKNOWN;
    }

    /**
     * 判断字符是否为字母
     * @param ch
     * @return
     */
    public static boolean isLetter(char ch) {
        // Fullwidth letters like Ａ are accepted as well as ASCII letters; other alphabets such as
        // Greek return false.
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')
                || (ch >= 'Ａ' && ch <= 'Ｚ') || (ch >= 'ａ' && ch <= 'ｚ');
    }

    /**
     * 判断字符是否为汉字
     * @param ch
     * @return
     */
    public static boolean isChinese(char ch) {
        // Checks the CJK Unified Ideographs range from 一 (0x4E00) through 0x9FA5; ideographs
        // outside it and CJK punctuation such as 。 return false.
        return ch >= 0x4E00 && ch <= 0x9FA5;
    }

    /**
     * 判断汉字数字
     * @param ch
     * @return
     */
    public static boolean isHanziNumeral(char ch) {
        if (ch == '一') {
            return true;
        } else if (ch == '二') {
            return true;
        } else if (ch == '三') {
            return true;
        } else if (ch == '四') {
            return true;
        } else if (ch == '五') {
            return true;
        } else if (ch == '六') {
            return true;
        } else if (ch == '七') {
            return true;
        } else if (ch == '八') {
            return true;
        } else if (ch == '九') {
            return true;
        } else if (ch == '两') {
            return true;
        } else if (ch == '十') {
            return true;
        }
        return false;
    }

    /**
     * 判断是否为数字
     * @param ch
     * @return
     */
    public static boolean isDigit(char ch) {
        // Accepts ASCII 0-9 and fullwidth ０-９ only; Chinese numerals are handled by isHanziNumeral
        // instead.
        return (ch >= '0' && ch <= '9') || (ch >= '０' && ch <= '９');
    }
}
