package cn.bravelix.hbatis.ext.function;

/**
 * sql函数, 在sql中写作@name(args), 通过ServiceLoader加载
 */
public interface IFunction {

	/**
	 * 函数名
	 */
	String getName();

	/**
	 * @param args 逗号分隔的参数
	 * @return 替换@name(args)的sql
	 */
	String execute(String... args);
}
