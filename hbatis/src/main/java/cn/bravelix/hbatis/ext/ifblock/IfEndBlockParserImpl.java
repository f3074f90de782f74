/*
 * Evaluates one complete #IF[condition]( sql ) block by passing the bracketed condition to the
 * ConditionTokenHandler. When the condition holds, it returns the body with nested blocks resolved
 * recursively.
 */
package cn.bravelix.hbatis.ext.ifblock;

import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.parse.ConditionTokenHandler;

public class IfEndBlockParserImpl implements IfEndBlockParser {

    private final ConditionTokenHandler handler;

    public IfEndBlockParserImpl(ConditionTokenHandler handler) {
        this.handler = handler;
    }

    @Override
    public String parse(String block) {
        int conditionEnd = IfEndMatcherImpl.matchEnd(block, IfEndMatcherImpl.IF_BEGIN.length() - 1, '[', ']');
        String condition = block.substring(IfEndMatcherImpl.IF_BEGIN.length(), conditionEnd);
        if (!handler.condition(condition)) {
            return "";
        }
        // Cutting off the last character drops the block's closing ')', so the input must be
        // exactly one block as IfEndMatcher returns it.
        String body = block.substring(block.indexOf('(', conditionEnd) + 1, block.length() - 1);
        // 处理内嵌的#IF块
        IfEndMatcher matcher = new IfEndMatcherImpl();
        StringBuilder sb = new StringBuilder();
        int start;
        // Example with both conditions true: body ' x #IF[b]( y ) z ' builds 'x ', then 'y ', then
        // 'z ', giving 'x y z '.
        while ((start = body.indexOf("#IF")) != -1) {
            append(sb, body.substring(0, start));
            String split = matcher.findMatchIfEnd(body.substring(start));
            if (split.isEmpty()) {
                throw new HbatisException("illegal condition statement");
            }
            sb.append(parse(split));
            body = body.substring(start + split.length());
        }
        append(sb, body);
        return sb.toString();
    }

    /**
     * Each non-blank piece is trimmed and then followed by one space, so the output keeps a
     * trailing space.
     */
    private static void append(StringBuilder sb, String part) {
        String st = part.trim();
        if (!st.isEmpty()) {
            sb.append(st).append(" ");
        }
    }
}
