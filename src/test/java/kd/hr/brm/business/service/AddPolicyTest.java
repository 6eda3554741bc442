/*
 * Exercises policy creation through AddPolicyExample.addPolicy and through the lower-level
 * AddPolicyServiceUtil and CommonPolicyServiceUtil steps, then reads back what was stored and
 * which broadcast messages were sent. Each test starts from BrmTestData.seed, which seeds the
 * scene and empties BroadcastService.MESSAGES, so message assertions see only the calls made by
 * that test. Every input comes from BrmTestData.policyMap, whose sequence gives each map its own
 * number and name, so repeated adds do not trip the duplicate checks. Outcomes are read from
 * resultObj keys resultCode, policyId, errorMsg and policyResults, and the static helpers here are
 * reused by ModifyPolicyTest.
 */
package kd.hr.brm.business.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.BrmTestData;
import kd.hr.brm.example.AddPolicyExample;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Adding decision-set and decision-table policies, one or in a batch, and the checks they rest on.
 */
public class AddPolicyTest {
    /**
     * Head with one enum condition param of id 1 and one string result param of id 2; body keys
     * its cells by these ids as the strings "1" and "2", so changing an id here means changing
     * body as well.
     */
    static final String HEAD = "{\"conditionParams\":[{\"id\":1,\"number\":\"emp.hrpi_employee.gender\",\"name\":\"性别\","
            + "\"type\":\"enum\"}],\"resultParams\":[{\"id\":2,\"number\":\"level\",\"name\":\"级别\",\"type\":\"string\"}]}";

    @Before
    public void setUp() {
        // Seeding before every test keeps broadcast messages from earlier tests out of the params
        // lookups.
        BrmTestData.seed();
    }

    /**
     * Turns the sample decision-set map into a decision-table map: the rule list is dropped, and
     * the head and body JSON are added. For example, tableMap("A") gives one body row mapping
     * condition 1 value "1" to result 2 value "A".
     */
    static Map<String, Object> tableMap(String level) throws Exception {
        Map<String, Object> policyMap = BrmTestData.policyMap();
        policyMap.remove("entryrulelist");
        policyMap.put("policytype", "decision_table");
        policyMap.put("tablehead", HEAD);
        policyMap.put("tablebody", body(level));
        return policyMap;
    }

    /**
     * The level is pasted into the JSON unescaped, so it must not contain a quote; tests compare
     * the stored tablebody against this exact string.
     */
    static String body(String level) {
        return "[{\"conditionValue\":{\"1\":{\"value\":\"1\"}},\"resultValue\":{\"2\":{\"value\":\"" + level + "\"}}}]";
    }

    /**
     * Looks up by policyid, not by the row's own key; deletePolicies expects null once the table
     * is deleted.
     */
    static DynamicObject tableRow(long policyId) {
        return new HRBaseServiceHelper("brm_decision_tables").loadDynamicObject(new QFilter("policyid", "=", policyId));
    }

    /** brm_ruleruntime rows of a policy by their design rule id. */
    static Map<Long, DynamicObject> runtime(long policyId) {
        // Collectors.toMap throws IllegalStateException on a repeated ruledesignid, so every
        // caller also checks that each design rule has at most one runtime row.
        return new HRBaseServiceHelper("brm_ruleruntime").queryOriginalCollection("*",
                new QFilter[]{new QFilter("policyid", "=", policyId)}).stream()
                .collect(Collectors.toMap(row -> row.getLong("ruledesignid"), Function.identity()));
    }

    /**
     * Returns the params arrays of every message with that method name in sending order, so get(0)
     * is the first such broadcast since the last clear.
     */
    static List<Object[]> params(String methodName) {
        return BroadcastService.MESSAGES.stream().filter(message -> message.methodName().equals(methodName))
                .map(BroadcastService.Message::params).collect(Collectors.toList());
    }

