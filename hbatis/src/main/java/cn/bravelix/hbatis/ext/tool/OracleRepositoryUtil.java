/*
 * Generates Oracle DDL text from a model class: a CREATE TABLE with a primary key constraint and
 * COMMENT ON statements, plus single-column ALTER TABLE ADD and MODIFY scripts. The constructor
 * reads the table name, description, property-to-column mapping, ColumnDesc annotations and fields
 * from the class's ModelFabric once, and every generator reads that shared state. Each column's
 * type is the wrapped Java type name looked up in ORACLE_JAVA_JDBC_MAP, then adjusted by the
 * ColumnDesc blob, text, len and precision settings. Identifiers are upper-cased and
 * double-quoted, and the static generateSql runs one instance per class and joins their scripts.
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

public class OracleRepositoryUtil {
    /**
     * Holds a double quote; the COMMENT ON statements wrap table and column names in it so they
     * match the quoted, upper-cased names in the DDL.
     */
    public static final String  ORACLE_SINGLE_QUOTES = "\"";
    public static final String  ORACLE_DROP_TEMPLATE = "DROP TABLE IF EXISTS \"%s\";";
    public static final String  ORACLE_CREATE_TEMPLATE = "CREATE TABLE \"%s\" (";
    /**
     * Formatted with the table name, so table USER gives constraint P_USER; generateSql then swaps
     * "ID" for the id property's actual column.
     */
    public static final String  ORACLE_ROW_PK = " CONSTRAINT \"P_%s\" PRIMARY KEY(\"ID\") ";
    /**
     * The add and modify generators write this, a space, ADD or MODIFY, then one column
     * definition.
     */
    public static final String  ORACLE_ALTER_TABLE = "ALTER TABLE \"%s\"";
    public static final String  ORACLE_ALTER_TABLE_ADD_COL = "ADD";
    public static final String  ORACLE_ALTER_TABLE_MODIFY_COL = "MODIFY";

    /**
     * Keys are Class.getName() values, so byte[] is looked up as "[B". A primitive such as int is
     * looked up by its wrapper; an unlisted type has no entry.
     */
    protected static final Map<String, String>       ORACLE_JAVA_JDBC_MAP   = new HashMap<>();
    static {

        ORACLE_JAVA_JDBC_MAP.put("java.util.Date", "DATE");

        ORACLE_JAVA_JDBC_MAP.put("java.lang.String", "VARCHAR2");
        // Suffixed keys are built as the Java type name, a dot and a BlobType or TextType constant
        // name, so a String field marked text with TextType.MIN looks up "java.lang.String.MIN"
        // and gets CLOB.
        ORACLE_JAVA_JDBC_MAP.put("java.lang.String.MIN", "CLOB");
        ORACLE_JAVA_JDBC_MAP.put("java.lang.String.MEDIUM", "CLOB");
        ORACLE_JAVA_JDBC_MAP.put("java.lang.String.LONG", "CLOB");

        ORACLE_JAVA_JDBC_MAP.put("java.lang.Long", "NUMBER(20)");
        ORACLE_JAVA_JDBC_MAP.put("java.lang.Byte", "NUMBER(3,0)");
        ORACLE_JAVA_JDBC_MAP.put("java.lang.Short", "NUMBER(6,0)");
        ORACLE_JAVA_JDBC_MAP.put("java.math.BigInteger", "NUMBER(20)");
        ORACLE_JAVA_JDBC_MAP.put("java.math.BigDecimal", "NUMBER");
        ORACLE_JAVA_JDBC_MAP.put("java.lang.Integer", "NUMBER(10,0)");
        ORACLE_JAVA_JDBC_MAP.put("java.lang.Float", "NUMBER(12,3)");
        ORACLE_JAVA_JDBC_MAP.put("java.lang.Double", "NUMBER(16,3)");

        ORACLE_JAVA_JDBC_MAP.put("java.lang.Boolean", "NUMBER(1,0)");

        ORACLE_JAVA_JDBC_MAP.put("[B", "BLOB"); // [B == byte[]
        ORACLE_JAVA_JDBC_MAP.put("[B.MIN", "BLOB"); // [B == byte[]
        ORACLE_JAVA_JDBC_MAP.put("[B.MEDIUM", "BLOB"); // [B == byte[]
        ORACLE_JAVA_JDBC_MAP.put("[B.LONG", "BLOB"); // [B == byte[]

    };

    // 需要导出的目标java pojo文件
    private Class<? extends Object>              clz;
    /**
     * Model fields in ModelFabric order; generateSql moves the one named id to the front.
     */
    private List<Field>                          fields;
    private String                               tableName;
    private String                               tableDesc;
    /**
     * Property name to column name; a blank or missing entry means the property name itself is
     * used as the column.
     */
    private Map<String, String>                  attrMapping;
    /**
     * Property name to its ColumnDesc; a missing entry leaves the defaults: nullable, no length,
     * no comment.
     */
    private Map<String, ColumnDesc>              fieldDesc;
    /**
     * Property name to Field, used by the single-column generators and by generateSql to decide
     * whether an id primary key is written.
     */
    private Map<String, Field>                   fieldMap;

    public OracleRepositoryUtil(Class<? extends Object> clz) {
        this.clz = clz;
        // A null class throws RuntimeException before any ModelFabric lookup.
        if (clz == null) {
            throw new RuntimeException("clz is null or path is null");
        }
        ModelFabric modelFabric = ModelBuilder.getModelFabric(this.clz);
        fields = modelFabric.getFields();
        // Upper-cased once here; every statement quotes it, so the quoted name keeps this upper
        // case.
        tableName = modelFabric.getTableName().toUpperCase();
        // Falls back to the table name in its original case when there is no table annotation;
        // single quotes are doubled so the text can sit inside the COMMENT ON TABLE string
        // literal.
        tableDesc = (modelFabric.getTable() == null ? modelFabric.getTableName() : modelFabric.getTable().desc()).replace("'", "''");
        attrMapping = modelFabric.getAttrMapping();
        fieldDesc = modelFabric.getFieldDesc();
        fieldMap = modelFabric.getFieldMap();
    }

    /**
     * 生成向该表中增加一个字段的脚本
     */
    public String generateAddTableColumnDDL(String prop) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ORACLE_ALTER_TABLE, tableName)).append(" ").append(ORACLE_ALTER_TABLE_ADD_COL).append(" ");
        String propertyName = prop;
        // prop is a property name, not a column name; the column name is derived from it below
        // through attrMapping.
        Field field = fieldMap.get(prop);
        ColumnDesc cd = fieldDesc.get(propertyName);
        String javaType = getFieldType(field);
        String jdbcType = toJdbcType(javaType);
        String columName = attrMapping.get(propertyName);
        if (StrKit.isBlank(columName)) {
            columName = propertyName;
        }
        columName = columName.toUpperCase();

        String column_template = "\"%s\" %s;\n";
        int len = 0;
        int precision = 0;
        boolean blob = false;
        boolean text = false;
        BlobType bt = BlobType.MIN;
        TextType tt = TextType.MIN;
        String dv = "";
        String comment = null;
        boolean nullable = true;

        // Without a ColumnDesc the column stays nullable with no size, so a String becomes
        // VARCHAR2(50) DEFAULT NULL.
        if (cd != null) {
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
        // Blob is checked before text, and either one ignores len; the Java type name plus the
        // enum name picks the suffixed map entry.
        if (blob) {
            String key = javaType + "." + bt.name();
            jdbcType = toJdbcType(key);
        } else if (text) {
            String key = javaType + "." + tt.name();
            jdbcType = toJdbcType(key);
        } else if (len > 0) {
            // A size that the mapped type carries, as in NUMBER(10,0), gives way to the annotated one.
            jdbcType = String.valueOf(jdbcType).replaceFirst("\\(.*?\\)|$", precision == 0 ? ("(" + len + ")") : ("(" + len + "," + precision + ")"));
        } else if ("VARCHAR2".equals(jdbcType)) {
            // Only a plain String with no len gets the default size of 50.
            jdbcType += "(50)";
        }

        // A default value replaces the nullability clause entirely, so a column with both a
        // default and nullable=false gets no NOT NULL.
        if (StrKit.isNotBlank(dv)) {
            jdbcType += (" DEFAULT " + dv);
        } else {
            jdbcType += (nullable ? " DEFAULT NULL" : " NOT NULL");
        }

        // The id property is always written as NUMBER NOT NULL, dropping any size, default or blob
        // choice made above.
        if ("id".equalsIgnoreCase(propertyName)) {
            jdbcType = " NUMBER NOT NULL";
        }

        // 给所有字段统一加上双引号
        sb.append(String.format(column_template, columName, jdbcType));
        // The comment is a separate statement appended after the ALTER, with table and column
        // quoted to match.
        if (StrKit.isNotBlank(comment)) {

            sb.append(
                    "COMMENT ON COLUMN " + ORACLE_SINGLE_QUOTES + tableName + ORACLE_SINGLE_QUOTES + "." + ORACLE_SINGLE_QUOTES
                            + columName + ORACLE_SINGLE_QUOTES + " IS '" + comment + "';\n");
        }
        return sb.toString();
    }

    /**
     * 生成修改该表中字段属性的脚本
     */
    public String generateModifyTableColumnDDL(String prop) {
        // The id column is never modified; callers get null instead of a script.
        if ("id".equalsIgnoreCase(prop)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ORACLE_ALTER_TABLE, tableName)).append(" ").append(ORACLE_ALTER_TABLE_MODIFY_COL).append(" ");
        String propertyName = prop;
        Field field = fieldMap.get(prop);
        ColumnDesc cd = fieldDesc.get(propertyName);
        String javaType = getFieldType(field);
        String jdbcType = toJdbcType(javaType);

        String columName = attrMapping.get(propertyName);
        if (StrKit.isBlank(columName)) {
            columName = propertyName;
        }
        columName = columName.toUpperCase();

        String column_template = "\"%s\" %s;\n";
        int len = 0;
        int precision = 0;
        boolean blob = false;
        boolean text = false;
        BlobType bt = BlobType.MIN;
        TextType tt = TextType.MIN;
        String comment = null;

        // Unlike the add and create paths, no default value or nullability is read, so the MODIFY
        // changes only the type and size.
        if (cd != null) {
            len = cd.len();
            precision = cd.precision();
            comment = cd.desc().replace("'", "''");
            blob = cd.blob();
            text = cd.text();
            bt = cd.blobType();
            tt = cd.textType();
        }
        if (blob) {
            String key = javaType + "." + bt.name();
            jdbcType = toJdbcType(key);
        } else if (text) {
            String key = javaType + "." + tt.name();
            jdbcType = toJdbcType(key);
        } else if (len > 0) {
            // The regex replaces the first parenthesised size, or, if there is none, matches the
            // end of the string: Integer's NUMBER(10,0) with len 8 and precision 2 becomes
            // NUMBER(8,2), while VARCHAR2 with len 200 and precision 0 becomes VARCHAR2(200).
            jdbcType = String.valueOf(jdbcType).replaceFirst("\\(.*?\\)|$", precision == 0 ? ("(" + len + ")") : ("(" + len + "," + precision + ")"));
        } else if ("VARCHAR2".equals(jdbcType)) {
            jdbcType += "(50)";
        }

        // 给所有字段统一加上双引号
        sb.append(String.format(column_template, columName, jdbcType));
        if (StrKit.isNotBlank(comment)) {

            sb.append(
                    "COMMENT ON COLUMN " + ORACLE_SINGLE_QUOTES + tableName + ORACLE_SINGLE_QUOTES + "." + ORACLE_SINGLE_QUOTES
                            + columName + ORACLE_SINGLE_QUOTES + " IS '" + comment + "';\n");
        }
        return sb.toString();
    }

    /**
     * 这里不需要验证model里面相同的问题 只关注建表就行 包含顺序
     * @return 一个可用的oracle建表SQL
     */
    public static String generateSql(Class<?>... clzArray) {
        // A null or empty argument gives an empty string.
        if (clzArray == null || clzArray.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // 这里不用校验有无相同type 只是依次生成sql的工具
        for (Class<?> clz : clzArray) {
            // A fresh instance per class re-reads that class's ModelFabric; each script already
            // ends in a newline, so the extra one leaves a blank line between tables.
            sb.append(new OracleRepositoryUtil(clz).generateSql()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Column definitions go into the CREATE TABLE body while their COMMENT ON statements collect
     * in commentSb, which is appended after the closing parenthesis, so every comment statement
     * runs after the table exists.
     */
    public String generateSql() {
        StringBuilder commentSb = new StringBuilder();
        StringBuilder sb = new StringBuilder();

        sb.append(String.format(ORACLE_CREATE_TEMPLATE, tableName)).append("\n");

        List<Field> sortField = new ArrayList<>();
        // id放在第一位
        for (Field field : fields) {
            // Only the field named exactly id moves to position 0; all others keep their order.
            if (field.getName().equals("id")) {
                sortField.add(0, field);
                continue;
            }
            sortField.add(field);
        }
        for (Field field : sortField) {
            sb.append(generateSingleColumn(field, commentSb)).append("\n");
        }
        // Every column line ends in a comma, so this constraint must follow as the last item. It
        // names the id property's column; without an id property the last comma goes instead.
        if (fieldMap.containsKey("id")) {
            // With id mapped to user_id on table ORDERS, this gives CONSTRAINT "P_ORDERS" PRIMARY
            // KEY("USER_ID").
            String idColumn = StrKit.isBlank(attrMapping.get("id")) ? "id" : attrMapping.get("id");
            sb.append(String.format(ORACLE_ROW_PK, tableName).replace("\"ID\"", "\"" + idColumn.toUpperCase() + "\"")).append("\n");
        } else {
            // Drops the trailing comma and newline of the last column line.
            sb.setLength(sb.length() - 2);
            sb.append("\n");
        }
        sb.append(");\n");

        // The table comment comes after all column comments.
        if (StrKit.isNotBlank(tableDesc)) {
            commentSb.append("COMMENT ON TABLE \"" + tableName + "\" IS '").append(tableDesc).append("';\n");
        }
        sb.append(commentSb);

        return sb.toString();
    }

    /**
     * Returns one column definition ending in a comma for the CREATE TABLE body and appends its
     * COMMENT ON statement, if any, to commentSb; type and default rules match
     * generateAddTableColumnDDL.
     */
    private String generateSingleColumn(Field field, StringBuilder commentSb) {
        StringBuilder sb = new StringBuilder();
        String propertyName = field.getName();
        ColumnDesc cd = fieldDesc.get(propertyName);
        String javaType = getFieldType(field);
        String jdbcType = toJdbcType(javaType);

        String columName = attrMapping.get(propertyName);
        if (StrKit.isBlank(columName)) {
            columName = propertyName;
        }
        columName = columName.toUpperCase();

        String column_template = "\"%s\" %s,";

        int len = 0;
        int precision = 0;
        boolean blob = false;
        boolean text = false;
        BlobType bt = BlobType.MIN;
        TextType tt = TextType.MIN;
        String dv = "";
        String comment = null;
        boolean nullable = true;

        if (cd != null) {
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

        if (blob) {
            String key = javaType + "." + bt.name();
            jdbcType = toJdbcType(key);
        } else if (text) {
            String key = javaType + "." + tt.name();
            jdbcType = toJdbcType(key);
        } else if (len > 0) {
            jdbcType = String.valueOf(jdbcType).replaceFirst("\\(.*?\\)|$", precision == 0 ? ("(" + len + ")") : ("(" + len + "," + precision + ")"));
        } else if ("VARCHAR2".equals(jdbcType)) {
            jdbcType += "(50)";
        }

        if (StrKit.isNotBlank(dv)) {
            jdbcType += (" DEFAULT " + dv);
        } else {
            jdbcType += (nullable ? " DEFAULT NULL" : " NOT NULL");
        }

        if (StrKit.isNotBlank(comment)) {

            commentSb
                    .append("COMMENT ON COLUMN " + ORACLE_SINGLE_QUOTES + tableName + ORACLE_SINGLE_QUOTES + "."
                            + ORACLE_SINGLE_QUOTES + columName + ORACLE_SINGLE_QUOTES + " IS '" + comment + "';\n");
        }

        // The test here is on the mapped column name, not the property name: a property mapped to
        // a column called id gets NUMBER NOT NULL, while an id property mapped to another column
        // keeps its computed type. The comment was already appended above, so it is unaffected.
        if ("id".equalsIgnoreCase(columName)) {
            jdbcType = " NUMBER NOT NULL";
        }

        // 给所有字段统一加上双引号
        sb.append(String.format(column_template, columName, jdbcType));

        return sb.toString();
    }

    /**
     * 如果需要扩充oracle类型映射 可重写本方法
     */
    protected String toJdbcType(String javaType) {
        // Returns null for any key with no entry, including a blob or text suffix the map lacks.
        return ORACLE_JAVA_JDBC_MAP.get(javaType);
    }

    protected String getFieldType(Field field) {
        // Wrapping maps primitives to their boxes, so int yields java.lang.Integer and matches the
        // same entry as Integer; arrays and reference types pass through, so byte[] yields "[B".
        return MethodType.methodType(field.getType()).wrap().returnType().getName();
    }

    public List<Field> getFields() {
        return fields;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Takes effect on later generator calls and is used as given, without the upper-casing the
     * constructor applies.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
