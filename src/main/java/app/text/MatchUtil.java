/*
 * Offers a binary search over sorted int arrays and a rule matcher that scans a list of DictEntry
 * rules for the first one matching a given entry. Each rule is tried in list order: first by its
 * wildcard text, where * skips a position and $ needs a digit or Chinese numeral, then by an exact
 * test through DictEntry.matches. MatchResult reports the outcome through its status and the
 * winning rule.
 */
package app.text;

import com.raldatra.DictEntry;

import java.util.List;

public class MatchUtil {

    /**
     * 在排好序的数列中，是否包含
     *
     * @param arr
     * @param key
     */
    public static boolean containsSorted(int[] arr, int key) {
        // Null and empty arrays both return false; arr must be sorted ascending, or the search can
        // miss a key that is present.
        if (arr == null)
            return false;

        int first = 0;
        int last = arr.length - 1;

        while (first <= last) {

            // Example from runDemo, key 95 in {10,20,30,50,98}: mid 2 gives 30, so first becomes
            // 3; mid 3 gives 50, so first becomes 4; mid 4 gives 98, so last becomes 3, and the
            // loop ends with false.
            int minIndex = (first + last) / 2;

            int val = arr[minIndex];

            if (val < key) {
                first = minIndex + 1;
            } else if (val > key) {
                last = minIndex - 1;
            } else if (val == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * demo
     * @param args
     */
    public static void runDemo(String[] args) {
        int[] dataArray = new int[] { 10, 20, 30, 50, 98 };
        int key = 95;

        boolean isExists = containsSorted(dataArray, key);
        System.out.println(isExists);
    }

    /**
     * 返回结果
     *
     */
    public static class MatchResult {
        // 0：字典为空
        // -1：匹配成功
        // 字典大小：全量匹配完毕，未匹配成功
        public int status;

        public String note;

        public DictEntry matchedRule;
    }

    /**
     * 返回结果
     *
     * @param dicts
     * @return status 0：字典为空 -1：成功 字典大小：未匹配成功
     */
    public static MatchResult findMatch(List dicts, DictEntry matchDict) {

        MatchResult ret = new MatchResult();

        // dicts must be non-null; status 0 lets callers tell an empty rule list apart from a full
        // scan that found no match.
        if (dicts.size() == 0) {
            ret.status = 0;

            return ret;
        }

        // Rules are tried in list order and the first match returns, so earlier rules take
        // precedence.
        for (int index = 0; index <= dicts.size() - 1; index++) {
            DictEntry dict = (DictEntry) dicts.get(index);

            boolean isMatch = true;

            // 执行模糊匹配
            if (dict.getText().contains("*") || dict.getText().contains("$")) {
                // dict 里面含有 * 或 $ 通配符

                for (int charIndex = 0; charIndex < dict.getText().length(); charIndex++) {
                    // Wildcard rules compare position by position over the rule's length only.
                    // Shorter text fails the rule unless only * positions lie past its end. Longer text
                    // still matches on its prefix, e.g. "第$章" matches "第3章" and "第三章节".
                    if (dict.getText().charAt(charIndex) == '*') {
                        // *当成通配符
                        continue;
                    }

                    // The * test runs before this bound check, which is what lets * positions past
                    // the text's end pass.
                    if (charIndex >= matchDict.getText().length()) {
                        isMatch = false;
                        break;
                    }

                    // $ accepts ASCII and fullwidth digits plus the eleven numerals that
                    // isHanziNumeral lists, e.g. "第$章" matches "第十章".
                    if (dict.getText().charAt(charIndex) == '$') {
                        // $匹配数字或汉字数字
                        if (!CharKind.isDigit(matchDict.getText().charAt(charIndex)) && !CharKind.isHanziNumeral(matchDict.getText().charAt(charIndex))) {
                            isMatch = false;
                            break;
                        } else {
                            continue;
                        }
                    }

                    if (dict.getText().charAt(charIndex) == matchDict.getText().charAt(charIndex)) {
                        // 相等
                        continue;
                    } else {
                        isMatch = false;
                        break;
                    }
                }
            } else {
                // Rules without * or $ skip the wildcard pass and rely only on the exact test
                // below.
                isMatch = false;
            }

            if (isMatch) {
                ret.status = -1;
                ret.matchedRule = dict;
                return ret;
            }

            // 精准匹配
            if (dict.getLength() != matchDict.getLength()) {
                continue;
            }
            if (dict.matches(matchDict)) {
                ret.matchedRule = dict;

                ret.status = -1;
                return ret;
            }
        }

        //没有合适的规则
        ret.status = dicts.size();
        // Reached only when no rule matched; status is the rule count, e.g. 3 for three rules,
        // which cannot be 0 or -1 here because the list is non-empty.
        return ret;
    }

}
