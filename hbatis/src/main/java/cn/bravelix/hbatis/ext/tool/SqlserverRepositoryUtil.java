/*
 * Builds SQL Server DDL text from a model class. The constructor reads the table name,
 * description, fields, property-to-column mapping and per-property ColumnDesc from the ModelFabric
 * that ModelBuilder returns. generateSql turns that metadata into a CREATE TABLE with the id
 * column first, a clustered primary key, and sp_addextendedproperty calls for descriptions.
 * generateAddTableColumnDDL and generateModifyTableColumnDDL emit an ALTER TABLE for one property,
 * using the same type derivation. setTableName changes the name that later calls use.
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

public class SqlserverRepositoryUtil {

	public static final String SQLSERVER_QUOTES_L="[";
	public static final String SQLSERVER_QUOTES_R="]";
	/**
	 * The table templates take the table name through String.format. Descriptions go into N'%s'
	 * literals only after their single quotes are doubled.
	 */
	public static final String SQLSERVER_CREATE_TEMPLATE="CREATE TABLE [dbo].[%s] (";
	public static final String SQLSERVER_ROW_PK="CONSTRAINT [PK_%s] PRIMARY KEY CLUSTERED ([id]) ";
	public static final String SQLSERVER_TABLE_COMMENT="EXEC sp_addextendedproperty 'MS_Description', N'%s', 'SCHEMA', 'dbo', 'TABLE', '%s';";
	public static final String SQLSERVER_COLUMN_COMMENT="EXEC sp_addextendedproperty 'MS_Description', N'%s', 'SCHEMA', 'dbo', 'TABLE', '%s', 'COLUMN', '%s';";
	public static final String SQLSERVER_ALTER_TABLE="ALTER TABLE [dbo].[%s] ";
	public static final String SQLSERVER_ALTER_TABLE_ADD_COL="ADD";
	public static final String SQLSERVER_ALTER_TABLE_MODIFY_COL="ALTER COLUMN";
	/**
	 * Needs eight arguments in this order: table and column for the existence check, then comment,
	 * table and column for the update, then comment, table and column for the add.
	 */
	public static final String SQLSERVER_ALTER_COLUMN_COMMENT="IF ((SELECT COUNT(*) FROM ::fn_listextendedproperty('MS_Description', 'SCHEMA', 'dbo', 'TABLE', '%s', 'COLUMN', '%s')) > 0)"
    		+ " EXEC sp_updateextendedproperty 'MS_Description', N'%s', 'SCHEMA', 'dbo', 'TABLE', '%s', 'COLUMN', '%s'"
    		+ " ELSE EXEC sp_addextendedproperty 'MS_Description', N'%s', 'SCHEMA', 'dbo', 'TABLE', '%s', 'COLUMN', '%s'";
	
	/**
	 * Keys are the names getFieldType returns, so primitives appear under their wrapper names.
	 * Blob and text variants append "." plus a BlobType or TextType constant name, as in
	 * "[B.LONG". A key not listed here makes toJdbcType return null.
	 */
	protected static final Map<String,String> SQLSERVER_JAVA_JDBC_MAP = new HashMap<>();
	static {
		SQLSERVER_JAVA_JDBC_MAP.put("java.util.Date","datetime");
		SQLSERVER_JAVA_JDBC_MAP.put("java.lang.String","varchar");
		SQLSERVER_JAVA_JDBC_MAP.put("java.lang.String.MIN","text");
		SQLSERVER_JAVA_JDBC_MAP.put("java.lang.String.MEDIUM","text");
		SQLSERVER_JAVA_JDBC_MAP.put("java.lang.String.LONG","text");
		SQLSERVER_JAVA_JDBC_MAP.put("java.lang.Long","bigint");
		SQLSERVER_JAVA_JDBC_MAP.put("java.lang.Byte","tinyint");
		SQLSERVER_JAVA_JDBC_MAP.put("java.lang.Short","smallint");
		SQLSERVER_JAVA_JDBC_MAP.put("java.math.BigInteger","bigint");
		SQLSERVER_JAVA_JDBC_MAP.put("java.math.BigDecimal","decimal");
		SQLSERVER_JAVA_JDBC_MAP.put("java.lang.Integer","int");
		SQLSERVER_JAVA_JDBC_MAP.put("java.lang.Float","decimal(12,4)");
		SQLSERVER_JAVA_JDBC_MAP.put("java.lang.Double","decimal(16,5)");
		SQLSERVER_JAVA_JDBC_MAP.put("java.lang.Boolean","bit");
		SQLSERVER_JAVA_JDBC_MAP.put("[B","binary");
		SQLSERVER_JAVA_JDBC_MAP.put("[B.MIN","binary");
		SQLSERVER_JAVA_JDBC_MAP.put("[B.MEDIUM","binary");
		SQLSERVER_JAVA_JDBC_MAP.put("[B.LONG","binary");
	 
	}
	
	private Class<? extends Object> clz;
	private List<Field> fields;
	private String tableName;
	private String tableDesc; // 可配置表注释
	/**
	 * Maps property name to column name; a blank or missing entry means the property name is used
	 * as the column name.
	 */
	private Map<String,String> attrMapping;
	/**
	 * Keyed by property name; a property without an entry gets the defaults: nullable, no length
	 * and no comment.
	 */
	private Map<String,ColumnDesc> fieldDesc ;
	private Map<String,Field> fieldMap;
	
	public SqlserverRepositoryUtil(Class<? extends Object> clz) {
		this.clz = clz;
		if(clz == null) { throw new RuntimeException("clz is null or path is null"); }
		ModelFabric modelFabric = ModelBuilder.getModelFabric(this.clz);
		fields = modelFabric.getFields();
		// 初始化表名
		tableName = modelFabric.getTableName();
		// Falls back to the table name when the model has no table annotation. Doubling quotes
		// turns a description like O'Neil into O''Neil, keeping the later N'%s' literal closed.
		tableDesc = (modelFabric.getTable() == null? modelFabric.getTableName(): modelFabric.getTable().desc()).replace("'", "''");
		// 初始化其他信息
		attrMapping =modelFabric.getAttrMapping();
		fieldDesc = modelFabric.getFieldDesc();
		fieldMap = modelFabric.getFieldMap();
	}
	
	/**
	 * Builds one instance per class and joins their scripts with newlines. A null or empty array
	 * yields an empty string.
	 */
	public static String generateSql(Class<?>... clzArray) {
		if(clzArray == null || clzArray.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for(Class<?> clz : clzArray) {
			SqlserverRepositoryUtil sru = new SqlserverRepositoryUtil(clz);
			sb.append(sru.generateSql()).append("\n");
		}
		return sb.toString();
	}
	
	public String generateSql() {
		StringBuilder commentSb = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(SQLSERVER_CREATE_TEMPLATE, tableName)).append("\n");
		// Moves the id property to the front, so the identity column is listed first while the
		// other fields keep their order.
		List<Field> sortField = new ArrayList<>();
		
		for(Field field : fields) {
			if(field.getName().equals("id")) {
				sortField.add(0, field);
				continue;
			}
			sortField.add(field);
		}
		
		for(Field field : sortField) {
			sb.append(generateSingleColumn(field, commentSb)).append("\n");
		}
		// The primary key constraint names the id property's column; without an id property the
		// last comma goes instead.
		if(fieldMap.containsKey("id")) {
			String idColumn = StrKit.isBlank(attrMapping.get("id"))? "id": attrMapping.get("id");
			// Puts the mapped id column into the constraint, so a mapping from id to user_id gives
			// PRIMARY KEY CLUSTERED ([user_id]).
			sb.append(String.format(SQLSERVER_ROW_PK, tableName).replace("[id]", "["+ idColumn +"]")).append(");\n");
		}else {
			// Each column line ends with ",\n", so cutting two characters removes the last
			// column's comma and newline before the closing parenthesis.
			sb.setLength(sb.length() - 2);
			sb.append(");\n");
		}
		if(StrKit.isNotBlank(tableDesc)) {
			sb.append(String.format(SQLSERVER_TABLE_COMMENT, tableDesc, tableName)).append("\n");
		}
		// Column descriptions follow the CREATE TABLE statement because an extended property can
		// only be added to a column that already exists.
		if(commentSb.length() > 0) {
			sb.append(commentSb.toString());
		}
		return sb.toString();
	}
	
	/**
	 * 生成单个字段,如果字段有注释,会把注释拼接到commentSb里面
	 * @param field
	 * @param commentSb
	 * @return
	 */
	private String generateSingleColumn(Field field,StringBuilder commentSb) {
		// Column descriptions are appended to commentSb rather than returned, so the caller can
		// emit them after the table is created.
		StringBuilder sb = new StringBuilder();
		String propertyName = field.getName();
		ColumnDesc cd = fieldDesc.get(propertyName);
		String javaType = getFieldType(field);
		String jdbcType = toJdbcType(javaType);
		
		String columName = attrMapping.get(propertyName);
		if(StrKit.isBlank(columName)){
			columName = propertyName;
		}
		// Every column ends with a comma because the primary key constraint follows as the last
		// element; without an id property generateSql drops the last comma.
		String column_template = ("["+ "%s" + "] %s,");
		 
		// 字段长度
		int len = 0;
		int precision = 0;
		// 是否是blob类型
		boolean blob = false;
		// 是否是text类型
		boolean text = false;
		// blob类型
		BlobType bt = BlobType.MIN;
		// text类型
		TextType tt = TextType.MIN;
		// 默认值
		String dv = "";
		String comment = null;
		boolean nullable = true;
		if(cd != null){
			len = cd.len();
			precision = cd.precision();
			comment = cd.desc().replace("'", "''");
			nullable = cd.nullable();
			blob = cd.blob();
			text = cd.text();
			bt = cd.blobType();
			tt = cd.textType();
			dv = cd.defaultValue();
		}
		
		// Blob wins over text, and both ignore len. For example, a String with text set and
		// TextType MEDIUM looks up "java.lang.String.MEDIUM" and gets text. A byte[] with blob set
		// and BlobType LONG looks up "[B.LONG" and gets binary.
		if(blob){
			String key = javaType + "." + bt.name();
			jdbcType = toJdbcType(key);
		}else if(text){
			String key = javaType + "." + tt.name();
			jdbcType = toJdbcType(key);
		}else if(len > 0){
			// For example, len 10 with precision 2 on a BigDecimal gives decimal(10,2), and len
			// 100 on a String gives varchar(100); a size in the mapped type, as in decimal(12,4),
			// gives way to the annotated one.
			jdbcType = String.valueOf(jdbcType).replaceFirst("\\(.*?\\)|$", precision == 0? ("("+len+")"): ("("+len+","+precision+")"));
		}else {
			// An unsized varchar gets length 50, so a plain String column becomes varchar(50).
			if("varchar".equals(jdbcType)) {
				jdbcType += "(50)";
			}
		}
		
		// A non-blank default replaces the NULL or NOT NULL suffix, so nullable has no effect
		// then. The value is inserted verbatim, so a string default must carry its own quotes.
		if(StrKit.isNotBlank(dv)){
			jdbcType += " DEFAULT " + dv;
		}else{
			jdbcType += (nullable? " NULL": " NOT NULL");
		}
		 
		// The id property always becomes a bigint identity column, whatever its Java type or
		// annotation says.
		if(("id").equals(field.getName())) {
			jdbcType = "bigint IDENTITY(1,1) NOT NULL";
		}
		
		sb.append(String.format(column_template,columName,jdbcType));
		if(StrKit.isNotBlank(comment)){
			commentSb.append(String.format(SQLSERVER_COLUMN_COMMENT, comment,tableName,columName)).append("\n");
		}
		return sb.toString();
	}
	
	protected String toJdbcType(String javaType) {
		// Plain HashMap lookup; keys not in the map give null.
		return SQLSERVER_JAVA_JDBC_MAP.get(javaType);
	}
	
	protected String getFieldType(Field field) {
		// wrap() turns primitive types into their wrappers, so int and Integer both map through
		// "java.lang.Integer". Arrays are unchanged, so byte[] yields "[B".
		return MethodType.methodType(field.getType()).wrap().returnType().getName();
	}

	public List<Field> getFields() {
		return fields;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Only later generate calls see the new name; tableDesc keeps the value read in the
	 * constructor.
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	/**
	 * Emits ALTER TABLE ... ALTER COLUMN for one property, typed the same way as
	 * generateSingleColumn. prop must be a key of fieldMap; otherwise field is null and
	 * getFieldType throws a NullPointerException.
	 */
	public String generateModifyTableColumnDDL(String prop) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(SQLSERVER_ALTER_TABLE, tableName)).append(" ").append(SQLSERVER_ALTER_TABLE_MODIFY_COL).append(" ");
		String propertyName = prop;
		Field field = fieldMap.get(prop);
		ColumnDesc cd = fieldDesc.get(propertyName);
		String javaType = getFieldType(field);
		String jdbcType = toJdbcType(javaType);
		
		String columName = attrMapping.get(propertyName);
		if(StrKit.isBlank(columName)){
			columName = propertyName;
		}
		// Ends with ";\n" because this statement stands alone instead of sitting inside a column
		// list.
		String column_template = ("["+ "%s" + "] %s;\n");
		 
		// 字段长度
		int len = 0;
		int precision = 0;
		// 是否是blob类型
		boolean blob = false;
		// 是否是text类型
		boolean text = false;
		// blob类型
		BlobType bt = BlobType.MIN;
		// text类型
		TextType tt = TextType.MIN;
		// 默认值
		String dv = "";
		String comment = null;
		boolean nullable = true;
		if(cd != null){
			len = cd.len();
			precision = cd.precision();
			comment = cd.desc().replace("'", "''");
			nullable = cd.nullable();
			blob = cd.blob();
			text = cd.text();
			bt = cd.blobType();
			tt = cd.textType();
			dv = cd.defaultValue();
		}
		
		if(blob){
			String key = javaType + "." + bt.name();
			jdbcType = toJdbcType(key);
		}else if(text){
			String key = javaType + "." + tt.name();
			jdbcType = toJdbcType(key);
		}else if(len > 0){
			jdbcType = String.valueOf(jdbcType).replaceFirst("\\(.*?\\)|$", precision == 0? ("("+len+")"): ("("+len+","+precision+")"));
		}else {
			if("varchar".equals(jdbcType)) {
				jdbcType += "(50)";
			}
		}
		
		if(StrKit.isNotBlank(dv)){
			jdbcType += " DEFAULT " + dv;
		}else{
			jdbcType += (nullable? " NULL": " NOT NULL");
		}
		 
		if(("id").equals(field.getName())) {
			jdbcType = "bigint IDENTITY(1,1) NOT NULL";
		}
		
		sb.append(String.format(column_template,columName,jdbcType));
		if(StrKit.isNotBlank(comment)){
			// Uses the update-or-add form because an existing column may already carry a
			// description, and adding a second one would fail.
			sb.append(createColumnCommentSql(columName,comment));
		}
		return sb.toString();
	}
	
	/**
	 * 生成修改列注释的SQL
	 * @param column
	 * @param comment
	 * @return
	 */
	private String createColumnCommentSql(String column,String comment) {
		// Passes the table and column three times and the comment twice, matching the placeholder
		// order of SQLSERVER_ALTER_COLUMN_COMMENT.
		String cmt = String.format(SQLSERVER_ALTER_COLUMN_COMMENT,tableName,column,comment,tableName,column,comment,tableName,column);
		cmt += ";\n";
		return cmt;
	}
	
	/**
	 * Emits ALTER TABLE ... ADD for one property, using the same type rules as the other
	 * generators. The same fieldMap precondition as the modify variant applies.
	 */
	public String generateAddTableColumnDDL(String prop) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(SQLSERVER_ALTER_TABLE, tableName)).append(" ").append(SQLSERVER_ALTER_TABLE_ADD_COL).append(" ");
		String propertyName = prop;
		Field field = fieldMap.get(prop);
		ColumnDesc cd = fieldDesc.get(propertyName);
		String javaType = getFieldType(field);
		String jdbcType = toJdbcType(javaType);
		
		String columName = attrMapping.get(propertyName);
		if(StrKit.isBlank(columName)){
			columName = propertyName;
		}
		String column_template = ("["+ "%s" + "] %s;\n");
		 
		// 字段长度
		int len = 0;
		int precision = 0;
		// 是否是blob类型
		boolean blob = false;
		// 是否是text类型
		boolean text = false;
		// blob类型
		BlobType bt = BlobType.MIN;
		// text类型
		TextType tt = TextType.MIN;
		// 默认值
		String dv = "";
		String comment = null;
		boolean nullable = true;
		if(cd != null){
			len = cd.len();
			precision = cd.precision();
			comment = cd.desc().replace("'", "''");
			nullable = cd.nullable();
			blob = cd.blob();
			text = cd.text();
			bt = cd.blobType();
			tt = cd.textType();
			dv = cd.defaultValue();
		}
		
		if(blob){
			String key = javaType + "." + bt.name();
			jdbcType = toJdbcType(key);
		}else if(text){
			String key = javaType + "." + tt.name();
			jdbcType = toJdbcType(key);
		}else if(len > 0){
			jdbcType = String.valueOf(jdbcType).replaceFirst("\\(.*?\\)|$", precision == 0? ("("+len+")"): ("("+len+","+precision+")"));
		}else {
			if("varchar".equals(jdbcType)) {
				jdbcType += "(50)";
			}
		}
		
		if(StrKit.isNotBlank(dv)){
			jdbcType += " DEFAULT " + dv;
		}else{
			jdbcType += (nullable? " NULL": " NOT NULL");
		}
		
		if(("id").equals(field.getName())) {
			jdbcType = "bigint IDENTITY(1,1) NOT NULL";
		}
		
		sb.append(String.format(column_template,columName,jdbcType));
		if(StrKit.isNotBlank(comment)){
			// A newly added column has no description yet, so the plain add call is enough here,
			// unlike the modify path.
			sb.append(String.format(SQLSERVER_COLUMN_COMMENT, comment,tableName,columName)).append("\n");
		}
		return sb.toString();
	}
}
