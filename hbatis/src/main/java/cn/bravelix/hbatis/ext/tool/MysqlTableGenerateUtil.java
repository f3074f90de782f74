/*
 * Turns a model class into a MySQL CREATE TABLE statement. The constructor asks ModelBuilder for
 * the class's ModelFabric and keeps its fields, table name and property-to-column mapping.
 * generateSql moves the id field to the front and renders one column line per field through
 * generateSingleColumn. It then appends a primary-key line or trims the trailing comma, and closes
 * with the engine clause. Column types come from two static maps keyed by wrapper class name: one
 * gives the SQL type, the other marks types that take a length.
 */
package cn.bravelix.hbatis.ext.tool;

import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.plugin.model.ModelFabric;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于通过模型 生成 sql 建表语句
 */
public class MysqlTableGenerateUtil {
    /**
     * Backtick used to quote table and column identifiers in every template below.
     */
    public static final String MYSQL_SINGLE_QUOTES  = "`";

    /**
     * sql 模板
     */
    public static final String MYSQL_DROP_TEMPLATE  = "DROP TABLE IF EXISTS " + MYSQL_SINGLE_QUOTES + "%s" + MYSQL_SINGLE_QUOTES + ";";

    /**
     * 创建语句
     */
    public static final String MYSQL_CREATE_TEMPLATE  = "CREATE TABLE " + MYSQL_SINGLE_QUOTES + "%s" + MYSQL_SINGLE_QUOTES + " (";

    /**
     * primary key
     */
    public static final String MYSQL_ROW_PK   = " PRIMARY KEY (" + MYSQL_SINGLE_QUOTES +"id" + MYSQL_SINGLE_QUOTES + ") ";

    /**
     * 引擎  和 语句结束 ";"
     */
    public static final String MYSQL_ENGINE = ") ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_bin;";


    /**
     * Keys are the fully qualified wrapper class names that getFieldType returns; each value is
     * written verbatim after the column name.
     */
    protected static final Map<String, String> MYSQL_JAVA_JDBC_MAP = new HashMap<>();
    /**
     * Types mapped to true get "(50)" appended to their SQL type; a type absent from this map gets
     * no length.
     */
    protected static final Map<String, Boolean> MYSQL_JDBC_COLLEN_MAP = new HashMap<>();

    static {
        MYSQL_JAVA_JDBC_MAP.put("java.util.Date",                   "datetime");
        MYSQL_JAVA_JDBC_MAP.put("java.lang.String",                 "varchar");

        // int
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Long",                   "bigint");
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Byte",                   "tinyint");
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Short",                  "smallint");
        MYSQL_JAVA_JDBC_MAP.put("java.math.BigInteger",             "bigint(20) unsigned");

        MYSQL_JAVA_JDBC_MAP.put("java.math.BigDecimal",             "decimal(10,2)");
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Integer",                "int");

        // decimal
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Float",                  "float");
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Double",                 "double");


        // boolean
        MYSQL_JAVA_JDBC_MAP.put("java.lang.Boolean",                "bit(1) DEFAULT b'0'");



        // Only String is marked, so a String field becomes varchar(50).
        MYSQL_JDBC_COLLEN_MAP.put("java.lang.String",               true);
    }

    private Class<? extends Object> clz;
    private List<Field> fields;
    private String tableName;
    private Map<String, String> attrMapping;

    public MysqlTableGenerateUtil(Class<? extends Object> clz) {
        this.clz = clz;
        // Throws before any ModelFabric lookup when no class is given.
        if (clz == null) throw new RuntimeException("clz is null or path is null");
        ModelFabric modelFabric = ModelBuilder.getModelFabric(this.clz);
        this.fields = modelFabric.getFields();
        this.tableName = modelFabric.getTableName();
        this.attrMapping = modelFabric.getAttrMapping();
    }


    public String generateSql(){
        StringBuilder sb = new StringBuilder();
        //建表
        sb.append(String.format(MYSQL_CREATE_TEMPLATE, this.tableName)).append("\n");

        // 建字段, id 字段排在首位
        List<Field> sortField = new ArrayList<>();

        // Example: fields name, id, age become id, name, age; the other fields keep their relative
        // order.
        for (Field field : fields) {
            if (field.getName().equals("id")) {
                sortField.add(0, field);
                continue;
            }
            sortField.add(field);
        }

        for (Field field : sortField) {
            sb.append(generateSingleColumn(field)).append("\n");
        }

        // 主键: id 属性映射的列; 没有 id 属性时不建主键, 去掉最后一列的逗号
        if (!sortField.isEmpty() && "id".equals(sortField.get(0).getName())) {
            String idColumn = StrKit.isBlank(attrMapping.get("id")) ? "id" : attrMapping.get("id");
            // Swaps the quoted id in the template for the mapped column, e.g. a mapping from id to
            // user_id yields PRIMARY KEY (`user_id`).
            sb.append(MYSQL_ROW_PK.replace("`id`", "`" + idColumn + "`")).append("\n");
        } else {
            // Each column line ends in ",\n", so cutting two characters removes the final comma
            // and newline, and the newline is then put back.
            sb.setLength(sb.length() - 2);
            sb.append("\n");
        }
        // 引擎
        sb.append(MYSQL_ENGINE).append("\n");
        return sb.toString();
    }

    private String generateSingleColumn(Field field) {
        StringBuilder sb = new StringBuilder();
        String propertyName = field.getName();
        String javaType = getFieldType(field);
        // Types missing from the map give null, and String.format then writes the word null as the
        // column type; a primitive such as int is looked up by its wrapper.
        String jdbcType = toJdbcType(javaType);

        String columName = attrMapping.get(propertyName);

        if (StrKit.isBlank(columName)) columName = propertyName;

        // Every column line ends with a comma; the PRIMARY KEY line follows the last column, or
        // generateSql drops the last comma.
        final String column_template = "`%s` %s,";

        Boolean hasLen = MYSQL_JDBC_COLLEN_MAP.get(javaType);

        if (hasLen != null && hasLen) jdbcType = jdbcType + "(50)"; // default  50 if has length property
        // The id column ignores its Java type and any length and is always an unsigned
        // auto-increment bigint.
        if ("id".equals(field.getName())) jdbcType = "bigint(20) unsigned  NOT NULL AUTO_INCREMENT";

        sb.append(String.format(column_template, columName, jdbcType));
        return sb.toString();

    }


    protected String toJdbcType(String javaType) {
        return MYSQL_JAVA_JDBC_MAP.get(javaType);
    }

    protected String getFieldType(Field field) {
        // wrap() boxes primitives, e.g. int becomes java.lang.Integer, so primitive and boxed
        // fields share one map entry; reference types pass through unchanged.
        return MethodType.methodType(field.getType()).wrap().returnType().getName();
    }


    public List<Field> getFields() {
        return fields;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        // Replaces the name taken from ModelFabric; only generateSql calls made after this see the
        // new name.
        this.tableName = tableName;
    }

}
