/*
 * Saves rule scenes that have a dynamic-object input parameter "p" of entity brmt_person and a
 * plain string parameter "t", then checks three things. SceneParamService lists those parameters.
 * InputParamUtil updates the stored dynamic property list and broadcasts a cache removal.
 * FieldUtil parses dotted parameter codes. The metadata registered in register() decides which
 * fields are references, history references or combos, and both the listing and the FieldUtil
 * entity lookups depend on it. Each test uses its own scene id, so the tests do not share rows.
 */
package kd.hr.brm.business.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.mq.broadcast.BroadcastService;
import kd.hr.brm.business.service.SceneParamService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SceneParamTest {
    private static final HRBaseServiceHelper SCENES = new HRBaseServiceHelper("brm_scene");

    @BeforeClass
    public static void register() {
        // org is a history basedata field, and dept points at brmt_dept, which is marked as a
        // history model. The listing test shows that both get an extra .boid property, while pos,
        // a plain basedata field pointing at brmt_org, does not.
        EntityMetadataCache.register("{'brmt_person': {'org': 'hisbasedata:brmt_org', 'dept': 'basedata:brmt_dept',"
                + "'pos': 'basedata:brmt_org', 'sex': 'combo:M=男'}, 'brmt_dept': {'$hismodel': true}}");
    }

    /**
     * Builds the scene number from the id as "brmt_scene" plus the id. The dynamic-object
     * parameter is stored first and the string parameter second, and the tests read index 0 as
     * "p". inputdynprop is JSON whose entries have keys Name and fName.
     */
    private static long saveScene(long id, String dynProps) {
        DynamicObject scene = SCENES.generateEmptyDynamicObject();
        scene.set("id", id);
        scene.set("number", "brmt_scene" + id);
        DynamicObject param = SCENES.generateEmptyEntryDynamicObject("sceneinputparams");
        param.set("inputnumber", "p");
        param.set("inputname", "人员");
        param.set("inputparamstype", "dynamicObject");
        param.set("inputobject", "brmt_person");
        param.set("inputdynprop", dynProps.replace('\'', '"'));
        DynamicObject text = SCENES.generateEmptyEntryDynamicObject("sceneinputparams");
        text.set("inputnumber", "t");
        text.set("inputparamstype", "string");
        scene.getDynamicObjectCollection("sceneinputparams").addAll(List.of(param, text));
        SCENES.saveOne(scene);
        return id;
    }

    /**
     * Reads the first entry's inputdynprop back as a list of Name/fName maps. The empty anonymous
     * TypeReference keeps the generic type for fastjson.
     */
    private static List<Map<String, String>> dynProps(long sceneId) {
        DynamicObject param = SCENES.loadSingle(sceneId).getDynamicObjectCollection("sceneinputparams").get(0);
        return JSON.parseObject(param.getString("inputdynprop"), new TypeReference<>() {});
    }

    @Test
    public void listsInputParamsWithHistoryEntries() {
        long sceneId = saveScene(7_100_001L, "[{'Name':'org.id','fName':'组织'},{'Name':'dept.id','fName':'部门'},"
                + "{'Name':'pos.id','fName':'岗位'},{'Name':'sex','fName':'性别'}]");
        SceneParamService service = new SceneParamService();
        // Parameters come back in entry order. Each .boid entry is inserted right after its .id
        // entry and named with the field's fName plus ".boid". The string parameter gets no
        // inputdynprop key at all.
        List<Map<String, Object>> params = service.getSceneInputParams(sceneId);
        assertEquals(2, params.size());
        Map<String, Object> param = params.get(0);
        assertEquals(List.of("p", "人员", "dynamicObject", "brmt_person"),
                List.of(param.get("number"), param.get("name"), param.get("type"), param.get("inputobject")));
        assertEquals(List.of(Map.of("number", "org.id", "name", "组织"), Map.of("number", "org.boid", "name", "组织.boid"),
                Map.of("number", "dept.id", "name", "部门"), Map.of("number", "dept.boid", "name", "部门.boid"),
                Map.of("number", "pos.id", "name", "岗位"), Map.of("number", "sex", "name", "性别")), param.get("inputdynprop"));
        assertEquals("string", params.get(1).get("type"));
        assertFalse(params.get(1).containsKey("inputdynprop"));
        List<Map<String, Object>> byId = service.getSceneInputParamsBySceneId(sceneId);
        assertEquals("brmt_person", byId.get(0).get("inputobject"));
        assertEquals(param.get("inputdynprop"), byId.get(0).get("inputdynprop"));
    }

    @Test
    public void updatesSceneParamsFromConditions() {
        long sceneId = saveScene(7_100_002L, "[{'Name':'sex','fName':'性别'}]");
        int sent = BroadcastService.MESSAGES.size();
        // Condition 1 compares dept with a value that is itself a parameter reference (valueType
        // 1), so pos is added from the value side. The expected map below holds only sex, dept and
        // pos; the org condition with is_or_isSub adds nothing, and dept.name does not add a
        // separate Name.
        InputParamUtil.updateSceneParam(sceneId, ("{'conditionList':[{'name':'1','param':'p.brmt_person.dept.number',"
                + "'displayParam':'人员.部门','operators':'==','valueType':'1','value':'p.brmt_person.pos.number','displayValue':'人员.岗位'},"
                + "{'name':'2','param':'p.brmt_person.org.number','displayParam':'人员.组织','operators':'is_or_isSub'},"
                + "{'name':'3','param':'p.brmt_person.sex.id','displayParam':'人员.性别','operators':'=='},"
                + "{'name':'4','param':'p.brmt_person.dept.name','displayParam':'人员.部门名称','operators':'=='}]}").replace('\'', '"'));
        // toMap throws on a repeated Name, so this line also checks that each Name is stored once.
        Map<String, String> names = dynProps(sceneId).stream().collect(Collectors.toMap(p -> p.get("Name"), p -> p.get("fName")));
        assertEquals(Map.of("sex", "性别", "dept", "部门", "pos", "岗位"), names);
        // A change to the stored list sends one removeSceneCache message to bree, carrying the
        // scene number.
        BroadcastService.Message message = BroadcastService.MESSAGES.get(sent);
        assertEquals(List.of("bree", "removeSceneCache", "brmt_scene" + sceneId),
                List.of(message.appId(), message.methodName(), message.params()[0]));

        // The map overload takes full codes that include the referenced entity, here brmt_dept,
        // mapped to display paths. fName is expected to be the part after the last dot.
        InputParamUtil.updateSceneParam(sceneId, Map.of("p.brmt_person.dept.brmt_dept.name", "人员.部门名称"));
        List<Map<String, String>> props = dynProps(sceneId);
        assertTrue(props.stream().anyMatch(p -> "dept.id".equals(p.get("Name"))));
        assertTrue(props.stream().anyMatch(p -> "dept.name".equals(p.get("Name")) && "部门名称".equals(p.get("fName"))));
        // After this update the entry's inputtreelv is expected to be "3".
        assertEquals("3", SCENES.loadSingle(sceneId).getDynamicObjectCollection("sceneinputparams").get(0).getString("inputtreelv"));

        int before = BroadcastService.MESSAGES.size();
        // sex and pos are already stored, so no message is broadcast.
        InputParamUtil.updateSceneParam(sceneId, Map.of("p.brmt_person.sex.number", "人员.性别", "p.brmt_person.pos", "人员.岗位"));
        assertEquals(before, BroadcastService.MESSAGES.size());
        try {
            // The prefix q matches no scene input parameter, so a business exception is expected.
            InputParamUtil.updateSceneParam(sceneId, Map.of("q.brmt_person.sex.number", "q.性别"));
            fail("unknown parameter");
        } catch (KDBizException e) {
            assertEquals("无法新增参数，请先在规则场景按需配置动态对象属性字段。", e.getMessage());
        }
    }

    @Test
    public void readsParamCodesBySegments() {
        // getPropNumber drops the segment before the final field (here sub) and a trailing id. For
        // example, p.e.en.sub.f.id gives p.e.en.f, and p.e.f.id gives p.e.f.
        assertEquals("p.e.en.f", FieldUtil.getPropNumber("p.e.en.sub.f"));
        assertEquals("p.e.en.f", FieldUtil.getPropNumber("p.e.en.sub.f.id"));
        assertEquals("p.e.f", FieldUtil.getPropNumber("p.e.f.id"));
        // getPropName keeps what follows the parameter and entity segments with those same parts
        // removed. A code with only two segments gives "".
        assertEquals("en.f", FieldUtil.getPropName("p.e.en.sub.f.id".split("\\.")));
        assertEquals("f", FieldUtil.getPropName("p.e.f.id".split("\\.")));
        assertEquals("", FieldUtil.getPropName("p.e".split("\\.")));
        // The tests expect a bare parameter code to match any code under it.
        assertTrue(FieldUtil.paramEquals("p", "p.obj.id"));
        assertTrue(FieldUtil.paramEquals("p.e.f", "p.e.f.id"));
        assertTrue(FieldUtil.paramEquals("p.e.en.f", "p.e.en.sub.f.id"));
        // Takes the entity that the field after the brmt_person segment refers to in the
        // registered metadata. A combo field gives null, and a code that ends at the entity gives
        // the entity itself.
        assertEquals("brmt_dept", FieldUtil.getEntityNumForDecisionTab("p.brmt_person.dept.id"));
        assertEquals("brmt_org", FieldUtil.getEntityNumForDecisionTab("p.e.en.brmt_person.org.id"));
        assertNull(FieldUtil.getEntityNumForDecisionTab("p.brmt_person.sex.id"));
        assertEquals("brmt_person", FieldUtil.getEntityNumForDecisionTab("p.brmt_person"));
        // Finds the brmt_person segment even when other segments come before it. A code with no
        // field after the entity gives null.
        assertTrue(FieldUtil.getProperty("p.brmt_person.sex") instanceof ComboProp);
        assertTrue(FieldUtil.getProperty("p.x.en.brmt_person.sex.id") instanceof ComboProp);
        assertNull(FieldUtil.getProperty("p.brmt_person"));
    }
}
