/*
 * Reads and writes rule-scene records of entity "brm_scene" through one shared helper, and queries
 * the related policy, target and knowledge-base entities with a helper made for each call. Several
 * queries take a set of scene ids and return rows grouped by scene id, while the knowledge-base
 * methods check whether given kbasekey values already exist.
 */
package kd.hr.brm.business.web;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SceneServiceHelper {

    /**
     * Bound to "brm_scene" and used by the scene lookup, load, save and delete methods. The other
     * entities each get their own helper per call.
     */
    private final HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");

    /**
     * Only enabled scenes are returned, keyed by their number. Numbers not found are simply
     * missing from the map, and two rows with the same number make Collectors.toMap throw
     * IllegalStateException.
     */
    public Map<String, DynamicObject> queryScenesByNumber(Set<String> sceneNumbers) {
        DynamicObject[] scenes = this.sceneHelper.loadDynamicObjectArray(
                new QFilter[] {
                        new QFilter("number", "in", sceneNumbers),
                        new QFilter("enable", "=", "1")
                });
        return Arrays.stream(scenes).collect(Collectors.toMap(scene -> scene.getString("number"), scene -> scene));
    }

    public DynamicObject loadOneScene(long sceneId) {
        return this.sceneHelper.loadDynamicObject(
                new QFilter[] {
                        new QFilter("id", "=", sceneId)
                });
    }

    /**
     * Loads only id, scene id and enable for each policy, grouped by scene id. A scene with no
     * policy has no key in the map, not an empty list.
     */
    public Map<Long, List<DynamicObject>> queryPolicyByScene(Set<Long> ids) {
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_policy_edit");
        DynamicObject[] policyCol = helper.query(
                "id, scene.id, enable",
                new QFilter[] {
                        new QFilter("scene", "in", ids)
                });
        return Arrays.stream(policyCol).collect(Collectors.groupingBy(dy -> dy.getLong("scene.id")));
    }

    /**
     * Same grouping as queryPolicyByScene, but for target rows of entity "brm_target".
     */
    public Map<Long, List<DynamicObject>> queryTargetByScene(Set<Long> ids) {
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_target");
        DynamicObject[] targetCol = helper.query(
                "id, scene.id, enable",
                new QFilter[] {
                        new QFilter("scene", "in", ids)
                });
        return Arrays.stream(targetCol).collect(Collectors.groupingBy(dy -> dy.getLong("scene.id")));
    }

    /**
     * 校验入参参数在业务数据库中是否已存在
     */
    public boolean isExistKbase(String simpleKey) {
        HRBaseServiceHelper kbaseHelper = new HRBaseServiceHelper("brm_kbase");
        // 过滤条件：key针对kbasekey字段做过滤
        QFilter qFilter = new QFilter("kbasekey", "=", simpleKey);
        return kbaseHelper.isExists(new QFilter[] {qFilter});
    }

    /**
     * Returns the given keys that already exist, in query order. A key stored in several rows
     * appears once for each row.
     */
    public List<String> getExistKbaseKey(List<String> kbaseKeyList) {
        HRBaseServiceHelper kbaseHelper = new HRBaseServiceHelper("brm_kbase");
        // 过滤条件：key针对kbasekey字段做过滤
        QFilter qFilter = new QFilter("kbasekey", "in", kbaseKeyList);
        DynamicObjectCollection existKbaseDys = kbaseHelper.queryOriginalCollection("kbasekey", new QFilter[] {qFilter});
        return existKbaseDys.stream().map(dy -> dy.getString("kbasekey")).collect(Collectors.toList());
    }

    public void saveScene(DynamicObject scene) {
        this.sceneHelper.saveOne(scene);
    }

    public DynamicObject[] loadScenes(List<Long> sceneIds) {
        // Loads whole scene objects by primary key, unlike queryScenesByNumber, which filters by
        // number and enable.
        return this.sceneHelper.loadDynamicObjectArray(sceneIds.toArray());
    }

    public void deleteScenes(List<Long> sceneIds) {
        this.sceneHelper.delete(sceneIds.toArray());
    }
}
