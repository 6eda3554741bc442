/*
 * Checks modifying and deleting policies created through addPolicy, reading back the stored
 * policy, its runtime rule rows, its decision-table rows and the removeRules and updateRules
 * broadcasts. Edit maps are built from stored objects: ruleEdit copies one rule with a
 * modifystatus of "new", "modify" or "delete", and policyEdit wraps such rules with the policy's
 * id, name, type and scene. modify and batchModify apply an edit to the loaded object and save it,
 * and errors come out as KDBizException. Most tests clear BroadcastService.MESSAGES after setup so
 * that only the messages of the change under test are inspected.
 */
package kd.hr.brm.business.service;

import static kd.hr.brm.example.AddPolicyExample.addPolicy;
import static kd.hr.brm.business.service.AddPolicyTest.body;
import static kd.hr.brm.business.service.AddPolicyTest.params;
import static kd.hr.brm.business.service.AddPolicyTest.runtime;
import static kd.hr.brm.business.service.AddPolicyTest.tableRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.mq.broadcast.BroadcastService;
import kd.hr.brm.BrmTestData;
import kd.hr.brm.business.util.RunTimeRuleUtil;

/**
 * Modifying decision-set and decision-table policies, one or in a batch, and deleting policies.
 * The rule changes are applied before the header (fillPolicy), as the disable check compares the stored
 * enable value with the edited one.
 */
public class ModifyPolicyTest {

    @Before
    public void setUp() {
        BrmTestData.seed();
    }

    /**
     * The policy is reloaded from the store so that its rules carry their stored ids.
     */
    private static DynamicObject added(Map<String, Object> policyMap) throws Exception {
        return PolicyService.loadOnePolicy(addPolicy(policyMap, new HashMap<>()).getLong("id"));
    }

    /**
     * Copies the fields the modify step reads; a null modifyStatus is used to provoke the
     * empty-status error.
     */
    private static Map<String, Object> ruleEdit(DynamicObject rule, String modifyStatus) {
        Map<String, Object> ruleMap = new HashMap<>();
        ruleMap.put("id", rule.getLong("id"));
        ruleMap.put("modifystatus", modifyStatus);
        for (String key : List.of("rulename", "rulenumber", "filtercondition", "filterresult")) {
            ruleMap.put(key, rule.getString(key));
        }
        ruleMap.put("ruleorder", rule.getInt("ruleorder"));
        return ruleMap;
    }

    @SafeVarargs
    private static Map<String, Object> policyEdit(DynamicObject policy, Map<String, Object>... rules) {
        Map<String, Object> policyMap = new HashMap<>();
        policyMap.put("id", policy.getLong("id"));
        policyMap.put("name", policy.getString("name"));
        policyMap.put("bizappid", "2BIZAPP");
        policyMap.put("scene", BrmTestData.SCENE_ID);
        policyMap.put("policytype", policy.getString("policytype"));
        policyMap.put("entryrulelist", new ArrayList<>(List.of(rules)));
        return policyMap;
    }

    /**
     * origin is changed in place by both steps and then saved; resultObj is not inspected, as
     * failures surface as KDBizException.
     */
    private static void modify(DynamicObject origin, Map<String, Object> policyMap) throws Exception {
        Map<String, Object> resultObj = new HashMap<>();
        ModifyPolicyServiceUtil.modifyDecisionSet(origin, policyMap, resultObj);
        ModifyPolicyServiceUtil.fillPolicy(origin, policyMap, resultObj);
        PolicyService.savePolicyDy(origin);
    }

    /**
     * origins and policyMaps are passed in matching order, and the changed objects are saved
     * together.
     */
    private static void batchModify(DynamicObject[] origins, List<Map<String, Object>> policyMaps) throws Exception {
        Map<String, Object> resultObj = new HashMap<>();
        ModifyPolicyServiceUtil.batchModifyDecisionSet(origins, policyMaps, resultObj);
        ModifyPolicyServiceUtil.batchFillPolicy(origins, policyMaps, resultObj);
        PolicyService.savePolicyCollection(origins);
    }

