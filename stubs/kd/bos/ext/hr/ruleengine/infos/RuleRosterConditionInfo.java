// Stand-in for the platform's rule-engine extension bean, written from its callers in this project.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

public class RuleRosterConditionInfo {
    private List<RosterInfo> rosterList;

    public List<RosterInfo> getRosterList() { return rosterList; }
    public void setRosterList(List<RosterInfo> rosterList) { this.rosterList = rosterList; }
}
