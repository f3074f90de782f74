/*
 * Generates MySQL DDL from a model class. The constructor reads the table name, fields,
 * property-to-column mapping and per-property ColumnDesc from the ModelFabric that ModelBuilder
 * returns. generateSql uses them to build a CREATE TABLE script, one column per field, with id
 * first. The two ALTER methods build a single ADD or MODIFY statement for one property using the
 * same type-resolution steps. Java types become MySQL types through the static
 * MYSQL_JAVA_JDBC_MAP, keyed by the class name from getFieldType.
 */
package cn.bravelix.hbatis.ext.tool;

import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.db.mapper.anno.BlobType;
import cn.bravelix.hbatis.db.mapper.anno.ColumnDesc;
import cn.bravelix.hbatis.db.mapper.anno.TextType;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.plugin.model.ModelFabric;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mysql建表及变更语句生成工具类
 *
 */
public class MysqlRepositoryUtil {
	
	/**
	 * 创建单引号
	 */
	public static final String MYSQL_SINGLE_QUOTES="`";
	
	/**
	 * 删除表模板
	 */
	public static final String MYSQL_DROP_TEMPLATE="DROP TABLE IF EXISTS "+MYSQL_SINGLE_QUOTES+"%s"+MYSQL_SINGLE_QUOTES;
	
	/**
	 * 建表语句
	 */
	public static final String MYSQL_CREATE_TEMPLATE="CREATE TABLE IF NOT EXISTS "+MYSQL_SINGLE_QUOTES+"%s"+MYSQL_SINGLE_QUOTES+" (";
	
	/**
	 * 主键默认id
	 */
	public static final String MYSQL_ROW_PK=" PRIMARY KEY (`id`) ";
	
	/**
	 * 表引擎结束符
	 */
	public static final String MYSQL_ENGINE=")"+" ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin";
	
	/**
	 * 基础变更语句ALTER TABLE ? 表名
	 */
	public static final String MYSQL_ALTER_TABLE="ALTER TABLE "+MYSQL_SINGLE_QUOTES+"%s"+MYSQL_SINGLE_QUOTES;
	
	/**
	 * 增加字段
	 */
	public static final String MYSQL_ALTER_TABLE_ADD_COL="ADD COLUMN";

	/**
	 * 修改字段
	 */
	public static final String MYSQL_ALTER_TABLE_MODIFY_COL="MODIFY COLUMN";
	
	/**
	 * 
	 * 此 Map 为数据库字段数据类型 JDBCTYPE 与 JAVATYPE 的映射 key 为 java.type , value 为数据库字段类型。
	 * 
	 */
	protected static final Map<String, String> MYSQL_JAVA_JDBC_MAP=new HashMap<String, String>();
	// java 类型为key 数据库类型为 value
	static{
		// 未显示应对
		MYSQL_JAVA_JDBC_MAP.put("java.io.Serializable", "varchar");
		// 日期
		MYSQL_JAVA_JDBC_MAP.put("java.util.Date", "datetime");
		// Both date classes map to datetime, so a java.sql.Date field gets a time part in the
		// column type too.
		MYSQL_JAVA_JDBC_MAP.put("java.sql.Date", "datetime");
		
		// 字符串类型
		MYSQL_JAVA_JDBC_MAP.put("java.lang.String", "varchar");
		// Suffixed keys are looked up only when ColumnDesc sets text; the suffix is the TextType
		// name, so text with MEDIUM gives "java.lang.String.MEDIUM" and the type mediumtext.
		MYSQL_JAVA_JDBC_MAP.put("java.lang.String.MIN", "text");
		MYSQL_JAVA_JDBC_MAP.put("java.lang.String.MEDIUM", "mediumtext");
		MYSQL_JAVA_JDBC_MAP.put("java.lang.String.LONG", "longtext");
		
		// 长整型
		MYSQL_JAVA_JDBC_MAP.put("java.lang.Long", "bigint");

		// 字节型
		MYSQL_JAVA_JDBC_MAP.put("java.lang.Byte","tinyint");
		
		// 短整型
		MYSQL_JAVA_JDBC_MAP.put("java.lang.Short", "smallint");

		// 大整型
		MYSQL_JAVA_JDBC_MAP.put("java.math.BigInteger", "bigint(20) unsigned");
		// decimal carries no size here; a ColumnDesc len of 10 with precision 2 turns it into
		// decimal(10,2).
		MYSQL_JAVA_JDBC_MAP.put("java.math.BigDecimal", "decimal");
		
		// 整型
		MYSQL_JAVA_JDBC_MAP.put("java.lang.Integer", "int");

		MYSQL_JAVA_JDBC_MAP.put("java.lang.Float", "float");
		
		MYSQL_JAVA_JDBC_MAP.put("java.lang.Double", "double");
		
		// 布尔值
		MYSQL_JAVA_JDBC_MAP.put("java.lang.Boolean", "bit(1)");
		
		// BYTE[]
		MYSQL_JAVA_JDBC_MAP.put("[B", "blob");
		// "[B" is the JVM name of byte[], so these blob keys match only byte[] fields; a blob flag
		// on another type builds a key with no entry.
		MYSQL_JAVA_JDBC_MAP.put("[B.MIN", "blob");
		MYSQL_JAVA_JDBC_MAP.put("[B.MEDIUM", "mediumblob");
		MYSQL_JAVA_JDBC_MAP.put("[B.LONG", "longblob");
		
		// 枚举
		MYSQL_JAVA_JDBC_MAP.put("java.lang.Enum", "varchar");
	}
	
