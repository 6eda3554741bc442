// Stand-in for the platform's rule-engine extension bean, written from its callers in this project.
package kd.bos.ext.hr.ruleengine.infos;

public class RosterInfo {
    private int index;
    private String value;

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
