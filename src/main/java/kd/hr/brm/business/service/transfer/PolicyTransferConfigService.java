/*
 * Converts policy rows for the rule engine by running three sub-services, all built around the
 * same transfer service, over the special fields of each row. Both public methods follow the same
 * order: rule results, the roster condition, roster results, and then the filter conditions and
 * filter results held in each row's nested "entryrulelist" rows. Packaging passes all nested rows
 * to the sub-services in one call. Validation calls them once per parent row, merges every error
 * map into the first one by row key, then refreshes the policy and target caches for the scene
 * numbers and policy ids found in the rows, and builds the reply through the transfer service.
 */
package kd.hr.brm.business.service.transfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import kd.hr.hbp.business.service.transfer.RuleResultTransferConfigService;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 政策规则引擎数据转化
 */
public class PolicyTransferConfigService {
    private static final Log LOGGER = LogFactory.getLog(PolicyTransferConfigService.class);
    /**
     * The same instance is handed to all three sub-services and is used at the end of validation
     * to build the returned result.
     */
    private final ITransferConfPostMicroService transferConfService;
    private final RuleResultTransferConfigService resultTransferConfigService;
    private final RuleConditionTransferConfigService conditionTransferConfigService;
    private final RoleRosterTransferConfigService roleRosterTransferConfigService;

    public PolicyTransferConfigService(ITransferConfPostMicroService transferConfService){
        this.transferConfService = transferConfService;
        // 规则引擎-规则结果 | service
        this.resultTransferConfigService = new RuleResultTransferConfigService(transferConfService);
        // 规则引擎-条件 | service
        this.conditionTransferConfigService = new RuleConditionTransferConfigService(transferConfService);
        // 规则引擎-人员花名册 | service
        this.roleRosterTransferConfigService = new RoleRosterTransferConfigService(transferConfService);
    }

    /**
     * 特殊字段处理打包
     */
    public void specialFieldPackaging(List<RowDataBean> rowDataBeanList){
        // 规则引擎-规则结果
        resultTransferConfigService.specialFieldPackaging("results", rowDataBeanList);

        // 规则引擎-人员花名册
        roleRosterTransferConfigService.specialFieldPackaging(rowDataBeanList);

        // 规则引擎-人员花名册-人员范围结果
        resultTransferConfigService.specialFieldPackaging("rosterresult", rowDataBeanList);

        // 过滤器条件集合
        Map<Integer, List<RowDataBean>> ruleListEntryRowMap = getRuleListEntryRows(rowDataBeanList);
        // Flattening drops the parent row index, so every nested row from every policy row is
        // packaged in a single call per field.
        List<RowDataBean> allRuleListEntryRows = ruleListEntryRowMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());

        // 过滤器条件-过滤条件
        conditionTransferConfigService.specialFieldPackaging("filtercondition", allRuleListEntryRows);