	/**
	 * 当前类clz
	 */
	private Class<? extends Object> clz;
	
	/**
	 * clz 的所有字段属性
	 */
	private List<Field> fields;
	
	/**
	 * 数据库表名
	 */
	private String tableName;
	
	/**
	 * 数据库表描述
	 */
	private String tableDesc;
	
	/**
	 * 属性 => 数据库字段
	 */
	private Map<String, String> attrMapping;
	
	/**
	 * 基于模型生成的描述
	 */
	private Map<String, ColumnDesc> fieldDesc;
	
	/**
	 * 字段名=>字段
	 */
	private Map<String, Field> fieldMap;
	
	
	/**
	 * The constructor loads all model metadata once, and every generator reads these fields on
	 * each call.
	 */
	public MysqlRepositoryUtil(Class<? extends Object> clz) {
		this.clz=clz;
		
		// 异常抛出
		if(null==clz) throw new RuntimeException("clz is null or path is null");
		
		// 初始化相关信息
		ModelFabric modelFabric=ModelBuilder.getModelFabric(this.clz);
		this.fields=modelFabric.getFields();
		this.tableName=modelFabric.getTableName();
		// Single quotes are doubled because the description is later embedded in COMMENT='...';
		// for example user's becomes user''s.
		this.tableDesc=(null==modelFabric.getTable()?modelFabric.getTableName():modelFabric.getTable().desc()).replace("'", "''");
		this.attrMapping=modelFabric.getAttrMapping();
		this.fieldDesc=modelFabric.getFieldDesc();
		this.fieldMap=modelFabric.getFieldMap();
	
	}
	
