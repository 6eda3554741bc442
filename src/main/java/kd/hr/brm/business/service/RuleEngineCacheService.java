/*
 * Static entry points that ask the rule engine app to refresh its policy, target-reference and
 * target caches, or to remove a scene's cache. All calls except updateTargetCache only broadcast a
 * method name and a one-element parameter array to the engine's RuleEngineCacheService class, with
 * no local call; updateTargetCache goes through BroadcastServiceHelper's target-update message.
 */
package kd.hr.brm.business.service;

import java.util.List;

import kd.hr.brm.business.service.message.BroadcastParamsInfo;

/**
 * @ClassName RuleEngineCacheService
 * @Description 通知规则引擎(bree)刷新策略、目标引用、目标及场景的缓存。
 */
public class RuleEngineCacheService {

    private static final String APP_ID = "bree";

    private static final String CACHE_CLASS_NAME = "kd.hr.bree.business.service.RuleEngineCacheService";

    private RuleEngineCacheService() {
    }

    public static void updatePolicyCache(String sceneNumber) {
        broadcast("updatePolicyCache", sceneNumber);
    }

    public static void updateTargetRefCache(Long policyId) {
        broadcast("updateTargetRefCache", policyId);
    }

    public static void batchUpdateTargetRefCache(List<Long> policyIds) {
        broadcast("batchUpdateTargetRefCache", policyIds);
    }

    public static void updateTargetCache(Long targetId) {
        BroadcastServiceHelper.broadcastUpdateTargetMessage(new BroadcastParamsInfo(targetId));
    }

    public static void removeSceneCache(String sceneNumber) {
        broadcast("removeSceneCache", sceneNumber);
    }

    private static void broadcast(String methodName, Object param) {
        BroadcastServiceHelper.broadcastMessage(APP_ID, CACHE_CLASS_NAME, methodName, new Object[]{param});
    }
}
