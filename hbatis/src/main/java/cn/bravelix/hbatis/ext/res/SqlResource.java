package cn.bravelix.hbatis.ext.res;

/**
 * 获取Sql资源
 */
public interface SqlResource{
	/**
	 * 获取sql资源的类型
	 */
	SqlResourceType getSqlResourceType();
	/**
	 * 获取sql资源
	 */
	String getSqlResource();
	
}
