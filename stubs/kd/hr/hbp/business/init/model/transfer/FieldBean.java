// Stand-in for the platform's transfer field, written from its callers: a reference field's value is the list
// of its key fields (such as number).
package kd.hr.hbp.business.init.model.transfer;

public class FieldBean {
    private final String fieldName;
    private Object fieldValue;
    private Object customValue;
    private String customErrorMsg;

    public FieldBean(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Object getCustomValue() {
        return customValue;
    }

    public void setCustomValue(Object customValue) {
        this.customValue = customValue;
    }

    public String getCustomErrorMsg() {
        return customErrorMsg;
    }

    public void setCustomErrorMsg(String customErrorMsg) {
        this.customErrorMsg = customErrorMsg;
    }
}
