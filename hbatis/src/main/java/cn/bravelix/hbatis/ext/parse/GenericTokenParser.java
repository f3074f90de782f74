/*
 * Turns an SQL template into a Tuple: a statement with ? placeholders and an Object array of
 * values, with one TokenHandler supplying every value and condition. parse runs four passes in a
 * fixed order. First #IF blocks are resolved, then ${name} pieces are spliced in as text, then
 * FunctionParser runs, and last each #{name} becomes a ? whose value is appended to the parameter
 * list. Because ${} runs before #{}, a spliced value that itself contains #{...} is bound as a
 * parameter in the final pass. Each pass handles the first token in the string and recurses on the
 * rest.
 */
package cn.bravelix.hbatis.ext.parse;

import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.function.FunctionParser;
import cn.bravelix.hbatis.ext.ifblock.IfEndBlockParser;
import cn.bravelix.hbatis.ext.ifblock.IfEndBlockParserImpl;
import cn.bravelix.hbatis.ext.ifblock.IfEndMatcher;
import cn.bravelix.hbatis.ext.ifblock.IfEndMatcherImpl;
import cn.bravelix.hbatis.kit.Tuple;
import cn.bravelix.hbatis.log.GLog;

import java.util.ArrayList;
import java.util.List;

public class GenericTokenParser {

    private static final String TOKEN_BEGIN = "#{";
    private static final String TOKEN_END = "}";
    private static final String TOKEN_DY_BEGIN = "${";
    private static final String TOKEN_DY_END = "}";
    /**
     * Unlike the other tokens, #IF has no fixed closing text; IfEndMatcher finds where the block
     * ends.
     */
    private static final String TOKEN_IF_BEGIN = "#IF";

    /**
     * The same handler goes to every pass and to the block and function parsers they create, so
     * all of them read the same parameter map.
     */
    private TokenHandler handler;

    public GenericTokenParser(TokenHandler handler) {
        this.handler = handler;
    }

    /**
     * Each carriage return, newline and tab becomes one space, so line breaks in a template never
     * reach the final SQL; runs of spaces are kept as they are.
     */
    protected String formatPreStatement(String preSt) {
        return preSt.replaceAll("\r", " ").replaceAll("\n", " ").replaceAll("\t", " ");
    }

    /**
     * 解析sql语句和参数信息
     * 
     * @param format 是否格式化语句
     * @return Tuple
     */
    public Tuple parse(String preSt, boolean format) {
        String formatted = format ? formatPreStatement(preSt) : preSt;
        String ifParsed = parseIfDynamicSql(formatted);
        String partParsed = parseDynamicPartSql(ifParsed);
        String st = parseFunctions(partParsed);
        return parseSqlAndParameters(st);
    }

    private Tuple parseSqlAndParameters(String st) {
        List<Object> ps = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        this.getNextPart(st, sb, ps);
        String rst = sb.toString();
        sb.setLength(0); // clear
        // Values are added in the same order as their ? marks are written, so the array index
        // matches the placeholder position.
        Object[] params = new Object[ps.size()];
        ps.toArray(params);
        GLog.debug("origin sql: " + rst);
        GLog.debug("origin parameters:" + ps);
        return Tuple.apply(rst, params);
    }

    /**
     * 解析sql语句和参数信息
     */
    public Tuple parse(String preSt) {
        return this.parse(preSt, true);
    }

    /**
     * 处理函数
     */
    protected String parseFunctions(String st) {
        return new FunctionParser(handler).parse(st);
    }

    /**
     * 处理#IF[xx]()的情况
     */
    protected String parseIfDynamicSql(String st) {
        StringBuilder sb = new StringBuilder();
        this.parseDynamicSqlNext(st, sb);
        return sb.toString();
    }

    /**
     * 处理${name}的动态sql
     */
    protected String parseDynamicPartSql(String st) {
        StringBuilder sb = new StringBuilder();
        this.parseDynamicPartSqlNext(st, sb);
        return sb.toString();
    }

