/*
 * Applies a caller's edit maps to loaded policy data objects and works out which runtime rules
 * must be regenerated or removed. Each edit map is matched to its policy by its "id" key.
 * fillPolicy copies header fields and org entries, while fillDecisionSet sorts rule entries into
 * new, modified and deleted and fills add and delete id sets that RunTimeRuleUtil then applies.
 * Decision-table policies skip rule handling; they are rebuilt by DecisionTableService and saved
 * through the "save" operation on brm_decision_tables. Validation failures surface as
 * KDBizException carrying resultObj's "errorMsg", and the org-number helpers replace raw org ids
 * in entry rows with data objects holding id and number.
 */
package kd.hr.brm.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.brm.business.util.RunTimeRuleUtil;
import kd.hr.brm.common.constants.PolicyConfigConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 修改策略参数设置工具类
 *
 */
public class ModifyPolicyServiceUtil implements PolicyConfigConstants {

    /**
     * 规则id集合
     * @param ruleCol
     * @return
     */
    public static Set<Long> getRuleIds(List<DynamicObject> ruleCol) {
        // Duplicate ids collapse because the result is a set, and an empty list gives an empty
        // set.
        return ruleCol.stream().map(ruleDy -> ruleDy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     *
     * @param originPolicy 原始策略DynamicObject
     * @param policyMap 用户传参的策略Map
     * @param delRuntimeIds 待删除的运行时规则
     * @param addRuntimeIds 待增加的运行时规则
     * @param resultObj 校验结果
     */
    public static void handleRuntimeRules(DynamicObject originPolicy, Map<String, Object> policyMap,
                                          Set<Long> delRuntimeIds, Set<Long> addRuntimeIds,
                                          Map<String, Object> resultObj) {
        // ruleIdList holds every rule entry id, enabled or not, so a policy switching from enabled
        // "1" to disabled "0" queues all of its rules for runtime deletion.
        List<DynamicObject> ruleCol = originPolicy.getDynamicObjectCollection("entryrulelist");
        Set<Long> ruleIdList = ruleCol.stream().map(ruleDy -> ruleDy.getLong("id"))
                .collect(Collectors.toSet());
        // 原状态为已启用 且本次修改为禁用
        if ("1".equals(originPolicy.getString("enable"))
                && "0".equals(policyMap.get("enable"))) {
            // Clearing drops any ids queued earlier, for example by fillDecisionSet, so disabling
            // a policy never regenerates runtime rules in the same call; the entry flags are also
            // set to false so the stored rules match.
            addRuntimeIds.clear();
            delRuntimeIds.addAll(ruleIdList);
            // 历史规则也置为禁用
            originPolicy.getDynamicObjectCollection("entryrulelist").forEach(ruleDy ->
                    ruleDy.set("ruleenable", Boolean.FALSE));
        } else if (ModifyPolicyServiceUtil.needGenRuntimeRules(originPolicy, policyMap)) {
            // When needGenRuntimeRules holds, the add set is rebuilt from scratch from rules whose
            // ruleenable is true, replacing the partial set from rule-level diffing; for example
            // rule 1 enabled and rule 2 disabled give {1}.
            addRuntimeIds.clear();
            // 策略未禁用且状态为C时 按所有已启用的原始规则重新生成运行时规则
            addRuntimeIds.addAll(ruleCol.stream().filter(ruleDy -> ruleDy.getBoolean("ruleenable"))
                    .map(ruleDy -> ruleDy.getLong("id")).collect(Collectors.toSet()));
        }
    }


    /**
     * 批量修改决策集策略
     * @param originPolicyCol
     * @param policyMapList
     * @param resultObj
     * @throws Exception
     */
    public static void batchModifyDecisionSet(DynamicObject[] originPolicyCol,
                                              List<Map<String, Object>> policyMapList,
                                              Map<String, Object> resultObj) throws Exception {
        // 按策略id索引本次提交的策略参数
        Map<Long, Map<String, Object>> currentPolicyMap = policyMapList.stream()
                .collect(Collectors.toMap(policy -> (Long) policy.get("id"), Function.identity(),
                (xx, yy) -> yy));
        // 待删除的运行时规则id
        Set<Long> delRuntimeIds = Sets.newHashSetWithExpectedSize(16);
        // Each processed policy id maps to its own add set, while delRuntimeIds is shared by every
        // policy in the batch.
        Map<Long, Set<Long>> addRuntimeIdMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject originPolicy : originPolicyCol) {
            Long policyId = originPolicy.getLong("id");
            // Each loaded policy needs a matching edit map, because the map is read below without
            // a null check.
            Map<String, Object> policyMap = currentPolicyMap.get(policyId);
            // Decision tables carry no rule entries, so they get no entry in addRuntimeIdMap.
            if (!"decision_table".equals(policyMap.get("policytype"))) {
                // 待更新的生效规则id
                Set<Long> addRuntimeIds = Sets.newHashSetWithExpectedSize(16);
                ModifyPolicyServiceUtil.fillDecisionSet(originPolicy, policyMap, delRuntimeIds, addRuntimeIds, resultObj);
                ModifyPolicyServiceUtil.handleRuntimeRules(originPolicy, policyMap, delRuntimeIds, addRuntimeIds, resultObj);
                addRuntimeIdMap.put(policyId, addRuntimeIds);
            }
        }
        // Runtime changes for the whole batch are applied in one call, only after every policy has
        // been filled and validated.
        RunTimeRuleUtil.batchModifyRuntimeRules(originPolicyCol, addRuntimeIdMap, delRuntimeIds);
    }

    /**
     * 批量填充策略数据包
     *
     * @param originPolicys
     * @param resultObj
     */
    public static void batchFillPolicy(DynamicObject[] originPolicys, List<Map<String, Object>> policyMapList,
                                       Map<String, Object> resultObj) {
        // When policyMapList holds the same id twice, the later map wins, because the merge
        // function returns its second argument.
        Map<Long, Map<String, Object>> currentPolicyMap = policyMapList.stream()
                .collect(Collectors.toMap(policy -> (Long) policy.get("id"), Function.identity(),
                        (xx, yy) -> yy));
        for (DynamicObject originPolicy : originPolicys) {
            // As in batchModifyDecisionSet, every loaded policy must have a map with its id, or
            // fillPolicy receives null.
            fillPolicy(originPolicy, currentPolicyMap.get(originPolicy.getLong("id")), resultObj);
        }
    }


    /**
     * 填充策略数据包
     *
     * @param originPolicy 原始策略对象
     * @param policyMap    当前待修改的数据Map
     * @param resultObj    校验结果集
     */
    public static void fillPolicy(DynamicObject originPolicy, Map<String, Object> policyMap,
                                  Map<String, Object> resultObj) {
        // name, createbu and description are always overwritten, even with null when the key is
        // absent. By contrast, policymode, enable and status below change only when a non-empty
        // string is given. The modifier and modify time come from the current request user and
        // clock.
        originPolicy.set("name", policyMap.get("name"));
        originPolicy.set("createbu", policyMap.get("createbu"));
        originPolicy.set("description", policyMap.get("description"));
        originPolicy.set("modifier", RequestContext.get().getCurrUserId());
        originPolicy.set("modifytime", new Date());
        String policyMode = (String) policyMap.get("policymode");
        if (HRStringUtils.isNotEmpty(policyMode)) {
            originPolicy.set("policymode", policyMode);
        }
        String enable = (String) policyMap.get("enable");
        if (HRStringUtils.isNotEmpty(enable)) {
            originPolicy.set("enable", enable);
        }
        String status = (String) policyMap.get("status");
        if (HRStringUtils.isNotEmpty(status)) {
            originPolicy.set("status", status);
        }
        // 1.是否优先取默认值字段
        String defaultResult = (String) policyMap.get("results");
        // A missing or empty "results" turns retrundefault off and blanks the stored value; any
        // non-empty string turns it on and is stored as given.
        if (HRStringUtils.isEmpty(defaultResult)) {
            originPolicy.set("retrundefault", Boolean.FALSE);
            originPolicy.set("results", "");
        } else {
            originPolicy.set("retrundefault", Boolean.TRUE);
            originPolicy.set("results", defaultResult);
        }
        // 2.名单结果集设置 优先级字段
        String rosterCondition = (String) policyMap.get("rostercondition");
        String rosterResult = (String) policyMap.get("rosterresult");
        // Both rostercondition and rosterresult must be non-empty to enable the roster list. If
        // either is empty, both are cleared; for example, condition "x" with an empty result still
        // sets enablelist to false.
        if (HRStringUtils.isEmpty(rosterCondition) || HRStringUtils.isEmpty(rosterResult)) {
            originPolicy.set("enablelist", Boolean.FALSE);
            originPolicy.set("rostercondition", "");
            originPolicy.set("rosterresult", "");
        } else {
            // 启用优先级
            originPolicy.set("enablelist", Boolean.TRUE);
            originPolicy.set("rostercondition", rosterCondition);
            originPolicy.set("rosterresult", rosterResult);
        }
        // 3.层级优先参数 未传递时关闭层级优先
        String orgParam = (String) policyMap.get("orgparam");
        // An empty orgparam turns enableminfirst off and blanks orgparam; any non-empty value
        // turns it on.
        if (HRStringUtils.isEmpty(orgParam)) {
            originPolicy.set("enableminfirst", Boolean.FALSE);
            originPolicy.set("orgparam", "");
        } else {
            originPolicy.set("enableminfirst", Boolean.TRUE);
            originPolicy.set("orgparam", orgParam);
        }
        // 4.组织校验
        List<Map<String, Object>> buCol = (List<Map<String, Object>>) policyMap.get("entrybulist");
        // A missing or empty entrybulist leaves the org entries untouched. Any entry lacking
        // modifystatus aborts the edit before a single entry is changed, because this check runs
        // before modifyBuEntry.
        if (buCol != null && buCol.size() != 0) {
            buCol.stream().filter(buMap -> buMap.get("modifystatus") == null).findFirst()
                    .ifPresent(buMap -> {
                        // 组织参数错误，Modifystatus为空。
                        throw new KDBizException(ResManager.loadKDString("组织参数错误，Modifystatus为空。",
                                "ModifyPolicyServiceUtil_2",
                                "hrmp-brm-business"));
                    });
            // 非空则处理组织逻辑
            if (!modifyBuEntry(buCol, originPolicy.getDynamicObjectCollection("entrybulist"), resultObj)) {
                // By this point the header fields above have already been written to originPolicy;
                // the exception text is whatever modifyBuEntry's validation put under "errorMsg".
                throw new KDBizException((String) resultObj.get("errorMsg"));
            }
        }
    }

    /**
     * 修改决策集策略相关的规则
     *
     * @param originPolicy 原始策略数据包
     * @param policyMap    修改传的Map数据
     * @param resultObj    校验结果
     * @throws Exception
     */
    public static void modifyDecisionSet(DynamicObject originPolicy, Map<String, Object> policyMap,
                                         Map<String, Object> resultObj) throws Exception {
        // 决策集处理(只有不是决策表时才需要处理 决策表无规则集合信息)
        if (!"decision_table".equals(policyMap.get("policytype"))) {
            // Fresh sets per call keep the runtime changes scoped to this one policy.
            // fillDecisionSet must fill them before modifyRuntimeRules reads them.
            Set<Long> addRuntimeIds = Sets.newHashSetWithExpectedSize(16);
            Set<Long> delRuntimeIds = Sets.newHashSetWithExpectedSize(16);
            // 1.填充策略规则数据
            ModifyPolicyServiceUtil.fillDecisionSet(originPolicy, policyMap, delRuntimeIds, addRuntimeIds, resultObj);
            // 2.处理运行时规则
            RunTimeRuleUtil.modifyRuntimeRules(originPolicy, policyMap, addRuntimeIds, delRuntimeIds, resultObj);
        }
    }

    /**
     * 决策表修改
     *
     * @param policyMap
     * @param resultObj
     */
    public static void modifyDecisionTable(Map<String, Object> policyMap, Map<String, Object> resultObj) {
        // Non-decision-table maps are ignored. Validation by checkDecisionTable runs before the
        // table object is built, so an invalid map never reaches the save.
        if ("decision_table".equals(policyMap.get("policytype"))) {
            if (!AddPolicyServiceUtil.checkDecisionTable(policyMap, resultObj)) {
                throw new KDBizException((String) resultObj.get("errorMsg"));
            }
            // 修改决策表
            DynamicObject decisionDy = DecisionTableService.modifyDecisionTableDy(policyMap);
            // The save runs with the option variables ishasright and skipCheckDataPermission set
            // to "true", the same pair the batch path uses.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("skipCheckDataPermission", "true");
            OperationServiceHelper.executeOperate("save", "brm_decision_tables",
                    new DynamicObject[]{decisionDy}, option);
        }
    }

    /**
     * Validates every decision-table map first, then builds and saves them, so one invalid map
     * stops the whole batch before anything is saved.
     */
    public static void batchModifyDecisionTable(List<Map<String, Object>> policyMapList, Map<String, Object> resultObj) {
        // 检验参数正确性
        for (Map<String, Object> policyMap: policyMapList) {
            if ("decision_table".equals(policyMap.get("policytype"))) {
                if (!AddPolicyServiceUtil.checkDecisionTable(policyMap, resultObj)) {
                    throw new KDBizException((String) resultObj.get("errorMsg"));
                }
            }
        }
        // 修改
        batchModifyDecisionTable(policyMapList);
    }

    /**
     * Collects the rebuilt decision tables and saves them in a single operation; when no map is a
     * decision table, no save is issued.
     */
    private static void batchModifyDecisionTable(List<Map<String, Object>> policyMapList) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>(policyMapList.size());
        for (Map<String, Object> policyMap: policyMapList) {
            if ("decision_table".equals(policyMap.get("policytype"))) {
                // 修改决策表
                DynamicObject decisionDy = DecisionTableService.modifyDecisionTableDy(policyMap);
                dynamicObjectList.add(decisionDy);
            }
        }
        if (!CollectionUtils.isEmpty(dynamicObjectList)) {
            DynamicObject[] dataEntities = dynamicObjectList.toArray(new DynamicObject[0]);
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("skipCheckDataPermission", "true");
            OperationServiceHelper.executeOperate("save", "brm_decision_tables",
                dataEntities, option);
        }
    }



