/*
 * Provides shared steps for creating and saving rule policies from the policy maps that callers
 * pass in. Validators fill in new rule and scope entry rows or update given ones. They report
 * problems by merging a map with resultCode 500 and errorMsg into the caller's resultObj and
 * returning false or null, rather than throwing. Only preCompileRules throws. Other methods
 * rebuild target references and their cache, copy design rule values into runtime rules, and
 * collect condition parameters from rules or decision table heads into the scene's parameters.
 */
package kd.hr.brm.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.brm.business.util.InputParamUtil;
import kd.hr.brm.business.util.PolicyTargetRefUtil;
import kd.hr.brm.business.web.PolicyServiceHelper;
import kd.hr.brm.common.constants.PolicyConfigConstants;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 策略公共操作工具类
 */
public class CommonPolicyServiceUtil implements PolicyConfigConstants {

    /**
     * 处理策略中的场景
     * 所有策略必须属于同一个场景
     * 将场景所属业务应用写入策略参数中
     * 生成规则库的key
     */
    public static String handleSceneForPolicyCol(List<Map<String, Object>> policyMapList, Map<String, Object> resultObj) {
        // The list must not be empty: an empty list gives an empty set, and next() below throws
        // NoSuchElementException. For example, scenes 1, 1, 2 collapse to {1, 2}, size 2, so the
        // error is recorded and null is returned.
        Set<Long> sceneIdSet = policyMapList.stream().map(map -> (Long) map.get("scene")).collect(Collectors.toSet());
        if (sceneIdSet.size() > 1) {
            resultObj.putAll(buildErrorResultObj(ResManager.loadKDString("所有策略必须来自同一个场景。", "CommonPolicyServiceUtil_0", "hrmp-brm-business",
            new Object[0])));
            return null;
        }
        DynamicObject sceneDy = SceneService.queryOne(sceneIdSet.iterator().next());
        if (sceneDy == null) {
            resultObj.putAll(buildErrorResultObj(ResManager.loadKDString("策略参数错误，场景不存在。", "CommonPolicyServiceUtil_1", "hrmp-brm-business",
            new Object[0])));
            return null;
        }
        // Each policy map gets the scene's business app id as a string, which validateRuleObj
        // later reads back as its required bizappid.
        policyMapList.forEach(map -> map.put("bizappid", sceneDy.getString("bizappid.id")));
        // The key is built from the app number and scene number. setRuntimeRuleValue builds the
        // same key for kbaseKey.
        return RuleNamesTool.getSimpleKey(sceneDy.getString("bizappid.number"), sceneDy.getString("number"));
    }

    /**
     * 校验策略提交的规则中的策略编码非重复，策略名称非重复
     * 规则：如果当前在同一批次策略中出现重复，则直接返回错误
     * 否则查询数据库校验编码及名称是否已存在
     *
     * @param policyMapList 策略列表
     * @param resultObj     错误结果输出
     * @return 校验是否通过
     */
    public static boolean validateDupNumberAndName(List<Map<String, Object>> policyMapList, Map<String, Object> resultObj) {
        //检测数据是否有重复
        Set<String> policyNumSet = policyMapList.stream().map(map -> (String) map.get("number")).collect(Collectors.toSet());
        Set<String> policyNameSet = policyMapList.stream().map(map -> (String) map.get("name")).collect(Collectors.toSet());

        // Comparing the set size with the list size finds duplicates within the batch. Numbers A,
        // B, A give a set of 2 against 3 maps, so the number error is returned. Numbers are
        // checked before names, and both before the database.
        if (policyNumSet.size() < policyMapList.size()) {
            resultObj.putAll(buildErrorResultObj(ResManager.loadKDString("策略编码已存在。", "AddPolicyServiceUtil_0",
            "hrmp-brm-business", new Object[0])));
            return false;
        }
        if (policyNameSet.size() < policyMapList.size()) {
            resultObj.putAll(buildErrorResultObj(ResManager.loadKDString("策略名称已存在。", "AddPolicyServiceUtil_1",
            "hrmp-brm-business", new Object[0])));
            return false;
        }
        //查询数据库检测编码及名称是否已存在
        if (!validatePolicyRepeat(policyMapList, policyNumSet, policyNameSet, resultObj)) {
            return false;
        }
        return true;
    }

