/*
 * Static facade over one slf4j logger named hbatis.
 */
package cn.bravelix.hbatis.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * hbatis日志, 基于slf4j, 支持{}占位符
 */
public final class GLog {

	private static final Logger LOG = LoggerFactory.getLogger("hbatis");

	private GLog() {
	}

	public static void debug(String msg, Object... args) {
		LOG.debug(msg, args);
	}

	public static void info(String msg, Object... args) {
		LOG.info(msg, args);
	}

	public static void error(String msg, Object... args) {
		LOG.error(msg, args);
	}

	/**
	 * A Throwable argument selects this non-varargs overload at compile time, so its stack trace
	 * is logged.
	 */
	public static void error(String msg, Throwable e) {
		LOG.error(msg, e);
	}
}
