/*
 * Gives the xmapper DAO layer a shared instance, taking the default datasource name from the
 * xmapper service provider.
 */
package cn.bravelix.hbatis.ext.xmapper.repository;

import cn.bravelix.hbatis.ext.AbstractDaoSingleton;
import cn.bravelix.hbatis.ext.xmapper.spi.XmapperServiceManager;

public class DaoSingleton extends AbstractDaoSingleton<DaoService> {
	
	public static final DaoSingleton ME = new DaoSingleton();
	
	@Override
	protected String getDefaultDatasourceName() {
		return XmapperServiceManager.getXmapperService().getDatasourceName();
	}
	
	/**
	 * Each call builds a fresh service and repository for the name; any reuse is left to the base
	 * class.
	 */
	@Override
	protected DaoService createDaoService(String datasourceName) {
		return new DaoServiceImpl(new RepositoryImpl(datasourceName));
	}
}
