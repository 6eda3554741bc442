/*
 * Builds, changes and deletes the brm_decision_tables record that holds a policy's JSON table head
 * and body, linked by policyid. The two builders only return objects and never save them, while
 * deleteByPolicyId removes rows directly.
 */
package kd.hr.brm.business.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.common.constants.PolicyConfigConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 策略决策集服务类
 */
public class DecisionTableService implements PolicyConfigConstants {

    /**
     * 策略决策集服务
     */
    private static final HRBaseServiceHelper decisionTableHelper = new HRBaseServiceHelper("brm_decision_tables");

    /**
     * 生成DecisionTable动态对象
     *
     * @param policyMap 策略信息MAP
     * @return 策略决策集动态对象
     */
    public static DynamicObject genDecisionTableDy(Map<String, Object> policyMap) {
        DynamicObject decisionDy = decisionTableHelper.generateEmptyDynamicObject();
        decisionDy.set("tablehead", policyMap.get("tablehead"));
        decisionDy.set("tablebody", policyMap.get("tablebody"));
        // policyid is set to the policy object loaded by the map's id, not to the raw id.
        decisionDy.set("policyid", PolicyService.loadOnePolicy((Long) policyMap.get("id")));
        return decisionDy;
    }

    /**
     * 修改策略决策集动态对象
     *
     * @param policyMap 策略信息MAP
     * @return 策略决策集动态对象
     */
    public static DynamicObject modifyDecisionTableDy(Map<String, Object> policyMap) {
        // The existing row is fetched by policy id, and only its head and body are changed, so the
        // stored policy link stays as it is.
        DynamicObject decisionDy = decisionTableHelper.loadDynamicObject(new QFilter("policyid", "=", policyMap.get("id")));
        decisionDy.set("tablehead", policyMap.get("tablehead"));
        decisionDy.set("tablebody", policyMap.get("tablebody"));
        return decisionDy;
    }

    /**
     * 根据策略ID列表删除策略决策集
     *
     * @param policyIds 策略Ids
     */
    public static void deleteByPolicyId(List<Long> policyIds) {
        // One filter delete removes every row whose policyid is in the list.
        decisionTableHelper.deleteByFilter(new QFilter[]{
                new QFilter("policyid", "in", policyIds)
        });
    }
}
