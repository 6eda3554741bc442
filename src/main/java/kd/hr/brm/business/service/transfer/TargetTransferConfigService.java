/*
 * Handles target rows whose targettypegroup is "condition" and drops every other row. Packaging
 * and validation of the "conditions" field are delegated to a shared
 * RuleConditionTransferConfigService. After validation, the rule-engine cache is refreshed for
 * each distinct target id. The result is built only from the filtered rows, so rows of other types
 * are left out of what validationConversionData returns.
 */
package kd.hr.brm.business.service.transfer;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.brm.business.service.RuleEngineCacheService;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.transfer.RuleConditionTransferConfigService;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 指标数据转换
 */
public class TargetTransferConfigService {
    private static final Log LOGGER = LogFactory.getLog(TargetTransferConfigService.class);
    private final ITransferConfPostMicroService transferConfService;

    // 条件通用服务配置
    private final RuleConditionTransferConfigService conditionTransferConfigService;

    public TargetTransferConfigService(ITransferConfPostMicroService transferConfService) {
        this.transferConfService = transferConfService;
        this.conditionTransferConfigService = new RuleConditionTransferConfigService(transferConfService);
    }

    public void specialFieldPackaging(List<RowDataBean> rowDataBeanList) {
        // 找出目标类型为条件的数据
        List<RowDataBean> conditionTargetRowDataBeanList = getConditionTargetRowDataBeanList(rowDataBeanList);
        // Only condition rows are packaged; others are left untouched.
        conditionTransferConfigService.specialFieldPackaging("conditions", conditionTargetRowDataBeanList);
    }

    public HRMServiceResult validationConversionData(List<RowDataBean> rowDataBeanList) {
        // 找出目标类型为条件的数据
        List<RowDataBean> conditionTargetRowDataBeanList = getConditionTargetRowDataBeanList(rowDataBeanList);
        // Returns errors keyed by row; they are passed unchanged into buildReturnData below.
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg = conditionTransferConfigService.validationConversionData("brm_target", "conditions", null, conditionTargetRowDataBeanList);

        Set<Long> targetIds = Sets.newHashSetWithExpectedSize(16);
        for (RowDataBean rowDataBean : conditionTargetRowDataBeanList) {
            // 获取指标id
            FieldBean idFieldBean = rowDataBean.getFieldBeanList().stream()
                    .filter(fieldBean -> HRStringUtils.equals("id", fieldBean.getFieldName())).findFirst().orElse(null);
            if (idFieldBean == null) {
                continue;
            }
            // The id value is cast to Long, so an id of any other type throws ClassCastException.
            Long targetId = (Long) idFieldBean.getFieldValue();
            targetIds.add(targetId);
        }
        // Runs after validation and refreshes every collected id, including rows that received
        // errors; the set means each target is refreshed only once.
        targetIds.forEach(RuleEngineCacheService::updateTargetCache);
        return this.transferConfService.buildReturnData(conditionTargetRowDataBeanList, errorMsg);
    }

    // 获取目标类型为条件的数据
    private List<RowDataBean> getConditionTargetRowDataBeanList(List<RowDataBean> rowDataBeanList) {
        // 找出目标类型为条件的数据
        List<RowDataBean> conditionTargetRowDataBeanList = rowDataBeanList.stream().filter(rowDataBean -> {
            // 获取目标类型
            FieldBean targetTypeFieldBean = getTargetTypeFieldBean(rowDataBean.getFieldBeanList());
            if (targetTypeFieldBean != null) {
                // The value is cast to String, so a non-string type value throws
                // ClassCastException; a missing field excludes the row.
                String fieldValue = (String) targetTypeFieldBean.getFieldValue();
                return HRStringUtils.equals(fieldValue, "condition");
            }
            return false;
        }).collect(Collectors.toList());
        return conditionTargetRowDataBeanList;
    }

    // 获取目标类型
    private FieldBean getTargetTypeFieldBean(List<FieldBean> fieldBeanList) {
        // Returns the first targettypegroup field, or null when the row has none.
        return fieldBeanList.stream()
                .filter(fieldBean -> HRStringUtils.equals("targettypegroup", fieldBean.getFieldName())).findFirst().orElse(null);
    }
}
