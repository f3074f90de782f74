/*
 * Template function used in tests: @inlist(name) expands to one #{name[i]} placeholder for each
 * element of the named collection, so a two-element ids gives "#{ids[0]}, #{ids[1]}".
 */
package cn.bravelix.hbatis.ext.function;

import cn.bravelix.hbatis.ext.parse.ValueTokenHandler;

import java.util.Collection;
import java.util.StringJoiner;

/**
 * 测试用函数: @inlist(ids) -> #{ids[0]}, #{ids[1]}, ...
 */
public class InListFunction extends AbstractFunction {

	/**
	 * Set before execute runs, and execute uses it to resolve the argument to its value.
	 */
	private ValueTokenHandler handler;

	@Override
	public void setValueTokenHandler(ValueTokenHandler valueTokenHandler) {
		this.handler = valueTokenHandler;
	}

	@Override
	public String getName() {
		return "inlist";
	}

	@Override
	public String execute(String... args) {
		StringJoiner sj = new StringJoiner(", ");
		// The value is resolved again on each loop check and cast to Collection; an empty
		// collection gives an empty string.
		for (int i = 0; i < ((Collection<?>) handler.handle(args[0])).size(); i++) {
			sj.add("#{" + args[0] + "[" + i + "]}");
		}
		return sj.toString();
	}
}
