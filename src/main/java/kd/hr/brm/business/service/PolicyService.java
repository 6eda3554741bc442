/*
 * Wraps a HRBaseServiceHelper bound to brm_policy_edit for creating, loading, saving and deleting
 * policies, and refreshes rule engine caches after every save. Each saved policy goes through
 * handlerPolicyCache. If the policy counts as in effect, the policy cache of its scene is
 * refreshed by scene number. In every case its target references are rebuilt and their cache
 * refreshed. Deleting by ids touches neither cache.
 */
package kd.hr.brm.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.util.PolicyTargetRefUtil;
import kd.hr.brm.business.web.PolicyServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class PolicyService {


    /**
     * A single helper instance is shared by all static methods of this class.
     */
    private final static HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");

    public static DynamicObject generateEmptyDynamicObject() {
        return policyHelper.generateEmptyDynamicObject();
    }

    public static DynamicObject generateEmptyDynamicObject(long policyId) {
        DynamicObject policyDy = policyHelper.generateEmptyDynamicObject();
        policyDy.set("id", policyId);
        return policyDy;
    }

    public static DynamicObject loadOnePolicy(long policyId) {
        return policyHelper.loadSingle(policyId);
    }

    public static DynamicObject[] loadPolicy(List<Long> policyIds) {
       return policyHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", policyIds)});
    }

    /**
     * 保存单一策略
     *
     * @param policyDy 策略DynamicObject
     */
    public static void savePolicyDy(DynamicObject policyDy) {
        // A null policy is ignored. The caches are refreshed only after the save.
        if (null != policyDy) {
            policyHelper.saveOne(policyDy);
            handlerPolicyCache(policyDy);
        }
    }

    /**
     * 保存策略集合
     *
     * @param policyCol 策略数据包集合
     */
    public static void savePolicyCollection(DynamicObject[] policyCol) {
        if (null != policyCol) {
            // 保存策略
            policyHelper.save(policyCol);
            handlerPolicyCache(policyCol);
        }
    }

    /**
     * 保存策略集合
     *
     * @param policyCol 策略数据包集合
     */
    public static void savePolicyCollection(DynamicObjectCollection policyCol) {
        if (null != policyCol) {
            // 保存策略
            policyHelper.save(policyCol);
            handlerPolicyCache(policyCol);
        }
    }

    /**
     * 批量删除
     *
     * @param policyIds
     */
    public static void deleteByIds(List<Long> policyIds) {
        policyHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", policyIds)});
    }

    /**
     * 策略更新引擎缓存处理
     */
    private static void handlerPolicyCache(DynamicObject policyDy) {
        // The scene may already be a data object; otherwise its stored value is passed to
        // SceneService.queryOne to fetch the number.
        if (enable(policyDy)) {
            Object scene = policyDy.get("scene");
            String sceneNumber;
            if (scene instanceof DynamicObject) {
                // 场景已是数据包时直接取编码
                sceneNumber = ((DynamicObject) scene).getString("number");
            } else {
                // 直接查库
                sceneNumber = SceneService.queryOne(scene).getString("number");
            }
            RuleEngineCacheService.updatePolicyCache(sceneNumber);
        }
        // targetRef的维护
        handleTargetRef(policyDy);
    }

    private static void handlerPolicyCache(DynamicObjectCollection policyDys) {
        for (DynamicObject policyDy : policyDys) {
            handlerPolicyCache(policyDy);
        }
    }

    private static void handlerPolicyCache(DynamicObject[] policyDys) {
        for (DynamicObject policyDy : policyDys) {
            handlerPolicyCache(policyDy);
        }
    }

    /**
     * 是否生效
     *
     * @param policyDy
     * @return
     */
    private static boolean enable(DynamicObject policyDy) {
        String status = policyDy.getString("status");
        String enable = policyDy.getString("enable");
        // With auditing on for brm_policy_edit, a policy is in effect only with status "C" and
        // enable "1"; otherwise enable "1" suffices. For example, status "A" with enable "1"
        // counts only when auditing is off.
        if (HRBaseDataConfigUtil.getAudit("brm_policy_edit")) {
            // 状态已审核 且启用
            return HRStringUtils.equals(status, "C")
                    && HRStringUtils.equals(enable, "1");
        } else {
            return HRStringUtils.equals(enable, "1");
        }
    }

    /**
     * Every reference for the policy id is deleted before new ones are generated from the rule
     * entries. This keeps references from removed rules from lingering. The new set is saved, and
     * then its cache is refreshed.
     */
    private static void handleTargetRef(DynamicObject policyDy) {
        PolicyServiceHelper helper = new PolicyServiceHelper();
        DynamicObjectCollection targetRefCol = new DynamicObjectCollection();
        // 删除目标引用
        helper.deleteAllTargetRefByPolicyId(policyDy.getLong("id"));
        // 规则组件目标引用
        PolicyTargetRefUtil.generateTargetRuleRefs(policyDy,
                policyDy.getDynamicObjectCollection("entryrulelist"), targetRefCol);
        HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");
        targetRefHelper.save(targetRefCol);
        RuleEngineCacheService.updateTargetRefCache(policyDy.getLong("id"));
    }

}
