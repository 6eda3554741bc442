/*
 * Turns incoming policy maps into brm_policy_edit objects and saves the decision tables and
 * runtime rules that go with them. A public generatePolicyDy or generatePolicyCol call reserves
 * ids and then runs three checks in order: the header check in validatePolicyObj (which also fills
 * the business-unit entries), then rule entries for decision sets, then the table body for
 * decision tables. Every failure writes an error into the caller's resultObj and the call returns
 * null. The policytype value decides the path: "decision_table" goes to the decision-table checks
 * and saves, and anything else, including a missing type, is handled as a decision set. The saving
 * methods are separate calls that the caller makes once the objects are built.
 */
package kd.hr.brm.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.brm.business.util.RunTimeRuleUtil;
import kd.hr.brm.business.web.PolicyServiceHelper;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.brm.common.constants.PolicyConfigConstants;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @ClassName AddPolicyServiceUtil
 * @Description 新增策略工具类。
 */
public class AddPolicyServiceUtil implements PolicyConfigConstants {
    /**
     * Written to resultCode only when a single policy is built without error.
     */
    private static final int SUCCESS_CODE = 200;
    private static final int ERROR_CODE = 500;
    /**
     * Shared helper for brm_policy_edit, used to create empty policy objects and rule entry
     * collections; buildBuCol and the four-argument validatePolicyObj use their own local helpers
     * instead.
     */
    private static final HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");

    /**
    * @Description 将Map转换成策略DynamicObject。
    * @Params [policyMap, resultObj, policyId]
    * @Return kd.bos.dataentity.entity.DynamicObject
    */
    private static DynamicObject generatePolicyDy(Map<String, Object> policyMap, Map<String, Object> resultObj,
                                                  long policyId) {
        // The empty object is filled field by field by validatePolicyObj, so it only holds data
        // once that check has passed.
        DynamicObject policyDy = policyHelper.generateEmptyDynamicObject();
        // isBatch is always FALSE here, so the duplicate number and name lookups run for every
        // policy, including each one in generatePolicyCol. The audit flag comes from the
        // brm_policy_edit configuration and limits which status values are allowed.
        if (!validatePolicyObj(policyMap, policyDy, resultObj,
                HRBaseDataConfigUtil.getAudit("brm_policy_edit"), Boolean.FALSE)) {
            return null;
        }
        //检查决策集规则
        if (!checkDecisionSet(policyMap, resultObj, policyDy)) {
            return null;
        }
        //检查决策表
        if (!checkDecisionTable(policyMap, resultObj)) {
            return null;
        }
        // A map without an id of its own receives policyId; the object then carries the map's id,
        // so both refer to the same policy.
        policyMap.putIfAbsent("id", policyId);
        policyDy.set("id", policyMap.get("id"));
        return policyDy;
    }

