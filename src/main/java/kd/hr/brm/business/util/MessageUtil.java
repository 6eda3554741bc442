/*
 * Static helpers that tell the rule engine to update or remove rules in its rule bases, or to add
 * several rule bases at once. Each call wraps its arguments in a BroadcastParamsInfo and hands it
 * to BroadcastServiceHelper, which broadcasts the change and then applies it locally.
 */
package kd.hr.brm.business.util;

import java.util.List;

import kd.hr.brm.business.service.BroadcastServiceHelper;
import kd.hr.brm.business.service.message.BroadcastParamsInfo;

/**
 * @ClassName MessageUtil
 * @Description 通知规则引擎更新规则库的消息工具。
 */
public class MessageUtil {

    private MessageUtil() {
    }

    /**
     * @param kbaseKey 规则库key
     * @param ruleIdsJson 更新的规则id JSON数组
     */
    public static void updateRules(String kbaseKey, String ruleIdsJson) {
        BroadcastServiceHelper.broadcastUpdateRuleMessage(new BroadcastParamsInfo(kbaseKey, ruleIdsJson));
    }

    /**
     * @param kbaseRuleIdsJson 规则库key到删除的规则id的JSON
     */
    public static void removeRules(String kbaseRuleIdsJson) {
        BroadcastServiceHelper.broadcastRemoveRuleMessage(new BroadcastParamsInfo(kbaseRuleIdsJson));
    }

    public static void addKbaseBatch(List<String> kbaseKeys) {
        BroadcastServiceHelper.broadcastBatchAddKBaseMessage(new BroadcastParamsInfo(kbaseKeys));
    }
}
