/*
 * Checks the SQL text, the parameter array and the result type that the MySQL dialect builds from
 * fluent FS queries on an annotated class. The queries cover SELECT, COUNT, INSERT, UPDATE and
 * DELETE. Each built result is a Tuple: index 0 holds the SQL, index 1 the parameters in
 * placeholder order, and index 2 the class rows map to. Two FS variants are compared, a plain one
 * and one whose escape pair is backticks, so the effect of escaping on names can be seen.
 */
package cn.bravelix.hbatis.db.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.bravelix.hbatis.db.common.fs.SqlserverFS;
import cn.bravelix.hbatis.db.dialect.Dialect;
import cn.bravelix.hbatis.db.dialect.DbType;
import cn.bravelix.hbatis.db.mapper.anno.Table;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.kit.Tuple;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FSTest {

	/**
	 * The mapped class: the table name comes from the annotation, and each camelCase field becomes
	 * a snake_case column (userName gives user_name).
	 */
	@Table("t_fs_user")
	static class FsUser {
		private Long id;
		private String userName;
		private Integer age;
	}

	/**
	 * Every case is built by the MySQL dialect, even when the FS comes from another database's
	 * family.
	 */
	private final Dialect dialect = DbType.MYSQL.getDialect();

	/**
	 * A fresh FS bound to FsUser with no escape, so names come out bare.
	 */
	private static FS<FsUser> fs() {
		return new FS<FsUser>().init(FsUser.class);
	}

	/**
	 * names escaped like MysqlFS
	 */
	private static FS<FsUser> escapedFs() {
		// An anonymous subclass whose only change is the escape pair, so every table and column
		// name is wrapped in backticks.
		return new FS<FsUser>() {
			@Override
			protected String[] getEscape() {
				return new String[] { "`", "`" };
			}
		}.init(FsUser.class);
	}

	@Test
	void selectWithConditionsOrderAndLimit() {
		FS<FsUser> fs = escapedFs().select("userName", "age").distinct().eq("userName", "ann").where("age", ">", 18)
				.in("id", Arrays.asList(1L, 2L)).isNull("age").orderBy("age", OrderBy.DESC).orderBy("id", OrderBy.ASC).limit(5);
		Tuple t = dialect.buildSelectSQL(fs);
		// Conditions are joined with AND in call order, and ORDER BY keeps the order of the
		// orderBy calls.
		assertEquals("SELECT DISTINCT `user_name`, `age` FROM `t_fs_user` WHERE `user_name` = ? AND `age` > ? AND `id` IN (?, ?)"
				+ " AND `age` IS NULL ORDER BY `age` DESC, `id` ASC LIMIT ?", t.get(0));
		// Parameters follow the placeholders: the eq, where and in values in order, then the limit
		// value 5 last; isNull adds none.
		assertArrayEquals(new Object[] { "ann", 18, 1L, 2L, 5 }, t.get(1));
		assertSame(FsUser.class, t.get(2));
		// no LIMIT on SQL Server (which needs an ORDER BY) and Oracle
		assertEquals("SELECT * FROM [t_fs_user] ORDER BY (SELECT 0) OFFSET 0 ROWS FETCH NEXT ? ROWS ONLY",
				dialect.buildSelectSQL(SqlserverFS.of(FsUser.class).limit(5)).get(0));
		// With no escape override the same limit comes out as OFFSET 0 ROWS FETCH NEXT ?, while
		// the backtick FS above gave LIMIT ?, so the limit form goes with the FS and not with the
		// dialect that builds it.
		assertEquals("SELECT * FROM t_fs_user ORDER BY age DESC OFFSET 0 ROWS FETCH NEXT ? ROWS ONLY",
				dialect.buildSelectSQL(fs().limit(5).orderBy("age", OrderBy.DESC)).get(0));

		Tuple grouped = dialect.buildSelectSQL(fs().select("age").selectExpression("COUNT(*) AS n").groupBy("age").hint("/*+ hint */"));
		// The hint is put before SELECT, and the raw expression follows the plain column after a "
		// , ".
		assertEquals("/*+ hint */ SELECT age , COUNT(*) AS n FROM t_fs_user GROUP BY age", grouped.get(0));
		// A query with no bound values gives null here rather than an empty array.
		assertNull(grouped.get(1));
		// Excluding userName leaves the other columns in field order, joined by bare commas.
		assertEquals("SELECT id,age FROM t_fs_user", dialect.buildSelectSQL(fs().exclude("userName")).get(0));
	}

	@Test
	void countAndSingleFieldFlags() {
		FS<FsUser> fs = fs().eq("age", 3).limit(2);
		// A limited FS is refused as a count source until count() has been called on it.
		assertThrows(HbatisException.class, () -> dialect.buildCountSQL(fs));
		Tuple count = dialect.buildCountSQL(fs.count());
		// The count is built from the WHERE part alone, so the limit adds no placeholder.
		assertEquals("SELECT  COUNT(*) FROM t_fs_user WHERE age = ?", count.get(0));
		// the limit value is not a parameter of the count
		assertArrayEquals(new Object[] { 3 }, count.get(1));

		// With singleField the rows map to the type of the one selected field (String for
		// userName), not to FsUser.
		Tuple single = dialect.buildSelectSQL(escapedFs().select("userName").singleField());
		assertEquals("SELECT `user_name` FROM `t_fs_user`", single.get(0));
		assertSame(String.class, single.get(2));
	}

	@Test
	void insertUpdateDelete() {
		// A field set to null is still listed and bound as a null parameter.
		Tuple insert = dialect.buildInsertSQL(fs().set("userName", "bo").set("age", null));
		assertEquals("INSERT INTO t_fs_user(user_name,age) VALUES (?,?)", insert.get(0));
		assertArrayEquals(new Object[] { "bo", null }, insert.get(1));

		Tuple update = dialect.buildUpdateSQL(escapedFs().set("userName", "cy").setExpression("age", "`age` + 1").eq("id", 9L));
		// The expression column comes before the set value in SET, although set was called first;
		// only the plain value and the WHERE value are bound.
		assertEquals("UPDATE `t_fs_user` SET `age` = `age` + 1, `user_name` = ? WHERE `id` = ?", update.get(0));
		assertArrayEquals(new Object[] { "cy", 9L }, update.get(1));

		FsUser model = new FsUser();
		model.userName = "dee";
		// A model acts as the condition source: only its non-null fields become equality terms, so
		// id and age, both null, drop out.
		Tuple deleteByModel = dialect.buildDeleteSQL(fs().model(model));
		assertEquals("DELETE FROM t_fs_user WHERE user_name = ?", deleteByModel.get(0));
		assertArrayEquals(new Object[] { "dee" }, deleteByModel.get(1));
		assertEquals("DELETE FROM t_fs_user WHERE age < ?", dialect.buildDeleteSQL(fs().where("age", "<", 1)).get(0));
	}
}
