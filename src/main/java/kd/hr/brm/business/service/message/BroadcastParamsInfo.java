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