    /**
     *
     * @param originPolicy
     * @param policyMap
     * @param delRuntimeIds 待删除的运行时规则
     * @param addRuntimeIds 待新增的运行时规则
     * @param resultObj
     */
    public static void fillDecisionSet(DynamicObject originPolicy, Map<String, Object> policyMap,
                                       Set<Long> delRuntimeIds, Set<Long> addRuntimeIds, Map<String, Object> resultObj) {
        // 1.规则校验
        List<Map<String, Object>> ruleCol = (List<Map<String, Object>>)
                policyMap.getOrDefault("entryrulelist", new ArrayList<>());
        // With no entryrulelist key, getOrDefault yields an empty list, so the rules and both id
        // sets stay untouched.
        if (ruleCol != null && ruleCol.size() != 0) {
            ruleCol.stream().filter(ruleMap -> ruleMap.get("modifystatus") == null).findFirst()
                    .ifPresent(ruleMap -> {
                        // 规则参数错误，Modifystatus为空。
                        throw new KDBizException(ResManager.loadKDString("规则参数错误，Modifystatus为空。",
                                "ModifyPolicyServiceUtil_1",
                                "hrmp-brm-business"));
                    });
            // newRules collects maps marked "new"; they get generated ids later in
            // modifyRuleEntry.
            List<Map<String, Object>> newRules = Lists.newArrayListWithExpectedSize(16);
            // 单独提交删除的规则id
            Set<Long> delDesignRuleIds = Sets.newHashSetWithExpectedSize(16);
            // Submitted rule maps are indexed by id, with the later map winning on duplicates, so
            // modifyRuleEntry can find the edit for each stored row.
            Map<Long, Map<String, Object>> currentMap = ruleCol.stream()
                    .collect(Collectors.toMap(ruleMap -> (Long) ruleMap.get("id"),
                            Function.identity(),
                            (x1, y1) -> y1));
            // 原始规则入参（分类 若为新增则走新增逻辑并且记录id 若为 删除则记录id  若为修改就去逐个判定是否存在问题）
            DynamicObjectCollection originRuleCol = originPolicy.getDynamicObjectCollection("entryrulelist");
            // handleRuleOperate fills newRules, delDesignRuleIds and both runtime sets. It must
            // run before modifyRuleEntry, which reads newRules and delDesignRuleIds.
            handleRuleOperate(originRuleCol, ruleCol, newRules,
                                addRuntimeIds, delRuntimeIds, delDesignRuleIds);
            // 原状态启用且本次改为禁用时 不新增运行时规则
            boolean notRuntimeAdd = "1".equals(originPolicy.getString("enable"))
                    && "0".equals(policyMap.get("enable"));
            // notRuntimeAdd keeps freshly created rule ids out of addRuntimeIds when the policy is
            // being switched from "1" to "0".
            if (!modifyRuleEntry(policyMap, addRuntimeIds, newRules, delDesignRuleIds,
                    currentMap, originRuleCol, notRuntimeAdd, resultObj)) {
                throw new KDBizException((String) resultObj.get("errorMsg"));
            }
        }
    }

