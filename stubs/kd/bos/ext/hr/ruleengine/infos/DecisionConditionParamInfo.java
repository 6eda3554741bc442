// Stand-in for the platform's rule-engine extension bean, written from its callers in this project.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.Map;

public class DecisionConditionParamInfo extends DecisionParamInfo {
    private Map<String, String> opt;
    private boolean minOrgFirst;

    public Map<String, String> getOpt() { return opt; }
    public void setOpt(Map<String, String> opt) { this.opt = opt; }
    public boolean isMinOrgFirst() { return minOrgFirst; }
    public void setMinOrgFirst(boolean minOrgFirst) { this.minOrgFirst = minOrgFirst; }
}
