/*
 * The start of this app outside the platform: it does the platform's part of adding one
 * decision-set policy and no more. It puts a business app, a business entity and a rule scene into
 * the stand-in store, reads a policy map from the JSON file named on the command line and runs the
 * same calls the platform makes, then prints the result, the saved runtime rules, the broadcast
 * messages and the preview of each rule.
 */
package kd.hr.brm.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.service.AddPolicyServiceUtil;
import kd.hr.brm.business.service.CommonPolicyServiceUtil;
import kd.hr.brm.business.service.PolicyService;
import kd.hr.brm.business.util.RulePreviewUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AddPolicyExample {
    /**
     * Id under which seedScene saves the scene and with which main asks for the rule previews, so
     * both refer to the same seeded scene.
     */
    public static final long SCENE_ID = 1001L;

    public static void main(String[] args) throws Exception {
        // Seeding runs first so that the metadata, app, entity, org and scene records exist before
        // the policy file is read and added.
        seedScene();
        // The first command-line argument is the JSON file path; with no argument this throws
        // ArrayIndexOutOfBoundsException.
        Map<String, Object> policyMap = readPolicyMap(args[0]);
        // Collects whatever addPolicy's service calls write into it, and is printed whether or not
        // a policy came back.
        Map<String, Object> resultObj = new HashMap<>(16);
        DynamicObject policyDy = addPolicy(policyMap, resultObj);
        System.out.println("resultObj: " + JSON.toJSONString(resultObj));
        // A null policy means the scene lookup or the policy generation gave nothing; the printed
        // resultObj above is then the only output.
        if (policyDy == null) {
            return;
        }
        // Runtime rules are read back from brm_ruleruntime by the new policy's id, showing the
        // rule content the save steps produced.
        for (DynamicObject runtimeRule : new HRBaseServiceHelper("brm_ruleruntime").query("rulename, rulecontent",
                new QFilter[]{new QFilter("policyid", "=", policyDy.getLong("id"))})) {
            System.out.println("runtime rule " + runtimeRule.getString("rulename") + ":\n" + runtimeRule.getString("rulecontent"));
        }
        BroadcastService.MESSAGES.forEach(message -> System.out.println("broadcast: " + message));
        // Each design rule on the saved policy is previewed as "如果 condition 则 result", with both
        // JSON texts rendered against the parameters of scene SCENE_ID.
        for (DynamicObject ruleDy : policyDy.getDynamicObjectCollection("entryrulelist")) {
            System.out.println("preview " + ruleDy.getString("rulename") + ": 如果 "
                    + RulePreviewUtil.getConditionPreviewStr(ruleDy.getString("filtercondition"), SCENE_ID) + "则 "
                    + RulePreviewUtil.getResultPreviewStr(ruleDy.getString("filterresult"), SCENE_ID));
        }
    }

    /**
     * Adding one policy as the platform runs it; the saved policy, or null with the error in resultObj.
     */
    public static DynamicObject addPolicy(Map<String, Object> policyMap, Map<String, Object> resultObj) throws Exception {
        // When no scene is found, generatePolicyDy is never called and null is returned with
        // nothing saved.
        DynamicObject sceneDy = AddPolicyServiceUtil.querySceneDy(policyMap, resultObj);
        DynamicObject policyDy = sceneDy == null ? null : AddPolicyServiceUtil.generatePolicyDy(policyMap, resultObj);
        if (policyDy != null) {
            // The policy is saved before its parameters are handled, and the decision set then
            // receives both the scene and the saved policy.
            PolicyService.savePolicyDy(policyDy);
            CommonPolicyServiceUtil.handlePolicyParam(policyMap);
            AddPolicyServiceUtil.saveDecisionSet(policyMap, sceneDy, policyDy);
        }
        return policyDy;
    }

    /**
     * The platform hands the scene id over as a Long and rule conditions and results as JSON text.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> readPolicyMap(String file) throws Exception {
        Map<String, Object> policyMap = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)),
                StandardCharsets.UTF_8));
        // fastjson parses a small number such as "scene": 1001 as Integer; it is turned into Long
        // 1001L so the scene id reaches the services as a Long.
        if (policyMap.get("scene") instanceof Number) {
            policyMap.put("scene", ((Number) policyMap.get("scene")).longValue());
        }
        // getOrDefault with an empty list lets a file without entrybulist or entryrulelist pass; a
        // non-number entitybu throws ClassCastException.
        for (Map<String, Object> buMap : (List<Map<String, Object>>) policyMap.getOrDefault("entrybulist", List.of())) {
            buMap.computeIfPresent("entitybu", (key, value) -> ((Number) value).longValue());
        }
        for (Map<String, Object> ruleMap : (List<Map<String, Object>>) policyMap.getOrDefault("entryrulelist", List.of())) {
            // A condition or result written in the file as a JSON object, e.g.
            // {"conditionList":[]}, is turned back into JSON text; string values are kept as they
            // are.
            ruleMap.computeIfPresent("filtercondition", (key, value) -> value instanceof String ? value : JSON.toJSONString(value));
            ruleMap.computeIfPresent("filterresult", (key, value) -> value instanceof String ? value : JSON.toJSONString(value));
        }
        return policyMap;
    }

    public static void seedScene() {
        // Registers the fields the seeded rows and scene parameters use, including the employee
        // dept field that points at bos_org.
        EntityMetadataCache.register("{\"bos_entityobject\": {\"$pk\": \"string\"},"
                + "\"hrpi_employee\": {\"gender\": \"combo:1=男,2=女\", \"dept\": \"basedata:bos_org\"}}");
        save("bos_devportal_bizapp", "{\"id\": \"2BIZAPP\", \"number\": \"hrmp\", \"name\": \"人力云\"}");
        save("bos_entityobject", "{\"id\": \"hrpi_employee\", \"number\": \"hrpi_employee\", \"name\": \"员工\"}");
        // This org row is the record that the employee's dept base-data field points to.
        save("bos_org", "{\"id\": 100000, \"number\": \"ORG01\", \"name\": \"集团\"}");
        // Each property map's "Name" is the property number that
        // InputParamInfo.getDynPropNumberList reads; fDName holds the localized display name as
        // JSON text.
        String dynProp = JSON.toJSONString(List.of(
                Map.of("Name", "gender", "fName", "性别", "fDName", "{\"zh_CN\":\"性别\"}"),
                Map.of("Name", "age", "fName", "年龄", "fDName", "{\"zh_CN\":\"年龄\"}")));
        DynamicObject sceneDy = new HRBaseServiceHelper("brm_scene").generateEmptyDynamicObject();
        sceneDy.set("id", SCENE_ID);
        sceneDy.set("number", "emplevel");
        sceneDy.set("name", "员工级别");
        // Links the scene to the business app saved above through its id "2BIZAPP".
        sceneDy.set("bizappid", "2BIZAPP");
        sceneDy.set("enable", "1");
        // Entry rows are built by the brm_scene helper for the named entry so they match that
        // entry's structure before being added to the scene.
        DynamicObject inputParam = new HRBaseServiceHelper("brm_scene").generateEmptyEntryDynamicObject("sceneinputparams");
        inputParam.set("inputnumber", "emp");
        inputParam.set("inputname", "员工");
        inputParam.set("inputparamstype", "dynamicObject");
        inputParam.set("inputobject", "hrpi_employee");
        inputParam.set("inputdynprop", dynProp);
        sceneDy.getDynamicObjectCollection("sceneinputparams").add(inputParam);
        DynamicObject outputParam = new HRBaseServiceHelper("brm_scene").generateEmptyEntryDynamicObject("sceneoutputparams");
        outputParam.set("outputnumber", "level");
        outputParam.set("outputname", "级别");
        outputParam.set("outputparamstype", "string");
        sceneDy.getDynamicObjectCollection("sceneoutputparams").add(outputParam);
        new HRBaseServiceHelper("brm_scene").saveOne(sceneDy);
    }

    private static void save(String entityName, String json) {
        DynamicObject row = new HRBaseServiceHelper(entityName).generateEmptyDynamicObject();
        // Every top-level JSON key is set on the row as parsed, so each key must be a property of
        // the entity, and small numbers such as 100000 arrive as Integer.
        JSON.parseObject(json).forEach(row::set);
        new HRBaseServiceHelper(entityName).saveOne(row);
    }
}
