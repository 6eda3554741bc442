// Stand-in for the platform's micro-service result, written from its callers.
package kd.hr.hbp.common.mservice;

public class HRMServiceResult {
    private final boolean success;
    private final Object data;

    public HRMServiceResult(boolean success, Object data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }
}
