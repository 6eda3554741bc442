package kd.hr.brm;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mq.broadcast.BroadcastService;
import kd.hr.brm.example.AddPolicyExample;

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
}
