/*
 * Checks SqlParser.parseSql on several inputs: a classpath template, literal templates, blocks
 * whose condition is not a true boolean, list expansion and malformed text. parseSql turns a
 * template with #{name} placeholders, #IF[condition](text) blocks and @function(...) calls into a
 * Tuple. Element 0 of the Tuple is the SQL with ? markers, and element 1 is the Object[] of bound
 * values.
 */
package cn.bravelix.hbatis.ext.parse;

import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;
import cn.bravelix.hbatis.kit.Tuple;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SqlParserTest {

    /**
     * Turns alternating key and value arguments into a map, so it needs an even count or kv[i + 1]
     * runs past the end.
     */
    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * With no values given, assertArrayEquals expects an empty array, so a template that binds
     * nothing must still yield a zero-length Object[].
     */
    private static void assertParsed(Tuple t, String sql, Object... values) {
        assertEquals(sql, t.get(0));
        assertArrayEquals(values, (Object[]) t.get(1));
    }

    @Test
    void classpathTemplateWithNestedIfBlocks() {
        ClasspathSqlResource res = new ClasspathSqlResource("/sql/parse/find_user.sql");
        String head = "select id, name from t_user where 1 = 1 ";
        // The third call passes ages without name and gets neither clause, so the age block only
        // counts inside the name block. The List.of(18, 30) value binds as two values for between
        // ? and ?.
        assertParsed(SqlParser.parseSql(res, params("table", "t_user", "name", "tom", "ages", List.of(18, 30))),
                head + "and name = ? and age between ? and ? order by id ", "tom", 18, 30);
        assertParsed(SqlParser.parseSql(res, params("table", "t_user", "name", "tom")),
                head + "and name = ? order by id ", "tom");
        assertParsed(SqlParser.parseSql(res, params("table", "t_user", "ages", List.of(18, 30))),
                head + "order by id ");
    }

    @Test
    void parametersNamedLikeMapProperties() {
        // The map has two entries, so Map.size() would give 2; the expected 50 shows that #{size}
        // reads the key and not the map method.
        assertParsed(SqlParser.parseSql("select * from t limit #{size}", params("size", 50, "a", 1), null),
                "select * from t limit ? ", 50);
    }

    @Test
    void conditionsThatAreNotTrueBooleansDropTheBlock() {
        // 非boolean的结果, 出错的表达式
        String sql = "select 1 #IF[name](a) #IF[name.noSuch()](b) #IF[ok](c)";
        // name yields the string tom, not a boolean, and name.noSuch() fails, so both blocks drop
        // without error and only c is kept. The spaces around the removed blocks stay in the
        // output.
        assertParsed(SqlParser.parseSql(sql, params("name", "tom", "ok", true), null), "select 1   c  ");
    }

    @Test
    void registeredFunctionsExpandAndOtherTextStays() {
        // Only the registered @inlist(ids) expands, to one ? per list element; the @b(c) inside
        // the quoted mail literal stays as plain text.
        String sql = "select * from t where id in (@inlist(ids)) and mail = 'a@b(c)'";
        assertParsed(SqlParser.parseSql(sql, params("ids", Arrays.asList(4, 5, 6)), null),
                "select * from t where id in (?, ?, ?) and mail = 'a@b(c)' ", 4, 5, 6);
    }

    @Test
    void illegalStatements() {
        Map<String, Object> p = params("id", 1);
        // A #{ placeholder that is never closed is rejected as an illegal statement.
        HbatisException e = assertThrows(HbatisException.class, () -> SqlParser.parseSql("select * from t where id = #{id", p, null));
        assertEquals("illegal statement", e.getMessage());
        // The three inputs are a block without a [condition], a block whose ( is never closed, and
        // an inner #IF with no ( body. Each must be reported as an illegal condition statement.
        for (String sql : new String[]{"select 1 #IF(x)", "select 1 #IF[id > 0](x", "select 1 #IF[id > 0]( #IF[id]x )"}) {
            e = assertThrows(HbatisException.class, () -> SqlParser.parseSql(sql, p, null), sql);
            assertEquals("illegal condition statement", e.getMessage());
        }
    }
}
