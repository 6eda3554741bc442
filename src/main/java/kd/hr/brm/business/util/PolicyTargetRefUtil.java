/*
 * Builds policy-rule-target references (brm_targetref) for a policy's rules. Per rule it scans the
 * conditionList of "filtercondition" and resultList of "filterresult", taking "param" from items
 * flagged as target and "value" from valueType "3" items, and maps them to the scene's targets.
 * Unknown keys are skipped; each target is added once per rule to the output, and nothing is saved.
 */
package kd.hr.brm.business.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.bos.ext.hr.ruleengine.utils.FormatUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @ClassName PolicyTargetRefUtil
 * @Description 根据规则条件、结果中引用的目标生成策略-规则-目标引用关系(brm_targetref)。
 */
public class PolicyTargetRefUtil {

    /**
     * 值类型：目标
     */
    private static final String VALUE_TYPE_TARGET = "3";

    private PolicyTargetRefUtil() {
    }

    /**
     * @param policyDy 策略
     * @param ruleCol 策略的规则行
     * @param targetRefCol 生成的目标引用（输出）
     */
    public static void generateTargetRuleRefs(DynamicObject policyDy, DynamicObjectCollection ruleCol,
                                              DynamicObjectCollection targetRefCol) {
        if (ruleCol.isEmpty()) {
            return;
        }
        // 场景下目标的引用编码 -> 目标id
        Map<String, Long> targetKeyMap = RuleEngineHelper.queryTargetByScene(policyDy.getLong("scene.id")).stream()
                .collect(Collectors.toMap(dy -> FormatUtil.getTargetMapKey(dy.getString("id")), dy -> dy.getLong("id"),
                        (k1, k2) -> k1));
        HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");
        for (DynamicObject ruleDy : ruleCol) {
            Set<Long> targetIds = Sets.newLinkedHashSet();
            collectTargetIds(ruleDy.getString("filtercondition"), "conditionList", targetKeyMap, targetIds);
            collectTargetIds(ruleDy.getString("filterresult"), "resultList", targetKeyMap, targetIds);
            for (Long targetId : targetIds) {
                DynamicObject targetRef = targetRefHelper.generateEmptyDynamicObject();
                targetRef.set("policy", policyDy.getLong("id"));
                targetRef.set("rule", ruleDy.getLong("id"));
                targetRef.set("target", targetId);
                targetRefCol.add(targetRef);
            }
        }
    }

    /**
     * 标记为目标的参数，及值类型为目标的值
     */
    private static void collectTargetIds(String json, String listKey, Map<String, Long> targetKeyMap, Set<Long> targetIds) {
        if (HRStringUtils.isEmpty(json)) {
            return;
        }
        JSONArray itemList = JSON.parseObject(json).getJSONArray(listKey);
        if (itemList == null) {
            return;
        }
        for (Object obj : itemList) {
            JSONObject item = (JSONObject) obj;
            if (item.getBooleanValue("target")) {
                addTargetId(item.getString("param"), targetKeyMap, targetIds);
            }
            if (VALUE_TYPE_TARGET.equals(item.getString("valueType"))) {
                addTargetId(item.getString("value"), targetKeyMap, targetIds);
            }
        }
    }

    private static void addTargetId(String key, Map<String, Long> targetKeyMap, Set<Long> targetIds) {
        Long targetId = targetKeyMap.get(key);
        if (targetId != null) {
            targetIds.add(targetId);
        }
    }
}
