// Stand-in for the platform's transfer error prompt, written from its callers.
package kd.hr.hbp.business.init.model.transfer;

public class TransferFieldErrPromptBo {
    private final String fieldName;
    private final String errMsg;

    public TransferFieldErrPromptBo(String entityNumber, String fieldName, String errMsg) {
        this.fieldName = fieldName;
        this.errMsg = errMsg;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
