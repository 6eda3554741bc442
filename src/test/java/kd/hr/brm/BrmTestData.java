package kd.hr.brm;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mq.broadcast.BroadcastService;
import kd.hr.brm.example.AddPolicyExample;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The platform's part for the tests: the example's business app, entity and scene in the stand-in
 * store, and policy maps read from the example's sample file under a number and name of their own.
 */
public final class BrmTestData {
    public static final long SCENE_ID = AddPolicyExample.SCENE_ID;
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private BrmTestData() {
    }

    public static void seed() {
        AddPolicyExample.seedScene();
        BroadcastService.MESSAGES.clear();
    }

    public static Map<String, Object> policyMap() throws Exception {
        Map<String, Object> policyMap = AddPolicyExample.readPolicyMap("example/policy.json");
        int index = SEQUENCE.incrementAndGet();
        policyMap.put("number", "P_TEST_" + index);
        policyMap.put("name", "测试策略" + index);
        return policyMap;
    }

    /**
     * An employee entity of another app whose fields reference orgs, admin orgs and history-model orgs.
     */
    public static void registerOrgSchema() {
        EntityMetadataCache.register("{\"xl_emp\": {\"dept\": \"basedata:bos_org\", \"aorg\": \"basedata:haos_adminorghrf7\","
                + " \"hisorg\": \"basedata:xl_hisorg\"}, \"xl_hisorg\": {\"$hismodel\": true}}");
    }

    /**
     * Saves a row of the entity with the given field names and values, in turn.
     */
    public static DynamicObject save(String entity, Object... nameValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        helper.saveOne(row);
        return row;
    }
}
