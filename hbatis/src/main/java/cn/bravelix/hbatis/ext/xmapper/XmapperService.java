/*
 * Marker interface that adds no methods to HbatisService.
 */
package cn.bravelix.hbatis.ext.xmapper;

import cn.bravelix.hbatis.db.common.HbatisService;

public interface XmapperService extends HbatisService {

}
