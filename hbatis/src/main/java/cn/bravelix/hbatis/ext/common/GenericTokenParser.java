/*
 * Turns a template SQL text into a statement plus a parameter array, in four passes run by parse.
 * Line breaks become spaces, #IF[...] blocks are resolved by IfEndBlockParserImpl, each ${name}
 * token is replaced by the handler's value as text, and each #{name} token becomes ? with the
 * handler's value added to the parameter list. Each pass walks the text recursively, one token per
 * call, appending to a StringBuilder. The TokenHandler supplies both the values and the condition
 * results.
 */
package cn.bravelix.hbatis.ext.common;

import cn.bravelix.hbatis.ext.ifblock.IfEndBlockParser;
import cn.bravelix.hbatis.ext.ifblock.IfEndBlockParserImpl;
import cn.bravelix.hbatis.ext.ifblock.IfEndMatcher;
import cn.bravelix.hbatis.ext.ifblock.IfEndMatcherImpl;
import cn.bravelix.hbatis.kit.Tuple;
import cn.bravelix.hbatis.log.GLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ognl.Ognl;
import ognl.OgnlException;

import org.apache.commons.lang.StringUtils;

public class GenericTokenParser {

	private static String TOKEN_BEGIN = "#{";
	private static String TOKEN_END = "}";

	private static String TOKEN_DY_BEGIN = "${";
	private static String TOKEN_DY_END = "}";

	private static String TOKEN_IF_BEGIN = "#IF";

	private TokenHandler handler;

	public GenericTokenParser(TokenHandler handler) {
		this.handler = handler;
	}

	protected String formatePreStatement(String preSt) {
		return preSt.replaceAll("\r", " ").replaceAll("\n", " ");
	}

	public Tuple parse(String preSt) {
		String preSt1 = formatePreStatement(preSt);
		// The order matters. Text produced by ${} is scanned again by the #{} pass, so a
		// substituted fragment containing #{x} becomes a bound parameter. #IF blocks are resolved
		// before either pass.
		String preSt2 = parseDynamicSql(preSt1);
		String st = parseDynamicPartSql(preSt2);
		List<Object> ps = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder();
		this.getNextPart(st, sb, ps);
		String rst = sb.toString();
		sb.setLength(0);
		Object[] params = new Object[ps.size()];
		ps.toArray(params);

		GLog.debug("orgin sql: "+rst);
		GLog.debug("orgin parameters:"+ps.toString());

		return Tuple.apply(rst, params);
	}

	protected String  parseDynamicSql(String st) {
		StringBuilder sb = new StringBuilder();
		parseDynamicSqlNext(st, sb);
		return sb.toString();
	}

	protected String parseDynamicPartSql(String st) {
		StringBuilder sb = new StringBuilder();
		parseDynamicPartSqlNext(st, sb);
		return sb.toString();
	}

	private void parseDynamicPartSqlNext(String st, StringBuilder sb) {
		if (st == null)
			throw new RuntimeException("statment is null");

		int is = st.indexOf(TOKEN_DY_BEGIN);
		if (is == -1) {
			sb.append(st);
			return;
		}

		String tmp = st.substring(is);
		int ie = tmp.indexOf(TOKEN_DY_END);

		if (ie == -1)
			throw new RuntimeException("illegal statement");
		ie += is;

		String split = st.substring(is + TOKEN_DY_BEGIN.length(), ie);
		Object dynamicValue = this.handler.hand(split);
		// A null value drops the token entirely. Any other value is inserted through toString and
		// is not bound as a parameter.
		String dynamicSql = dynamicValue == null ? null : dynamicValue.toString();
		String before = st.substring(0, is) + (dynamicSql == null ? "" : dynamicSql);
		sb.append(before);

		// Skips past the closing "}". The first "}" after "${" ends the token, so a name cannot
		// contain braces.
		String after = st.substring(ie + TOKEN_DY_BEGIN.length() - 1);
		parseDynamicPartSqlNext(after, sb);
	}
	
	private void parseDynamicSqlNext(String st, StringBuilder sb) {
		if (st == null)
			throw new RuntimeException("statment is null");

		int is = st.indexOf(TOKEN_IF_BEGIN);
		if (is == -1) {
			// Each plain segment is trimmed and followed by one space, so whitespace at the edges
			// of segments collapses to a single space.
			sb.append(st.trim()).append(" ");
			return;
		}

		String left = st.substring(is);
		// The matcher returns the whole block from #IF to its matching end. If that block does not
		// start with "#IF[", the statement is rejected.
		String split = findMatchIfEnd(left);
		int ie = is + split.length();
		boolean validIf = split.startsWith("#IF[");
		if(!validIf)
			throw new RuntimeException("illegal condition statement");
		
		String before = st.substring(0, is);
		sb.append(before.trim()).append(" ");
		
		IfEndBlockParser block = new IfEndBlockParserImpl(this.handler);
		sb.append(block.parse(split));

		String after = st.substring(ie);
		parseDynamicSqlNext(after, sb);
	}

	private String findMatchIfEnd(String left) {
		IfEndMatcher matcher = new IfEndMatcherImpl();
		return matcher.findMatchIfEnd(left);
	}

	private void getNextPart(String st, StringBuilder sb, List<Object> ps) {
		if (st == null)
			throw new RuntimeException("statment is null");

		int is = st.indexOf(TOKEN_BEGIN);
		if (is == -1) {
			sb.append(st);
			return;
		}

		String tmp = st.substring(is);
		int ie = tmp.indexOf(TOKEN_END);

		// A "#{" with no closing brace fails the whole parse.
		if (ie == -1)
			throw new RuntimeException("illegal statement");
		ie += is;

		String split = st.substring(is + TOKEN_BEGIN.length(), ie);
		// Example: "a = #{x} and b = #{y}" with x=1 and y=2 gives "a = ? and b = ?" and [1, 2]. A
		// name used twice is bound twice.
		ps.add(this.handler.hand(split));
		String before = st.substring(0, is) + "?";
		sb.append(before);

		String after = st.substring(ie + TOKEN_END.length());
		getNextPart(after, sb, ps);
	}

	/**
	 * Demo: substitutes a ${dymsql} fragment from a map, then prints the resulting SQL and each
	 * parameter.
	 */
	public static void main(String[] args) {
		final Map<String, Object> context = new HashMap<String, Object>();
		context.put("dymsql","and field1 = 4");

		TokenHandler th = new TokenHandler() {
			@Override
			public Object hand(String content) {
				return StringUtils.isNotBlank(content) ? context == null ? null : context.get(content) : null;
			}
			@Override
			public boolean condition(String condition) {
				// OGNL evaluation errors and non-Boolean results both count as false.
				try {
					Object ret = Ognl.getValue(condition, context);
					if (!(ret instanceof Boolean))
						return false;
					return (boolean) ret;
				} catch (OgnlException e) {
					return false;
				}
			}
		};
		
		GenericTokenParser gp = new GenericTokenParser(th);

		StringBuilder sb = new StringBuilder();
		sb.append("select count(*) from t_sys_member \n");
		sb.append(" where 1=1 ${dymsql})");
		
		String preSql = sb.toString();
		Tuple t1 = gp.parse(preSql);
		String s1 = (String)t1.get(0);
		Object[] ps1 = (Object[])t1.get(1);
		System.out.println(s1);
		for(Object o1:ps1){
			System.out.println(o1);
		}
		
	}

}
