/*
 * Process-wide debug flag that only this package can change.
 */
package cn.bravelix.hbatis.plugin.debug;

public enum DebugWrapper {
	ME;
	
	private boolean debug = false;

	public boolean isDebug() {
		return debug;
	}

	void setDebug(boolean debug) {
		this.debug = debug;
	}
	
}
