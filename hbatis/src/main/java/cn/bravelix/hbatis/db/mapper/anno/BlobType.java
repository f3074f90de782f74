/*
 * Size choices for ColumnDesc.blobType; MIN is that attribute's default.
 */
package cn.bravelix.hbatis.db.mapper.anno;

public enum BlobType {
	MIN, MEDIUM, LONG
}
