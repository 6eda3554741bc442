/*
 * Immutable wrapper for the argument array of a broadcast message, in the order the consuming
 * method expects. The varargs array is stored and returned by getParams without copying, so a
 * single List argument becomes a one-element array.
 */
package kd.hr.brm.business.service.message;

/**
 * @ClassName BroadcastParamsInfo
 * @Description 广播消息的参数，按消费方法的参数顺序排列。
 */
public class BroadcastParamsInfo {
    private final Object[] params;

    public BroadcastParamsInfo(Object... params) {
        this.params = params;
    }

    public Object[] getParams() {
        return params;
    }
}