    /**
     * @Description 将Map转换成策略DynamicObject。
     * @Params [policyMap, resultObj]
     * @Return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject generatePolicyDy(Map<String, Object> policyMap, Map<String, Object> resultObj) {
        // The id is reserved before any check runs. If validation fails, the id is simply not
        // used.
        long policyId = ORM.create().genLongId("brm_policy_edit");
        DynamicObject policyDy = generatePolicyDy(policyMap, resultObj, policyId);
        // On failure nothing is added here, so resultObj holds only the error entries written by
        // the failing check.
        if (null != policyDy) {
            resultObj.put("resultCode", SUCCESS_CODE);
            resultObj.put("policyId", policyDy.getLong("id"));
            resultObj.put("policyNumber", policyDy.getString("number"));
        }
        return policyDy;
    }

    /**
     * @Description 将Map转换成策略DynamicObject集合，并返回执行结果。
     * @Params [policyMapList, resultObj]
     * @Return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public static DynamicObjectCollection generatePolicyCol(List<Map<String, Object>> policyMapList,
                                                            Map<String, Object> resultObj) {
        DynamicObjectCollection policyCol = new DynamicObjectCollection();
        List<Map<String, Object>> policyMsgList = Lists.newArrayListWithExpectedSize(16);
        // All ids are reserved in one call, one per map, and handed out in list order. Policy 0
        // gets policyIds[0], and so on, unless its map carries an id of its own.
        long[] policyIds = ORM.create().genLongIds("brm_policy_edit", policyMapList.size());
        int index = 0;
        for (Map<String, Object> policyMap : policyMapList) {
            DynamicObject policyDy = generatePolicyDy(policyMap, resultObj, policyIds[index++]);
            // The batch stops at the first invalid policy and returns null. policyResults is then
            // never written, and resultObj holds that policy's error.
            if (null == policyDy) {
                return null;
            } else {
                Map<String, Object> policyResult = Maps.newHashMapWithExpectedSize(16);
                policyResult.put("policyId", policyDy.getLong("id"));
                policyResult.put("policyNumber", policyDy.getString("number"));
                policyMsgList.add(policyResult);
                policyCol.add(policyDy);
            }
        }
        // resultCode is not set on this path; callers get per-policy ids and numbers through
        // policyResults instead.
        resultObj.put("policyResults", policyMsgList);
        return policyCol;
    }

    private static boolean validatePolicyObj(Map<String, Object> policyMap, DynamicObject policyDy,
                                             Map<String, Object> resultObj, boolean audit, boolean isBatch) {
        if (!validatePolicyObj(policyMap, resultObj, audit, isBatch)) {
            return false;
        }
        // Java evaluates the getOrDefault argument first, so a new id is generated on every call,
        // but it is used only when the map has no "id". The cast requires the stored id to be a
        // Long.
        Long policyId = (Long) policyMap.getOrDefault("id", ORM.create().genLongId("brm_policy_edit"));
        // When createbu is absent, the organisation of the current request context is used.
        Object createBu = policyMap.getOrDefault("createbu", RequestContext.get().getOrgId());
        String number = (String) policyMap.get("number");
        String name = (String) policyMap.get("name");
        // 设置默认值
        String policyMode = (String) policyMap.getOrDefault("policymode", "FirstMatch");
        // 设置默认值
        String policyType = (String) policyMap.getOrDefault("policytype", "decision_set");
        String bizAppId = (String) policyMap.get("bizappid");
        // The scene must be stored as a Long; any other numeric type fails this cast with a
        // ClassCastException.
        Long sceneId = (Long) policyMap.get("scene");
        // 设置默认值
        String enable = (String) policyMap.getOrDefault("enable", "1");
        // 设置默认值
        String status = (String) policyMap.getOrDefault("status", "C");
        String description = (String) policyMap.get("description");
        String defaultResults = (String) policyMap.get("results");
        String orgParam = (String) policyMap.get("orgparam");
        policyDy.set("id", policyId);
        policyDy.set("number", number);
        policyDy.set("name", name);
        policyDy.set("bizappid", bizAppId);
        policyDy.set("scene", sceneId);
        // A non-empty results string both stores the default results and turns on retrundefault.
        // An empty or null value leaves results unset.
        if (HRStringUtils.isNotEmpty(defaultResults)) {
            policyDy.set("retrundefault", Boolean.TRUE);
            policyDy.set("results", defaultResults);
        } else {
            policyDy.set("retrundefault", Boolean.FALSE);
        }
        String rosterCondition = (String) policyMap.get("rostercondition");
        String rosterResult = (String) policyMap.get("rosterresult");
        // The roster list is enabled only when both the condition and the result are non-empty. If
        // only one is given, both are dropped.
        if (HRStringUtils.isNotEmpty(rosterCondition) && HRStringUtils.isNotEmpty(rosterResult)) {
            policyDy.set("enablelist", Boolean.TRUE);
            policyDy.set("rostercondition", rosterCondition);
            policyDy.set("rosterresult", rosterResult);
        } else {
            policyDy.set("enablelist", Boolean.FALSE);
        }
        if (HRStringUtils.isNotEmpty(orgParam)) {
            policyDy.set("enableminfirst", Boolean.TRUE);
            policyDy.set("orgparam", policyMap.get("orgparam"));
        } else {
            policyDy.set("enableminfirst", Boolean.FALSE);
        }
        policyDy.set("createbu", createBu);
        policyDy.set("policymode", policyMode);
        policyDy.set("policytype", policyType);
        policyDy.set("enable", enable);
        policyDy.set("status", status);
        policyDy.set("description", description);
        Long userId = RequestContext.get().getCurrUserId();
        // One timestamp and one user are used for creation and modification, so a new policy shows
        // the same create and modify values.
        Date now = new Date();
        policyDy.set("creator", userId);
        policyDy.set("modifier", userId);
        policyDy.set("createtime", now);
        policyDy.set("modifytime", now);
        // The business-unit entries are the last step, and a failure there makes the whole policy
        // invalid even though its fields are already set.
        return buildBuCol(policyMap, policyDy, resultObj);
    }

    private static boolean validatePolicyObj(Map<String, Object> policyMap, Map<String, Object> resultObj,
                                             boolean audit, boolean isBatch) {
        Long policyId = (Long) policyMap.get("id");
        String number = (String) policyMap.get("number");
        String name = (String) policyMap.get("name");
        String bizAppId = (String) policyMap.get("bizappid");
        Long sceneId = (Long) policyMap.get("scene");
        String enable = (String) policyMap.get("enable");
        String status = (String) policyMap.get("status");
        // Only number, name, bizappid and scene are required. An empty string still passes this
        // null check, except for number, which the pattern below rejects.
        if (number == null || name == null || bizAppId == null || sceneId == null) {
            resultObj.putAll(CommonPolicyServiceUtil.buildErrorResultObj(ResManager
                    .loadKDString("策略参数错误，必填项为空。",
                            "AddPolicyServiceUtil_2", "hrmp-brm-business", new Object[0])));
            return false;
        }
        // Allows one or more ASCII letters, digits and the symbols _ - @ # $ % ^ & * [ ]. For
        // example "P_001" passes, while "P 001" fails because of the space.
        String regex = "^[a-zA-Z0-9_\\-@#$%^&*\\[\\]]+$";
        if (!Pattern.matches(regex, number)) {
            resultObj.putAll(CommonPolicyServiceUtil.buildErrorResultObj(ResManager
                    .loadKDString("策略编码不合法。",
                            "AddPolicyServiceUtil_3", "hrmp-brm-business", new Object[0])));
            return false;
        }
        // In batch mode the database lookups for existing numbers and names are skipped. policyId
        // may be null here for a policy that has not been saved yet.
        if (!isBatch) {
            PolicyServiceHelper policyHelper = new PolicyServiceHelper();
            if (policyHelper.existPolicyNumber(policyId, number)) {
                resultObj.putAll(CommonPolicyServiceUtil.buildErrorResultObj(ResManager
                        .loadKDString("策略编码已存在。",
                                "AddPolicyServiceUtil_0", "hrmp-brm-business", new Object[0])));
                return false;
            }

            if (policyHelper.existPolicyName(policyId, name)) {
                resultObj.putAll(CommonPolicyServiceUtil.buildErrorResultObj(ResManager
                        .loadKDString("策略名称已存在。",
                                "AddPolicyServiceUtil_1", "hrmp-brm-business", new Object[0])));
                return false;
            }

        }

        // An empty enable is accepted here and later defaults to "1". Any other value must be
        // exactly "1", "0" or "10".
        if (HRStringUtils.isNotEmpty(enable) && !HRStringUtils.equals(enable, "1") && !HRStringUtils.equals(enable, "0")
                && !HRStringUtils.equals(enable, "10")) {
            resultObj.putAll(CommonPolicyServiceUtil.buildErrorResultObj(ResManager
                    .loadKDString("使用状态不正确，请检查。",
                            "AddPolicyServiceUtil_8", "hrmp-brm-business", new Object[0])));
            return false;
        }
        if (HRStringUtils.isNotEmpty(status) && !HRStringUtils.equals(status, "C")
                && !HRStringUtils.equals(status, "B") && !HRStringUtils.equals(status, "A")) {
            resultObj.putAll(CommonPolicyServiceUtil.buildErrorResultObj(ResManager
                    .loadKDString("数据状态不正确，请检查。",
                            "AddPolicyServiceUtil_9", "hrmp-brm-business", new Object[0])));
            return false;
        }

        // When audit is off, only "C" or an empty status is allowed. For example, "B" passes the
        // check above but is rejected here.
        if (!audit && HRStringUtils.isNotEmpty(status) && !HRStringUtils.equals(status, "C")) {
            resultObj.putAll(CommonPolicyServiceUtil.buildErrorResultObj(ResManager
                    .loadKDString("当前环境策略的是否需审核参数为无需审核，只可导入数据状为“已审核”的数据。",
                            "AddPolicyServiceUtil_7", "hrmp-brm-business", new Object[0])));
            return false;
        }
        return true;
    }

    private static boolean buildRuleCol(Map<String, Object> policyMap, DynamicObject policyDy,
                                 Map<String, Object> resultObj) {
        // A missing or empty rule list is valid and leaves the policy without rule entries.
        List<Map<String, Object>> entryRuleList = (List<Map<String, Object>>) policyMap.get("entryrulelist");
        if (entryRuleList == null || entryRuleList.size() == 0) {
            return true;
        }
        // Capacities are taken from the new entry collection's size, before any rule has been
        // processed.
        DynamicObjectCollection ruleDyCol = policyHelper.generateEmptyEntryCollection(policyDy, "entryrulelist");
        List<String> ruleNumbers = Lists.newArrayListWithExpectedSize(ruleDyCol.size());
        List<String> ruleNames = Lists.newArrayListWithExpectedSize(ruleDyCol.size());
        List<Integer> ruleOrders = Lists.newArrayListWithExpectedSize(ruleDyCol.size());
        // One id is reserved for each rule, but ids are used only by rules whose id is null or 0.
        // Unused ids from the end of the array are left over.
        long[] ruleDesignIds = ORM.create().genLongIds("brm_policy_edit", entryRuleList.size());
        int index = 0;
        for (Map<String, Object> ruleMap : entryRuleList) {
            Long id = (Long) ruleMap.get("id");
            if (id == null || id == 0L) {
                ruleMap.put("id", ruleDesignIds[index++]);
            }
            // ruleDyCol is passed along with each rule map, and the rule map already carries its
            // id at this point.
            if (!CommonPolicyServiceUtil.validateRuleObj(ruleMap, policyMap, ruleDyCol, null, resultObj)) {
                return false;
            }
            String ruleName = (String) ruleMap.get("rulename");
            String ruleNumber = (String) ruleMap.get("rulenumber");
            // ruleorder must be stored as an Integer; a Long value fails this cast.
            Integer ruleOrder = (Integer) ruleMap.get("ruleorder");
            // Duplicates are found with List.contains, so the order of checks is name, then
            // number, then priority. Two null names, for example, count as a duplicate.
            if (ruleNames.contains(ruleName)) {
                resultObj.putAll(CommonPolicyServiceUtil.buildErrorResultObj(ResManager
                        .loadKDString("规则名称已存在，请修改。",
                                "AddPolicyServiceUtil_4", "hrmp-brm-business", new Object[0])));

                return false;
            }
            // The name is recorded before the number is checked, so a later number clash still
            // reports the number error.
            ruleNames.add(ruleName);
            if (ruleNumbers.contains(ruleNumber)) {
                resultObj.putAll(CommonPolicyServiceUtil.buildErrorResultObj(ResManager
                        .loadKDString("规则编码已存在，请修改。",
                                "AddPolicyServiceUtil_5", "hrmp-brm-business", new Object[0])));

                return false;
            }
            ruleNumbers.add(ruleNumber);
            if (ruleOrders.contains(ruleOrder)) {
                resultObj.putAll(CommonPolicyServiceUtil.buildErrorResultObj(ResManager
                        .loadKDString("规则优先级重复。",
                                "AddPolicyServiceUtil_6", "hrmp-brm-business", new Object[0])));
                return false;
            }
            ruleOrders.add(ruleOrder);
        }
        // A policy saved with enable "0" has all its rules switched off. The "10" and "1" values
        // leave the rules' own ruleenable as it is.
        if (HRStringUtils.equals(policyDy.getString("enable"), "0")) {
            policyDy.getDynamicObjectCollection("entryrulelist").forEach(ruleDy ->
                    ruleDy.set("ruleenable", Boolean.FALSE));
        }
        return true;
    }

    public static void newRuntimeRules(DynamicObject policyDy, List<DynamicObject> designRuleCol,
                                       DynamicObjectCollection runtimeRuleCol, String bizApp, String scene,
                                       Map<String, DynamicObjectCollection> needValidRuntimeRules)
            throws Exception {
        // An empty design list adds nothing to either output collection.
        if (designRuleCol.size() == 0) {
            return;
        }
        // All runtime rules built in one call share the same timestamp and the same user.
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject designRule : designRuleCol) {
            String template = "/template/normalCondition";
            // Each design rule is turned into runtime content with the fixed normalCondition
            // template, using the policy, scene and business app.
            String ruleContent = RuleTransferService.getRuleRuntimeContent(policyDy,
                    designRule, scene, bizApp, template);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_ruleruntime");
            DynamicObject newRule = helper.generateEmptyDynamicObject();
            CommonPolicyServiceUtil.setRuntimeRuleValue(designRule, newRule,
                    ruleContent, bizApp, scene, policyDy.getLong("id"));
            newRule.set("createtime", now);
            newRule.set("creator", userId);
            newRule.set("modifytime", now);
            newRule.set("modifier", userId);
            runtimeRuleCol.add(newRule);
            // The key depends only on bizApp and scene, which do not change inside the loop, so
            // every new rule from one call goes into the same group.
            String kbaseKey = RuleNamesTool.getSimpleKey(bizApp, scene);
            // getOrDefault followed by put creates the group on first use and adds later rules to
            // it. The new rule is also added to runtimeRuleCol, so it is in both collections.
            DynamicObjectCollection runtimeRules = needValidRuntimeRules.getOrDefault(kbaseKey,
                    new DynamicObjectCollection());
            runtimeRules.add(newRule);
            needValidRuntimeRules.put(kbaseKey, runtimeRules);
        }
    }

    private static boolean buildBuCol(Map<String, Object> policyMap, DynamicObject policyDy,
                                      Map<String, Object> resultObj) {
        // A missing or empty business-unit list is valid and adds no entries.
        List<Map<String, Object>> buList = (List<Map<String, Object>>) policyMap.get("entrybulist");
        if (buList == null || buList.size() == 0) {
            return true;
        }
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        DynamicObjectCollection buCol = policyHelper.generateEmptyEntryCollection(policyDy, "entrybulist");
        // One buIdList is passed to every validateBu call, so all entries of this policy share it.
        // The loop stops at the first entry that fails.
        List<Long> buIdList = Lists.newArrayListWithCapacity(buList.size());
        for (Map<String, Object> buMap : buList) {
            if (!CommonPolicyServiceUtil.validateBu(buMap, buIdList, buCol, null, policyHelper, resultObj)) {
                return false;
            }
        }
        return true;
    }

    public static DynamicObject querySceneDy(Map<String, Object> policyMap, Map<String, Object> resultObj) {
        // A scene that is not found writes an error under the mservice resource key and returns
        // null.
        DynamicObject sceneDy = SceneService.queryOne(policyMap.get("scene"));
        if (sceneDy == null) {
            resultObj.putAll(CommonPolicyServiceUtil.buildErrorResultObj(ResManager
                    .loadKDString("策略参数错误，场景不存在。",
                            "BRMPolicyService_0", "hrmp-brm-mservice", new Object[0])));
            return null;
        }
        // This overwrites any bizappid in the map with the scene's business app id. Calling it
        // before generatePolicyDy provides bizappid, which validatePolicyObj requires.
        policyMap.put("bizappid", sceneDy.getString("bizappid.id"));
        return sceneDy;
    }

    /**
     * @Description 保存决策表。
     * @Params [policyMap]
     * @Return void
     */
    public static void saveDecisionTable(Map<String, Object> policyMap) {
        // Only maps whose policytype is exactly "decision_table" are saved here; decision sets are
        // handled by saveDecisionSet.
        if ("decision_table".equals(policyMap.get("policytype"))) {
            DynamicObject decisionDy = DecisionTableService.genDecisionTableDy(policyMap);
            // 构成参数
            OperateOption operateOption = OperateOption.create();
            // Both option flags are set to "true" before the save operation. The result of
            // executeOperate is not checked here.
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("skipCheckDataPermission", "true");
            OperationServiceHelper.executeOperate("save", "brm_decision_tables",
                    new DynamicObject[]{decisionDy}, operateOption);
        }
    }

