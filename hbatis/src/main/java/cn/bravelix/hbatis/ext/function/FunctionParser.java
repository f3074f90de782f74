/*
 * Rewrites SQL text by replacing each @name(args) call with that function's output, when the name
 * matches a function found through ServiceLoader; all other text is copied unchanged.
 */
package cn.bravelix.hbatis.ext.function;

import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.parse.TokenHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * 处理sql中的@name(args)函数, 未知的函数名原样保留
 */
public class FunctionParser {

	private static final String FUNCTION_BEGIN = "@";

	/**
	 * Keyed by getName(), so a later loaded function replaces an earlier one with the same name.
	 */
	private final Map<String, IFunction> functions = new HashMap<String, IFunction>();

	public FunctionParser(TokenHandler handler) {
		for (IFunction function : ServiceLoader.load(IFunction.class)) {
			if (function instanceof AbstractFunction) {
				((AbstractFunction) function).setValueTokenHandler(handler);
			}
			functions.put(function.getName(), function);
		}
	}

	public String parse(String st) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int start;
		while ((start = st.indexOf(FUNCTION_BEGIN, from)) != -1) {
			int open = st.indexOf('(', start);
			// The name is everything between '@' and the next '(', so an '@' with no later '('
			// never matches.
			IFunction function = open == -1 ? null : functions.get(st.substring(start + FUNCTION_BEGIN.length(), open));
			if (function == null) {
				// For an unknown name, keep the text through the '@' and resume scanning just
				// after it.
				sb.append(st, from, start + FUNCTION_BEGIN.length());
				from = start + FUNCTION_BEGIN.length();
				continue;
			}
			int end = st.indexOf(')', open);
			if (end == -1) {
				throw new HbatisException("illegal function statement");
			}
			String args = st.substring(open + 1, end).trim();
			// Example: '@f( a , b )' gives args ["a","b"], while '@f()' gives an empty array.
			String[] argArray = args.isEmpty() ? new String[0] : args.split("\\s*,\\s*");
			sb.append(st, from, start).append(function.execute(argArray));
			from = end + 1;
		}
		sb.append(st.substring(from));
		return sb.toString();
	}
}
