/*
 * Per-field column settings for DDL: length, precision, nullability, default value, and whether
 * the column is a blob or text, with both size enums defaulting to MIN.
 */
package cn.bravelix.hbatis.db.mapper.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段描述, 用于生成DDL
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ColumnDesc {
	String desc() default "";

	int len() default 0;

	int precision() default 0;

	boolean nullable() default true;

	String defaultValue() default "";

	boolean blob() default false;

	BlobType blobType() default BlobType.MIN;

	boolean text() default false;

	TextType textType() default TextType.MIN;
}
