/*
 * Adds no methods of its own to HbatisService.
 */
package cn.bravelix.hbatis.ext.mirage;

import cn.bravelix.hbatis.db.common.HbatisService;

public interface MirageService extends HbatisService {

}
