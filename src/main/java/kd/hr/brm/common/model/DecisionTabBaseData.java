/*
 * Bean for one base-data reference read from a decision-table cell during import: its entity and
 * the number in the cell, plus the id, name and structure number found by lookup. The entity number
 * has a setter but no getter; equals and hashCode are not overridden, so sets use identity.
 */
package kd.hr.brm.common.model;

/**
 * @ClassName DecisionTabBaseData
 * @Description 决策表导入时单元格中的一个基础资料：实体、编码及查到的id、名称、结构编码。
 */
public class DecisionTabBaseData {
    private String entityNum;

    private String number;

    private String id;

    private String name;

    private String structNumber;

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }
}
