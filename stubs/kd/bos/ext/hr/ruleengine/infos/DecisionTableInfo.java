// Stand-in for the platform's rule-engine extension bean, written from its callers in this project.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

public class DecisionTableInfo {
    private DecisionTableHeadInfo tableHead;
    private List<DecisionTableBodyInfo> tableBody;

    public DecisionTableHeadInfo getTableHead() { return tableHead; }
    public void setTableHead(DecisionTableHeadInfo tableHead) { this.tableHead = tableHead; }
    public List<DecisionTableBodyInfo> getTableBody() { return tableBody; }
    public void setTableBody(List<DecisionTableBodyInfo> tableBody) { this.tableBody = tableBody; }
}
