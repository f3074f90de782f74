package cn.bravelix.hbatis.ext.ifblock;

/**
 * 查找#IF[condition]( sql )块的结尾
 */
public interface IfEndMatcher {

    /**
     * @param st 以#IF开头的语句
     * @return 完整的#IF块, 不是合法的块时返回空串
     */
    String findMatchIfEnd(String st);
}