    private static boolean validatePolicyRepeat(List<Map<String, Object>> policyMapList, Set<String> policyNumSet, Set<String> policyNameSet,
                                                Map<String, Object> resultObj) {
        // Any stored brm_policy_edit row whose number is in the batch's set fails the check. Only
        // after that are names queried the same way, so there are at most two queries.
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        //查询数据库校验编码及名称
        DynamicObjectCollection numCol = policyHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("number", "in", policyNumSet)});
        if (numCol.size() != 0) {
            resultObj.putAll(buildErrorResultObj(ResManager.loadKDString("策略编码已存在。", "AddPolicyServiceUtil_0",
            "hrmp-brm-business", new Object[0])));
            return false;
        }
        DynamicObjectCollection nameCol = policyHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("name", "in", policyNameSet)});
        if (nameCol.size() != 0) {
            resultObj.putAll(buildErrorResultObj(ResManager.loadKDString("策略名称已存在。", "AddPolicyServiceUtil_1",
            "hrmp-brm-business", new Object[0])));
            return false;
        }
        return true;
    }

    /**
     * 校验规则必填项非空，并且生成规则动态对象
     * 当ruleDy为空时，新建规则分录对象并加入ruleDyCol
     */
    public static boolean validateRuleObj(Map<String, Object> ruleMap, Map<String, Object> policyMap, DynamicObjectCollection ruleDyCol,
                                          DynamicObject ruleDy, Map<String, Object> resultObj) {
        String bizAppId = (String) policyMap.get("bizappid");
        Long sceneId = (Long) policyMap.get("scene");
        // getOrDefault applies only when the key is absent, so a key mapped to null gives a null
        // template number.
        String templateNumber = (String) ruleMap.getOrDefault("templatenumber", "normalCondition");
        String description = (String) ruleMap.get("ruledescription");
        String name = (String) ruleMap.get("rulename");
        Boolean enable = (Boolean) ruleMap.get("ruleenable");
        Integer order = (Integer) ruleMap.get("ruleorder");
        String number = (String) ruleMap.get("rulenumber");
        String conditions = (String) ruleMap.get("filtercondition");
        String results = (String) ruleMap.get("filterresult");
        // Description and ruleenable are optional. Every other listed value must be present, and
        // bizappid comes from the policy map, not the rule map.
        if (HRStringUtils.isEmpty(bizAppId)
                || sceneId == null
                || HRStringUtils.isEmpty(name)
                || HRStringUtils.isEmpty(number)
                || order == null
                || HRStringUtils.isEmpty(conditions)
                || HRStringUtils.isEmpty(results)) {
            resultObj.putAll(buildErrorResultObj(ResManager.loadKDString("规则参数错误，必填项为空。", "CommonPolicyServiceUtil_2", "hrmp-brm-business",
                    new Object[0])));
            return false;
        }
        // A rule number must have at least one character, using only letters, digits and _ - @ # $
        // % ^ & * [ ]. For example, R_01 passes, while R 01 fails on the space.
        if (!Pattern.matches("^[a-zA-Z0-9_\\-@#$%^&*\\[\\]]+$", number)) {
            resultObj.putAll(buildErrorResultObj(ResManager.loadKDString("规则编码不合法，请修改。", "CommonPolicyServiceUtil_3", "hrmp-brm-business",
                    new Object[0])));
            return false;
        }
        // With no existing row, a blank entryrulelist row is created, given the caller's id and
        // added to ruleDyCol. The caller reaches it through ruleDyCol, because reassigning the
        // parameter is not visible outside.
        if (ruleDy == null) {
            HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
            ruleDy = policyHelper.generateEmptyEntryDynamicObject("entryrulelist");
            ruleDy.set("id", ruleMap.get("id"));
            ruleDyCol.add(ruleDy);
            //仅新增时生效
            ruleDy.set("templatenumber", templateNumber);
            ruleDy.set("rulebizapp", bizAppId);
            ruleDy.set("rulescene", sceneId);
            ruleDy.set("rulenumber", number);
            ruleDy.set("ruleenable", enable);
            // A new rule without ruleenable becomes enabled, because the check below then writes
            // TRUE. For an existing rule, a null ruleenable leaves the stored value unchanged.
            if (enable == null) {
                enable = Boolean.TRUE;
            }
        }
        if (enable != null) {
            ruleDy.set("ruleenable", enable);
        }
        //设置规则内容
        ruleDy.set("ruledescription", description);
        ruleDy.set("rulename", name);
        ruleDy.set("ruleorder", order);
        ruleDy.set("filtercondition", conditions);
        ruleDy.set("filterresult", results);
        return true;
    }

    /**
     * 构建适用范围对象
     */
    public static boolean validateBu(Map<String, Object> buMap, /*out*/ List<Long> buIdList, DynamicObjectCollection buCol,
                                     DynamicObject buDy, HRBaseServiceHelper policyHelper, Map<String, Object> resultObj) {
        Long entityBu = (Long) buMap.get("entitybu");
        Boolean containsSub = (Boolean) buMap.get("containssub");
        // Both values are mandatory, and a missing one stops here before buIdList is touched.
        if (entityBu == null || containsSub == null) {
            resultObj.putAll(buildErrorResultObj(ResManager.loadKDString("适用组织范围参数错误，必填项为空。", "CommonPolicyServiceUtil_4",
            "hrmp-brm-business", new Object[0])));
            return false;
        }
        // buIdList collects the org ids from the caller's earlier calls, so the same org twice is
        // rejected. The id is recorded before the row is written.
        if (buIdList.contains(entityBu)) {
            resultObj.putAll(buildErrorResultObj(ResManager.loadKDString("适用范围HR管理组织重复。", "CommonPolicyServiceUtil_5",
            "hrmp-brm-business", new Object[0])));
            return false;
        }
        buIdList.add(entityBu);
        // A null buDy means a new scope row is created through policyHelper and appended to buCol.
        // Otherwise the given row is updated in place.
        if (buDy == null) {
            buDy = policyHelper.generateEmptyEntryDynamicObject("entrybulist");
            buCol.add(buDy);
        }
        buDy.set("entitybu", entityBu);
        buDy.set("containssub", containsSub);
        return true;
    }

    /**
     * 设置运行时规则值
     *
     * @param designRule     设计时对象
     * @param runtimeRule    运行时对象
     * @param ruleContent    规则内容对象
     * @param bizApp         业务应用
     * @param sceneNum       场景编码
     */
    public static void setRuntimeRuleValue(DynamicObject designRule, DynamicObject runtimeRule, String ruleContent, String bizApp,
                                           String sceneNum, long policyId) {
        // This is the same key that handleSceneForPolicyCol returns. It also yields the default
        // package name.
        String simpleKey = RuleNamesTool.getSimpleKey(bizApp, sceneNum);
        runtimeRule.set("rulename", designRule.getString("rulename"));
        // An empty ruleContent keeps the content the runtime rule already had instead of clearing
        // it.
        if (HRStringUtils.isNotEmpty(ruleContent)) {
            runtimeRule.set("rulecontent", ruleContent);
        }
        runtimeRule.set("ruleorder", designRule.getInt("ruleorder"));
        // This links the runtime rule back to its design-time row by primary key.
        runtimeRule.set("ruledesignid", designRule.getPkValue());
        runtimeRule.set("bizApp", bizApp);
        runtimeRule.set("packagename", RuleNamesTool.getPackageDefaultName(simpleKey));
        runtimeRule.set("scene", sceneNum);
        runtimeRule.set("kbaseKey", simpleKey);
        runtimeRule.set("policyid", policyId);
    }

    /**
     * 清零并重新构建目标引用
     */
    public static void handleTargetRef(DynamicObject policyDy) {
        // The order matters. All existing references for the policy are deleted first, then
        // rebuilt from its current entryrulelist rows and saved to brm_targetref, and the cache is
        // refreshed only after the save.
        PolicyServiceHelper helper = new PolicyServiceHelper();
        helper.deleteAllTargetRefByPolicyId(policyDy.getLong("id"));
        DynamicObjectCollection targetRefCol = new DynamicObjectCollection();
        PolicyTargetRefUtil.generateTargetRuleRefs(policyDy, policyDy.getDynamicObjectCollection("entryrulelist"), targetRefCol);
        HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");
        targetRefHelper.save(targetRefCol);
        RuleEngineCacheService.updateTargetRefCache(policyDy.getLong("id"));
    }

    /**
     * 批量添加时处理目标引用
     */
    public static void handleTargetRefForBatch(Collection<DynamicObject> policyCol) {
        //初始化
        PolicyServiceHelper helper = new PolicyServiceHelper();
        //清除
        helper.deleteAllTargetRefByPolicyId(policyCol.stream().map(policyDy -> policyDy.getLong("id")).collect(Collectors.toList()));
        //初始化新建列表
        DynamicObjectCollection targetRefCol = new DynamicObjectCollection();

        // The flow matches handleTargetRef but uses one delete, one save and one cache refresh for
        // all policies. policyIds follows the iteration order of policyCol.
        List<Long> policyIds = Lists.newArrayListWithExpectedSize(16);
        //构建引用关系
        policyCol.forEach(policyDy -> {
            PolicyTargetRefUtil.generateTargetRuleRefs(policyDy, policyDy.getDynamicObjectCollection("entryrulelist"), targetRefCol);
            policyIds.add(policyDy.getLong("id"));
        });

        //保存
        HRBaseServiceHelper targetRefHelper = new HRBaseServiceHelper("brm_targetref");
        targetRefHelper.save(targetRefCol);
        RuleEngineCacheService.batchUpdateTargetRefCache(policyIds);
    }


    /**
     * 对于本次操作的规则进行规则语法编译及运行时语法校验
     *
     * @param needValidRuntimeRules 需要预编译的运行时规则
     */
    public static void preCompileRules(Map<String, DynamicObjectCollection> needValidRuntimeRules) {
        // An empty map skips the remote call entirely. Otherwise only an explicit Boolean.FALSE
        // from the bree compile service fails the save, and null or any other result counts as
        // success.
        if (!needValidRuntimeRules.isEmpty()) {
            if (Boolean.FALSE.equals(HRMServiceHelper.invokeHRMPService("bree", "IBREERuleCompileService", "preCompileRules", new Object[]{needValidRuntimeRules}))) {
                throw new KDBizException(ResManager.loadKDString("保存失败，规则配置有误。", "CommonPolicyServiceUtil_6",
                "hrmp-brm-business", new Object[0]));
            }
        }
    }

    /**
     * 生成固定的错误结构对象
     *
     * @param errorMsg 错误信息
     */
    public static Map<String, Object> buildErrorResultObj(String errorMsg) {
        // 500 is the fixed code that every validator in this class uses for failures.
        return buildResultObj(500, errorMsg);
    }

    /**
     * 生成固定结构的结果返回
     *
     * @param resultCode 结果编码
     * @param errorMsg   错误信息
     * @return 构建的返回结果
     */
    public static Map<String, Object> buildResultObj(int resultCode, String errorMsg) {
        // Callers merge this map into their own with putAll, so a later error overwrites an
        // earlier resultCode and errorMsg.
        Map<String, Object> resultObj = Maps.newHashMapWithExpectedSize(16);
        resultObj.put("resultCode", resultCode);
        resultObj.put("errorMsg", errorMsg);
        return resultObj;
    }

    /**
     * 提取策略中的条件参数并更新到场景参数
     *
     * @param policyMap 添加或存储策略时的对象
     */
    public static void handlePolicyParam(Map<String, Object> policyMap) {
        //获取策略包含的参数值
        Map<String, String> paramMap = getPolicyParamMap(policyMap);
        // If no parameters are found, the scene is left unchanged.
        if (paramMap.isEmpty()) {
            return;
        }
        InputParamUtil.updateSceneParam((Long) policyMap.get("scene"), paramMap);
    }

    /**
     * 提取策略中的条件参数并更新到场景参数(添加策略时)
     *
     * @param policyMapList 添加策略时的对象
     */
    public static void handleBatchPolicyParam(List<Map<String, Object>> policyMapList) {
        //获取策略包含的参数值
        Map<String, String> paramMap = new HashMap<>(16);
        // Parameters from all policies are merged into one map, so a number found in several
        // policies keeps the value from the last one.
        policyMapList.forEach(policyMap -> {
            paramMap.putAll(getPolicyParamMap(policyMap));
        });
        // This check comes before get(0), so an empty policy list returns here instead of failing
        // on index 0.
        if (paramMap.isEmpty()) {
            return;
        }
        // Only the first policy's scene receives the merged parameters.
        InputParamUtil.updateSceneParam((Long) policyMapList.get(0).get("scene"), paramMap);
    }

    /**
     * 从策略动态对象单据信息中获取到相关的条件参数
     *
     * @param policyDy 策略动态对象单据信息
     */
    private static Map<String, String> getPolicyParamMap(DynamicObject policyDy) {
        Map<String, String> paramMap = new HashMap<>(10);
        if (null == policyDy) {
            return paramMap;
        }
        // InputParamUtil.getParamMap adds the parameters found in each saved rule row's
        // filtercondition into the shared paramMap.
        DynamicObjectCollection ruleEntry = policyDy.getDynamicObjectCollection("entryrulelist");
        for (DynamicObject ruleDy : ruleEntry) {
            InputParamUtil.getParamMap(paramMap, ruleDy.getString("filtercondition"));
        }
        return paramMap;
    }

    /**
     * 从策略map数据中获取到相关的条件参数
     *
     * @param policyMap 策略map数据
     */
    @SuppressWarnings(value = "unchecked")
    private static Map<String, String> getPolicyParamMap(Map<String, Object> policyMap) {
        Map<String, String> paramMap = new HashMap<>(10);
        // Decision tables keep their parameters in the JSON table head, where each condition's
        // number maps to its name. Other policy types take them from each rule's filtercondition.
        // A missing head or rule list yields an empty map.
        if (("decision_table".equals(policyMap.get("policytype")))) {
            String tableHead = (String) policyMap.get("tablehead");
            if (StringUtils.isNotEmpty(tableHead)) {
                DecisionTableHeadInfo decisionTableHeadInfo = SerializationUtils.fromJsonString(tableHead, DecisionTableHeadInfo.class);
                for (DecisionConditionParamInfo conditionInfo : decisionTableHeadInfo.getConditionParams()) {
                    paramMap.put(conditionInfo.getNumber(), conditionInfo.getName());
                }
            }
        } else {
            List<Map<String, Object>> entryRuleList = (List<Map<String, Object>>) policyMap.get("entryrulelist");
            if (null != entryRuleList) {
                for (Map<String, Object> ruleMap : entryRuleList) {
                    InputParamUtil.getParamMap(paramMap, (String) ruleMap.get("filtercondition"));
                }
            }
        }
        return paramMap;
    }

    /**
     * 提取策略决策集中的条件参数并更新到场景参数
     *
     * @param policyDy 策略动态对象单据信息
     */
    public static void handlePolicyParam4DecisionSet(DynamicObject policyDy) {
        //获取策略包含的参数值
        Map<String, String> paramMap = getPolicyParamMap(policyDy);
        // This uses the DynamicObject overload, so parameters come from the entryrulelist rows,
        // not from a table head.
        if (paramMap.isEmpty()) {
            return;
        }
        //场景id提取
        long sceneId = 0;
        // scene may be a loaded reference object or a raw Long id. Any other value, including
        // null, leaves sceneId at 0.
        Object scene = policyDy.get("scene");
        if (scene instanceof DynamicObject) {
            sceneId = ((DynamicObject) scene).getLong("id");
        } else if (scene instanceof Long) {
            sceneId = (Long) scene;
        }
        InputParamUtil.updateSceneParam(sceneId, paramMap);
    }
}
