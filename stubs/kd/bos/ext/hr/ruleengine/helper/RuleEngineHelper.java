// Stand-in for the platform's rule-engine helper, written from its callers in this project:
// reads scenes (brm_scene), targets (brm_target) and admin orgs (haos_adminorghrf7) from the store.
package kd.bos.ext.hr.ruleengine.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RuleEngineHelper {

    public static DynamicObjectCollection getInputParams(Long sceneId) {
        return getSceneEntry(sceneId, "sceneinputparams");
    }

    public static DynamicObjectCollection getOutputParams(Long sceneId) {
        return getSceneEntry(sceneId, "sceneoutputparams");
    }

    private static DynamicObjectCollection getSceneEntry(Long sceneId, String entryName) {
        DynamicObject scene = new HRBaseServiceHelper("brm_scene").queryOne(sceneId);
        return scene == null ? new DynamicObjectCollection() : scene.getDynamicObjectCollection(entryName);
    }

    public static DynamicObjectCollection queryTargetByScene(Long sceneId) {
        return new HRBaseServiceHelper("brm_target").queryOriginalCollection("id, name",
                new QFilter[]{new QFilter("scene", "=", sceneId)});
    }

    /**
     * Structure numbers of admin orgs, keyed by the org id as text.
     */
    public static Map<String, String> getStructNumber(List<Long> orgIds) {
        Map<String, String> structNumbers = new HashMap<>(orgIds.size());
        new HRBaseServiceHelper("haos_adminorghrf7").queryOriginalCollection("id, structnumber",
                new QFilter[]{new QFilter("id", "in", orgIds)})
                .forEach(org -> structNumbers.put(org.getString("id"), org.getString("structnumber")));
        return structNumbers;
    }
}
