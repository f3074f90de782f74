package cn.bravelix.hbatis.ext.ifblock;

/**
 * 解析#IF[condition]( sql )块
 */
public interface IfEndBlockParser {

    /**
     * @param block 完整的#IF块
     * @return 条件成立时为块内的sql(内嵌的#IF块已处理), 否则为空串
     */
    String parse(String block);
}
