/*
 * Extends BaseModel with one Long field, recordVersion, carrying the Version and ColumnDesc
 * annotations and exposed through a plain getter and setter.
 */
package cn.bravelix.hbatis.ext.model;

import cn.bravelix.hbatis.db.mapper.anno.ColumnDesc;
import cn.bravelix.hbatis.db.mapper.anno.Version;

public class VersionBaseModel extends BaseModel {

    @Version
    @ColumnDesc(desc = "版本号")
    private Long recordVersion;

    public Long getRecordVersion() {
        return recordVersion;
    }

    public void setRecordVersion(Long recordVersion) {
        this.recordVersion = recordVersion;
    }

}
