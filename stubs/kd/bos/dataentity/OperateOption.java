// Stand-in for the platform's operation options, written from its callers.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
    }
}
