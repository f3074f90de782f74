/*
 * Size choices for ColumnDesc.textType; MIN is that attribute's default.
 */
package cn.bravelix.hbatis.db.mapper.anno;

public enum TextType {
	MIN, MEDIUM, LONG
}
