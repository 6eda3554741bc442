/*
 * Saves rows through BrmTestData.save and checks three groups of helpers. SceneServiceHelper looks
 * up scenes, policies, targets and knowledge-base keys. SpecialListServiceHelper maps employees to
 * users and builds user roster info. BroadcastServiceHelper sends cache-change messages to bree.
 * Each test uses its own id range and counts recorded broadcast messages from the size it first
 * sees, so the tests do not depend on each other's rows or messages.
 */
package kd.hr.brm.business.web;

import static kd.hr.brm.BrmTestData.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mq.broadcast.BroadcastService;
import kd.hr.brm.business.model.UserRosterInfo;
import kd.hr.brm.business.service.BroadcastServiceHelper;
import kd.hr.brm.business.service.message.BroadcastParamsInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SceneListAndBroadcastTest {

    @Test
    public void looksUpScenesPoliciesTargetsAndKbases() {
        SceneServiceHelper helper = new SceneServiceHelper();
        // s1 is enabled and s2 is disabled; the assertions below depend on this difference.
        save("brm_scene", "id", 7_200_001L, "number", "brmt_s1", "enable", "1");
        save("brm_scene", "id", 7_200_002L, "number", "brmt_s2", "enable", "0");
        save("brm_policy_edit", "scene", 7_200_001L, "enable", "1");
        save("brm_policy_edit", "scene", 7_200_001L, "enable", "0");
        long targetId = save("brm_target", "scene", 7_200_002L, "enable", "1").getLong("id");
        save("brm_kbase", "kbasekey", "brmt_app_s1");
        // Results are keyed by scene number. The disabled s2 is left out, and so is a number that
        // does not exist.
        assertEquals(Set.of("brmt_s1"), helper.queryScenesByNumber(Set.of("brmt_s1", "brmt_s2", "brmt_none")).keySet());
        // Loading by id returns the disabled scene as well.
        assertEquals("brmt_s2", helper.loadOneScene(7_200_002L).getString("number"));
        // Policies are grouped by scene id, and the disabled policy still counts. A scene with no
        // policies gets no key rather than an empty list.
        Map<Long, List<DynamicObject>> policies = helper.queryPolicyByScene(Set.of(7_200_001L, 7_200_002L));
        assertEquals(Set.of(7_200_001L), policies.keySet());
        assertEquals(2, policies.get(7_200_001L).size());
        Map<Long, List<DynamicObject>> targets = helper.queryTargetByScene(Set.of(7_200_001L, 7_200_002L));
        assertEquals(Set.of(7_200_002L), targets.keySet());
        assertEquals(targetId, targets.get(7_200_002L).get(0).getLong("id"));
        assertTrue(helper.isExistKbase("brmt_app_s1"));
        assertFalse(helper.isExistKbase("brmt_app_none"));
        // Filters the given keys to those stored, keeping their order.
        assertEquals(List.of("brmt_app_s1"), helper.getExistKbaseKey(List.of("brmt_app_s1", "brmt_app_none")));

        DynamicObject scene = new HRBaseServiceHelper("brm_scene").generateEmptyDynamicObject();
        scene.set("id", 7_200_003L);
        scene.set("number", "brmt_s3");
        helper.saveScene(scene);
        // The array follows the order of the ids asked for.
        assertEquals(List.of("brmt_s1", "brmt_s3"), Arrays.stream(helper.loadScenes(List.of(7_200_001L, 7_200_003L)))
                .map(dy -> dy.getString("number")).collect(Collectors.toList()));
        helper.deleteScenes(List.of(7_200_003L));
        assertNull(helper.loadOneScene(7_200_003L));
    }

    @Test
    public void findsSpecialListValuesUsersAndPersons() {
        // Gives the user's entry rows an orgstructure reference to brmt_org, so that a department
        // name can be resolved from a job row.
        EntityMetadataCache.register("{'bos_user': {'entryentity': {'orgstructure': 'basedata:brmt_org'}}}");
        save("brmt_org", "id", 7_300_001L, "fullname", "集团_兼职部");
        save("brmt_org", "id", 7_300_002L, "fullname", "集团_人事部");
        save("hrpi_employee", "id", 7_300_011L, "number", "brmt_e1");
        save("hrpi_employee", "id", 7_300_012L, "number", "brmt_e2");
        save("hrpi_personuserrel", "employee", 7_300_011L, "user", 7_300_021L);
        save("hrpi_personuserrel", "employee", 7_300_012L, "user", 7_300_022L);
        HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");
        // u1 has a part-time job in 兼职部 and a main job in 人事部. The roster info below expects the
        // main job's full name.
        DynamicObject user = save("bos_user", "id", 7_300_021L, "number", "brmt_u1");
        for (Object[] job : new Object[][]{{7_300_001L, true}, {7_300_002L, false}}) {
            DynamicObject entry = users.generateEmptyEntryDynamicObject("entryentity");
            entry.set("orgstructure", job[0]);
            entry.set("ispartjob", job[1]);
            user.getDynamicObjectCollection("entryentity").add(entry);
        }
        users.saveOne(user);
        HRBaseServiceHelper lists = new HRBaseServiceHelper("brm_special_list");
        DynamicObject list = lists.generateEmptyDynamicObject();
        list.set("number", "brmt_sl1");
        // Entries are saved in the order e2, e1, and getUserIds(listId) returns these employee ids
        // in entry order without mapping them to users.
        for (long employee : new long[]{7_300_012L, 7_300_011L}) {
            DynamicObject person = lists.generateEmptyEntryDynamicObject("brm_list_person");
            person.set("entityperson", employee);
            list.getDynamicObjectCollection("brm_list_person").add(person);
        }
        lists.saveOne(list);
        long listId = list.getLong("id");

        // With a null id the saved number is found. Passing the list's own id excludes that row,
        // so the same value no longer counts.
        assertTrue(SpecialListServiceHelper.existSpecialListValue(null, "number", "brmt_sl1"));
        assertFalse(SpecialListServiceHelper.existSpecialListValue(listId, "number", "brmt_sl1"));
        List<Long> employees = List.of(7_300_011L, 7_300_012L);
        // Employees are mapped to users through hrpi_personuserrel. getUserIds keeps the input
        // order, and getUserIdMap is keyed by user id.
        assertEquals(List.of(7_300_021L, 7_300_022L), SpecialListServiceHelper.getUserIds(employees));
        assertEquals(Map.of(7_300_021L, 7_300_011L, 7_300_022L, 7_300_012L), SpecialListServiceHelper.getUserIdMap(employees));
        // The unknown user 7_300_099 is skipped rather than returned empty, and an empty input
        // gives an empty list.
        List<UserRosterInfo> infos = SpecialListServiceHelper.getBosUserRosterInfo(List.of(7_300_021L, 7_300_099L));
        assertEquals(1, infos.size());
        assertEquals(List.of(7_300_021L, "brmt_u1", "集团_人事部"),
                List.of(infos.get(0).getId(), infos.get(0).getNumber(), infos.get(0).getDepartment()));
        assertTrue(SpecialListServiceHelper.getBosUserRosterInfo(List.of()).isEmpty());
        assertEquals(List.of(7_300_012L, 7_300_011L), SpecialListServiceHelper.getUserIds(listId));
    }

    @Test
    public void broadcastsCacheChangesToBree() {
        int sent = BroadcastService.MESSAGES.size();
        // Each helper call sends exactly one message, so the seven calls map in order onto the
        // seven-element sublist below.
        BroadcastServiceHelper.broadcastAddKBaseMessage(new BroadcastParamsInfo("k1"));
        BroadcastServiceHelper.broadcastBatchAddKBaseMessage(new BroadcastParamsInfo(List.of("k1", "k2")));
        BroadcastServiceHelper.broadcastUpdateRuleMessage(new BroadcastParamsInfo("k1", "[1]"));
        BroadcastServiceHelper.broadcastUpdateTargetMessage(new BroadcastParamsInfo(5L));
        BroadcastServiceHelper.broadcastRemoveRuleMessage(new BroadcastParamsInfo("[2]"));
        BroadcastServiceHelper.broadcastRemoveTargetMessage(new BroadcastParamsInfo(6L));
        BroadcastServiceHelper.broadcastMessage("bree", "brmt.Consumer", "refresh", new Object[]{"x", 7});
        // Starts the sublist at the size recorded before the calls, so messages from earlier tests
        // are excluded.
        List<BroadcastService.Message> messages = BroadcastService.MESSAGES.subList(sent, sent + 7);
        assertTrue(messages.stream().allMatch(message -> "bree".equals(message.appId())));
        assertEquals(List.of("addKBase", "addKBaseBatch", "updateRules", "updateTargets", "removeRules", "removeTargets", "refresh"),
                messages.stream().map(BroadcastService.Message::methodName).collect(Collectors.toList()));
        String kbase = "kd.hr.bree.business.service.message.BroadcastKBaseConsumer";
        String rule = "kd.hr.bree.business.service.message.BroadcastRuleConsumer";
        // Knowledge-base messages go to the kbase consumer, both rule and target messages go to
        // the rule consumer, and broadcastMessage passes its app, class, method and params
        // straight through.
        assertEquals(List.of(kbase, kbase, rule, rule, rule, rule, "brmt.Consumer"),
                messages.stream().map(BroadcastService.Message::className).collect(Collectors.toList()));
        // A rule update sends the key and the rule JSON as two params. A batch add sends the whole
        // key list as one param, and a target removal sends only the id.
        assertArrayEquals(new Object[]{"k1", "[1]"}, messages.get(2).params());
        assertArrayEquals(new Object[]{List.of("k1", "k2")}, messages.get(1).params());
        assertArrayEquals(new Object[]{6L}, messages.get(5).params());
        assertArrayEquals(new Object[]{"x", 7}, messages.get(6).params());
    }
}