    /**
     * The first removeRules message's first param is a JSON object keyed by kbase key; this reads
     * the removed rule ids under "hrmp_emplevel".
     */
    private static Set<Long> removed() {
        return AddPolicyTest.ids(JSON.parseObject((String) params("removeRules").get(0)[0]).get("hrmp_emplevel"));
    }

    @Test
    public void modifyOneDecisionSetPolicy() throws Exception {
        DynamicObject origin = added(BrmTestData.policyMap());
        long policyId = origin.getLong("id");
        DynamicObjectCollection rules = origin.getDynamicObjectCollection("entryrulelist");
        // Rule 0 is modified, rule 1 deleted, and a copy of rule 0 without an id is added as R_NEW
        // with order 3.
        long keptId = rules.get(0).getLong("id");
        long removedId = rules.get(1).getLong("id");
        // The runtime row key is kept so the test can prove that the modified rule's row is
        // updated in place, not replaced.
        Object keptRuntimePk = runtime(policyId).get(keptId).getPkValue();
        Map<String, Object> changed = ruleEdit(rules.get(0), "modify");
        // The result value "A" of the sample rule becomes "B", which must then show up in the
        // runtime content.
        changed.put("filterresult", ((String) changed.get("filterresult")).replace("\"A\"", "\"B\""));
        Map<String, Object> added = ruleEdit(rules.get(0), "new");
        added.remove("id");
        added.put("rulenumber", "R_NEW");
        added.put("ruleorder", 3);
        BroadcastService.MESSAGES.clear();
        modify(origin, policyEdit(origin, changed, ruleEdit(rules.get(1), "delete"), added));

        // The new rule's id is written back into its edit map by the modify step.
        long newId = (Long) added.get("id");
        Map<Long, DynamicObject> runtime = runtime(policyId);
        assertEquals(Set.of(keptId, newId), runtime.keySet());
        assertEquals(keptRuntimePk, runtime.get(keptId).getPkValue());
        assertTrue(runtime.get(keptId).getString("rulecontent").contains("\"value\":\"B\""));
        assertTrue(runtime.get(newId).getString("rulecontent").contains("rule \"R_NEW\"\norder 3"));
        // Only the deleted rule is removed, and updateRules lists the kept and new rules.
        assertEquals(Set.of(removedId), removed());
        assertEquals(Set.of(keptId, newId), AddPolicyTest.ids(params("updateRules").get(0)[1]));
        assertEquals(List.of("R_MALE", "R_NEW"), PolicyService.loadOnePolicy(policyId)
                .getDynamicObjectCollection("entryrulelist").stream().map(r -> r.getString("rulenumber"))
                .collect(Collectors.toList()));
    }

    @Test
    public void disablingPolicyRemovesItsRuntimeRules() throws Exception {
        // The same disabling is run once by the single path and once by the batch path, each on a
        // freshly added policy.
        for (boolean batch : new boolean[]{false, true}) {
            DynamicObject origin = added(BrmTestData.policyMap());
            long policyId = origin.getLong("id");
            Set<Long> ruleIds = ModifyPolicyServiceUtil.getRuleIds(origin.getDynamicObjectCollection("entryrulelist"));
            Map<String, Object> policyMap = policyEdit(origin);
            policyMap.put("enable", "0");
            // These calls run before the modify, while origin still holds stored values: no change
            // needs runtime rules, while status "A" or enable "0" does not.
            assertTrue(ModifyPolicyServiceUtil.needGenRuntimeRules(origin, new HashMap<>()));
            assertFalse(ModifyPolicyServiceUtil.needGenRuntimeRules(origin, Map.of("status", "A")));
            assertFalse(ModifyPolicyServiceUtil.needGenRuntimeRules(origin, policyMap));
            BroadcastService.MESSAGES.clear();
            if (batch) {
                batchModify(new DynamicObject[]{origin}, List.of(policyMap));
            } else {
                modify(origin, policyMap);
            }

            // Disabling drops every runtime row, lists all of the policy's rule ids in
            // removeRules, sends no updateRules and stores every rule as disabled.
            assertTrue(runtime(policyId).isEmpty());
            assertEquals(ruleIds, removed());
            assertTrue(params("updateRules").isEmpty());
            DynamicObject stored = PolicyService.loadOnePolicy(policyId);
            assertEquals("0", stored.getString("enable"));
            assertTrue(stored.getDynamicObjectCollection("entryrulelist").stream().noneMatch(r -> r.getBoolean("ruleenable")));
        }
    }