	/**
	 * 根据字段生成DDL语句
	 */
	public String generateAddTableColumnDDL(String prop){
		
		// Yields one statement such as ALTER TABLE `t` ADD COLUMN `col` varchar(50) DEFAULT NULL;
		// with prop needing to be a key of fieldMap, since its Field is dereferenced below.
		StringBuilder sb=new StringBuilder();
		sb.append(String.format(MYSQL_ALTER_TABLE, this.tableName)).append(" ").append(MYSQL_ALTER_TABLE_ADD_COL).append(" ");
		
		/**
		 * 字段名称
		 */
		String propertyName=prop;
		/**
		 * 字段反射对象
		 */
		Field field=this.fieldMap.get(prop);
		/**
		 * 字段描述
		 */
		ColumnDesc cd=this.fieldDesc.get(propertyName);
		
		/**
		 * jdbc key
		 */
		String javaType= getFieldType(field);
		
		/**
		 * jdbc
		 */
		String jdbcType=toJdbcType(javaType);
		
		/**
		 * 数据库字段 
		 */
		String columName=this.attrMapping.get(propertyName);
		// Without a mapped column name the property name itself is used as the column.
		if(StrKit.isBlank(columName)) columName=propertyName;
		
		/**
		 * 构建语句
		 */
		String column_template="`%s` %s;\n";
		
		/**
		 * 构建语句的参数;常规需求;
		 */
		int len=0;
		int precision=0;
		
		/**
		 * 大字段区分
		 */
		boolean blob=false;
		boolean text=false;
		BlobType bt=BlobType.MIN;
		TextType tt=TextType.MIN;

		/**
		 * 默认值
		 */
		String dv="";
		
		/**
		 * 描述信息
		 */
		String comment=null;
		
		/**
		 * 是否可以为空
		 */
		boolean nullable=true;
		
		// Without a ColumnDesc the column stays nullable, uncommented and unsized, so a String
		// becomes varchar(50) DEFAULT NULL.
		if(null!=cd){
			len=cd.len();
			precision=cd.precision();
			comment=cd.desc().replace("'", "''");
			nullable=cd.nullable();
			blob=cd.blob();
			text=cd.text();
			bt=cd.blobType();
			tt=cd.textType();
			dv=cd.defaultValue();
		}
		
		// blob is checked before text, so a ColumnDesc setting both yields a blob type.
		if(blob){
			String key=javaType+"."+bt.name();
			jdbcType=toJdbcType(key);
		}else if(text){
			String key=javaType+"."+tt.name();
			jdbcType=toJdbcType(key);
		}else{
			if(len>0){
				// The regex replaces the first parenthesised group or, if there is none, matches
				// the end and appends; bigint(20) unsigned with len 10 becomes bigint(10)
				// unsigned, and varchar with len 200 becomes varchar(200).
				jdbcType=String.valueOf(jdbcType).replaceFirst("\\(.*?\\)|$", precision==0?"("+len+")":"("+len+","+precision+")");
			}else{
				// The 50-character default applies only when no positive len was given.
				if("varchar".equals(jdbcType)){
					jdbcType+="(50)";
				}
			}
		}
		
		// 默认值与非null冲突;默认值优先处理
		if(StrKit.isNotBlank(dv)){
			// The default value is inserted verbatim, so a string default must carry its own
			// quotes; when a default is given, NOT NULL is not emitted even if nullable is false.
			jdbcType+=" DEFAULT "+dv;
		}else{
			jdbcType+=nullable?" DEFAULT NULL":" NOT NULL";
		}
		
		if(StrKit.isNotBlank(comment)){
			jdbcType+=" COMMENT '"+comment+"'";
		}
		
		// P.S 规范性约束
		if("id".equals(field.getName())){
			// Any field named id discards everything built above, including its type and comment,
			// and gets this fixed auto-increment definition.
			jdbcType="bigint(20) unsigned NOT NULL AUTO_INCREMENT COMMENT '主键'";
		}
		
		// The column clause ends with ";\n" here, making the result a complete standalone
		// statement.
		sb.append(String.format(column_template, columName, jdbcType));
		
		return sb.toString();
		
	}
	
