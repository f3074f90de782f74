/*
 * Plugin that publishes a fixed isolation level to TransactionIsolationWrapper on start and resets
 * it to null on stop.
 */
package cn.bravelix.hbatis.plugin.transaction;

import cn.bravelix.hbatis.plugin.IPlugin;

/**
 * Sets the isolation level (a java.sql.Connection TRANSACTION_* value) for transactions.
 */
public class TransactionIsolationPlugin implements IPlugin {

	/**
	 * The level is not range-checked here and is passed on as given.
	 */
	private final int level;

	public TransactionIsolationPlugin(int level) {
		this.level = level;
	}

	@Override
	public boolean start(Object... objects) {
		TransactionIsolationWrapper.ME.setTransactionIsolation(level);
		return true;
	}

	@Override
	public boolean stop() {
		TransactionIsolationWrapper.ME.setTransactionIsolation(null);
		return true;
	}
}