    /**
     * The end is the first } after ${, so nested braces are not matched. Example: "from ${t}
     * where" with t = "user" gives "from user where"; a null value drops the token and leaves
     * nothing in its place.
     */
    private void parseDynamicPartSqlNext(String st, StringBuilder sb) {
        if (st == null) {
            throw new HbatisException("statment is null");
        }
        int start = st.indexOf(TOKEN_DY_BEGIN);
        if (start == -1) {
            sb.append(st);
            return;
        }
        // 先定位到结尾地"}"
        String tmp = st.substring(start);
        int relEnd = tmp.indexOf(TOKEN_DY_END);
        int end = relEnd + start;
        if (relEnd == -1) {
            throw new HbatisException("illegal statement");
        }
        String split = st.substring(start + TOKEN_DY_BEGIN.length(), end);
        String dynamicSql = null;
        // Any non-null value is inserted through toString, with no quoting or escaping.
        Object dynamicObject = handler.handle(split);
        if (dynamicObject != null) {
            dynamicSql = dynamicObject.toString();
        }
        String before = st.substring(0, start) + (dynamicSql == null ? "" : dynamicSql);
        sb.append(before);
        // 以后的
        String after = st.substring(end + TOKEN_DY_END.length());
        this.parseDynamicPartSqlNext(after, sb);
    }

    /**
     * Text outside blocks is trimmed and followed by one space, so the output always ends in a
     * space. Example: "  select 1  " becomes "select 1 ".
     */
    private void parseDynamicSqlNext(String st, StringBuilder sb) {
        if (st == null) {
            throw new HbatisException("statment is null");
        }
        int start = st.indexOf(TOKEN_IF_BEGIN);
        if (start == -1) {
            sb.append(st.trim()).append(" "); // 这里要添加一个空格
            return;
        }
        // 先定位到匹配结尾地"#IF[]"
        String left = st.substring(start);
        // The returned text starts at #IF, and its length decides where scanning resumes after the
        // block.
        String split = this.findMatchIfEnd(left);

        int end = start + split.length();
        // The matched text must begin with "#IF["; anything else, such as "#IFX", is rejected.
        boolean isBlock = split.startsWith("#IF[");
        if (!isBlock) {
            throw new HbatisException("illegal condition statement");
        }
        // 为if之前的sql
        String before = st.substring(0, start);
        // 在添加匹配到的sql
        sb.append(before.trim()).append(" ");// 这里要添加一个空格
        // 处理if的情况
        IfEndBlockParser block = new IfEndBlockParserImpl(handler);
        // The block result is appended untrimmed, unlike the text around it.
        sb.append(block.parse(split));
        // 以后的
        String after = st.substring(end);
        this.parseDynamicSqlNext(after, sb);
    }

    private String findMatchIfEnd(String left) {
        IfEndMatcher matcher = new IfEndMatcherImpl();
        return matcher.findMatchIfEnd(left);
    }

    /**
     * 递归处理
     */
    private void getNextPart(String st, StringBuilder sb, List<Object> ps) {
        if (st == null) {
            throw new HbatisException("statment is null");
        }
        int start = st.indexOf(TOKEN_BEGIN);
        if (start == -1) {
            sb.append(st);
            return;
        }

        // 先定位到结尾地"}"
        String tmp = st.substring(start);
        int relEnd = tmp.indexOf(TOKEN_END);
        int end = relEnd + start;
        if (relEnd == -1) {
            throw new HbatisException("illegal statement");
        }
        // split is the text between #{ and the first }. Example: "id=#{user.id} and" passes
        // "user.id" to the handler, writes "id=?" and recurses on " and".
        String split = st.substring(start + TOKEN_BEGIN.length(), end);
        // A null value is still added, so the parameter count always equals the number of ? marks.
        ps.add(handler.handle(split));
        String before = st.substring(0, start) + "?";
        sb.append(before);
        // 以后的
        String after = st.substring(end + TOKEN_END.length());
        this.getNextPart(after, sb, ps);
    }
}
