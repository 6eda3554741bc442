/*
 * Reads one brm_scene record by primary key, loading only its number and its business app
 * reference with that app's id and number.
 */
package kd.hr.brm.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SceneService {
    // 场景元数据
    private static final HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");

    /**
     * 按主键读取场景
     */
    public static DynamicObject queryOne(Object sceneId) {
        return sceneHelper.queryOne("number, bizappid, bizappid.id, bizappid.number", sceneId);
    }
}