    /**
     * The JSON array of ids is read into a set, so order and repeats in the message do not affect
     * comparisons.
     */
    static Set<Long> ids(Object json) {
        return new HashSet<>(JSON.parseArray(String.valueOf(json), Long.class));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rules(Map<String, Object> policyMap) {
        // The cast is unchecked; the tests edit these rule maps in place and read the ids that
        // adding writes back into them.
        return (List<Map<String, Object>>) policyMap.get("entryrulelist");
    }

    @Test
    public void addOneDecisionSetPolicy() throws Exception {
        // The target id is created first because the rule result below refers to it as
        // "target_<id>", and the add should link that target to the rule in brm_targetref.
        long targetId = ORM.create().genLongId("brm_target");
        HRBaseServiceHelper targetHelper = new HRBaseServiceHelper("brm_target");
        DynamicObject target = targetHelper.generateEmptyDynamicObject();
        target.set("id", targetId);
        target.set("scene", BrmTestData.SCENE_ID);
        targetHelper.saveOne(target);
        Map<String, Object> policyMap = BrmTestData.policyMap();
        Map<String, Object> rule = rules(policyMap).get(0);
        // One string condition, dept.number == "D01" with expression type 0; the runtime entry
        // must carry the value quoted as "\"D01\"" and the logic "&&".
        rule.put("filtercondition", "{\"conditionExpressType\":0,\"conditionList\":[{\"name\":\"1\",\"param\":"
                + "\"emp.hrpi_employee.dept.number\",\"displayParam\":\"员工.部门编码\",\"paramType\":\"string\","
                + "\"operators\":\"==\",\"value\":\"D01\",\"valueType\":\"2\",\"target\":false}]}");
        rule.put("filterresult", "{\"resultList\":[{\"param\":\"level\",\"paramType\":\"string\",\"value\":\"target_"
                + targetId + "\",\"valueType\":\"3\"}]}");
        Map<String, Object> resultObj = new HashMap<>();
        // The outcome is read from resultObj here, and the return value is ignored.
        AddPolicyExample.addPolicy(policyMap, resultObj);

        assertEquals(200, resultObj.get("resultCode"));
        long policyId = (Long) resultObj.get("policyId");
        DynamicObject stored = PolicyService.loadOnePolicy(policyId);
        assertEquals(policyMap.get("number"), stored.getString("number"));
        DynamicObjectCollection storedRules = stored.getDynamicObjectCollection("entryrulelist");
        // The expected order R_MALE then R_SENIOR is the order of the sample file's rules.
        assertEquals(List.of("R_MALE", "R_SENIOR"), storedRules.stream().map(r -> r.getString("rulenumber"))
                .collect(Collectors.toList()));
        Map<Long, DynamicObject> runtime = runtime(policyId);
        // Reading rule.get("id") after the add relies on addPolicy writing the generated rule ids
        // back into the input maps.
        assertEquals(Set.of(rule.get("id"), rules(policyMap).get(1).get("id")), runtime.keySet());
        DynamicObject runtimeRule = runtime.get((Long) rule.get("id"));
        assertEquals("hrmp_emplevel", runtimeRule.getString("kbaseKey"));
        String[] lines = runtimeRule.getString("rulecontent").split("\n");
        assertEquals("package kd.hr.brm.rule.hrmp_emplevel", lines[0]);
        assertEquals("rule \"R_MALE\"", lines[2]);
        assertEquals("order 1", lines[3]);
        JSONObject when = JSON.parseArray(lines[4].substring("when ".length())).getJSONObject(0);
        assertEquals("emp.hrpi_employee.dept.number", when.getString("fieldName"));
        assertEquals("\"D01\"", when.getString("value"));
        assertEquals("&&", when.getString("logic"));
        assertEquals("target_" + targetId, JSON.parseArray(lines[5].substring("then ".length()))
                .getJSONObject(0).getString("value"));

        DynamicObjectCollection refs = new HRBaseServiceHelper("brm_targetref").queryOriginalCollection("*",
                new QFilter[]{new QFilter("policy", "=", policyId)});
        assertEquals(1, refs.size());
        assertEquals(targetId, refs.get(0).getLong("target"));
        assertEquals(rule.get("id"), refs.get(0).getLong("rule"));

        // The updateRules call carries the kbase key and a JSON array of exactly the rule ids that
        // have runtime rows; the policy and scene cache messages carry the scene number
        // "emplevel", and the target reference cache message carries the policy id.
        Object[] update = params("updateRules").get(0);
        assertEquals("hrmp_emplevel", update[0]);
        assertEquals(runtime.keySet(), ids(update[1]));
        assertEquals("emplevel", params("updatePolicyCache").get(0)[0]);
        assertTrue(params("updateTargetRefCache").stream().anyMatch(p -> Long.valueOf(policyId).equals(p[0])));
        // Saving a condition on emp.hrpi_employee.dept.number must add a property named "dept" to
        // the first scene input param's inputdynprop.
        String dynProp = new HRBaseServiceHelper("brm_scene").loadSingle(BrmTestData.SCENE_ID)
                .getDynamicObjectCollection("sceneinputparams").get(0).getString("inputdynprop");
        assertTrue(JSON.parseArray(dynProp).stream().anyMatch(p -> "dept".equals(((JSONObject) p).getString("Name"))));
        assertEquals("emplevel", params("removeSceneCache").get(0)[0]);
    }

    @Test
    public void subordinateConditionsCompareStructureNumbers() throws Exception {
        // Two admin orgs whose structure numbers stand in for their ids in the compiled
        // conditions.
        BrmTestData.save("haos_adminorghrf7", "id", 880001L, "structnumber", "01!03");
        BrmTestData.save("haos_adminorghrf7", "id", 880002L, "structnumber", "01!04");
        Map<String, Object> policyMap = BrmTestData.policyMap();
        Map<String, Object> rule = rules(policyMap).get(0);
        // %d is the condition name and %s the operator; both conditions test the same two ids.
        String condition = "{\"name\":\"%d\",\"param\":\"emp.hrpi_employee.deptx.id\",\"paramType\":\"basedata\","
                + "\"operators\":\"%s\",\"value\":\"880001,880002\",\"valueType\":\"2\",\"target\":false}";
        rule.put("filtercondition", "{\"conditionExpressType\":0,\"conditionList\":[" + String.format(condition, 1, "is_or_isSub")
                + "," + String.format(condition, 2, "not_is_or_isSub") + "]}");
        // addPolicy returns the saved policy object on success and null on failure, as addError
        // checks.
        long policyId = AddPolicyExample.addPolicy(policyMap, new HashMap<>()).getLong("id");

        // Both the is_or_isSub and the not_is_or_isSub conditions are rewritten: the param suffix
        // .id becomes .number, and the value "880001,880002" becomes "01!03,01!04", keeping the
        // order of the ids.
        String when = runtime(policyId).get((Long) rule.get("id")).getString("rulecontent").split("\n")[4];
        JSONArray entries = JSON.parseArray(when.substring("when ".length()));
        assertEquals(2, entries.size());
        for (int i = 0; i < entries.size(); i++) {
            assertEquals("emp.hrpi_employee.deptx.number", entries.getJSONObject(i).getString("fieldName"));
            assertEquals("01!03,01!04", entries.getJSONObject(i).getString("value"));
        }
    }

    @Test
    public void policyAndRuleChecksGive500() throws Exception {
        // A stored policy is needed first so that the duplicate number and name cases have
        // something to collide with.
        Map<String, Object> existing = BrmTestData.policyMap();
        AddPolicyExample.addPolicy(existing, new HashMap<>());
        // Each case starts from a fresh map with a single change, so the expected text is the
        // message of the check that change breaks.
        assertEquals("策略参数错误，场景不存在。", addError(m -> m.put("scene", 999L)));
        assertEquals("策略参数错误，必填项为空。", addError(m -> m.remove("name")));
        assertEquals("策略编码不合法。", addError(m -> m.put("number", "P 001")));
        assertEquals("策略编码已存在。", addError(m -> m.put("number", existing.get("number"))));
        assertEquals("策略名称已存在。", addError(m -> m.put("name", existing.get("name"))));
        assertEquals("使用状态不正确，请检查。", addError(m -> m.put("enable", "2")));
        assertEquals("数据状态不正确，请检查。", addError(m -> m.put("status", "D")));
        // The two entries differ only in containssub, yet the add is still rejected as a duplicate
        // organization.
        assertEquals("适用范围HR管理组织重复。", addError(m -> m.put("entrybulist", List.of(
                Map.of("entitybu", 100000L, "containssub", true), Map.of("entitybu", 100000L, "containssub", false)))));
        assertEquals("规则参数错误，必填项为空。", addError(m -> rules(m).get(1).remove("filterresult")));
        assertEquals("规则编码不合法，请修改。", addError(m -> rules(m).get(0).put("rulenumber", "R 1")));
        // Rule 1 is given rule 0's name, then its number R_MALE, then its order 1 (the "order 1"
        // seen in the compiled content), each of which must be refused.
        assertEquals("规则名称已存在，请修改。", addError(m -> rules(m).get(1).put("rulename", "男性员工")));
        assertEquals("规则编码已存在，请修改。", addError(m -> rules(m).get(1).put("rulenumber", "R_MALE")));
        assertEquals("规则优先级重复。", addError(m -> rules(m).get(1).put("ruleorder", 1)));
    }

    /**
     * On failure, addPolicy returns null and sets resultCode 500; the message is returned for the
     * caller to compare.
     */
    private static String addError(Consumer<Map<String, Object>> change) throws Exception {
        Map<String, Object> policyMap = BrmTestData.policyMap();
        change.accept(policyMap);
        Map<String, Object> resultObj = new HashMap<>();
        assertNull(AddPolicyExample.addPolicy(policyMap, resultObj));
        assertEquals(500, resultObj.get("resultCode"));
        return (String) resultObj.get("errorMsg");
    }

    @Test
    public void disabledUnauditedOrRuleDisabledGetNoRuntimeRules() throws Exception {
        // Policy enable "0" stores every rule with ruleenable false and writes no runtime rows;
        // status "A" also writes none.
        Map<String, Object> disabled = BrmTestData.policyMap();
        disabled.put("enable", "0");
        long disabledId = AddPolicyExample.addPolicy(disabled, new HashMap<>()).getLong("id");
        assertTrue(PolicyService.loadOnePolicy(disabledId).getDynamicObjectCollection("entryrulelist").stream()
                .noneMatch(r -> r.getBoolean("ruleenable")));
        assertTrue(runtime(disabledId).isEmpty());
        Map<String, Object> unaudited = BrmTestData.policyMap();
        unaudited.put("status", "A");
        assertTrue(runtime(AddPolicyExample.addPolicy(unaudited, new HashMap<>()).getLong("id")).isEmpty());
        // Checked after both adds, so neither the disabled nor the unaudited policy sent a policy
        // cache or rule update.
        assertTrue(params("updatePolicyCache").isEmpty());
        assertTrue(params("updateRules").isEmpty());

        Map<String, Object> oneOff = BrmTestData.policyMap();
        // Only rule 1 is switched off, so only rule 0's id may appear in the runtime rows and in
        // updateRules.
        rules(oneOff).get(1).put("ruleenable", false);
        long oneOffId = AddPolicyExample.addPolicy(oneOff, new HashMap<>()).getLong("id");
        Set<Object> enabledIds = Set.of(rules(oneOff).get(0).get("id"));
        assertEquals(enabledIds, runtime(oneOffId).keySet());
        assertEquals(enabledIds, ids(params("updateRules").get(0)[1]));
    }

    @Test
    public void addPoliciesAndATableInBatch() throws Exception {
        // The batch steps run one by one: the shared scene gives the kbase key, duplicates are
        // checked, the policy collection is built and saved, the runtime rules of the sets are
        // saved, the table rows are saved, and the scene parameters are handled.
        Map<String, Object> table = tableMap("A");
        List<Map<String, Object>> maps = List.of(BrmTestData.policyMap(), BrmTestData.policyMap(), table);
        Map<String, Object> resultObj = new HashMap<>();
        String kbaseKey = CommonPolicyServiceUtil.handleSceneForPolicyCol(maps, resultObj);
        assertEquals("hrmp_emplevel", kbaseKey);
        assertTrue(CommonPolicyServiceUtil.validateDupNumberAndName(maps, resultObj));
        DynamicObjectCollection policyCol = AddPolicyServiceUtil.generatePolicyCol(maps, resultObj);
        PolicyService.savePolicyCollection(policyCol);
        AddPolicyServiceUtil.saveDecisionSet(kbaseKey, policyCol);
        AddPolicyServiceUtil.batchSaveDecisionTable(maps);
        CommonPolicyServiceUtil.handleBatchPolicyParam(maps);

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> results = (List<Map<String, Object>>) resultObj.get("policyResults");
        // There is one result per input map, in input order: the two decision sets, then the
        // table.
        assertEquals(3, results.size());
        Set<Long> ruleIds = new HashSet<>();
        for (Map<String, Object> result : results.subList(0, 2)) {
            long policyId = (Long) result.get("policyId");
            DynamicObject stored = PolicyService.loadOnePolicy(policyId);
            assertEquals(result.get("policyNumber"), stored.getString("number"));
            stored.getDynamicObjectCollection("entryrulelist").forEach(r -> ruleIds.add(r.getLong("id")));
            assertEquals(2, runtime(policyId).size());
        }
        // Two policies with two rules each give 4 ids, and all of them come in the first
        // updateRules message, so the batch broadcasts them together.
        assertEquals(4, ruleIds.size());
        assertEquals(ruleIds, ids(params("updateRules").get(0)[1]));
        long tableId = (Long) results.get(2).get("policyId");
        // The generated table policy id is written back into the input map, and a table policy
        // gets no runtime rows.
        assertEquals(tableId, table.get("id"));
        assertTrue(runtime(tableId).isEmpty());
        assertEquals(body("A"), tableRow(tableId).getString("tablebody"));
    }

    @Test
    public void batchRejectsSecondSceneAndDuplicates() throws Exception {
        // The batch checks cover a second scene, a number or name repeated inside the batch, and
        // then, after first is stored, a number or name already in the store.
        Map<String, Object> first = BrmTestData.policyMap();
        Map<String, Object> second = BrmTestData.policyMap();
        second.put("scene", 999L);
        assertEquals("所有策略必须来自同一个场景。", batchError(first, second));
        second.put("scene", BrmTestData.SCENE_ID);
        second.put("number", first.get("number"));
        assertEquals("策略编码已存在。", batchError(first, second));
        // The generated id only serves to make a number no other policy has.
        second.put("number", "P_OTHER_" + ORM.create().genLongId("brm_policy_edit"));
        second.put("name", first.get("name"));
        assertEquals("策略名称已存在。", batchError(first, second));
        AddPolicyExample.addPolicy(first, new HashMap<>());
        assertEquals("策略编码已存在。", batchError(first));
        Map<String, Object> sameName = BrmTestData.policyMap();
        sameName.put("name", first.get("name"));
        assertEquals("策略名称已存在。", batchError(sameName));
    }

    @SafeVarargs
    private static String batchError(Map<String, Object>... maps) {
        Map<String, Object> resultObj = new HashMap<>();
        List<Map<String, Object>> list = List.of(maps);
        // Because of the short-circuit, the assertion holds whether the scene step returns null or
        // the duplicate check returns false; either way resultCode must be 500.
        assertFalse(CommonPolicyServiceUtil.handleSceneForPolicyCol(list, resultObj) != null
                && CommonPolicyServiceUtil.validateDupNumberAndName(list, resultObj));
        assertEquals(500, resultObj.get("resultCode"));
        return (String) resultObj.get("errorMsg");
    }

    @Test
    public void addDecisionTablePolicy() throws Exception {
        // A preset id is kept: the returned policyId must equal ownId.
        Map<String, Object> policyMap = tableMap("A");
        long ownId = ORM.create().genLongId("brm_policy_edit");
        policyMap.put("id", ownId);
        Map<String, Object> resultObj = new HashMap<>();
        assertTrue(AddPolicyServiceUtil.checkDecisionTable(policyMap, resultObj));
        AddPolicyExample.addPolicy(policyMap, resultObj);
        // The table row read below is written by this explicit saveDecisionTable call after the
        // add.
        AddPolicyServiceUtil.saveDecisionTable(policyMap);

        long policyId = (Long) resultObj.get("policyId");
        assertEquals(ownId, policyId);
        DynamicObject table = tableRow(policyId);
        assertEquals("emp.hrpi_employee.gender", JSON.parseObject(table.getString("tablehead"),
                DecisionTableHeadInfo.class).getConditionParams().get(0).getNumber());
        List<DecisionTableBodyInfo> rows = JSON.parseArray(table.getString("tablebody"), DecisionTableBodyInfo.class);
        assertEquals("A", rows.get(0).getResultValue().get("2").get("value"));
        assertTrue(runtime(policyId).isEmpty());

        Map<String, Object> bad = tableMap("A");
        // A body row without resultValue must fail; the expected text is taken from
        // RuleValidateUtil so the test follows that validator's own message.
        bad.put("tablebody", "[{\"conditionValue\":{}}]");
        resultObj.clear();
        assertNull(AddPolicyExample.addPolicy(bad, resultObj));
        assertEquals(500, resultObj.get("resultCode"));
        assertEquals(RuleValidateUtil.validDecisionTableBody("[{\"conditionValue\":{}}]").getMsg(), resultObj.get("errorMsg"));
    }
}