    @Test
    public void modifyRejectsBadEdits() throws Exception {
        DynamicObject origin = added(BrmTestData.policyMap());
        DynamicObject rule = origin.getDynamicObjectCollection("entryrulelist").get(0);
        // Each bad edit is expected to raise a KDBizException with the given message: a rule with
        // no modifystatus, an illegal rule number, and an organization entry with no modifystatus.
        Map<String, Object> noStatus = ruleEdit(rule, null);
        assertEquals("规则参数错误，Modifystatus为空。", modifyError(origin, policyEdit(origin, noStatus)));
        Map<String, Object> badNumber = ruleEdit(rule, "modify");
        badNumber.put("rulenumber", "R 1");
        assertEquals("规则编码不合法，请修改。", modifyError(origin, policyEdit(origin, badNumber)));
        Map<String, Object> buNoStatus = policyEdit(origin);
        buNoStatus.put("entrybulist", List.of(Map.of("entitybu", 100000L, "containssub", true)));
        assertEquals("组织参数错误，Modifystatus为空。", modifyError(origin, buNoStatus));
    }

    /**
     * fail() throws AssertionError, which the catch does not take, so a modify that succeeds ends
     * the test; the final return is only there for the compiler.
     */
    private static String modifyError(DynamicObject origin, Map<String, Object> policyMap) throws Exception {
        try {
            modify(origin, policyMap);
            fail();
        } catch (KDBizException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void modifyDecisionSetPoliciesInBatch() throws Exception {
        DynamicObject first = added(BrmTestData.policyMap());
        DynamicObject second = added(BrmTestData.policyMap());
        long firstRuleId = first.getDynamicObjectCollection("entryrulelist").get(0).getLong("id");
        long secondRuleId = second.getDynamicObjectCollection("entryrulelist").get(0).getLong("id");
        // Rule 0 of the first policy gets order 5, and rule 0 of the second is switched off, in
        // one batch.
        Map<String, Object> reordered = ruleEdit(first.getDynamicObjectCollection("entryrulelist").get(0), "modify");
        reordered.put("ruleorder", 5);
        Map<String, Object> disabled = ruleEdit(second.getDynamicObjectCollection("entryrulelist").get(0), "modify");
        disabled.put("ruleenable", false);
        BroadcastService.MESSAGES.clear();
        batchModify(new DynamicObject[]{first, second}, List.of(policyEdit(first, reordered), policyEdit(second, disabled)));

        assertTrue(runtime(first.getLong("id")).get(firstRuleId).getString("rulecontent").contains("\norder 5\n"));
        // The second policy keeps only its rule 1 row, and its rule 0 is the only id removed.
        assertEquals(1, runtime(second.getLong("id")).size());
        assertFalse(runtime(second.getLong("id")).containsKey(secondRuleId));
        assertEquals(Set.of(secondRuleId), removed());
        // Expected updateRules ids: both rules of the first policy plus rule 1 of the second, 3 in
        // all; getRuleIds must return a mutable set for the add to work.
        Set<Long> enabledIds = ModifyPolicyServiceUtil.getRuleIds(first.getDynamicObjectCollection("entryrulelist"));
        enabledIds.add(second.getDynamicObjectCollection("entryrulelist").get(1).getLong("id"));
        assertEquals(enabledIds, AddPolicyTest.ids(params("updateRules").get(0)[1]));
        assertFalse(PolicyService.loadOnePolicy(second.getLong("id")).getDynamicObjectCollection("entryrulelist")
                .get(0).getBoolean("ruleenable"));
    }

    /**
     * A table policy needs the explicit saveDecisionTable after the add; the id comes from the
     * input map, where addPolicy writes it.
     */
    private static long addedTable(String level) throws Exception {
        Map<String, Object> policyMap = AddPolicyTest.tableMap(level);
        addPolicy(policyMap, new HashMap<>());
        AddPolicyServiceUtil.saveDecisionTable(policyMap);
        return (Long) policyMap.get("id");
    }

    /**
     * The immutable Map.of is copied into a HashMap so that callees may change it.
     */
    private static Map<String, Object> tableEdit(long policyId, String tableBody) {
        return new HashMap<>(Map.of("id", policyId, "policytype", "decision_table",
                "tablehead", AddPolicyTest.HEAD, "tablebody", tableBody));
    }

    @Test
    public void modifyDecisionTablePolicies() throws Exception {
        long first = addedTable("A");
        long second = addedTable("A");
        // An unchanged row key shows the table is updated in place.
        Object firstRowPk = tableRow(first).getPkValue();
        ModifyPolicyServiceUtil.modifyDecisionTable(tableEdit(first, body("C")), new HashMap<>());
        assertEquals(firstRowPk, tableRow(first).getPkValue());
        assertEquals(body("C"), tableRow(first).getString("tablebody"));

        // A batch with one invalid body throws the validator's message, and the first table still
        // holds body C afterwards, so its valid edit in the failed batch is not kept.
        String badBody = "[{\"resultValue\":{}}]";
        try {
            ModifyPolicyServiceUtil.batchModifyDecisionTable(List.of(tableEdit(first, body("D")),
                    tableEdit(second, badBody)), new HashMap<>());
            fail();
        } catch (KDBizException e) {
            assertEquals(RuleValidateUtil.validDecisionTableBody(badBody).getMsg(), e.getMessage());
        }
        assertEquals(body("C"), tableRow(first).getString("tablebody"));
        ModifyPolicyServiceUtil.batchModifyDecisionTable(List.of(tableEdit(first, body("D")),
                tableEdit(second, body("E"))), new HashMap<>());
        assertEquals(body("D"), tableRow(first).getString("tablebody"));
        assertEquals(body("E"), tableRow(second).getString("tablebody"));
    }

    @Test
    public void deletePolicies() throws Exception {
        // A decision set and a table are deleted; other is added as well, to show that rules of
        // other policies stay.
        DynamicObject set = added(BrmTestData.policyMap());
        long table = addedTable("A");
        long other = added(BrmTestData.policyMap()).getLong("id");
        List<Long> policyIds = List.of(set.getLong("id"), table);
        Set<Long> ruleIds = ModifyPolicyServiceUtil.getRuleIds(set.getDynamicObjectCollection("entryrulelist"));
        BroadcastService.MESSAGES.clear();
        // Policies, table rows and runtime rules are deleted by three separate calls; the app and
        // scene numbers "hrmp" and "emplevel" form the kbase key "hrmp_emplevel" that removed
        // reads.
        PolicyService.deleteByIds(policyIds);
        DecisionTableService.deleteByPolicyId(policyIds);
        RunTimeRuleUtil.delRuntimeRuleAndBroadcast(ruleIds, "hrmp", "emplevel");

        assertNull(PolicyService.loadOnePolicy(set.getLong("id")));
        assertNull(PolicyService.loadOnePolicy(table));
        assertNull(tableRow(table));
        assertTrue(runtime(set.getLong("id")).isEmpty());
        assertEquals(ruleIds, removed());
        assertEquals(2, runtime(other).size());
    }
}