    /**
     * 查询组织编码
     * @param policyDy
     */
    public static void queryAndSetBuNum(DynamicObject policyDy) {
        // Org numbers for every entry are fetched in one query on bos_org, whether the entry
        // stores a raw id or a loaded data object.
        DynamicObjectCollection buEntry = policyDy.getDynamicObjectCollection("entrybulist");
        HRBaseServiceHelper buHelper = new HRBaseServiceHelper("bos_org");
        DynamicObjectCollection buNumCol = buHelper.queryOriginalCollection("id, number",
                new QFilter[]{new QFilter("id", "in",
                        buEntry.stream().map(ModifyPolicyServiceUtil::getBuEntityId)
                                .collect(Collectors.toSet()))});
        Map<Long, DynamicObject> buMap = buNumCol.stream()
                .collect(Collectors.toMap(bu -> bu.getLong("id"), Function.identity()));
        // 设置到查询结果中并设置相应的组织编码
        buEntry.forEach(buDy -> {
            Object entityBu = buDy.get("entitybu");
            // Only entries holding a raw Long are replaced, with an object carrying that id and
            // its number. Entries already holding a data object stay as they are.
            if (entityBu instanceof Long) {
                DynamicObject entityDy = buHelper.generateEmptyDynamicObject();
                entityDy.set("id", entityBu);
                entityDy.set("number", buMap.get(entityBu).getString("number"));
                buDy.set("entitybu", entityDy);
            }
        });
    }

