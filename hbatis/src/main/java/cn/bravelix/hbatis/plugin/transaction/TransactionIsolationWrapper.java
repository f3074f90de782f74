package cn.bravelix.hbatis.plugin.transaction;

/**
 * Process-wide transaction isolation level; null keeps the connection's own level.
 */
public enum TransactionIsolationWrapper {
	ME;

	private Integer transactionIsolation;

	public Integer getTransactionIsolation() {
		return transactionIsolation;
	}

	void setTransactionIsolation(Integer transactionIsolation) {
		this.transactionIsolation = transactionIsolation;
	}
}
