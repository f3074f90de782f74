/*
 * Tests the dialects of MySQL, Oracle and SQL Server on paging, validation queries, SQL built from
 * entities, field queries and DDL. An annotated model that extends BaseModel supplies the
 * inherited id and timestamp fields and names one field as nullable. For each case the test checks
 * how names are quoted, which values are bound and in what order, and how many DDL statements come
 * back.
 */
package cn.bravelix.hbatis.db.dialect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.bravelix.hbatis.db.mapper.anno.Table;
import cn.bravelix.hbatis.ext.model.BaseModel;
import cn.bravelix.hbatis.ext.model.Model;
import cn.bravelix.hbatis.kit.Pair;
import cn.bravelix.hbatis.kit.Tuple;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DialectTest {

	/**
	 * desc is the table description; SQL Server turns it into an extra DDL statement.
	 */
	@Table(value = "t_item", desc = "items")
	static class Item extends BaseModel implements Model {
		private String itemName;
		private Integer qty;

		/**
		 * Names qty as nullable, so a null qty is written as NULL in an UPDATE instead of being
		 * skipped.
		 */
		public Set<String> getNullableFields() {
			return Collections.singleton("qty");
		}
	}

	@Test
	void pagingAndValidateQueryPerDatabase() {
		// Page 3 of size 10 gives offset (3-1)*10 = 20 and row count 10.
		Tuple my = DbType.getDbType("mysql").getDialect().buildPaginatorSql("SELECT * FROM t", 3, 10);
		assertEquals("SELECT * FROM t LIMIT ?, ?", my.get(0));
		assertArrayEquals(new Object[] { 20, 10 }, my.get(1));

		Tuple ora = DbType.getDbType("oracle").getDialect().buildPaginatorSql("SELECT * FROM t", 3, 10);
		// Oracle binds the upper bound 3*10 = 30 first and the lower bound 20 second, wrapping the
		// query twice around ROWNUM.
		assertEquals("SELECT * FROM (SELECT t_.*, ROWNUM rn_ FROM (SELECT * FROM t) t_ WHERE ROWNUM <= ?) WHERE rn_ > ?", ora.get(0));
		assertArrayEquals(new Object[] { 30, 20 }, ora.get(1));

		Dialect ss = DbType.getDbType("sqlserver").getDialect();
		// Page 1 gives offset 0; with no ORDER BY in the query a dummy one is added.
		Tuple ss1 = ss.buildPaginatorSql("SELECT * FROM t", 1, 10);
		assertEquals("SELECT * FROM t ORDER BY (SELECT 0) OFFSET ? ROWS FETCH NEXT ? ROWS ONLY", ss1.get(0));
		assertArrayEquals(new Object[] { 0, 10 }, ss1.get(1));
		// When the query already has an ORDER BY it is kept, and nothing is added.
		assertEquals("SELECT * FROM t order by id OFFSET ? ROWS FETCH NEXT ? ROWS ONLY",
				ss.buildPaginatorSql("SELECT * FROM t order by id", 2, 5).get(0));

		assertEquals("SELECT 1", DbType.MYSQL.getDialect().buildValidateQuery());
		assertEquals("SELECT 1 FROM DUAL", DbType.ORACLE.getDialect().buildValidateQuery());
		assertEquals("SELECT 1", DbType.SQLSERVER.getDialect().buildValidateQuery());
		assertSame(DbType.SQLSERVER, DbType.getDbType("sqlserver"));
	}

	@Test
	void entitySqlUsesPrimaryKeyAndSkipsNulls() {
		Item item = new Item();
		item.setId("7");
		item.itemName = "pen";
		Dialect my = DbType.MYSQL.getDialect();

		Tuple insert = my.buildInsertSQL(item);
		// The inherited id and timestamps come before the class's own field; qty is null and is
		// left out of the INSERT.
		assertEquals("INSERT INTO `t_item`(`id`,`gmt_create`,`gmt_modify`,`item_name`) VALUES (?,?,?,?)", insert.get(0));
		Object[] insertParams = insert.get(1);
		assertEquals("pen", insertParams[3]);
		// The timestamp is bound as the same object the model holds.
		assertSame(item.getGmtCreate(), insertParams[1]);

		// qty is null but nullable: set to NULL; the key only in WHERE
		Tuple update = my.buildUpdateSQL(item);
		// Four parameters: the two timestamps and itemName for SET, then the key for WHERE; the
		// NULL for qty is inline and binds none.
		assertEquals("UPDATE `t_item` SET `gmt_create` = ?, `gmt_modify` = ?, `item_name` = ?, `qty` = NULL WHERE `id` = ?", update.get(0));
		Object[] updateParams = update.get(1);
		assertEquals(4, updateParams.length);
		assertEquals("7", updateParams[3]);

		// SQL Server wraps names in square brackets.
		Tuple delete = DbType.SQLSERVER.getDialect().buildDeleteSQL(item);
		assertEquals("DELETE FROM [t_item] WHERE [id] = ?", delete.get(0));
		assertArrayEquals(new Object[] { "7" }, delete.get(1));

		Tuple query = DbType.ORACLE.getDialect().buildQueryByFieldSQL(Arrays.asList(Pair.of("itemName", "pen"), Pair.of("qty", 2)),
				Item.class, new String[] { "id", "itemName" });
		// Oracle quotes names and upper-cases table and columns; select columns and conditions
		// keep the order given.
		assertEquals("SELECT \"ID\", \"ITEM_NAME\" FROM \"T_ITEM\" WHERE \"ITEM_NAME\" = ? AND \"QTY\" = ?", query.get(0));
		assertArrayEquals(new Object[] { "pen", 2 }, query.get(1));
		assertEquals("SELECT * FROM `t_item`", my.buildSimpleQuery(Item.class));
	}

	@Test
	void ddlComesFromTheGeneratorsOneStatementEach() {
		// MySQL gives a single CREATE statement without a trailing semicolon.
		String[] my = DbType.MYSQL.getDialect().buildCreateTableDDL(Item.class);
		assertEquals(1, my.length);
		assertTrue(my[0].startsWith("CREATE TABLE IF NOT EXISTS `t_item`") && !my[0].endsWith(";"), my[0]);
		String[] add = DbType.MYSQL.getDialect().buildAddTableColumnDDL(Item.class, "qty");
		assertEquals("ALTER TABLE `t_item` ADD COLUMN `qty` int DEFAULT NULL", add[0]);
		// the table description is a second statement
		String[] ss = DbType.SQLSERVER.getDialect().buildCreateTableDDL(Item.class);
		assertEquals(2, ss.length);
		assertTrue(ss[1].startsWith("EXEC sp_addextendedproperty"), ss[1]);
		// Oracle gives no statements for modifying a column.
		assertEquals(0, DbType.ORACLE.getDialect().buildModifyTableColumnDDL(Item.class, "id").length);
	}
}