    /**
     * Batch form of queryAndSetBuNum: org ids from all policies go into one set and one query,
     * then every entry holding a raw Long is replaced the same way.
     */
    public static void queryAndSetBuNumBatch(DynamicObject[] policyCol) {
        Set<Long> buIds = Arrays.stream(policyCol)
                .flatMap(policyDy -> policyDy.getDynamicObjectCollection("entrybulist").stream())
                .map(ModifyPolicyServiceUtil::getBuEntityId)
                .collect(Collectors.toSet());
        HRBaseServiceHelper buHelper = new HRBaseServiceHelper("bos_org");
        DynamicObjectCollection buNumCol = buHelper.queryOriginalCollection("id, number",
                new QFilter[]{new QFilter("id", "in", buIds)});
        Map<Long, DynamicObject> buMap = buNumCol.stream()
                .collect(Collectors.toMap(bu -> bu.getLong("id"), Function.identity()));
        // 设置到查询结果中并设置相应的组织编码
        for (DynamicObject policyDy : policyCol) {
            policyDy.getDynamicObjectCollection("entrybulist").forEach(buDy -> {
                Object entityBu = buDy.get("entitybu");
                if (entityBu instanceof Long) {
                    DynamicObject entityDy = buHelper.generateEmptyDynamicObject();
                    entityDy.set("id", entityBu);
                    entityDy.set("number", buMap.get(entityBu).getString("number"));
                    buDy.set("entitybu", entityDy);
                }
            });
        }
    }

