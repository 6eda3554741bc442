/*
 * Instance helper for policy duplicate checks and target-reference cleanup. existPolicyNumber and
 * existPolicyName report whether a brm_policy_edit record other than the given policy (any record
 * when the id is null or 0) already has that number or name. The deleteAllTargetRefByPolicyId
 * overloads delete every brm_targetref row that belongs to the given policy ids.
 */
package kd.hr.brm.business.web;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @ClassName PolicyServiceHelper
 * @Description 策略编码、名称查重及策略目标引用维护。
 */
public class PolicyServiceHelper {

    private final HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");

    private final HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");

    /**
     * @param policyId 当前策略id，为空时校验全部策略
     * @return 其他策略是否已使用该编码
     */
    public boolean existPolicyNumber(Long policyId, String number) {
        return existPolicyValue(policyId, "number", number);
    }

    public boolean existPolicyName(Long policyId, String name) {
        return existPolicyValue(policyId, "name", name);
    }

    public void deleteAllTargetRefByPolicyId(long policyId) {
        deleteAllTargetRefByPolicyId(Collections.singletonList(policyId));
    }

    public void deleteAllTargetRefByPolicyId(List<Long> policyIds) {
        targetRefHelper.deleteByFilter(new QFilter[]{new QFilter("policy", "in", policyIds)});
    }

    private boolean existPolicyValue(Long policyId, String key, String value) {
        QFilter qFilter = new QFilter(key, "=", value);
        if (policyId != null && policyId != 0L) {
            qFilter.and(new QFilter("id", "!=", policyId));
        }
        return policyHelper.isExists(new QFilter[]{qFilter});
    }
}
