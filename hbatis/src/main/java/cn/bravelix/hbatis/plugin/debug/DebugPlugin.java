/*
 * Holds a debug flag until start copies it into the DebugWrapper singleton, so later setDebug
 * calls take effect only on another start.
 */
package cn.bravelix.hbatis.plugin.debug;

import cn.bravelix.hbatis.plugin.IPlugin;

public class DebugPlugin implements IPlugin {
	
	private boolean debug = false;
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	@Override
	public boolean start(Object... objects) {
		DebugWrapper.ME.setDebug(debug);
		return true;
	}

	@Override
	public boolean stop() {
		return true;
	}
	
}
