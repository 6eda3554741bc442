/*
 * Tests the transfer-config services, which package rows for export with specialFieldPackaging and
 * later resolve them with validationConversionData. Between the two calls each test saves records
 * that have the same numbers under new ids and deletes the originals. The assertions then expect
 * the stored ids to be replaced by the new ids, with any number lacking a match reported in errors
 * keyed by row pk. BroadcastService.MESSAGES is cleared before validation so that sent() sees only
 * the cache-refresh broadcasts from that step. The row, field and value helpers build and read
 * RowDataBean objects from name/value pairs.
 */
package kd.hr.brm.business.service.transfer;

import static kd.hr.brm.BrmTestData.save;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.broadcast.BroadcastService;
import kd.hr.brm.BrmTestData;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TransferConfigTest {
    /**
     * An anonymous class with an empty body, so only the interface's default methods run.
     */
    private static final ITransferConfPostMicroService PLATFORM = new ITransferConfPostMicroService() {
    };
    /**
     * A single department condition; %d is filled in with an org id.
     */
    private static final String CONDITION = "{\"conditionList\":[{\"param\":\"emp.hrpi_employee.dept.id\","
            + "\"paramType\":\"dynamicObject\",\"valueType\":\"2\",\"value\":\"%d\"}]}";

    @BeforeClass
    public static void seed() {
        BrmTestData.seed();
        BrmTestData.registerOrgSchema();
    }

    @Test
    public void policyIdsBecomeKeyValuesAndTheTargetsIds() {
        save("bos_org", "id", 7160001L, "number", "XT_ORG1");
        save("bos_org", "id", 7160002L, "number", "XT_ORG2");
        save("brm_special_list", "id", 7160011L, "number", "XT_SL1");
        save("brm_special_list", "id", 7160012L, "number", "XT_SL2");
        // rule1 refers to XT_ORG1 and rule2 to XT_ORG2. policy1's roster lists XT_SL1 plus
        // 7160013, which is never saved, while policy2's roster lists XT_SL2.
        RowDataBean rule1 = row(101L, "filtercondition", String.format(CONDITION, 7160001L));
        RowDataBean rule2 = row(102L, "filtercondition", String.format(CONDITION, 7160002L));
        RowDataBean policy1 = row(1L, "id", 7160101L, "scene", List.of(field("number", "emplevel")),
                "rostercondition", roster(7160011L + ",7160013"), "entryrulelist", List.of(rule1));
        RowDataBean policy2 = row(2L, "id", 7160102L, "rostercondition", roster(7160012L), "entryrulelist", List.of(rule2));
        PolicyTransferConfigService service = new PolicyTransferConfigService(PLATFORM);
        // Packaging must run while the original ids still exist, so that they can be turned into
        // numbers.
        service.specialFieldPackaging(List.of(policy1, policy2));
        // Only XT_ORG1 and XT_SL1 get new ids. XT_ORG2 and XT_SL2 are deleted without being
        // replaced, so policy2 fails on both of its references.
        save("bos_org", "id", 7160201L, "number", "XT_ORG1");
        save("brm_special_list", "id", 7160211L, "number", "XT_SL1");
        new HRBaseServiceHelper("bos_org").delete(new Object[]{7160001L, 7160002L});
        new HRBaseServiceHelper("brm_special_list").delete(new Object[]{7160011L, 7160012L});
        BroadcastService.MESSAGES.clear();
        HRMServiceResult result = service.validationConversionData(List.of(policy1, policy2));

        // rule1's condition now holds XT_ORG1's new id, 7160201.
        Assert.assertEquals("7160201", JSON.parseObject((String) value(rule1, "filtercondition"))
                .getJSONArray("conditionList").getJSONObject(0).getString("value"));
        // The roster's first entry is rewritten to XT_SL1's new id, 7160211.
        Assert.assertEquals("7160211", JSON.parseObject((String) value(policy1, "rostercondition"))
                .getJSONArray("rosterList").getJSONObject(0).getString("value"));
        Map<Object, List<TransferFieldErrPromptBo>> errors = errors(result);
        // policy1 fails on rostercondition only, because of 7160013. policy2 fails on
        // rostercondition and then filtercondition, in that order, and the filter message names
        // the missing number.
        Assert.assertEquals(Set.of(1L, 2L), errors.keySet());
        Assert.assertEquals("rostercondition", errors.get(1L).get(0).getFieldName());
        Assert.assertEquals(List.of("rostercondition", "filtercondition"),
                errors.get(2L).stream().map(TransferFieldErrPromptBo::getFieldName).toList());
        Assert.assertTrue(errors.get(2L).get(1).getErrMsg().contains("XT_ORG2"));
        // One policy-cache refresh for scene number emplevel, and one target-reference refresh per
        // policy id; the latter are compared as a set, so their order is not checked.
        Assert.assertEquals(List.of("updatePolicyCache:emplevel"), sent("updatePolicyCache"));
        Assert.assertEquals(Set.of("updateTargetRefCache:7160101", "updateTargetRefCache:7160102"),
                Set.copyOf(sent("updateTargetRefCache")));
    }

    @Test
    public void conditionTargetsAreConvertedAndRefreshed() {
        save("bos_org", "id", 7160003L, "number", "XT_ORG3");
        // A condition-type target whose conditions refer to XT_ORG3, with 7160203 saved as its new
        // id before validation.
        RowDataBean target = row(10L, "id", 7160301L, "targettypegroup", "condition",
                "conditions", String.format(CONDITION, 7160003L));
        // A result-type target with no conditions, which is expected to be left out of the
        // returned rows and not refreshed.
        RowDataBean resultTarget = row(11L, "id", 7160302L, "targettypegroup", "result");
        TargetTransferConfigService service = new TargetTransferConfigService(PLATFORM);
        service.specialFieldPackaging(List.of(target, resultTarget));
        save("bos_org", "id", 7160203L, "number", "XT_ORG3");
        new HRBaseServiceHelper("bos_org").delete(new Object[]{7160003L});
        BroadcastService.MESSAGES.clear();
        HRMServiceResult result = service.validationConversionData(List.of(target, resultTarget));

        Assert.assertTrue(result.isSuccess());
        Assert.assertEquals(List.of(target), ((Map<?, ?>) result.getData()).get("rows"));
        Assert.assertTrue(((String) value(target, "conditions")).contains("\"value\":\"7160203\""));
        Assert.assertEquals(List.of("updateTargets:7160301"), sent("updateTargets"));
    }

    @Test
    public void runtimeRulesAreRegeneratedOrReportMissingReferences() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> rule = ((List<Map<String, Object>>) BrmTestData.policyMap().get("entryrulelist")).get(0);
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy_edit");
        DynamicObject policy = policyHelper.generateEmptyDynamicObject();
        policy.set("number", "XT_P1");
        policy.set("scene", BrmTestData.SCENE_ID);
        policy.set("bizappid", "2BIZAPP");
        DynamicObject entry = policyHelper.generateEmptyEntryDynamicObject("entryrulelist");
        entry.set("rulenumber", "R_MALE");
        policy.getDynamicObjectCollection("entryrulelist").add(entry);
        policyHelper.saveOne(policy);
        DynamicObject design = new HRBaseServiceHelper("brm_ruledesign").generateEmptyDynamicObject();
        // The design record reuses the saved entry's id, which is available only after saveOne.
        design.set("id", entry.getLong("id"));
        rule.forEach(design::set);
        new HRBaseServiceHelper("brm_ruledesign").saveOne(design);
        // Each target gets a runtime record with id + 100 whose ruledesignid points back at it;
        // 7160402 is deleted after packaging, so row 5 loses its target.
        for (long id : new long[]{7160401L, 7160402L}) {
            save("brm_target", "id", id, "number", "XT_T" + id, "scene", BrmTestData.SCENE_ID, "bizappid", "2BIZAPP",
                    "conditions", rule.get("filtercondition"), "returntype", "string", "results", "高", "elses", "低");
            save("brm_ruleruntime", "id", id + 100, "ruledesignid", id);
        }
        // Row 1 is valid, row 2 names an unknown policy, row 3 an unknown rule, and rows 4 and 5
        // refer to the runtime ids 7160501 and 7160502.
        List<RowDataBean> rows = List.of(runtimeRow(1L, "XT_P1", "R_MALE"), runtimeRow(2L, "XT_NOPE", "R_MALE"),
                runtimeRow(3L, "XT_P1", "R_NOPE"), runtimeRow(4L, 7160501L), runtimeRow(5L, 7160502L));
        RuntimeRuleTransferConfigService service = new RuntimeRuleTransferConfigService(PLATFORM);
        service.specialFieldPackaging(rows);
        new HRBaseServiceHelper("brm_target").delete(new Object[]{7160402L});
        HRMServiceResult result = service.validationConversionData(rows);

        String ruleContent = (String) value(rows.get(0), "rulecontent");
        // The package name is kd.hr.brm.rule. followed by the kbasekey, followed by the rule
        // number and order 1; the condition and then the result come from the design record.
        Assert.assertTrue(ruleContent, ruleContent.startsWith("package kd.hr.brm.rule.hrmp_emplevel\n\nrule \"R_MALE\"\norder 1\n"));
        Assert.assertTrue(ruleContent, ruleContent.contains("\"fieldName\":\"emp.hrpi_employee.gender\"")
                && ruleContent.contains("then [{\"fieldName\":\"level\""));
        Assert.assertEquals("kd.hr.brm.rule.hrmp_emplevel", value(rows.get(0), "packagename"));
        // A target runtime row is rebuilt from the target's number, results, elses and the gender
        // condition.
        String targetContent = (String) value(rows.get(3), "rulecontent");
        Assert.assertTrue(targetContent, targetContent.contains("target \"XT_T7160401\"") && targetContent.contains("then \"高\"")
                && targetContent.contains("else \"低\"") && targetContent.contains("gender"));
        Map<Object, List<TransferFieldErrPromptBo>> errors = errors(result);
        Assert.assertEquals(Map.of(2L, "policyid", 3L, "ruledesignid", 5L, "ruledesignid"), Map.of(
                2L, errors.get(2L).get(0).getFieldName(), 3L, errors.get(3L).get(0).getFieldName(),
                5L, errors.get(5L).get(0).getFieldName()));
        // Exactly three rows fail: row 2 on policyid, and rows 3 and 5 on ruledesignid.
        Assert.assertEquals(3, errors.size());
    }

    @Test
    public void decisionTableBaseDataIsConvertedBothWays() {
        save("bos_org", "id", 7160004L, "number", "XT_ORG4", "name", "四部");
        save("bos_org", "id", 7160005L, "number", "XT_ORG5", "name", "五部");
        DynamicObject adminOrg = save("haos_adminorghrf7", "id", 7160006L, "number", "XT_AO6", "name", "六部",
                "structnumber", "01!06");
        // The department parameter refers to bos_org ids. The aorg parameter is an admin org whose
        // cell holds a structnumber plus objectId.
        String head = "{\"conditionParams\":[{\"id\":11,\"number\":\"emp.hrpi_employee.dept.id\",\"type\":\"dynamicObject\"},"
                + "{\"id\":12,\"number\":\"emp.xl_emp.aorg.id\",\"type\":\"dynamicObject\"}],"
                + "\"resultParams\":[{\"id\":21,\"number\":\"level\",\"type\":\"string\"}]}";
        String body = "[{\"conditionValue\":{\"11\":{\"value\":\"%d\"},\"12\":{\"value\":\"01!06\",\"objectId\":\"7160006\","
                + "\"opt\":\"is_or_isSub\"}},\"resultValue\":{\"21\":{\"value\":\"A\"}}}]";
        RowDataBean table1 = row(1L, "tablehead", head, "tablebody", String.format(body, 7160004L));
        RowDataBean table2 = row(2L, "tablehead", head, "tablebody", String.format(body, 7160005L));
        // A body with empty cell maps, expected to pass without errors.
        RowDataBean emptyCells = row(3L, "tablehead", head, "tablebody", "[{\"conditionValue\":{},\"resultValue\":{}}]");
        DecisionTabTransferConfigService service = new DecisionTabTransferConfigService(PLATFORM);
        service.specialFieldPackaging(List.of(table1, table2, emptyCells));
        // Only XT_ORG4 is recreated. The admin org is saved again under the new id 7160206 with
        // structnumber 02!06, and the old ids are then deleted.
        save("bos_org", "id", 7160204L, "number", "XT_ORG4", "name", "四部");
        adminOrg.set("id", 7160206L);
        adminOrg.set("structnumber", "02!06");
        new HRBaseServiceHelper("haos_adminorghrf7").saveOne(adminOrg);
        new HRBaseServiceHelper("bos_org").delete(new Object[]{7160004L, 7160005L});
        new HRBaseServiceHelper("haos_adminorghrf7").delete(new Object[]{7160006L});
        HRMServiceResult result = service.validationConversionData(List.of(table1, table2, emptyCells));

        JSONObject conditions = JSON.parseArray((String) value(table1, "tablebody")).getJSONObject(0).getJSONObject("conditionValue");
        // The department cell takes the new id, and its displayName is filled from the record's
        // name.
        Assert.assertEquals(List.of("7160204", "四部"), List.of(conditions.getJSONObject("11").getString("value"),
                conditions.getJSONObject("11").getString("displayName")));
        JSONObject org = conditions.getJSONObject("12");
        // Both value and objectNumber take the new structnumber, while objectId takes the new id.
        Assert.assertEquals(List.of("02!06", "7160206", "02!06"),
                List.of(org.getString("value"), org.getString("objectId"), org.getString("objectNumber")));
        // A failed row's body is left exactly as packaged.
        Assert.assertEquals(String.format(body, 7160005L), value(table2, "tablebody"));
        Map<Object, List<TransferFieldErrPromptBo>> errors = errors(result);
        Assert.assertEquals(Set.of(2L), errors.keySet());
        // The message names the entity, the missing number and the original id.
        Assert.assertEquals("[bos_org：编码为XT_ORG5的数据（原id 7160005）不存在]", errors.get(2L).get(0).getErrMsg());
    }

    @Test
    public void kbasesLoseSerializedDataAndAreAddedInOneBatch() {
        // Row 2 has a null kbasekey and row 3 has no serializeddata field at all.
        List<RowDataBean> rows = List.of(row(1L, "serializeddata", "{\"rules\":1}", "kbasekey", "hrmp_xa"),
                row(2L, "serializeddata", "{}", "kbasekey", null), row(3L, "kbasekey", "hrmp_xb"));
        KBaseTransferConfigService service = new KBaseTransferConfigService();
        BroadcastService.MESSAGES.clear();
        service.clearSerializedData(rows);
        service.addKbase(rows);
        service.addKbase(List.of(row(4L, "kbasekey", null)));

        // Both serializeddata fields are expected to be null after clearing.
        Assert.assertEquals(List.of(false, false), List.of(value(rows.get(0), "serializeddata") != null,
                value(rows.get(1), "serializeddata") != null));
        // A single batch carries the non-null keys in row order. The second call, whose only key
        // is null, sends nothing.
        Assert.assertEquals(List.of("addKBaseBatch:[hrmp_xa, hrmp_xb]"), sent("addKBaseBatch"));
    }

    /**
     * With two refs, the row names a policy number and a rule number and uses id 0. With one ref,
     * the row carries that runtime id, policy 0 and a null design.
     */
    private static RowDataBean runtimeRow(Object pk, Object... ref) {
        Object policy = ref.length == 1 ? 0L : List.of(field("number", ref[0]));
        Object id = ref.length == 1 ? ref[0] : 0L;
        Object design = ref.length == 1 ? null : List.of(field("number", ref[1]));
        return row(pk, "id", id, "policyid", policy, "ruledesignid", design, "rulecontent", "old",
                "packagename", "old", "kbasekey", "hrmp_emplevel");
    }

    private static String roster(Object id) {
        return "{\"rosterList\":[{\"index\":0,\"value\":\"" + id + "\"}]}";
    }

    private static FieldBean field(String name, Object value) {
        FieldBean field = new FieldBean(name);
        field.setFieldValue(value);
        return field;
    }

    /**
     * fields alternates name and value, so an odd length throws ArrayIndexOutOfBoundsException.
     */
    private static RowDataBean row(Object pk, Object... fields) {
        List<FieldBean> beans = new ArrayList<>();
        for (int i = 0; i < fields.length; i += 2) {
            beans.add(field((String) fields[i], fields[i + 1]));
        }
        return new RowDataBean(pk, beans);
    }

    private static Object value(RowDataBean row, String name) {
        // Returns the first field with that name; get() throws if the row has none.
        return row.getFieldBeanList().stream().filter(f -> f.getFieldName().equals(name)).findFirst().get().getFieldValue();
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, List<TransferFieldErrPromptBo>> errors(HRMServiceResult result) {
        // The result data is expected to hold the per-row errors under the key "errors".
        return (Map<Object, List<TransferFieldErrPromptBo>>) ((Map<String, Object>) result.getData()).get("errors");
    }

    private static List<String> sent(String method) {
        // Each message is formatted as method:firstParam so the assertions can compare plain
        // strings.
        return BroadcastService.MESSAGES.stream().filter(message -> message.methodName().equals(method))
                .map(message -> method + ":" + message.params()[0]).toList();
    }
}
