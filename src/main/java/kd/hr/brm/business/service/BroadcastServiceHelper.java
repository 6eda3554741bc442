/*
 * Broadcasts cache-change calls for knowledge bases and rules through BroadcastService to the
 * "bree" app, then runs the same class and method in the current process by reflection. Both steps
 * receive the same parameter array. A broadcast failure is logged and rethrown, so the local step
 * is skipped. A local failure is only logged and never reaches the caller.
 */
package kd.hr.brm.business.service;

import java.lang.reflect.Method;
import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.hr.brm.business.service.message.BroadcastParamsInfo;

/**
 * MQ 处理工具类
 */
public class BroadcastServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(BroadcastServiceHelper.class);

    private static final String APP_ID = "bree";

    /**
     * Both the broadcast and the local reflective call target this fully qualified class. If it
     * cannot be loaded here, the local step fails and is only logged.
     */
    private static final String KBASE_CLASS_NAME = "kd.hr.bree.business.service.message.BroadcastKBaseConsumer";

    /**
     * Plays the same role as KBASE_CLASS_NAME, for the rule and target operations.
     */
    private static final String RULE_CLASS_NAME = "kd.hr.bree.business.service.message.BroadcastRuleConsumer";

    private BroadcastServiceHelper() {
    }

    /**
     * The broadcast runs first and the local call second, so an exception from the broadcast also
     * leaves this process's copy unchanged. The five methods below follow the same order and
     * differ only in target class and method name.
     */
    public static void broadcastAddKBaseMessage(BroadcastParamsInfo paramsInfo) {
        try {
            broadcastMessage(APP_ID, KBASE_CLASS_NAME, "addKBase", paramsInfo.getParams());
            invokeLocalMethod(KBASE_CLASS_NAME, "addKBase", paramsInfo.getParams());
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
    }

    public static void broadcastBatchAddKBaseMessage(BroadcastParamsInfo paramsInfo) {
        try {
            broadcastMessage(APP_ID, KBASE_CLASS_NAME, "addKBaseBatch", paramsInfo.getParams());
            invokeLocalMethod(KBASE_CLASS_NAME, "addKBaseBatch", paramsInfo.getParams());
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
    }

    public static void broadcastUpdateRuleMessage(BroadcastParamsInfo paramsInfo) {
        try {
            broadcastMessage(APP_ID, RULE_CLASS_NAME, "updateRules", paramsInfo.getParams());
            invokeLocalMethod(RULE_CLASS_NAME, "updateRules", paramsInfo.getParams());
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
    }

    public static void broadcastUpdateTargetMessage(BroadcastParamsInfo paramsInfo) {
        try {
            broadcastMessage(APP_ID, RULE_CLASS_NAME, "updateTargets", paramsInfo.getParams());
            invokeLocalMethod(RULE_CLASS_NAME, "updateTargets", paramsInfo.getParams());
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
    }

    public static void broadcastRemoveRuleMessage(BroadcastParamsInfo paramsInfo) {
        try {
            broadcastMessage(APP_ID, RULE_CLASS_NAME, "removeRules", paramsInfo.getParams());
            invokeLocalMethod(RULE_CLASS_NAME, "removeRules", paramsInfo.getParams());
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
    }

    public static void broadcastRemoveTargetMessage(BroadcastParamsInfo paramsInfo) {
        try {
            broadcastMessage(APP_ID, RULE_CLASS_NAME, "removeTargets", paramsInfo.getParams());
            invokeLocalMethod(RULE_CLASS_NAME, "removeTargets", paramsInfo.getParams());
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
    }

    /**
     * This public entry only broadcasts and makes no local call. It logs the parameters with
     * Arrays.toString before sending, and logs and rethrows any failure.
     */
    public static void broadcastMessage(String appId, String className, String methodName, Object[] params) {
        LOGGER.info("======exe broadcastMessage, appId: {}, className: {}, methodName: {}, params: {} ========= ", appId, className, methodName, Arrays.toString(params));
        try {
            BroadcastService.broadcastMessageWithApp(appId, className, methodName, params);
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
    }

    /**
     * 在本地调用指定类的同名方法更新缓存，不做广播处理
     *
     * @param className  类名
     * @param methodName 方法名
     * @param params     参数
     */
    private static void invokeLocalMethod(String className, String methodName, Object[] params) {
        // Every exception in this block, including a class that cannot be found, is caught below
        // and logged. A failed local update therefore never breaks the caller after a successful
        // broadcast.
        try {
            Class<?> cls = Class.forName(className);
            Method[] methods = cls.getMethods();
            // Methods are matched by name only, so for an overloaded name the first one returned
            // by getMethods is used. The loop stops after that single call, and a name with no
            // match does nothing.
            for (Method method : methods) {
                if (methodName.equals(method.getName())) {
                    LOGGER.info("======invokeLocalMethod, className: {}, methodName: {}, params: {} ========= ", className, methodName, Arrays.toString(params));
                    // The params array is spread as the argument list, so its length and types
                    // must fit the matched method.
                    method.invoke(cls, params);
                    break;
                }
            }
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("本地缓存更新异常。", "BroadcastServiceHelper_0",
                    "hrmp-brm-business", new Object[0]), e);
        }
    }
}