    /**
     * entitybu may be a loaded org data object or a bare id, and both resolve to the id; for
     * example, a Long 100 returns 100.
     */
    private static Long getBuEntityId(DynamicObject buDy) {
        Object buEntity = buDy.get("entitybu");
        if (buEntity instanceof DynamicObject) {
            return ((DynamicObject) buEntity).getLong("id");
        }
        return (Long) buEntity;
    }

    /**
     * 修改规则集合
     *
     * @param policyMap
     * @param addRuntimeIds  需新增运行时的规则
     * @param newRules       新增规则
     * @param delDesignRuleIds 删除规则
     * @param currentMap     用户传参的规则列表
     * @param originRuleCol  原始规则
     * @param notRuntimeAdd  不需要新增运行时开关
     * @param resultObj      校验结果集合
     */
    private static boolean modifyRuleEntry(Map<String, Object> policyMap, Set<Long> addRuntimeIds,
                                           List<Map<String, Object>> newRules, Set<Long> delDesignRuleIds,
                                           Map<Long, Map<String, Object>> currentMap,
                                           DynamicObjectCollection originRuleCol,
                                           boolean notRuntimeAdd, Map<String, Object> resultObj) {
        // Ids for new rules are reserved in one batch for brm_ruledesign and assigned in list
        // order, replacing any id sent with the map. Each new rule is checked against the original
        // rules. The first failure returns false, with resultObj holding the reason.
        if (newRules.size() > 0) {
            // 生成id
            long[] newRuleIdArray = ORM.create().genLongIds("brm_ruledesign", newRules.size());
            int index = 0;
            for (Map<String, Object> newRuleMap : newRules) {
                // 新增规则校验
                newRuleMap.put("id", newRuleIdArray[index++]);
                if (!CommonPolicyServiceUtil.validateRuleObj(newRuleMap, policyMap, originRuleCol, null, resultObj)) {
                    return false;
                }
            }
            // For example, two new rules given ids a and b both go into addRuntimeIds, unless the
            // policy is being disabled.
            if (!notRuntimeAdd) {
                // 本次有新生效的规则 那么把这些规则id都记到runtimeIds里面 需要生效的走新增逻辑
                Arrays.stream(newRuleIdArray).forEach(addRuntimeIds::add);
            }
        }
        // 删除
        originRuleCol.removeIf(ruleDy -> delDesignRuleIds.contains(ruleDy.getLong("id")));
        // 修改
        for (DynamicObject ruleDy : originRuleCol) {
            // Deletion runs first, so deleted rows are never validated. A remaining row is
            // validated against its submitted map only when the request mentioned its id;
            // unmentioned rows are kept as stored.
            Long ruleId = ruleDy.getLong("id");
            Map<String, Object> currentRuleMap = currentMap.get(ruleId);
            if (currentRuleMap == null) {
                continue;
            }
            // 需要修改
            if (!CommonPolicyServiceUtil.validateRuleObj(currentRuleMap, policyMap, null, ruleDy, resultObj)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 修改组织区间中的修改参数信息
     *
     * @param buCol 组织信息
     * @param resultObj
     * @return
     */
    private static boolean modifyBuEntry(List<Map<String, Object>> buCol, DynamicObjectCollection originBuCol,
                                         Map<String, Object> resultObj) {
        // Org maps are indexed by id, with the later map winning on duplicates, so the update pass
        // can find the submitted values for each remaining stored row.
        Map<Long, Map<String, Object>> currentMap = buCol.stream()
                .collect(Collectors.toMap(buMap -> (Long) buMap.get("id"),
                        Function.identity(),
                        (x1, y1) -> y1));
        List<Long> deleteIds = Lists.newArrayListWithCapacity(16);
        List<Map<String, Object>> newBus = Lists.newArrayListWithExpectedSize(16);
        buCol.forEach(buMap -> {
            Long buId = (Long) buMap.get("id");
            String modifyStatus = (String) buMap.get("modifystatus");
            // A switch on a null string would throw, so this relies on fillPolicy having rejected
            // null modifystatus first. Values other than "new" and "delete" fall through and are
            // handled in the update pass.
            switch (modifyStatus) {
                case "new": newBus.add(buMap);
                    break;
                case "delete": deleteIds.add(buId);
                    break;
                default:  // UpDate...
            }
        });
        // The same list goes to every validateBu call. It is cleared before the update pass, so
        // the new-entry pass and the update pass each start empty.
        List<Long> buIdList = Lists.newArrayListWithCapacity(16);
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        // 1.新增
        for (Map<String, Object> newBuMap: newBus) {
            if (! CommonPolicyServiceUtil.validateBu(newBuMap, buIdList, originBuCol, null,
                    policyHelper, resultObj)) {
                return false;
            }
        }
        // 2.删除
        originBuCol.removeIf(buDy -> deleteIds.contains(buDy.getLong("id")));
        // 3.修改
        buIdList.clear();
        // Runs after deletion, so only surviving stored rows with a submitted map are validated;
        // the first failure returns false.
        for (DynamicObject buDy: originBuCol) {
            Long buId = buDy.getLong("id");
            Map<String, Object> currentBu = currentMap.get(buId);
            if (currentBu == null) {
                continue;
            }
            if (!CommonPolicyServiceUtil.validateBu(currentBu, buIdList,
                    null, buDy, policyHelper, resultObj)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 规则编辑处理
     *
     * @param originRuleCol 原始策略规则项
     * @param ruleCol 待更新的规则
     * @param newRules
     * @param addRuntimeIds
     * @param delDesignRuleIds
     */
    private static void handleRuleOperate(DynamicObjectCollection originRuleCol,
                                          List<Map<String, Object>> ruleCol, List<Map<String, Object>> newRules,
                                          Set<Long> addRuntimeIds, Set<Long> delRuntimeIds,
                                          Set<Long> delDesignRuleIds) {
        // Original rules are indexed by id so the "modify" branch can compare submitted values
        // with stored ones.
        Map<Long, DynamicObject> originMap = originRuleCol.stream()
                .collect(Collectors.toMap(rule -> rule.getLong("id"),
                        Function.identity(), (x1, y1) -> y1));
        ruleCol.forEach(ruleMap -> {
            Long ruleId = (Long) ruleMap.get("id");
            String modifyStatus = (String) ruleMap.get("modifystatus");
            switch (modifyStatus) {
                case "new": newRules.add(ruleMap);
                    break;
                case "modify":
                    DynamicObject originRule = originMap.get(ruleId);
                    // A missing ruleenable counts as enabled. The submitted ruleorder must be an
                    // Integer, because it is unboxed and compared with the stored int.
                    boolean curEnable = (Boolean) ruleMap.getOrDefault("ruleenable", Boolean.TRUE);
                    boolean originEnable = originRule.getBoolean("ruleenable");
                    // 规则启用且顺序、条件或结果有变化时 需要重新生成运行时规则
                    boolean flag = curEnable
                            && ((Integer) ruleMap.get("ruleorder") != originRule.getInt("ruleorder")
                            || !HRStringUtils.equals(ruleMap.get("filtercondition"), originRule.getString("filtercondition"))
                            || !HRStringUtils.equals(ruleMap.get("filterresult"), originRule.getString("filterresult")));
                    // An enabled rule whose order, condition or result changed is regenerated; for
                    // example, stored order 2 and submitted order 3 with the rule enabled adds its
                    // id.
                    if (flag) {
                        addRuntimeIds.add(ruleId);
                    } else if (!originEnable && curEnable) {
                        // A rule that was disabled and is now enabled is regenerated, even when
                        // nothing else changed.
                        addRuntimeIds.add(ruleId);
                    } else if (originEnable && !curEnable) {
                        // 失效 需要单独操作运行时设计表
                        // 原本已经在New集合中的 可移除
                        addRuntimeIds.remove(ruleId);
                        // An enabled rule being disabled leaves the add set and joins the runtime
                        // delete set. A rule disabled both before and after changes nothing.
                        delRuntimeIds.add(ruleId);
                    }
                    break;
                // Deleted rules go to delDesignRuleIds, and through the final addAll also to
                // delRuntimeIds.
                case "delete":
                    // 被删除的规则需要从运行时规则中删掉
                    delDesignRuleIds.add(ruleId);
                    break;
                default:
                    // 未改变状态的 不用分析是否需要重新生成
            }
        });
        // Every deleted design rule is queued for runtime deletion here, so callers need not add
        // them separately.
        delRuntimeIds.addAll(delDesignRuleIds);
    }

    /**
     * 策略和规则的状态更新是否需要重新更新运行时规则
     * @param originPolicy
     * @param policyMap
     * @return
     */
    public static boolean needGenRuntimeRules(DynamicObject originPolicy, Map<String, Object> policyMap) {
        // Missing keys fall back to the stored values. The result is true only when the effective
        // enable is not "0" and the status is "C"; for example, stored enable "1" with map status
        // "C" gives true, while map enable "0" gives false.
        String enable = (String) policyMap.getOrDefault("enable", originPolicy.getString("enable"));
        String status = (String) policyMap.getOrDefault("status", originPolicy.getString("status"));
        return !HRStringUtils.equals(enable, "0") && HRStringUtils.equals(status, "C");
    }
}