        // 过滤器条件-过滤结果
        resultTransferConfigService.specialFieldPackaging("filterresult", allRuleListEntryRows);

    }

    /**
     * 数据校验
     */
    public HRMServiceResult validationConversionData(List<RowDataBean> rowDataBeanList){
        // key rowPkId | value errInfo
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg;

        // 规则引擎-规则结果
        errorMsg= resultTransferConfigService.validationConversionData("brm_policy_edit", "results", null, rowDataBeanList);

        // 规则引擎-人员花名册
        Map<Object, List<TransferFieldErrPromptBo>> rosterErrorMsg = roleRosterTransferConfigService.validationConversionData("brm_policy_edit", rowDataBeanList);

        // 规则引擎-人员花名册-人员范围结果
        Map<Object, List<TransferFieldErrPromptBo>> rosterResultErrorMsg = resultTransferConfigService.validationConversionData("brm_policy_edit", "rosterresult", null, rowDataBeanList);
        // All maps are merged into the results map, which therefore must be mutable; errors for
        // the same row key are appended to its existing list.
        mergeErrorMsg(errorMsg, rosterErrorMsg);
        mergeErrorMsg(errorMsg, rosterResultErrorMsg);

        // 过滤器条件集合
        Map<Integer, List<RowDataBean>> ruleListEntryRowMap = getRuleListEntryRows(rowDataBeanList);

        // 过滤器条件-过滤条件集合
        ruleListEntryRowMap.forEach((index, ruleListEntryRows) -> {
            // 过滤器条件-过滤条件
            Map<Object, List<TransferFieldErrPromptBo>> filterConditionErrorMsg = conditionTransferConfigService.validationConversionData("brm_policy_edit", "filtercondition", rowDataBeanList.get(index), ruleListEntryRows);

            // 过滤器条件-过滤结果
            Map<Object, List<TransferFieldErrPromptBo>> filterResultErrorMsg = resultTransferConfigService.validationConversionData("brm_policy_edit", "filterresult", rowDataBeanList.get(index), ruleListEntryRows);
            // The map key is the parent row's position, so rowDataBeanList.get(index) is the
            // policy row that owns ruleListEntryRows and is passed to the sub-services as their
            // parent row.
            mergeErrorMsg(errorMsg, filterConditionErrorMsg);
            mergeErrorMsg(errorMsg, filterResultErrorMsg);
        });

        // Sets remove duplicates, so a scene or policy shared by several rows triggers one cache
        // refresh; the refreshes run whether or not errors were collected.
        Set<String> sceneNums = Sets.newHashSetWithExpectedSize(16);
        Set<Long> policyIds = Sets.newHashSetWithExpectedSize(16);
        // 获取政策场景编号 / 政策id
        getSceneNumsAndPolicyIds(rowDataBeanList, sceneNums, policyIds);
        // 更新政策缓存
        updatePolicyCache(sceneNums);
        // 更新目标 (目标，人群包), 对应关系缓存
        updateTargetRefCache(policyIds);
        // 组装返回值参数
        return transferConfService.buildReturnData(rowDataBeanList, errorMsg);
    }

    /**
     * 获取规则集合的数据对象
     * @return key 当前行序号 | value 规则集合行对象集合
     */
    private Map<Integer, List<RowDataBean>> getRuleListEntryRows(List<RowDataBean> rowDataBeanList){
        // 行序号与规则集合行的map
        Map<Integer, List<RowDataBean>> entryRowMap = new LinkedHashMap<>(16);
        // Every top-level row gets an entry, with an empty list when it has no "entryrulelist"
        // field, so validation still calls the filter sub-services for such rows; LinkedHashMap
        // keeps the rows in input order.
        for (int i = 0; i < rowDataBeanList.size(); i++){
            // 记录字段分录行(规则集合主体字段)
            List<RowDataBean> ruleListEntryRows = Lists.newArrayListWithCapacity(10);
            List<FieldBean> fieldBoList = rowDataBeanList.get(i).getFieldBeanList();
            // 获取规则集合字段
            Optional<FieldBean> entryOp = fieldBoList.stream()
                    .filter(fieldBean -> "entryrulelist".equals(fieldBean.getFieldName())).findFirst();
            if (entryOp.isPresent()){
                FieldBean entryFieldBean = entryOp.get();
                // 获取分录数据包
                List<RowDataBean> entryRows = (List<RowDataBean>) entryFieldBean.getFieldValue();
                // The field value is cast to a list of rows and its contents are copied, so the
                // map holds its own list rather than the field's.
                ruleListEntryRows.addAll(entryRows);
            }
            entryRowMap.put(i, ruleListEntryRows);
        }
        return entryRowMap;
    }

    /**合并错误信息*/
    private void mergeErrorMsg(Map<Object, List<TransferFieldErrPromptBo>> errorMsg,Map<Object,List<TransferFieldErrPromptBo>>  addedErrorMsg){
        // Keys missing from errorMsg take addedErrorMsg's list as is; existing keys get it appended,
        // e.g. {A:[e1]} merged with {A:[e2], B:[e3]} gives {A:[e1, e2], B:[e3]}.
        addedErrorMsg.forEach((key,value) -> {
            errorMsg.merge(key, value, (list1, list2) -> {
                list1.addAll(list2);
                return list1;
            });
        });
    }

    /**
     * Refreshes the policy cache once per distinct scene number.
     */
    private void updatePolicyCache(Set<String> sceneNums) {
        for (String sceneNum : sceneNums) {
            RuleEngineCacheService.updatePolicyCache(sceneNum);
        }
    }

    /**
     * Refreshes the target cache once per distinct policy id.
     */
    private void updateTargetRefCache(Set<Long> policyIds) {
        for (Long policyId : policyIds) {
            RuleEngineCacheService.updateTargetRefCache(policyId);
        }
    }

    /**
     * 获取政策场景编号 / 政策id
     * @param rowDataBeanList 当前正文所有数据数据对象
     * @param sceneNums   参数，参与计算的场景编号
     * @param policyIds   参数，参与计算的政策id
     */
    private void getSceneNumsAndPolicyIds(List<RowDataBean> rowDataBeanList, Set<String> sceneNums, Set<Long> policyIds){
        // A row adds nothing for a field it lacks; only the first "id" and "scene" fields of each
        // row are read.
        for (RowDataBean rowDataBean : rowDataBeanList) {
            List<FieldBean> fieldBeanList = rowDataBean.getFieldBeanList();
            // 获取政策id
            FieldBean idFieldBean = fieldBeanList.stream().filter(fieldBean -> HRStringUtils.equals("id", fieldBean.getFieldName())).findFirst().orElse(null);
            if (idFieldBean != null){
                // The id value must be a Long, or the cast throws.
                Long policyId = (Long) idFieldBean.getFieldValue();
                policyIds.add(policyId);
            }

            // 获取场景编号
            FieldBean sceneFieldBean = fieldBeanList.stream().filter(fieldBean -> HRStringUtils.equals("scene", fieldBean.getFieldName())).findFirst().orElse(null);
            if (sceneFieldBean != null){
                @SuppressWarnings("unchecked")
                List<FieldBean> sceneValFieldBeans = (List<FieldBean>) sceneFieldBean.getFieldValue();
                sceneValFieldBeans.stream().filter(bean -> "number".equals(bean.getFieldName())).findAny().ifPresent(sceneNumber -> sceneNums.add((String)sceneNumber.getFieldValue()));
            }
        }
    }
}
