/*
 * Turns the rule rows of policy objects into runtime rule records (entity brm_ruleruntime), saves
 * them and broadcasts the affected ids. Every public entry point follows the same sequence. It
 * first builds or updates runtime objects into a local collection, then refreshes target
 * references and the scene's policy cache, and then saves the collection and broadcasts the
 * updated ids. The modify paths save and broadcast deletions last. The newRuntimeRules overloads
 * create a fresh object for each enabled rule, while the modifyRuntimeRules overloads reuse a
 * queried runtime object when one exists and create one otherwise. All state travels through
 * method arguments, and the class has no fields.
 */
package kd.hr.brm.business.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.brm.business.service.CommonPolicyServiceUtil;
import kd.hr.brm.business.service.ModifyPolicyServiceUtil;
import kd.hr.brm.business.service.RuleEngineCacheService;
import kd.hr.brm.business.service.RunTimeRuleService;
import kd.hr.brm.business.web.RuleServiceHelper;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.brm.common.tools.RuleNamesTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class RunTimeRuleUtil {

	/**
	 * Generates runtime rules for a single policy, only when its enable value is "1" and its
	 * status is "C"; otherwise nothing is built, cached, saved or broadcast.
	 */
	public static void genRuntimeRules4Set(String appNumber, String sceneNumber, DynamicObject policyDy)
			throws Exception {
		if(!HRStringUtils.equals(policyDy.getString("enable"),"1")||
				!HRStringUtils.equals(policyDy.getString("status"),"C")){
			return;}
		Map<String, DynamicObjectCollection> needValidRuntimeRules = Maps.newHashMapWithExpectedSize(16);
		DynamicObjectCollection runtimeRuleCol = new DynamicObjectCollection();
		// Rows whose ruleenable is false get no runtime record, and their ids are also left out of
		// the broadcast list built below.
		List<DynamicObject> ruleList = policyDy.getDynamicObjectCollection("entryrulelist").stream()
				.filter(ruleDy -> ruleDy.getBoolean("ruleenable")).collect(Collectors.toList());
		newRuntimeRules(policyDy, ruleList, runtimeRuleCol, appNumber, sceneNumber, needValidRuntimeRules);
		// Pre-compilation runs before the save, so an exception thrown here leaves nothing saved
		// or broadcast by this call.
		CommonPolicyServiceUtil.preCompileRules(needValidRuntimeRules);
		RuleEngineCacheService.updatePolicyCache(sceneNumber);
		CommonPolicyServiceUtil.handleTargetRef(policyDy);
		saveRuntimeRuleAndBroadcast(runtimeRuleCol, ruleList.stream().map(ruleDy -> ruleDy.getLong("id"))
				.collect(Collectors.toList()), appNumber, sceneNumber);
	}

	/**
	 * The key must contain an underscore: "hr_salary_calc" splits into ["hr", "salary_calc"],
	 * because the limit of 2 keeps later underscores in the scene part, while a key with no
	 * underscore makes kbaseKeySp[1] throw ArrayIndexOutOfBoundsException.
	 */
	public static void genRuntimeRules4Set(String kbaseKey, DynamicObjectCollection policyCol) throws Exception {
		DynamicObjectCollection runtimeRuleCol = new DynamicObjectCollection();
		String[] kbaseKeySp = kbaseKey.split("_", 2);
		Map<String, DynamicObjectCollection> needValidRuntimeRules = Maps.newHashMapWithExpectedSize(16);
		// Unlike the single-policy overload, this path checks only the enable flag and not the
		// status.
		newRuntimeRules(policyCol, runtimeRuleCol, kbaseKeySp, needValidRuntimeRules);
		CommonPolicyServiceUtil.preCompileRules(needValidRuntimeRules);
		RuleEngineCacheService.updatePolicyCache(kbaseKeySp[1]);
		CommonPolicyServiceUtil.handleTargetRefForBatch(policyCol);
		// The broadcast ids come from every rule row of every policy in the collection, gathered
		// by getBroadcastBatchRuleIds.
		saveRuntimeRuleAndBroadcast(runtimeRuleCol, getBroadcastBatchRuleIds(policyCol), kbaseKeySp[0], kbaseKeySp[1]);
	}

	public static void modifyRuntimeRules(DynamicObject originPolicy, Map<String, Object> policyMap,
			Set<Long> addRuntimeIds, Set<Long> delRuntimeIds, Map<String, Object> resultObj) throws Exception {
		String appNumber = originPolicy.getString("bizappid.number");
		String sceneNumber = originPolicy.getString("scene.number");
		DynamicObjectCollection runtimeRuleCol = new DynamicObjectCollection();
		// The add and delete id sets are handed to this call before the overload below reads
		// addRuntimeIds, so their contents after this call decide what is rebuilt, saved and
		// removed.
		ModifyPolicyServiceUtil.handleRuntimeRules(originPolicy, policyMap, delRuntimeIds, addRuntimeIds, resultObj);
		modifyRuntimeRules(originPolicy, runtimeRuleCol, addRuntimeIds, appNumber, sceneNumber);
		CommonPolicyServiceUtil.handleTargetRef(originPolicy);
		ModifyPolicyServiceUtil.queryAndSetBuNum(originPolicy);
		RuleEngineCacheService.updatePolicyCache(sceneNumber);
		saveRuntimeRuleAndBroadcast(runtimeRuleCol, addRuntimeIds, appNumber, sceneNumber);
		// Deletion is saved and broadcast only after the new and updated runtime rules have been
		// saved and broadcast.
		delRuntimeRuleAndBroadcast(delRuntimeIds, appNumber, sceneNumber);
	}

	/**
	 * 批量更新运行时规则方法
	 * 
	 * @param originPolicyCol
	 *            非简单新增的待更新政策的原始DY
	 * @param addRuntimeIdMap
	 *            待新增规则的map
	 * @param delRuntimeIds
	 *            待删除的规则id
	 * @throws Exception
	 */
	public static void batchModifyRuntimeRules(DynamicObject[] originPolicyCol, Map<Long, Set<Long>> addRuntimeIdMap,
			Set<Long> delRuntimeIds) throws Exception {
		// The method does nothing only when both inputs are empty; deletions alone still go
		// through the whole sequence.
		if(CollectionUtils.isEmpty(addRuntimeIdMap) && CollectionUtils.isEmpty(delRuntimeIds)){
			return;
		}
		// App and scene are read from the first policy alone, so the array must be non-empty and
		// all its policies are treated as belonging to that app and scene.
		String appNumber = originPolicyCol[0].getString("bizappid.number");
		String sceneNumber = originPolicyCol[0].getString("scene.number");
		DynamicObjectCollection runtimeRuleCol = new DynamicObjectCollection();
		modifyRuntimeRules(originPolicyCol, runtimeRuleCol, addRuntimeIdMap, appNumber, sceneNumber);
		CommonPolicyServiceUtil
				.handleTargetRefForBatch(Arrays.stream(originPolicyCol).collect(Collectors.toList()));
		ModifyPolicyServiceUtil.queryAndSetBuNumBatch(originPolicyCol);
		RuleEngineCacheService.updatePolicyCache(sceneNumber);
		// The per-policy id sets are flattened into one list, so an id that appears under two
		// policies is broadcast twice.
		saveRuntimeRuleAndBroadcast(runtimeRuleCol, addRuntimeIdMap.values().stream().flatMap(Set::stream)
				.collect(Collectors.toList()), appNumber, sceneNumber);
		delRuntimeRuleAndBroadcast(delRuntimeIds, appNumber, sceneNumber);
	}

	/**
	 * Saves all built objects in one call, then announces the ids; updateRules sends nothing when
	 * the id collection is empty.
	 */
	private static void saveRuntimeRuleAndBroadcast(DynamicObjectCollection runtimeRuleCol,
			Collection<Long> addRuntimeIds, String appNumber, String sceneNumber) {
		RunTimeRuleService.save(runtimeRuleCol);
		updateRules(addRuntimeIds, appNumber, sceneNumber);
	}

	/**
	 * Deletes the records for the given ids, then broadcasts their removal; the delete call runs
	 * even when the set is empty.
	 */
	public static void delRuntimeRuleAndBroadcast(Set<Long> delRuntimeIds, String appNumber, String sceneNumber) {
		RunTimeRuleService.delete(delRuntimeIds);
		removeRules(delRuntimeIds, appNumber, sceneNumber);
	}

	/**** 私有方法----------------------------------------------------------------------------------------------------------------------- */
	/**
	 * 根据所有的政策规则生成运行时规则
	 * @param policyCol
	 * @param runtimeRuleCol
	 * @param kbaseKeySp
	 * @param needValidRuntimeRules
	 * @throws Exception
	 */
	private static void newRuntimeRules(DynamicObjectCollection policyCol, DynamicObjectCollection runtimeRuleCol,
			String[] kbaseKeySp, Map<String, DynamicObjectCollection> needValidRuntimeRules) throws Exception {
		// Disabled policies are skipped entirely, and each enabled policy contributes only its
		// enabled rule rows.
		for (DynamicObject policyDy : policyCol) {
			if(!HRStringUtils.equals(policyDy.getString("enable"),"1")){
				continue;
			}
			List<DynamicObject> ruleList = policyDy.getDynamicObjectCollection("entryrulelist").stream()
					.filter(ruleDy -> ruleDy.getBoolean("ruleenable")).collect(Collectors.toList());
			newRuntimeRules(policyDy, ruleList, runtimeRuleCol, kbaseKeySp[0], kbaseKeySp[1], needValidRuntimeRules);
		}
	}

	/**
	 * 根据设计视图的表达式生成规则app 用到表达式转换的工具类为:RuleTransferService
	 * 
	 * @param policyDy
	 *            需要检验的政策算法模型
	 * @param designRuleCol
	 *            政策算法模型的规则行集合
	 * @param runtimeRuleCol
	 *            运行时规则对象集合（返回参数）
	 * @param bizApp
	 *            业务应用编码
	 * @param scene
	 *            场景编码
	 */
	private static void newRuntimeRules(DynamicObject policyDy, List<DynamicObject> designRuleCol,
			DynamicObjectCollection runtimeRuleCol, String bizApp, String scene,
			Map<String, DynamicObjectCollection> needValidRuntimeRules) throws Exception {
		// An empty list returns before the timestamp and current user are read.
		if (designRuleCol.size() == 0) {
			return;
		}
		// One timestamp and user are taken per call, so every record built in this call gets
		// identical create and modify values.
		Date now = new Date();
		Long userId = RequestContext.get().getCurrUserId();
		for (DynamicObject designRule : designRuleCol) {
			String template = "/template/normalCondition";
			String ruleContent = RuleTransferService.getRuleRuntimeContent(policyDy, designRule, scene, bizApp, template);
			// 运行时规则创建一个新对象保存
			HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_ruleruntime");
			DynamicObject newRule = helper.generateEmptyDynamicObject();
			CommonPolicyServiceUtil.setRuntimeRuleValue(designRule, newRule, ruleContent, bizApp, scene,
					policyDy.getLong("id"));
			newRule.set("createtime", now);
			newRule.set("creator", userId);
			newRule.set("modifytime", now);
			newRule.set("modifier", userId);
			runtimeRuleCol.add(newRule);

			// Every rule in one call shares bizApp and scene, so all of them land in one bucket;
			// getOrDefault followed by put keeps appending to that bucket across repeated calls in
			// the batch path.
			String kbaseKey = RuleNamesTool.getSimpleKey(bizApp, scene);
			DynamicObjectCollection runtimeRules = needValidRuntimeRules.getOrDefault(kbaseKey,
					new DynamicObjectCollection());
			runtimeRules.add(newRule);
			needValidRuntimeRules.put(kbaseKey, runtimeRules);
		}
	}

	/**
	 * 对于新增的差异规则需要生成新的运行时调用重载方法
	 * 
	 * @param originPolicy
	 *            原始dy
	 * @param runtimeRuleCol
	 *            新增及修改的运行时规则对象,需要回写
	 * @param addRuntimeIds
	 *            新增规则id集合
	 * @param appNumber
	 *            政策归属业务应用编码
	 * @param sceneNumber
	 *            政策归属场景编码
	 * @throws Exception
	 */
	private static void modifyRuntimeRules(DynamicObject originPolicy, DynamicObjectCollection runtimeRuleCol,
			Set<Long> addRuntimeIds, String appNumber, String sceneNumber) throws Exception {

		// Loads the runtime records that already exist for this policy's rule rows, keyed by
		// design rule id, and then delegates to the per-policy overload.
		Set<Long> ruleIdList = ModifyPolicyServiceUtil
				.getRuleIds(originPolicy.getDynamicObjectCollection("entryrulelist"));
		Map<Long, DynamicObject> ruleRunTimeMap = RuleServiceHelper.queryRuntimeRule(ruleIdList);
		modifyRuntimeRules(originPolicy, runtimeRuleCol, ruleRunTimeMap, addRuntimeIds, appNumber, sceneNumber);
	}

	/**
	 * 对于新增的差异规则需要生成新的运行时，调用重载方法
	 * 
	 * @param originPolicyCol
	 *            原始dy
	 * @param runtimeRuleCol
	 *            新增及修改的运行时规则对象,需要回写
	 * @param addRuntimeIdMap
	 *            政策-新增规则id映射关系
	 * @param appNumber
	 *            政策归属的业务应用编码
	 * @param sceneNumber
	 *            政策归属的场景编码
	 * @throws Exception
	 */
	private static void modifyRuntimeRules(DynamicObject[] originPolicyCol, DynamicObjectCollection runtimeRuleCol,
			Map<Long, Set<Long>> addRuntimeIdMap, String appNumber, String sceneNumber) throws Exception {
		// One query covers the rule ids of all policies, instead of one query per policy.
		Set<Long> allRuleIds = Arrays.stream(originPolicyCol)
				.map(policyDy -> policyDy.getDynamicObjectCollection("entryrulelist")).flatMap(Collection::stream)
				.map(ruleDy -> ruleDy.getLong("id")).collect(Collectors.toSet());
		Map<Long, DynamicObject> ruleRuntimeMap = RuleServiceHelper.queryRuntimeRule(allRuleIds);
		for (DynamicObject originPolicy : originPolicyCol) {
			// A policy with no entry in the map passes null, which the overload's empty check must
			// accept.
			modifyRuntimeRules(originPolicy, runtimeRuleCol, ruleRuntimeMap, addRuntimeIdMap.get(originPolicy.getLong("id")),
					appNumber, sceneNumber);
		}
	}

	/**
	 * 对于新增的差异规则需要生成新的运行时
	 * 
	 * @param policyDy
	 *            原始dy
	 * @param runtimeRuleCol
	 *            新增及修改的运行时规则对象,需要回写
	 * @param runtimeRuleMap
	 *            政策规则运行时dy的map,key为设计时运行时id
	 * @param addRuntimeIds
	 *            新增规则id集合
	 * @param appNum
	 *            政策归属业务应用编码
	 * @param sceneNum
	 *            政策归属场景编码
	 * @throws Exception
	 */
	private static void modifyRuntimeRules(DynamicObject policyDy, DynamicObjectCollection runtimeRuleCol,
			Map<Long, DynamicObject> runtimeRuleMap, Set<Long> addRuntimeIds, String appNum, String sceneNum)
			throws Exception {
		// 差异list为空,不需处理
		if (CollectionUtils.isEmpty(addRuntimeIds)) {
			// Returns before any runtime object is built or queried.
			return;
		}

		Date now = new Date();
		Long userId = RequestContext.get().getCurrUserId();
		String ruleContent = null;

		List<DynamicObject> designRuleCol = policyDy.getDynamicObjectCollection("entryrulelist");
		DynamicObject runtimeRuleDy;
		Long designRuleId;
		// 默认生成普通规则
		String template = "/template/normalCondition";
		// 差异规则新增运行时
		for (DynamicObject designRule : designRuleCol) {
			designRuleId = designRule.getLong("id");
			// Only rows named in addRuntimeIds are rebuilt; other rows keep their current runtime
			// record.
			if (!addRuntimeIds.contains(designRuleId)) {
				continue;
			}

			runtimeRuleDy = runtimeRuleMap.get(designRuleId);
			// Both branches compute the content the same way; they differ only in whether an
			// existing record is updated or a new empty one is created.
			if (runtimeRuleDy != null) {
				ruleContent = RuleTransferService.getRuleRuntimeContent(policyDy, designRule, sceneNum, appNum,
						template);
			} else {
				// 没有查询到意味着没有生成运行时数据,需要新建一个运行时规则DY
				ruleContent = RuleTransferService.getRuleRuntimeContent(policyDy, designRule, sceneNum, appNum,
						template);
				HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_ruleruntime");
				runtimeRuleDy = helper.generateEmptyDynamicObject();
			}

			CommonPolicyServiceUtil.setRuntimeRuleValue(designRule, runtimeRuleDy, ruleContent, appNum, sceneNum,
					policyDy.getLong("id"));
			// Only the modify fields are set here; create fields are not touched on either branch.
			runtimeRuleDy.set("modifytime", now);
			runtimeRuleDy.set("modifier", userId);
			runtimeRuleCol.add(runtimeRuleDy);
		}
	}

	/**
	 * 广播更新规则
	 * 
	 * @param addRuntimeIds
	 * @param appNumber
	 * @param sceneNumber
	 */
	private static void updateRules(Collection<Long> addRuntimeIds, String appNumber, String sceneNumber) {
		// Nothing is broadcast for an empty collection; otherwise the ids are sent as a JSON array
		// under the key built by RuleNamesTool.getSimpleKey.
		if (!addRuntimeIds.isEmpty()) {
			MessageUtil.updateRules(RuleNamesTool.getSimpleKey(appNumber, sceneNumber),
					SerializationUtils.toJsonString(addRuntimeIds));
		}
	}

	private static void removeRules(Set<Long> delRuntimeIds, String appNumber, String sceneNumber) {
		if (!delRuntimeIds.isEmpty()) {
			// The key is built by plain concatenation, so app "hr" and scene "calc" give the key
			// "hr_calc", and the message is {"hr_calc":[ids]}.
			Map<String, Set<Long>> delIdMap = Maps.newHashMapWithExpectedSize(16);
			delIdMap.put(appNumber + "_" + sceneNumber, delRuntimeIds);
			MessageUtil.removeRules(SerializationUtils.toJsonString(delIdMap));
		}
	}

	/**
	 * 获取广播的批量更新政策的规则id
	 * 
	 * @param policyCol
	 * @return
	 */
	private static Set<Long> getBroadcastBatchRuleIds(DynamicObjectCollection policyCol) {
		// A set is used so that a rule id seen twice is broadcast only once.
		Set<Long> result = Sets.newHashSetWithExpectedSize(16);
		policyCol.forEach(policy -> {
			DynamicObjectCollection rules = policy.getDynamicObjectCollection("entryrulelist");
			// Policies without rule rows add nothing; rows are not filtered by the enable flags.
			if (rules.size() > 0) {
				result.addAll(rules.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()));
			}
		});
		return result;
	}
}
