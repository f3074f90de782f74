/*
 * Supplies the one shared instance for the common DAO layer by filling the base class's two hooks:
 * the default datasource name comes from the service-provider lookup, and services are built over
 * a repository bound to a given name.
 */
package cn.bravelix.hbatis.ext.common.repository;

import cn.bravelix.hbatis.ext.AbstractDaoSingleton;
import cn.bravelix.hbatis.ext.common.spi.HbatisServiceManager;

public class DaoSingleton extends AbstractDaoSingleton<CommonDaoService> {

	public static final DaoSingleton ME = new DaoSingleton();

	/**
	 * Private, so ME stays the only instance.
	 */
	private DaoSingleton() {
	}

	@Override
	protected String getDefaultDatasourceName() {
		return HbatisServiceManager.getHbatisService().getDatasourceName();
	}

	@Override
	protected CommonDaoService createDaoService(String datasourceName) {
		return new CommonDaoServiceImpl(new CommonRepositoryImpl(datasourceName));
	}
}
