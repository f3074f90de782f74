/*
 * Positional value holder that reads the stored varargs array back by index.
 */
package cn.bravelix.hbatis.kit;

/**
 * 有序的不可变值组
 */
public class Tuple {

	private final Object[] values;

	protected Tuple(Object... values) {
		this.values = values;
	}

	public static Tuple apply(Object... values) {
		return new Tuple(values);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(int index) {
		// The cast is unchecked, so a wrong T fails at the caller's assignment.
		return (T) values[index];
	}

	public Object getObject(int index) {
		return values[index];
	}
}
