/*
 * Looks up runtime rules (brm_ruleruntime) by the ids of the design-time rules they were built
 * from. The result maps each design rule id to its loaded runtime rule. Ids with no runtime rule
 * are absent, and when several runtime rules share one design id the first one loaded is kept.
 */
package kd.hr.brm.business.web;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @ClassName RuleServiceHelper
 * @Description 运行时规则查询。
 */
public class RuleServiceHelper {

    private RuleServiceHelper() {
    }

    /**
     * @param designRuleIds 设计时规则id
     * @return 设计时规则id到其运行时规则的映射
     */
    public static Map<Long, DynamicObject> queryRuntimeRule(Set<Long> designRuleIds) {
        DynamicObject[] runtimeRules = new HRBaseServiceHelper("brm_ruleruntime")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("ruledesignid", "in", designRuleIds)});
        return Arrays.stream(runtimeRules).collect(Collectors.toMap(rule -> rule.getLong("ruledesignid"),
                Function.identity(), (k1, k2) -> k1));
    }
}
