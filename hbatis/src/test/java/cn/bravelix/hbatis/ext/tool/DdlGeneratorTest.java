/*
 * Checks the DDL text that four generators build from annotated model classes:
 * MysqlRepositoryUtil, MysqlTableGenerateUtil, OracleRepositoryUtil and SqlserverRepositoryUtil.
 * Article gets the id, gmt_create and gmt_modify columns from BaseModel and uses @ColumnDesc for
 * comments, length, nullability, precision, text type and default. Tag has no id and a primitive
 * int field. Whole statements are compared exactly where they are stable, and by substring
 * otherwise.
 */
package cn.bravelix.hbatis.ext.tool;

import cn.bravelix.hbatis.db.mapper.anno.ColumnDesc;
import cn.bravelix.hbatis.db.mapper.anno.Table;
import cn.bravelix.hbatis.db.mapper.anno.TextType;
import cn.bravelix.hbatis.ext.model.BaseModel;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DdlGeneratorTest {

	/**
	 * Column names are the field names in snake case, as viewCount becoming view_count shows.
	 */
	@Table(value = "t_article", desc = "文章")
	static class Article extends BaseModel {
		@ColumnDesc(desc = "标题", len = 100, nullable = false)
		private String title;
		/**
		 * MEDIUM becomes mediumtext in MySQL, CLOB in Oracle and text in SQL Server, per the
		 * expectations below.
		 */
		@ColumnDesc(text = true, textType = TextType.MEDIUM)
		private String content;
		/**
		 * len and precision give total digits and scale, as in decimal(10,2) and NUMBER(10,2).
		 */
		@ColumnDesc(len = 10, precision = 2)
		private BigDecimal price;
		/**
		 * DEFAULT 0 replaces DEFAULT NULL in the MySQL repository, Oracle and SQL Server output;
		 * MysqlTableGenerateUtil drops it.
		 */
		@ColumnDesc(defaultValue = "0")
		private Integer viewCount;
	}

	// no id property; an int field and a sized Integer
	@Table(value = "t_tag", desc = "标签")
	static class Tag {
		/**
		 * A primitive int maps like Integer: int in MySQL and NUMBER(10,0) in Oracle.
		 */
		private int hits;
		/**
		 * len 5 gives int(5) and NUMBER(5) in the repository generators but plain int in
		 * MysqlTableGenerateUtil.
		 */
		@ColumnDesc(len = 5)
		private Integer score;
	}

	@Test
	void primitivesSizesAndNoId() {
		// With no id property no primary key clause is written, and the table comment comes from
		// desc.
		assertEquals("CREATE TABLE IF NOT EXISTS `t_tag` (\n`hits` int DEFAULT NULL,\n`score` int(5) DEFAULT NULL\n"
				+ ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin COMMENT='标签';\n", new MysqlRepositoryUtil(Tag.class).generateSql());
		// MysqlTableGenerateUtil writes no IF NOT EXISTS, no defaults or comments, and uses the
		// utf8 charset.
		assertEquals("CREATE TABLE `t_tag` (\n`hits` int,\n`score` int\n) ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_bin;\n",
				new MysqlTableGenerateUtil(Tag.class).generateSql());
		String oracle = new OracleRepositoryUtil(Tag.class).generateSql();
		assertTrue(oracle.contains("\n\"HITS\" NUMBER(10,0) DEFAULT NULL,\n\"SCORE\" NUMBER(5) DEFAULT NULL\n);\n"), oracle);
		String sqlserver = new SqlserverRepositoryUtil(Tag.class).generateSql();
		assertTrue(sqlserver.startsWith("CREATE TABLE [dbo].[t_tag] (\n[hits] int NULL,\n") && sqlserver.contains(" NULL);\n"), sqlserver);
	}

	@Test
	void mysqlCreateAddAndModify() {
		// The static form ends with a blank line, while the instance call in the Tag test ends
		// with a single newline.
		assertEquals("CREATE TABLE IF NOT EXISTS `t_article` (\n"
				+ "`id` bigint(20) unsigned NOT NULL AUTO_INCREMENT COMMENT '主键',\n"
				+ "`gmt_create` datetime DEFAULT NULL,\n"
				+ "`gmt_modify` datetime DEFAULT NULL,\n"
				+ "`title` varchar(100) NOT NULL COMMENT '标题',\n"
				+ "`content` mediumtext DEFAULT NULL,\n"
				+ "`price` decimal(10,2) DEFAULT NULL,\n"
				+ "`view_count` int DEFAULT 0,\n"
				+ " PRIMARY KEY (`id`) \n"
				+ ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin COMMENT='文章';\n\n",
				MysqlRepositoryUtil.generateSql(Article.class));
		MysqlRepositoryUtil util = new MysqlRepositoryUtil(Article.class);
		// Single-column ALTER statements take the Java field name and render the column exactly as
		// CREATE TABLE does.
		assertEquals("ALTER TABLE `t_article` ADD COLUMN `view_count` int DEFAULT 0;\n",
				util.generateAddTableColumnDDL("viewCount"));
		assertEquals("ALTER TABLE `t_article` MODIFY COLUMN `title` varchar(100) NOT NULL COMMENT '标题';\n",
				util.generateModifyTableColumnDDL("title"));
	}

	@Test
	void mysqlTableGenerate() {
		// This generator ignores length, nullability, text type and default for these fields, so
		// both strings become varchar(50), yet it keeps decimal(10,2); the id line has two spaces
		// before NOT NULL.
		assertEquals("CREATE TABLE `t_article` (\n"
				+ "`id` bigint(20) unsigned  NOT NULL AUTO_INCREMENT,\n"
				+ "`gmt_create` datetime,\n"
				+ "`gmt_modify` datetime,\n"
				+ "`title` varchar(50),\n"
				+ "`content` varchar(50),\n"
				+ "`price` decimal(10,2),\n"
				+ "`view_count` int,\n"
				+ " PRIMARY KEY (`id`) \n"
				+ ") ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_bin;\n",
				new MysqlTableGenerateUtil(Article.class).generateSql());
	}

	@Test
	void oracle() {
		// Oracle upper-cases and double-quotes names, writes comments as separate COMMENT ON
		// statements and names the key constraint P_ plus the table.
		String ddl = OracleRepositoryUtil.generateSql(Article.class);
		assertTrue(ddl.startsWith("CREATE TABLE \"T_ARTICLE\" (\n\"ID\"  NUMBER NOT NULL,\n"), ddl);
		assertTrue(ddl.contains("\n\"GMT_CREATE\" DATE DEFAULT NULL,\n"), ddl);
		assertTrue(ddl.contains("\n\"TITLE\" VARCHAR2(100) NOT NULL,\n\"CONTENT\" CLOB DEFAULT NULL,\n"
				+ "\"PRICE\" NUMBER(10,2) DEFAULT NULL,\n\"VIEW_COUNT\" NUMBER(10,0) DEFAULT 0,\n"
				+ " CONSTRAINT \"P_T_ARTICLE\" PRIMARY KEY(\"ID\") \n);\n"), ddl);
		assertTrue(ddl.contains("COMMENT ON COLUMN \"T_ARTICLE\".\"TITLE\" IS '标题';\n"), ddl);
		assertTrue(ddl.contains("COMMENT ON TABLE \"T_ARTICLE\" IS '文章';\n"), ddl);
		OracleRepositoryUtil util = new OracleRepositoryUtil(Article.class);
		// The modify statement leaves out NOT NULL and repeats the column comment.
		assertEquals("ALTER TABLE \"T_ARTICLE\" MODIFY \"TITLE\" VARCHAR2(100);\n"
				+ "COMMENT ON COLUMN \"T_ARTICLE\".\"TITLE\" IS '标题';\n", util.generateModifyTableColumnDDL("title"));
	}

	@Test
	void sqlserver() {
		// SQL Server uses [dbo] and bracketed names, IDENTITY for the id, NULL in place of DEFAULT
		// NULL, and sp_addextendedproperty for table and column descriptions.
		String ddl = SqlserverRepositoryUtil.generateSql(Article.class);
		assertTrue(ddl.startsWith("CREATE TABLE [dbo].[t_article] (\n[id] bigint IDENTITY(1,1) NOT NULL,\n"), ddl);
		assertTrue(ddl.contains("\n[title] varchar(100) NOT NULL,\n[content] text NULL,\n"
				+ "[price] decimal(10,2) NULL,\n[view_count] int DEFAULT 0,\n"
				+ "CONSTRAINT [PK_t_article] PRIMARY KEY CLUSTERED ([id]) );\n"), ddl);
		assertTrue(ddl.contains("EXEC sp_addextendedproperty 'MS_Description', N'文章', 'SCHEMA', 'dbo', 'TABLE', 't_article';\n"), ddl);
		assertTrue(ddl.contains("N'标题', 'SCHEMA', 'dbo', 'TABLE', 't_article', 'COLUMN', 'title';"), ddl);
		SqlserverRepositoryUtil util = new SqlserverRepositoryUtil(Article.class);
		// The expected statement has two spaces before ADD.
		assertEquals("ALTER TABLE [dbo].[t_article]  ADD [view_count] int DEFAULT 0;\n",
				util.generateAddTableColumnDDL("viewCount"));
	}
}
