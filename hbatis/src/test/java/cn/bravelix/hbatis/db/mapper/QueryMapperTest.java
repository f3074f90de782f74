/*
 * Tests mapping a JDBC result row to a bean with ModelBuilder's query mapper. It uses an in-memory
 * H2 database in MySQL mode. Field-to-column pairs come from an annotation, and values are
 * converted across types: bigint to String and int, varchar to enum, timestamp to Date, tinyint to
 * Boolean and boolean to Integer. It also checks mapping a single column to a scalar and listing
 * columns with some fields excluded.
 */
package cn.bravelix.hbatis.db.mapper;

import cn.bravelix.hbatis.db.mapper.anno.AttributeColumnMapping;
import cn.bravelix.hbatis.ext.model.GenericModel;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryMapperTest {

	enum Level { LOW, HIGH }

	/**
	 * Each entry pairs a field with a column; the table's extra column is not listed and is
	 * ignored, and number is not listed and stays unset.
	 */
	@AttributeColumnMapping({ "id:id", "userName:uname", "age:age", "price:price", "level:level", "gmtCreate:gmt_create", "active:active", "note:note", "flag:flag" })
	static class Member extends GenericModel {
		private String userName;
		private int age;
		private BigDecimal price;
		private Level level;
		private String note;
		private Integer flag;
	}

	@Test
	void mapsCurrentRowToBean() throws Exception {
		// Lowercase identifiers let the column labels match the lowercase names in the mapping.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:mapper;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
				Statement st = c.createStatement()) {
			st.execute("create table member (id bigint primary key, uname varchar(20), age bigint, price decimal(10,2),"
					+ " level varchar(10), gmt_create timestamp, active tinyint, note varchar(10), extra int, flag boolean)");
			st.execute("insert into member values (7, 'Ann', 31, 2.50, 'HIGH', '2024-01-02 03:04:05', 1, null, 9, true)");
			try (ResultSet rs = st.executeQuery("select * from member")) {
				assertTrue(rs.next());
				Member m = ModelBuilder.buildQueryMapper(Member.class).map(rs);
				// The bigint key is mapped to the String id.
				assertEquals("7", m.getId());
				assertEquals("Ann", m.userName);
				assertEquals(31, m.age);
				assertEquals(new BigDecimal("2.50"), m.price);
				// The varchar is matched to the enum constant by name.
				assertEquals(Level.HIGH, m.level);
				assertEquals(java.sql.Timestamp.valueOf("2024-01-02 03:04:05").getTime(), m.getGmtCreate().getTime());
				assertInstanceOf(Date.class, m.getGmtCreate());
				// tinyint 1 maps to Boolean.TRUE.
				assertEquals(Boolean.TRUE, m.getActive());
				assertNull(m.note);
				// The boolean column true is mapped to the Integer field as 1.
				assertEquals(1, m.flag);
				assertNull(m.getNumber());
			}
			try (ResultSet rs = st.executeQuery("select count(*) from member")) {
				rs.next();
				// For a plain type such as Long the mapper reads the single column instead of
				// filling fields.
				assertEquals(1L, ModelBuilder.buildQueryMapper(Long.class).map(rs));
			}
			// The inherited mapped fields come first, then the class's own fields, with price left
			// out.
			assertEquals("id,gmt_create,active,uname,age,level,note,flag",
					ModelBuilder.buildColumnsByExcluded(Member.class, List.of("price")));
		}
	}
}
