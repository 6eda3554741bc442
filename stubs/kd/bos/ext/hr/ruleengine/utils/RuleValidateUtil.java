// Stand-in for the platform's rule validator, written from its callers in this project.
package kd.bos.ext.hr.ruleengine.utils;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

public class RuleValidateUtil {

    /**
     * The body must parse into table rows, each holding its condition and result values.
     */
    public static RuleValidateInfo validDecisionTableBody(String tableBody) {
        try {
            List<DecisionTableBodyInfo> rows = JSON.parseArray(tableBody, DecisionTableBodyInfo.class);
            if (rows != null && rows.stream().allMatch(row -> row != null && row.getConditionValue() != null && row.getResultValue() != null)) {
                return new RuleValidateInfo(true, null);
            }
        } catch (RuntimeException e) {
            // falls through to the failure below
        }
        return new RuleValidateInfo(false, "决策表表体数据格式不正确。");
    }
}
