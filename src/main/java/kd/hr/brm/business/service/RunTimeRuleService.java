/*
 * Persists and deletes runtime rule records of entity brm_ruleruntime through one shared helper,
 * skipping the data call when the given collection or id set is empty.
 */
package kd.hr.brm.business.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RunTimeRuleService {
    // 运行时规则
    private static final HRBaseServiceHelper runtimeRuleHelper = new HRBaseServiceHelper("brm_ruleruntime");

    public static void save(DynamicObjectCollection runtimeRuleCol) {
        if (runtimeRuleCol.size() > 0) {
            runtimeRuleHelper.save(runtimeRuleCol);
        }
    }

    public static void delete(Set<Long> delRuntimeIds) {
        if (delRuntimeIds.size() > 0) {
            // Deletes every runtime rule whose ruledesignid is in the set, so ids here are design
            // ids, not runtime record keys.
            runtimeRuleHelper.deleteByFilter(new QFilter[]{new QFilter("ruledesignid", "in", delRuntimeIds)});
        }
    }

}