    /**
     * @Description 保存决策表-批量。
     * @Params [policyMapList]
     * @Return void
     */
    public static void batchSaveDecisionTable(List<Map<String, Object>> policyMapList) {
        // Builds one decision-table object for each table-type map, then saves them all with a
        // single operation.
        List<DynamicObject> dynamicObjectList = new ArrayList<>(policyMapList.size());
        for (Map<String, Object> policyMap : policyMapList) {
            if ("decision_table".equals(policyMap.get("policytype"))) {
                DynamicObject decisionDy = DecisionTableService.genDecisionTableDy(policyMap);
                dynamicObjectList.add(decisionDy);
            }
        }
        // When the batch has no decision tables, no save operation runs.
        if (!CollectionUtils.isEmpty(dynamicObjectList)) {
            DynamicObject[] dataEntities = dynamicObjectList.toArray(new DynamicObject[0]);
            // 构成参数
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("skipCheckDataPermission", "true");
            OperationServiceHelper.executeOperate("save", "brm_decision_tables", dataEntities, operateOption);
        }
    }

    /**
     * @Description 保存决策集。
     * @Params [policyMap, sceneDy, policyDy]
     * @Return void
     */
    public static void saveDecisionSet(Map<String, Object> policyMap,
                                       DynamicObject sceneDy,
                                       DynamicObject policyDy) throws Exception {
        // A map with no policytype is also treated as a decision set here, which matches the
        // "decision_set" default in validatePolicyObj.
        if (!"decision_table".equals(policyMap.get("policytype"))) {
            // Runtime rules are generated from the scene's business app number and scene number,
            // not from the ids stored in the map.
            RunTimeRuleUtil.genRuntimeRules4Set(sceneDy.getString("bizappid.number"),
                    sceneDy.getString("number"), policyDy);
        }
    }

