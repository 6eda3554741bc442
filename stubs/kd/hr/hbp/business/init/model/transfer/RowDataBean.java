// Stand-in for the platform's transfer row, written from its callers.
package kd.hr.hbp.business.init.model.transfer;

import java.util.List;

public class RowDataBean {
    private final Object rowPkId;
    private final List<FieldBean> fieldBeanList;

    public RowDataBean(Object rowPkId, List<FieldBean> fieldBeanList) {
        this.rowPkId = rowPkId;
        this.fieldBeanList = fieldBeanList;
    }

    public Object getRowPkId() {
        return rowPkId;
    }

    public List<FieldBean> getFieldBeanList() {
        return fieldBeanList;
    }
}