	/**
	 * 根据字段生成DDL语句
	 */
	public String generateModifyTableColumnDDL(String prop){
		
		// Builds the same column definition as the ADD variant, but as a MODIFY COLUMN statement.
		StringBuilder sb=new StringBuilder();
		sb.append(String.format(MYSQL_ALTER_TABLE, this.tableName)).append(" ").append(MYSQL_ALTER_TABLE_MODIFY_COL).append(" ");
		
		/**
		 * 字段名称
		 */
		String propertyName=prop;
		/**
		 * 字段反射对象
		 */
		Field field=this.fieldMap.get(prop);
		/**
		 * 字段描述
		 */
		ColumnDesc cd=this.fieldDesc.get(propertyName);
		
		/**
		 * jdbc key
		 */
		String javaType= getFieldType(field);
		
		/**
		 * jdbc
		 */
		String jdbcType=toJdbcType(javaType);
		
		/**
		 * 数据库字段 
		 */
		String columName=this.attrMapping.get(propertyName);
		if(StrKit.isBlank(columName)) columName=propertyName;
		
		/**
		 * 构建语句
		 */
		String column_template="`%s` %s;\n";
		
		/**
		 * 构建语句的参数;常规需求;
		 */
		int len=0;
		int precision=0;
		
		/**
		 * 大字段区分
		 */
		boolean blob=false;
		boolean text=false;
		BlobType bt=BlobType.MIN;
		TextType tt=TextType.MIN;

		/**
		 * 默认值
		 */
		String dv="";
		
		/**
		 * 描述信息
		 */
		String comment=null;
		
		/**
		 * 是否可以为空
		 */
		boolean nullable=true;
		
		if(null!=cd){
			len=cd.len();
			precision=cd.precision();
			comment=cd.desc().replace("'", "''");
			nullable=cd.nullable();
			blob=cd.blob();
			text=cd.text();
			bt=cd.blobType();
			tt=cd.textType();
			dv=cd.defaultValue();
		}
		
		if(blob){
			String key=javaType+"."+bt.name();
			jdbcType=toJdbcType(key);
		}else if(text){
			String key=javaType+"."+tt.name();
			jdbcType=toJdbcType(key);
		}else{
			if(len>0){
				jdbcType=String.valueOf(jdbcType).replaceFirst("\\(.*?\\)|$", precision==0?"("+len+")":"("+len+","+precision+")");
			}else{
				if("varchar".equals(jdbcType)){
					jdbcType+="(50)";
				}
			}
		}
		
		// 默认值与非null冲突;默认值优先处理
		if(StrKit.isNotBlank(dv)){
			jdbcType+=" DEFAULT "+dv;
		}else{
			jdbcType+=nullable?" DEFAULT NULL":" NOT NULL";
		}
		
		if(StrKit.isNotBlank(comment)){
			jdbcType+=" COMMENT '"+comment+"'";
		}
		
		// P.S 规范性约束
		if("id".equals(field.getName())){
			jdbcType="bigint(20) unsigned NOT NULL AUTO_INCREMENT COMMENT '主键'";
		}
		
		sb.append(String.format(column_template, columName, jdbcType));
		
		return sb.toString();
		

	}
	
