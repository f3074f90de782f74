/*
 * Finds where an #IF[condition]( sql ) block ends by counting bracket depth, first for the
 * condition and then for the body.
 */
package cn.bravelix.hbatis.ext.ifblock;

public class IfEndMatcherImpl implements IfEndMatcher {

    static final String IF_BEGIN = "#IF[";

    @Override
    public String findMatchIfEnd(String st) {
        if (!st.startsWith(IF_BEGIN)) {
            return "";
        }
        // Index 3 is the '[' of "#IF[".
        int conditionEnd = matchEnd(st, IF_BEGIN.length() - 1, '[', ']');
        if (conditionEnd == -1) {
            return "";
        }
        // ]与(之间可以有空白
        int open = conditionEnd + 1;
        while (open < st.length() && Character.isWhitespace(st.charAt(open))) {
            open++;
        }
        if (open == st.length() || st.charAt(open) != '(') {
            return "";
        }
        int end = matchEnd(st, open, '(', ')');
        // Example: '#IF[x[1]] (a(b)) tail' yields '#IF[x[1]] (a(b))'.
        return end == -1 ? "" : st.substring(0, end + 1);
    }

    /**
     * 从开括号的位置找配对的闭括号, 没有时返回-1
     */
    static int matchEnd(String st, int open, char begin, char end) {
        // Counts nested pairs of the given bracket kind only; other bracket kinds are ignored.
        int depth = 0;
        for (int i = open; i < st.length(); i++) {
            char c = st.charAt(i);
            if (c == begin) {
                depth++;
            } else if (c == end && --depth == 0) {
                return i;
            }
        }
        return -1;
    }
}
