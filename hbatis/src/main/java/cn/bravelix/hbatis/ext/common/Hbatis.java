package cn.bravelix.hbatis.ext.common;

import cn.bravelix.hbatis.ext.DaoSupport;
import cn.bravelix.hbatis.ext.common.repository.CommonDaoService;
import cn.bravelix.hbatis.ext.common.repository.DaoSingleton;

/**
 * Main Entry Point for Hbatis
 */
public class Hbatis {

	/**
	 * Every lookup below goes through the one shared DaoSingleton.ME instance.
	 */
	public static DaoSupport<CommonDaoService> getDaoSupport(){
		return DaoSingleton.ME;
	}

	/**
	 * Get default DaoService <br>
	 * support single-datasource
	 */
	public static CommonDaoService getDaoService() {
		// Uses the default datasource rather than a name chosen by the caller.
		return getDaoSupport().getDaoService();
	}

	/**
	 * Get DaoService by specify DatasourceName <br>
	 * support multi-datasource
	 */
	public static CommonDaoService getDaoService(String datasourceName) {
		// Picks a service for the given datasource name.
		return getDaoSupport().getDaoService(datasourceName);
	}
}
