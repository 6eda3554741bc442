// Stand-in for the platform's rule-engine extension bean, written from its callers in this project.
package kd.bos.ext.hr.ruleengine.infos;

public class DecisionParamInfo {
    private Long id;
    private String number;
    private String name;
    private String displayName;
    private String type;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