    /**
     * @Description 检查并设置决策集规则。
     * @Params [policyMap, resultObj, policyDy]
     * @Return boolean
     */
    public static boolean checkDecisionSet(Map<String, Object> policyMap, Map<String, Object> resultObj,
                                           DynamicObject policyDy) {
        // For decision sets the rule entries are checked and built; decision tables skip this and
        // always pass.
        if (!"decision_table".equals(policyMap.get("policytype"))) {
            return buildRuleCol(policyMap, policyDy, resultObj);
        }
        return true;
    }

    /**
     * @Description 检查决策表。
     * @Params [policyMap, resultObj]
     * @Return boolean
     */
    public static boolean checkDecisionTable(Map<String, Object> policyMap, Map<String, Object> resultObj) {
        //检查决策表
        if ("decision_table".equals(policyMap.get("policytype"))) {
            // A missing or empty table body is accepted without validation. Only a non-empty body
            // is parsed, and its failure message becomes the error result.
            String tableBody = (String) policyMap.get("tablebody");
            if (StringUtils.isNotEmpty(tableBody)) {
                RuleValidateInfo info = RuleValidateUtil.validDecisionTableBody(tableBody);
                if (!info.isSuccess()) {
                    resultObj.putAll(CommonPolicyServiceUtil.buildErrorResultObj(info.getMsg()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @Description 批量保存决策集。
     * @Params [kbaseKey, policyCol]
     * @Return void
     */
    public static void saveDecisionSet(String kbaseKey, DynamicObjectCollection policyCol) throws Exception {
        DynamicObjectCollection newPolicyCol = new DynamicObjectCollection();
        // Filters on the policytype stored on each object, not in the maps, and keeps every policy
        // that is not a decision table for one runtime-rule generation call.
        newPolicyCol.addAll(policyCol.stream()
                .filter(policyDy -> !"decision_table".equals(policyDy.get("policytype")))
                .collect(Collectors.toList()));
        RunTimeRuleUtil.genRuntimeRules4Set(kbaseKey, newPolicyCol);
    }
}
