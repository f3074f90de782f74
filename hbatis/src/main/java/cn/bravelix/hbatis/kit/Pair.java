/*
 * Two-element Tuple; apply and of are interchangeable factories.
 */
package cn.bravelix.hbatis.kit;

/**
 * 两个值的Tuple
 */
public class Pair extends Tuple {

	private Pair(Object first, Object second) {
		super(first, second);
	}

	public static Pair apply(Object first, Object second) {
		return new Pair(first, second);
	}

	public static Pair of(Object first, Object second) {
		return new Pair(first, second);
	}
}
