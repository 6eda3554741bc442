// Stand-in for the platform's rule-engine extension bean, written from its callers in this project.
package kd.bos.ext.hr.ruleengine.infos;

public class RuleValidateInfo {
    private final boolean success;
    private final String msg;

    public RuleValidateInfo(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() { return success; }
    public String getMsg() { return msg; }
}