	/**
	 * 生成sql语句
	 * @param clzArray 需要生成建表语句的模型类
	 * @return  创建语句
	 */
	public static String generateSql(Class<?>... clzArray){
		
		// A null or empty argument yields an empty string rather than an exception.
		if(null==clzArray || clzArray.length==0){
			return "";
		}
		
		StringBuilder sb=new StringBuilder();
		
		for(Class<?> clz:clzArray){
			// Each class gets its own instance, and the scripts are separated by an extra blank
			// line.
			sb.append(new MysqlRepositoryUtil(clz).generateSql()).append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * 生成 sql 语句
	 */
	public String generateSql(){
		
		// The primary key clause names the id property's column; a model without id gets none.
		StringBuilder sb=new StringBuilder();
		// create table
		sb.append(String.format(MYSQL_CREATE_TEMPLATE, this.tableName)).append("\n");
		// create field
		// id 优先被解析;简单解决
		List<Field> sortField=new ArrayList<Field>();
		// Inserting id at index 0 puts it first while the other fields keep their declared order.
		for(Field field:fields){
			if(field.getName().equals("id")){
				sortField.add(0, field);
			}else{
				sortField.add(field);
			}
		}
		
		for(Field field:sortField){
			sb.append(generateSingleColumn(field)).append("\n");
		}
		// index
		if(fieldMap.containsKey("id")){
			// The primary key names the id property's mapped column, so a renamed id column is
			// still referenced correctly.
			String idColumn=StrKit.isBlank(attrMapping.get("id"))?"id":attrMapping.get("id");
			sb.append(MYSQL_ROW_PK.replace("`id`", "`"+idColumn+"`")).append("\n");
		}else{
			// 没有主键时去掉最后一列的逗号
			sb.setLength(sb.length()-2);
			sb.append("\n");
		}
		
		// Closes the column list with the engine and charset clause, and adds a table comment only
		// when the description is not blank.
		sb.append(MYSQL_ENGINE).append(StrKit.isBlank(tableDesc)?"":" COMMENT='" + tableDesc + "'").append(";\n");
		
		return sb.toString();
		
	}
	
	/**
	 * 生成单个column
	 */
	private String generateSingleColumn(Field field){
		
		// Builds the same column definition as the ALTER methods, for use inside CREATE TABLE.
		StringBuilder sb=new StringBuilder();
		
		/**
		 * 字段名称
		 */
		String propertyName=field.getName();
		/**
		 * 字段描述
		 */
		ColumnDesc cd=this.fieldDesc.get(propertyName);
		
		/**
		 * jdbc key
		 */
		String javaType= getFieldType(field);
		
		/**
		 * jdbc
		 */
		String jdbcType=toJdbcType(javaType);
		
		/**
		 * 数据库字段
		 */
		String columName=this.attrMapping.get(propertyName);
		if(StrKit.isBlank(columName)) columName=propertyName;
		
		/**
		 * 构建语句
		 */
		String column_template="`%s` %s,";
		
		/**
		 * 构建语句的参数;常规需求;
		 */
		int len=0;
		int precision=0;
		
		/**
		 * 大字段区分
		 */
		boolean blob=false;
		boolean text=false;
		BlobType bt=BlobType.MIN;
		TextType tt=TextType.MIN;

		/**
		 * 默认值
		 */
		String dv="";
		
		/**
		 * 描述信息
		 */
		String comment=null;
		
		/**
		 * 是否可以为空
		 */
		boolean nullable=true;
		
		if(null!=cd){
			len=cd.len();
			precision=cd.precision();
			comment=cd.desc().replace("'", "''");
			nullable=cd.nullable();
			blob=cd.blob();
			text=cd.text();
			bt=cd.blobType();
			tt=cd.textType();
			dv=cd.defaultValue();
		}
		
		if(blob){
			String key=javaType+"."+bt.name();
			jdbcType=toJdbcType(key);
		}else if(text){
			String key=javaType+"."+tt.name();
			jdbcType=toJdbcType(key);
		}else{
			if(len>0){
				jdbcType=String.valueOf(jdbcType).replaceFirst("\\(.*?\\)|$", precision==0?"("+len+")":"("+len+","+precision+")");
			}else{
				// varchar 默认50
				if("varchar".equals(jdbcType)){
					jdbcType+="(50)";
				}
			}
		}
		
		// 默认值与非null冲突;默认值优先处理
		if(StrKit.isNotBlank(dv)){
			jdbcType+=" DEFAULT "+dv;
		}else{
			jdbcType+=nullable?" DEFAULT NULL":" NOT NULL";
		}
		
		if(StrKit.isNotBlank(comment)){
			jdbcType+=" COMMENT '"+comment+"'";
		}
		
		// P.S 规范性约束
		if("id".equals(field.getName())){
			jdbcType="bigint(20) unsigned NOT NULL AUTO_INCREMENT COMMENT '主键'";
		}
		
		// Every column ends with a comma because the PRIMARY KEY clause is appended after the last
		// column; without an id property generateSql drops the last comma.
		sb.append(String.format(column_template, columName, jdbcType));
		
		return sb.toString();
		
	}
	
	/**
	 * 根据 JavaType 转换为 jdbcType
	 * @param javaType
	 */
	protected String toJdbcType(String javaType){
		// Returns null for any key absent from the map, such as an unmapped field type or a
		// suffixed key with no entry.
		return MYSQL_JAVA_JDBC_MAP.get(javaType);
	}
	
	/**
	 * 获取字段数据类型
	 */
	protected String getFieldType(final Field field){
		// field.getType() gives the declared type, so a field of type Object maps to nothing,
		// while java.io.Serializable has its own varchar entry.
		Class<?>  clz=field.getType();
		
		// Every enum maps to the same key and so to varchar, which gets varchar(50) unless a len
		// is given.
		if(clz.isEnum()){
			return "java.lang.Enum";
		}
		
		// Other types use the fully qualified class name, a primitive its wrapper's, which must
		// match a key in MYSQL_JAVA_JDBC_MAP. An unmatched type has no entry, and toJdbcType
		// returns null.
		return MethodType.methodType(clz).wrap().returnType().getName();
	}
	
	// getter and setter

	public List<Field> getFields() {
		// Returns the field list obtained from the ModelFabric in the constructor.
		return fields;
	}

	/**
	 * Returns the table name used by the generators.
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * The generators read tableName on each call, so a change here affects every statement built
	 * afterwards, but not the table comment, which was derived in the constructor.
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
}
